/*
 * Talks to a forum server over XML-RPC, keeping one cached ForumSession per module id and turning
 * the server's structs and arrays into app models. getSession returns a module's session and also
 * records that module as current, which the calls without an id (login, isLoggedIn,
 * saveModuleSettings) then act on. Each request builds a fresh XmlRpcClient on the session's URL
 * and prefixes the method name with "forum.". Most calls send the session token as the first
 * argument. Errors are logged and turned into text by message(); getPosts and getPostText return
 * null or an empty string instead.
 */
package core;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.wellaren.context.ApplicationContext;
import com.wellaren.context.ForumTypes;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import app.model.ForumMessage;
import common.DataResults.ActionResult;
import common.DataResults.LoadResult;
import common.DataResults.TopicActionResult;
import entity.UserProfile;
import model.ForumInfo;
import model.ForumPost;
import model.ForumPostPage;
import model.ForumSession;
import model.LabelValue;
import model.ModuleDetails;
import model.PostAttachment;
import model.PostAuthorLink;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import util.ErrorLogger;

/**
 * The forum modules' client: one session per module, and the calls of the forum's XML-RPC
 * interface at the module's address (appContext.preferences.getForumUrl). Calls block: the
 * screens make them from background tasks. A failure comes back as a result with success false
 * and the server's message. The calls without a module id work on the module used last.
 */
public class ForumClient {
    private final ApplicationContext app;
    /**
     * Sessions keyed by module id. Nothing here removes an entry, so a session lasts as long as
     * this client.
     */
    private final Map<Long, ForumSession> sessions = new HashMap<>();
    /**
     * Holds each module's saved settings JSON under settings_<id> and its version under
     * settings_version_<id>.
     */
    private final SharedPreferences store;
    /**
     * Set by every getSession call, and read by the calls that take no module id.
     */
    private long currentModuleId;

    public ForumClient(ApplicationContext app) {
        this.app = app;
        // Mode 0 is Context.MODE_PRIVATE.
        this.store = app.getSharedPreferences("forum", 0);
    }

    /** The session of a module, made on first use with the module's saved settings. */
    public synchronized ForumSession getSession(long moduleId) {
        // The module is recorded as current even when its session already exists, so later calls
        // without an id target it.
        currentModuleId = moduleId;
        ForumSession s = sessions.get(moduleId);
        if (s == null) {
            s = new ForumSession();
            s.moduleId = moduleId;
            s.url = app.preferences.getForumUrl(moduleId);
            // Settings saved by saveModuleSettings come back here on first use, before any
            // loadModule has run.
            String saved = store.getString("settings_" + moduleId, null);
            if (saved != null) {
                s.config = new Gson().fromJson(saved, ForumSession.Config.class);
            }
            sessions.put(moduleId, s);
        }
        return s;
    }

    /**
     * A new client is built for every call, with a 10 s connection timeout and a 30 s reply
     * timeout. A malformed session URL throws here and is reported like any other failure.
     */
    private Object call(ForumSession s, String method, Object... params) throws Exception {
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        config.setServerURL(new URL(s.url));
        config.setConnectionTimeout(10_000);
        config.setReplyTimeout(30_000);
        XmlRpcClient client = new XmlRpcClient();
        client.setConfig(config);
        return client.execute("forum." + method, params);
    }

    private String token(ForumSession s) {
        // A missing token is sent as an empty string, because standard XML-RPC has no nil value.
        return s.token == null ? "" : s.token;
    }

    private static String message(Exception ex) {
        ErrorLogger.log(ex);
        // An XmlRpcException not caused by an IOException means the server answered with a fault,
        // so its text is shown as it is. Anything else gets the unreachable prefix.
        boolean answered = ex instanceof XmlRpcException && !(ex.getCause() instanceof IOException);
        return answered ? ex.getMessage() : "Unable to reach the forum: " + ex.getMessage();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) {
        return (Map<String, Object>) o;
    }

    private static String str(Map<String, Object> m, String key) {
        Object v = m.get(key);
        // A value may arrive as a byte array, such as XML-RPC base64; it is decoded with the
        // default charset, and anything else goes through toString.
        return v == null ? null : v instanceof byte[] ? new String((byte[]) v) : v.toString();
    }

