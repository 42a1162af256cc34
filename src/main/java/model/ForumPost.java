package model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/** A post: as a row of a list (attributes, authorKey, summary) or in full on a topic page. */
public class ForumPost {
    public String id;
    public String title;
    public String content;
    public String summary;
    public String authorName;
    public String authorId;
    public String avatarUrl;
    public boolean isOnline;
    public Date postTime;
    /** List rows: the author's details (a map with "username" bytes and "icon_url") under authorKey. */
    public Map<String, Object> attributes;
    public String authorKey;
    public int likeCount;
    public boolean isLiked;
    public int thankCount;
    public boolean isThanked;
    public boolean isDeleted;
    public boolean canDelete;
    public boolean canEdit;
    public boolean canLike;
    public boolean canThank;
    public boolean canRename;
    public boolean canApprove;
    public boolean canMove;
    public List<PostAuthorLink> likes = new ArrayList<>();
    public List<PostAuthorLink> thanks = new ArrayList<>();
    public List<PostAttachment> attachments = new ArrayList<>();
}
