package entity;

import java.util.Date;
import java.util.List;

import model.LabelValue;

/** A member's profile; a field the server does not give stays null. */
public class UserProfile {
    public String userName;
    public String avatarUrl;
    public Boolean isOnline;
    public Date lastVisit;
    public Date joinDate;
    public Object organization;
    public Object status;
    public Object reputation;
    public List<LabelValue> customFields;
}
