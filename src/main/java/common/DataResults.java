package common;

import java.util.Locale;

import model.ForumSession;

/** What the forum client's calls give back. */
public final class DataResults {
    private DataResults() {
    }

    public static class ActionResult {
        public boolean success;
        public String message;

        public ActionResult(boolean success, String message) {
            this.success = success;
            this.message = message;
        }
    }

    /** The result of an action on a post that may change its topic. */
    public static class TopicActionResult extends ActionResult {
        public TopicActionResult(boolean success, String message) {
            super(success, message);
        }
    }

    public static class LoadResult<T> {
        public boolean success;
        public T data;
        public String message;

        public LoadResult(boolean success, T data, String message) {
            this.success = success;
            this.data = data;
            this.message = message;
        }
    }

    /** The web address of a post on the forum's site. */
    public static String getPostUrl(ForumSession session, String postId, String topicId, String topicTitle,
                                    String forumId, String forumTitle) {
        String site = session.url.replaceFirst("/xmlrpc$", "");
        return site + "/forum/" + forumId + "-" + slug(forumTitle) + "/topic/" + topicId + "-" + slug(topicTitle)
                + "#post" + postId;
    }

    private static String slug(String title) {
        return title == null ? "" : title.toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
    }
}
