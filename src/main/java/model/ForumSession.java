/*
 * Holds one forum module's connection and answers feature checks from it. Every supports and can
 * method reads a flag of config and returns false while config is null. The can methods also
 * require a token, so they stay false before sign-in even when the server's flags allow the
 * feature. Signing in is judged by the token alone, not by cookies or user, which hasCurrentUser
 * checks separately.
 */
package model;

import java.util.HashMap;
import java.util.Map;

/** A forum module's connection: its address, the server's settings, and the signed-in user. */
public class ForumSession {
    /** What the server allows; the capability flags depend on the signed-in user. */
    public static class Config {
        public String version;
        public String ExtraHTMLHeader;
        public boolean timeline;
        public boolean participated;
        public boolean unread;
        public boolean conversation;
        public boolean privateMessage;
        public boolean like;
        public boolean thank;
        public boolean moderate;
        public boolean report;
    }

    public static class User {
        public String userId;
        public String userName;
    }

    public long moduleId;
    public String url;
    /** The session cookie once signed in. */
    public Map<String, String> cookies = new HashMap<>();
    /**
     * Being transient, the token is left out by Java serialization and by serializers that honour
     * the modifier, so a restored session reads as signed out until a token is set again.
     */
    public transient String token;
    public Config config;
    public User user;
    /** The module's statistics, once loaded. */
    public ModuleDetails details;

    /**
     * A non-null token, even an empty one, counts as signed in.
     */
    public boolean isSignedIn() {
        return token != null;
    }

    public boolean hasCurrentUser() {
        return user != null;
    }

    /**
     * Unlike the can methods below, the supports checks do not depend on sign-in.
     */
    public boolean supportsConversation() {
        return config != null && config.conversation;
    }

    public boolean supportsPrivateMessage() {
        return config != null && config.privateMessage;
    }

    public boolean supportsTimeline() {
        return config != null && config.timeline;
    }

    public boolean supportsParticipated() {
        return config != null && config.participated;
    }

    public boolean supportsUnread() {
        return config != null && config.unread;
    }

    /**
     * Example: with config.like true but token null, this returns false.
     */
    public boolean canLike() {
        return isSignedIn() && config != null && config.like;
    }

    public boolean canThank() {
        return isSignedIn() && config != null && config.thank;
    }

    public boolean canModerate() {
        return isSignedIn() && config != null && config.moderate;
    }

    public boolean canReport() {
        return isSignedIn() && config != null && config.report;
    }
}
