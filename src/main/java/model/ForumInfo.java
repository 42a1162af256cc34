package model;

/** A topic: the one shown in the thread screen is appContext.forumState.topic. */
public class ForumInfo {
    public String topicId;
    public String title;
    public String forumId;
    public String forumTitle;
    public String authorName;
    public boolean isClosed;
    /** Posts in the topic. */
    public int replyCount;
    public int lastReadIndex = -1;
    /** Set when the topic changed elsewhere and its pages should be loaded again. */
    public boolean needsReload;
}