    private static boolean flag(Map<String, Object> m, String key) {
        // Only a real Boolean true counts. A missing key, the string "true" or a number all give
        // false.
        return Boolean.TRUE.equals(m.get(key));
    }

    /** The server's settings and capabilities for the session's user, and the statistics. */
    public ActionResult loadModule(long moduleId) {
        ForumSession s = getSession(moduleId);
        try {
            // The raw reply is written to JSON and read back to fill Config by field name. If this
            // call fails, the statistics call is skipped.
            s.config = new Gson().fromJson(new Gson().toJson(call(s, "config", token(s))), ForumSession.Config.class);
            // A failed stats call doesn't fail loadModule; details just become null.
            LoadResult<ModuleDetails> info = getModuleInfo(moduleId);
            s.details = info.data;
            return new ActionResult(true, null);
        } catch (Exception ex) {
            return new ActionResult(false, message(ex));
        }
    }

    /** Keeps the settings of the module used last (made by appContext.serializer). */
    public void saveModuleSettings(String json, String jsonVersion) {
        // The settings are stored under currentModuleId, so this must be called right after using
        // the module they belong to. apply() writes them in the background.
        store.edit().putString("settings_" + currentModuleId, json)
                .putString("settings_version_" + currentModuleId, jsonVersion).apply();
    }

    /** Signs in again with the stored account when the session has none. */
    public void refreshSession(long moduleId) {
        ForumSession s = getSession(moduleId);
        String user = app.accountStore.getUserName(s);
        // Signs in only when the session isn't signed in and a user name is stored. After a
        // successful login it reloads the user and then the module config.
        if (!s.isSignedIn() && user != null && login(user, app.accountStore.getPassword(s)).success) {
            loadCurrentUser(moduleId);
            loadModule(moduleId);
        }
    }

    public boolean isLoggedIn() {
        return getSession(currentModuleId).isSignedIn();
    }

    /** Signs in to the module used last. */
    public ActionResult login(String userName, String password) {
        // Acts on currentModuleId, the module last passed to getSession; refreshSession sets it
        // just before calling this.
        ForumSession s = getSession(currentModuleId);
        try {
            // String.valueOf turns a null into the text "null", so no null is sent in the request.
            Map<String, Object> r = map(call(s, "login", String.valueOf(userName), String.valueOf(password)));
            if (!flag(r, "result")) {
                return new ActionResult(false, str(r, "message"));
            }
            // The token is kept both as the argument for later calls and as the forum_session
            // cookie.
            s.token = str(r, "token");
            s.cookies.put("forum_session", s.token);
            s.user = new ForumSession.User();
            s.user.userId = str(r, "userId");
            s.user.userName = str(r, "userName");
            return new ActionResult(true, null);
        } catch (Exception ex) {
            return new ActionResult(false, message(ex));
        }
    }

    public void loadCurrentUser(long moduleId) {
        ForumSession s = getSession(moduleId);
        try {
            // On failure the error is only logged, and the previous user is kept.
            Map<String, Object> r = map(call(s, "currentUser", token(s)));
            s.user = new ForumSession.User();
            s.user.userId = str(r, "userId");
            s.user.userName = str(r, "userName");
        } catch (Exception ex) {
            message(ex);
        }
    }

    public LoadResult<ModuleDetails> getModuleInfo(long moduleId) {
        try {
            Map<String, Object> r = map(call(getSession(moduleId), "stats"));
            ModuleDetails d = new ModuleDetails();
            // Each cast needs an XML-RPC int; a missing key gives null, and views is widened to
            // long.
            d.posts = (Integer) r.get("posts");
            d.threads = (Integer) r.get("threads");
            d.members = (Integer) r.get("members");
            d.guests = (Integer) r.get("guests");
            d.online = (Integer) r.get("online");
            d.views = r.get("views") == null ? null : ((Integer) r.get("views")).longValue();
            return new LoadResult<>(true, d, null);
        } catch (Exception ex) {
            return new LoadResult<>(false, null, message(ex));
        }
    }

