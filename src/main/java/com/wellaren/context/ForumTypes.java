package com.wellaren.context;

public final class ForumTypes {
    private ForumTypes() {
    }

    /** Which topics a topic list shows. */
    public enum DisplayMode {
        StartedBy, RepliedBy, Timeline, Subscribed, Participated, Unread
    }
}
