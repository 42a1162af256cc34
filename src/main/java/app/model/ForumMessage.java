package app.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** A private message. */
public class ForumMessage {
    public static class Recipient {
        public String name;
    }

    public String id;
    public String subtitle;
    public String summary;
    public String body;
    public String senderName;
    public String avatarUrl;
    public Date date;
    public List<Recipient> recipients = new ArrayList<>();
}