    /**
     * Maps one summary row from the latest or search replies; date must be an XML-RPC dateTime and
     * attributes a struct.
     */
    private static ForumPost row(Object o) {
        Map<String, Object> m = map(o);
        ForumPost p = new ForumPost();
        p.id = str(m, "id");
        p.title = str(m, "title");
        p.summary = str(m, "summary");
        p.postTime = (Date) m.get("date");
        p.authorKey = str(m, "authorKey");
        p.attributes = map(m.get("attributes"));
        return p;
    }

    /** A call that answers a list, each item converted. */
    private <T> LoadResult<List<T>> list(ForumSession s, Function<Object, T> convert, String method, Object... params) {
        try {
            List<T> items = new ArrayList<>();
            // The reply must be an array. A cast failure or a converter exception is caught and
            // reported through message() like a failed connection.
            for (Object o : (Object[]) call(s, method, params)) {
                items.add(convert.apply(o));
            }
            return new LoadResult<>(true, items, null);
        } catch (Exception ex) {
            return new LoadResult<>(false, null, message(ex));
        }
    }

    private LoadResult<ForumPostPage> rows(ForumSession s, String method, Object... params) {
        LoadResult<List<ForumPost>> r = list(s, new Function<Object, ForumPost>() {
            @Override
            public ForumPost apply(Object o) {
                return row(o);
            }
        }, method, params);
        ForumPostPage page = new ForumPostPage();
        page.posts = r.data;
        // On failure the page is dropped, so data is null as in the other loaders.
        return new LoadResult<>(r.success, r.success ? page : null, r.message);
    }

    /** A page of the latest topics, each as the row of its first post. */
    public LoadResult<ForumPostPage> getPostPage(long moduleId, int page, int pageSize) {
        ForumSession s = getSession(moduleId);
        // The page and pageSize values are sent unchanged after the token; the numbering is the
        // server's.
        return rows(s, "latest", token(s), page, pageSize);
    }

    public LoadResult<ForumPostPage> search(long moduleId, String query, int page, int pageSize) {
        ForumSession s = getSession(moduleId);
        return rows(s, "search", token(s), query, page, pageSize);
    }

    private static ForumInfo topic(Object o) {
        Map<String, Object> m = map(o);
        ForumInfo t = new ForumInfo();
        t.topicId = str(m, "topicId");
        t.title = str(m, "title");
        t.forumId = str(m, "forumId");
        t.forumTitle = str(m, "forumTitle");
        t.authorName = str(m, "authorName");
        t.isClosed = flag(m, "closed");
        // A missing replyCount leaves null, while a value that isn't an int throws
        // ClassCastException and fails the whole call.
        t.replyCount = (Integer) m.get("replyCount");
        return t;
    }

    /** A page of the topics of a display mode; a member's when a user is given, else the user's own. */
    public LoadResult<List<ForumInfo>> getTopics(long moduleId, ForumTypes.DisplayMode mode, String userName,
                                                 String userId, int page, int pageSize) {
        ForumSession s = getSession(moduleId);
        return list(s, new Function<Object, ForumInfo>() {
            @Override
            public ForumInfo apply(Object o) {
                return topic(o);
            }
        }, "topics", token(s), mode.name(), userName == null ? "" : userName,
                userId == null ? "" : userId, page, pageSize);
    }

    /** The topic of a post or with this id; it becomes appContext.forumState.topic. */
    public LoadResult<ForumInfo> openTopic(long moduleId, String postOrTopicId) {
        ForumSession s = getSession(moduleId);
        try {
            ForumInfo t = topic(call(s, "topic", token(s), postOrTopicId));
            // The opened topic is also stored in appContext.forumState, so code reading
            // forumState.topic sees it.
            app.forumState.topic = t;
            return new LoadResult<>(true, t, null);
        } catch (Exception ex) {
            return new LoadResult<>(false, null, message(ex));
        }
    }

    /**
     * The value must be an array of structs; a missing key makes the loop throw, which fails the
     * whole page.
     */
    private static List<PostAuthorLink> people(Object list) {
        List<PostAuthorLink> people = new ArrayList<>();
        for (Object o : (Object[]) list) {
            PostAuthorLink l = new PostAuthorLink();
            l.userId = str(map(o), "userId");
            l.userName = str(map(o), "userName");
            people.add(l);
        }
        return people;
    }

    /** A page of a topic's posts; null when it can't be loaded. */
    public List<ForumPost> getPosts(Long moduleId, String topicId, int page, int pageSize) {
        // Unlike the other loaders this returns null on failure, so callers must tell null
        // (failed) apart from an empty list (no posts).
        ForumSession s = getSession(moduleId);
        try {
            List<ForumPost> posts = new ArrayList<>();
            for (Object o : (Object[]) call(s, "posts", token(s), topicId, page, pageSize)) {
                Map<String, Object> m = map(o);
                ForumPost p = new ForumPost();
                p.id = str(m, "id");
                p.title = str(m, "title");
                p.content = str(m, "content");
                p.authorId = str(m, "authorId");
                p.authorName = str(m, "authorName");
                p.avatarUrl = str(m, "avatar");
                p.isOnline = flag(m, "online");
                p.postTime = (Date) m.get("time");
                p.isDeleted = flag(m, "deleted");
                p.likes = people(m.get("likes"));
                p.thanks = people(m.get("thanks"));
                // The counts come from the lengths of the returned lists, not from a count sent by
                // the server.
                p.likeCount = p.likes.size();
                p.thankCount = p.thanks.size();
                p.isLiked = flag(m, "liked");
                p.isThanked = flag(m, "thanked");
                p.canEdit = flag(m, "canEdit");
                p.canDelete = flag(m, "canDelete");
                p.canLike = flag(m, "canLike");
                p.canThank = flag(m, "canThank");
                // attachments must be present even when empty; a missing key makes the loop throw,
                // and the page comes back null.
                for (Object f : (Object[]) m.get("attachments")) {
                    PostAttachment a = new PostAttachment();
                    a.url = str(map(f), "url");
                    a.fileName = str(map(f), "name");
                    a.contentType = str(map(f), "type");
                    a.size = (Integer) map(f).get("size");
                    p.attachments.add(a);
                }
                posts.add(p);
            }
            return posts;
        } catch (Exception ex) {
            message(ex);
            return null;
        }
    }

    /**
     * Puts the token before the given arguments, so likePost(id, "42") is sent as
     * forum.like(token, "42"). The server's result flag decides success, and its message is passed
     * on.
     */
    private ActionResult act(long moduleId, String method, Object... params) {
        ForumSession s = getSession(moduleId);
        try {
            Object[] all = new Object[params.length + 1];
            all[0] = token(s);
            System.arraycopy(params, 0, all, 1, params.length);
            Map<String, Object> r = map(call(s, method, all));
            return new ActionResult(flag(r, "result"), str(r, "message"));
        } catch (Exception ex) {
            return new ActionResult(false, message(ex));
        }
    }

    /**
     * Makes the same call as act and only retypes the result.
     */
    private TopicActionResult topicAct(long moduleId, String method, Object... params) {
        ActionResult r = act(moduleId, method, params);
        return new TopicActionResult(r.success, r.message);
    }

    public ActionResult likePost(Long moduleId, String postId) {
        return act(moduleId, "like", postId);
    }

    public ActionResult unlikePost(Long moduleId, String postId) {
        return act(moduleId, "unlike", postId);
    }

    public ActionResult thankPost(Long moduleId, String postId) {
        return act(moduleId, "thank", postId);
    }

    public ActionResult reportPost(Long moduleId, String postId, String reason) {
        return act(moduleId, "report", postId, reason);
    }

    /** mode 1 deletes the post, 2 undeletes it. */
    public TopicActionResult deletePost(Long moduleId, String postId, int mode, String reason) {
        // A null reason is sent as an empty string.
        return topicAct(moduleId, "delete", postId, mode, reason == null ? "" : reason);
    }

    public TopicActionResult movePost(Long moduleId, String postId, String targetForumId) {
        return topicAct(moduleId, "move", postId, targetForumId);
    }

    public TopicActionResult renamePost(Long moduleId, String postId, String title) {
        return topicAct(moduleId, "rename", postId, title);
    }

    public ActionResult reply(long moduleId, String topicId, String text) {
        // Replies and new topics carry the signature; editPost sends its text unchanged.
        return act(moduleId, "reply", topicId, signed(moduleId, text));
    }

    /** The text with the module's signature (FORUM_SETTINGS_SIGNATURE_<id>) after it, when one is set. */
    private String signed(long moduleId, String text) {
        // The signature is read from the default preferences, not the forum store. A blank one
        // leaves the text as it is; otherwise it follows after a blank line, so "Hi" with
        // signature "sig" becomes "Hi\n\nsig".
        String signature = PreferenceManager.getDefaultSharedPreferences(app).getString("FORUM_SETTINGS_SIGNATURE_" + moduleId, "");
        return signature.trim().isEmpty() ? text : text + "\n\n" + signature;
    }

    public ActionResult editPost(long moduleId, String postId, String text) {
        return act(moduleId, "edit", postId, text);
    }

    /** The post's text to edit, or as a quote to start a reply with; empty when it can't be had. */
    public String getPostText(long moduleId, String postId, boolean quoted) {
        ForumSession s = getSession(moduleId);
        try {
            // The reply is cast to String. On any failure the error is logged and an empty string
            // returned, which callers can't tell apart from an empty post.
            return (String) call(s, "postText", token(s), postId, quoted);
        } catch (Exception ex) {
            message(ex);
            return "";
        }
    }

    public ActionResult newTopic(long moduleId, String forumId, String title, String text) {
        // A null forumId is sent as an empty string.
        return act(moduleId, "newTopic", forumId == null ? "" : forumId, title, signed(moduleId, text));
    }

    public ActionResult sendMessage(long moduleId, String to, String subject, String body) {
        return act(moduleId, "send", to, subject, body);
    }

    private static ForumMessage toMessage(Object o) {
        Map<String, Object> m = map(o);
        ForumMessage msg = new ForumMessage();
        msg.id = str(m, "id");
        msg.subtitle = str(m, "subject");
        msg.summary = str(m, "summary");
        msg.body = str(m, "body");
        msg.senderName = str(m, "from");
        msg.date = (Date) m.get("time");
        // Recipients arrive as a plain array of names; a missing to key makes the loop throw.
        for (Object name : (Object[]) m.get("to")) {
            ForumMessage.Recipient r = new ForumMessage.Recipient();
            r.name = (String) name;
            msg.recipients.add(r);
        }
        return msg;
    }

    /** A page of a box of private messages: "INBOX" or "SENT". */
    public LoadResult<List<ForumMessage>> getMessages(long moduleId, String boxId, int page, int pageSize) {
        ForumSession s = getSession(moduleId);
        return list(s, new Function<Object, ForumMessage>() {
            @Override
            public ForumMessage apply(Object o) {
                return toMessage(o);
            }
        }, "messages", token(s), boxId, page, pageSize);
    }

    public LoadResult<ForumMessage> getMessage(long moduleId, String messageId) {
        ForumSession s = getSession(moduleId);
        try {
            // A single message uses the same mapping as the list, so any field the server leaves
            // out stays null.
            return new LoadResult<>(true, toMessage(call(s, "message", token(s), messageId)), null);
        } catch (Exception ex) {
            return new LoadResult<>(false, null, message(ex));
        }
    }

    public LoadResult<UserProfile> getUserProfile(long moduleId, String userName, String userId) {
        ForumSession s = getSession(moduleId);
        try {
            Map<String, Object> m = map(call(s, "profile", token(s), userName == null ? "" : userName,
                    userId == null ? "" : userId));
            UserProfile p = new UserProfile();
            p.userName = str(m, "userName");
            p.avatarUrl = str(m, "avatar");
            // A missing online value gives null, while a value that isn't a Boolean throws and
            // fails the call.
            p.isOnline = (Boolean) m.get("online");
            p.lastVisit = (Date) m.get("lastVisit");
            p.joinDate = (Date) m.get("joined");
            // These three are stored as the raw XML-RPC values, without conversion to text.
            p.organization = m.get("organization");
            p.status = m.get("status");
            p.reputation = m.get("reputation");
            p.customFields = new ArrayList<>();
            // fields must be present as an array of structs with label and value keys.
            for (Object f : (Object[]) m.get("fields")) {
                LabelValue lv = new LabelValue();
                lv.label = str(map(f), "label");
                lv.value = str(map(f), "value");
                p.customFields.add(lv);
            }
            return new LoadResult<>(true, p, null);
        } catch (Exception ex) {
            return new LoadResult<>(false, null, message(ex));
        }
    }
}
