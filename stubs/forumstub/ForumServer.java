/*
 * Stand-in for the forum server that the app's forum modules talk to (a remote server that
 * can't be had here): an XML-RPC server on the loopback address that holds users, topics, posts,
 * private messages, likes, thanks, reports and sessions in memory, loaded from a seed file
 * (seed.json beside this file), and computes every answer from that state. Each call is logged.
 * Run alone: java -cp <classes and xmlrpc jars> forumstub.ForumServer <port> [seed file]
 */
package forumstub;

import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.server.PropertyHandlerMapping;
import org.apache.xmlrpc.server.XmlRpcStreamServer;
import org.apache.xmlrpc.util.ThreadPool;
import org.apache.xmlrpc.webserver.WebServer;

/**
 * An in-memory XML-RPC forum. The constructor reads a Gson seed (dates as yyyy-MM-dd'T'HH:mm) into
 * db. start binds an Apache XML-RPC WebServer to the loopback address and maps the handler name
 * "forum" to one shared Api instance, whose methods read and change db, sessions and guests
 * directly. login stores a random UUID token in sessions; later calls pass it, and me() turns it
 * into a user while recording the caller's address as a guest or not. Nothing is written back to
 * the seed file.
 */
public class ForumServer {
    /** A guest counts as online this long after the last call. */
    private static final int GUEST_MINUTES = 15;
    /** The address of the caller that this thread serves. */
    private static final ThreadLocal<String> CALLER = new ThreadLocal<>();
    /** An innermost quote, and the line break after it. */
    private static final Pattern QUOTE = Pattern.compile("\\[quote=([^\\]]*)\\]((?:(?!\\[quote=).)*?)\\[/quote\\](?:<br>)?",
            Pattern.DOTALL);
    static class User {
        String id, name, password, avatar, organization, status;
        int reputation;
        boolean moderator;
        Date joined, lastVisit;
        Map<String, String> fields = new LinkedHashMap<>();
    }

    static class Forum {
        String id, title;
    }

    static class Topic {
        String id, forum, title, author;
        boolean closed;
        /** times the topic was opened */
        int views;
        Set<String> subscribers = new LinkedHashSet<>();
        /** user id -> posts of the topic the user has seen */
        Map<String, Integer> read = new HashMap<>();
    }

    static class Attachment {
        String url, name, type;
        long size;
    }

    static class Post {
        String id, topic, author, content;
        Date time;
        boolean deleted;
        List<Attachment> attachments = new ArrayList<>();
        Set<String> likes = new LinkedHashSet<>();
        Set<String> thanks = new LinkedHashSet<>();
        List<String> reports = new ArrayList<>();
    }

    static class Message {
        String id, from, subject, body;
        List<String> to = new ArrayList<>();
        Date time;
    }

    static class Seed {
        Map<String, Object> config = new HashMap<>();
        List<User> users = new ArrayList<>();
        List<Forum> forums = new ArrayList<>();
        List<Topic> topics = new ArrayList<>();
        List<Post> posts = new ArrayList<>();
        List<Message> messages = new ArrayList<>();
    }

    private final Seed db;
    private final Map<String, String> sessions = new HashMap<>();
    /** Callers whose last call came without a session: address -> time of that call. */
    private final Map<String, Long> guests = new ConcurrentHashMap<>();
    private WebServer web;
    private String base;
    private int nextId = 1000;

    public ForumServer(File seed) throws Exception {
        try (Reader in = new FileReader(seed)) {
            db = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm").create().fromJson(in, Seed.class);
        }
    }

    /** Starts serving on the port (0: any free one) of the loopback address. */
    public static ForumServer start(int port, File seed) throws Exception {
        final ForumServer server = new ForumServer(seed);
        server.web = new WebServer(port, InetAddress.getLoopbackAddress()) {
            @Override
            protected ThreadPool.Task newTask(WebServer w, XmlRpcStreamServer s, final Socket socket) throws IOException {
                // The library's task is wrapped so that CALLER holds the socket's address on the
                // worker thread before the call runs; me() reads it to key guests by address.
                final ThreadPool.Task task = super.newTask(w, s, socket);
                return new ThreadPool.Task() {
                    @Override
                    public void run() throws Throwable {
                        CALLER.set(socket.getInetAddress().getHostAddress());
                        task.run();
                    }
                };
            }

            /** Stops at once: no call is taken after it returns. */
            @Override
            public synchronized void shutdown() {
                super.shutdown();
                try {
                    serverSocket.close();
                } catch (IOException ex) {
                    log(ex);
                }
            }
        };
        PropertyHandlerMapping mapping = new PropertyHandlerMapping();
        final Api api = server.new Api();
        // The factory ignores the class and the request and returns the same Api each time,
        // printing the method name, so every call shares one object and its outer ForumServer
        // state.
        mapping.setRequestProcessorFactoryFactory(c -> request -> {
            System.out.println("[forum stand-in] " + request.getMethodName());
            return api;
        });
        mapping.addHandler("forum", Api.class);
        server.web.getXmlRpcServer().setHandlerMapping(mapping);
        server.web.start();
        server.base = "http://localhost:" + server.web.getPort();
        System.out.println("[forum stand-in] serving " + server.getUrl());
        return server;
    }

    public String getUrl() {
        return base + "/xmlrpc";
    }

    public void stop() {
        web.shutdown();
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "stubs/forumstub/seed.json"));
    }

    private User findUser(String idOrName) {
        for (User u : db.users) {
            if (u.id.equals(idOrName) || u.name.equalsIgnoreCase(idOrName)) {
                return u;
            }
        }
        return null;
    }

    private Topic findTopic(String id) {
        for (Topic t : db.topics) {
            if (t.id.equals(id)) {
                return t;
            }
        }
        return null;
    }

    private Post findPost(String id) {
        for (Post p : db.posts) {
            if (p.id.equals(id)) {
                return p;
            }
        }
        return null;
    }

    private Forum forum(String id) {
        for (Forum f : db.forums) {
            if (f.id.equals(id)) {
                return f;
            }
        }
        return db.forums.get(0);
    }

    private List<Post> postsOf(Topic t) {
        List<Post> list = new ArrayList<>();
        for (Post p : db.posts) {
            if (p.topic.equals(t.id)) {
                list.add(p);
            }
        }
        // Sorting by time makes index 0 the topic's opening post, which latest shows as the
        // topic's row, and the last element its latest activity.
        list.sort(Comparator.comparing(p -> p.time));
        return list;
    }

    private Date lastActivity(Topic t) {
        List<Post> posts = postsOf(t);
        return posts.get(posts.size() - 1).time;
    }

    private static <T> List<T> page(List<T> all, int page, int size) {
        // Pages are zero-based: with 7 items and size 5, page 1 gives items 5 and 6, and page 2
        // gives an empty list because from is clamped to the size.
        int from = Math.min(all.size(), page * size);
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + size)));
    }

    private static Map<String, Object> result(boolean ok, String message) {
        Map<String, Object> m = new HashMap<>();
        m.put("result", ok);
        m.put("message", message);
        return m;
    }

    private Map<String, Object> topicStruct(Topic t) {
        Map<String, Object> m = new HashMap<>();
        m.put("topicId", t.id);
        m.put("title", t.title);
        m.put("forumId", t.forum);
        m.put("forumTitle", forum(t.forum).title);
        m.put("authorName", findUser(t.author).name);
        m.put("closed", t.closed);
        m.put("replyCount", postsOf(t).size());
        m.put("lastPostTime", lastActivity(t));
        return m;
    }

    private static String plain(String html) {
        return html.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
    }

    /** A post's markup as the page shows it: [quote=name]...[/quote] as a quote, lines as lines. */
    private static String render(String content) {
        String html = content.replace("\n", "<br>");
        String before;
        do {
            before = html;
            // QUOTE only matches a quote with no [quote= inside it, so each pass converts the
            // innermost quotes and the loop repeats until nothing changes:
            // [quote=a][quote=b]x[/quote][/quote] takes two passes.
            html = QUOTE.matcher(before).replaceAll("<blockquote><cite>$1</cite><br>$2</blockquote>");
        } while (!html.equals(before));
        return html;
    }

    private static String text(String html) {
        String t = plain(html);
        return t.length() > 80 ? t.substring(0, 80) : t;
    }

    /** A post as a row of a list: the author's details under "author", as byte[] user name. */
    private Map<String, Object> row(Post p) {
        User author = findUser(p.author);
        Map<String, Object> who = new HashMap<>();
        who.put("username", author.name.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        if (author.avatar != null) {
            who.put("icon_url", author.avatar);
        }
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("author", who);
        Map<String, Object> m = new HashMap<>();
        m.put("id", p.id);
        m.put("title", findTopic(p.topic).title);
        m.put("authorKey", "author");
        m.put("attributes", attributes);
        m.put("date", p.time);
        m.put("summary", text(p.content));
        return m;
    }

    private List<Map<String, Object>> people(Set<String> ids) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (String id : ids) {
            Map<String, Object> m = new HashMap<>();
            m.put("userId", id);
            m.put("userName", findUser(id).name);
            list.add(m);
        }
        return list;
    }

    /** The calls, as "forum.<name>". A token names the caller's session; "" is a guest. */
    public class Api {
        private User me(String token) {
            String id = sessions.get(token);
            if (id == null) {
                guests.put(CALLER.get(), System.currentTimeMillis());
            } else {
                guests.remove(CALLER.get());
            }
            return id == null ? null : findUser(id);
        }

        private User member(String token) throws XmlRpcException {
            User u = me(token);
            if (u == null) {
                throw new XmlRpcException(401, "Please sign in first");
            }
            return u;
        }

        private Post existing(String postId) throws XmlRpcException {
            Post p = findPost(postId);
            if (p == null) {
                throw new XmlRpcException(404, "Post not found");
            }
            return p;
        }

        public Map<String, Object> config(String token) {
            Map<String, Object> m = new HashMap<>(db.config);
            User u = me(token);
            m.put("moderate", u != null && u.moderator);
            return m;
        }

        public Map<String, Object> login(String name, String password) {
            User u = findUser(name);
            if (u == null || !u.password.equals(password)) {
                return result(false, "Wrong user name or password");
            }
            String token = UUID.randomUUID().toString();
            sessions.put(token, u.id);
            u.lastVisit = new Date();
            Map<String, Object> m = result(true, "");
            m.put("token", token);
            m.put("userId", u.id);
            m.put("userName", u.name);
            return m;
        }

        public Map<String, Object> currentUser(String token) throws XmlRpcException {
            User u = member(token);
            Map<String, Object> m = new HashMap<>();
            m.put("userId", u.id);
            m.put("userName", u.name);
            return m;
        }

        public Map<String, Object> stats() {
            int posts = 0;
            for (Post p : db.posts) {
                posts += p.deleted ? 0 : 1;
            }
            Map<String, Object> m = new HashMap<>();
            m.put("posts", posts);
            m.put("threads", db.topics.size());
            m.put("members", db.users.size());
            int guestsNow = 0;
            for (long time : guests.values()) {
                // A guest counts while its last guest call is under 15 × 60,000 = 900,000 ms old;
                // older entries stay in the map and are only skipped here.
                guestsNow += time > System.currentTimeMillis() - GUEST_MINUTES * 60_000L ? 1 : 0;
            }
            int views = 0;
            for (Topic t : db.topics) {
                views += t.views;
            }
            m.put("guests", guestsNow);
            // Distinct user ids are counted, not tokens, so two logins of one user count once.
            m.put("online", new LinkedHashSet<>(sessions.values()).size());
            m.put("views", views);
            return m;
        }

        /** The topics by their last activity, each as the row of its first post. */
        public List<Map<String, Object>> latest(String token, int page, int size) {
            List<Topic> topics = new ArrayList<>(db.topics);
            topics.sort(Comparator.comparing(ForumServer.this::lastActivity).reversed());
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Topic t : page(topics, page, size)) {
                rows.add(row(postsOf(t).get(0)));
            }
            return rows;
        }

        public List<Map<String, Object>> topics(String token, String mode, String userName, String userId, int page,
                                                int size) throws XmlRpcException {
            User who = !userId.isEmpty() ? findUser(userId) : !userName.isEmpty() ? findUser(userName) : me(token);
            boolean personal = !mode.equals("Timeline");
            if (personal && who == null) {
                throw new XmlRpcException(401, "Please sign in first");
            }
            List<Topic> found = new ArrayList<>();
            for (Topic t : db.topics) {
                List<Post> posts = postsOf(t);
                boolean wrote = false;
                boolean replied = false;
                for (int i = 0; i < posts.size(); i++) {
                    if (personal && posts.get(i).author.equals(who.id)) {
                        wrote = true;
                        // replied is set only for posts after index 0, so a user who wrote only
                        // the opening post counts as Participated but not RepliedBy.
                        replied |= i > 0;
                    }
                }
                boolean in;
                switch (mode) {
                    case "StartedBy": in = t.author.equals(who.id); break;
                    case "RepliedBy": in = replied; break;
                    case "Subscribed": in = t.subscribers.contains(who.id); break;
                    case "Participated": in = wrote; break;
                    // This compares the post count stored by topic() with the current count; a
                    // topic the user never opened defaults to 0 and counts as unread.
                    case "Unread": in = t.read.getOrDefault(who.id, 0) < posts.size(); break;
                    default: in = true;
                }
                if (in) {
                    found.add(t);
                }
            }
            found.sort(Comparator.comparing(ForumServer.this::lastActivity).reversed());
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Topic t : page(found, page, size)) {
                rows.add(topicStruct(t));
            }
            return rows;
        }

        /** The topic with this id, or the topic of the post with this id; marked read. */
        public Map<String, Object> topic(String token, String id) throws XmlRpcException {
            Topic t = findTopic(id);
            if (t == null && findPost(id) != null) {
                t = findTopic(findPost(id).topic);
            }
            if (t == null) {
                throw new XmlRpcException(404, "Topic not found");
            }
            User u = me(token);
            if (u != null) {
                // Storing the current count marks every post seen so far; a later reply makes the
                // topic Unread again for this user.
                t.read.put(u.id, postsOf(t).size());
            }
            t.views++;
            return topicStruct(t);
        }

        public List<Map<String, Object>> posts(String token, String topicId, int page, int size) throws XmlRpcException {
            Topic t = findTopic(topicId);
            if (t == null) {
                throw new XmlRpcException(404, "Topic not found");
            }
            User u = me(token);
            List<Map<String, Object>> list = new ArrayList<>();
            for (Post p : page(postsOf(t), page, size)) {
                User author = findUser(p.author);
                boolean mine = u != null && u.id.equals(p.author);
                Map<String, Object> m = new HashMap<>();
                m.put("id", p.id);
                m.put("title", t.title);
                m.put("content", render(p.content));
                m.put("authorId", author.id);
                m.put("authorName", author.name);
                if (author.avatar != null) {
                    m.put("avatar", author.avatar);
                }
                m.put("online", sessions.containsValue(author.id));
                m.put("time", p.time);
                m.put("deleted", p.deleted);
                m.put("likes", people(p.likes));
                m.put("thanks", people(p.thanks));
                m.put("liked", u != null && p.likes.contains(u.id));
                m.put("thanked", u != null && p.thanks.contains(u.id));
                m.put("canEdit", mine || u != null && u.moderator);
                m.put("canDelete", u != null && u.moderator);
                m.put("canLike", u != null && !mine);
                m.put("canThank", u != null && !mine && !p.thanks.contains(u.id));
                List<Map<String, Object>> files = new ArrayList<>();
                for (Attachment a : p.attachments) {
                    Map<String, Object> f = new HashMap<>();
                    // Attachment urls that start with "/" get base in front, so they point at this
                    // server.
                    f.put("url", a.url.startsWith("/") ? base + a.url : a.url);
                    f.put("name", a.name);
                    f.put("type", a.type);
                    f.put("size", (int) a.size);
                    files.add(f);
                }
                m.put("attachments", files);
                list.add(m);
            }
            return list;
        }

        public Map<String, Object> like(String token, String postId) throws XmlRpcException {
            User u = member(token);
            return existing(postId).likes.add(u.id) ? result(true, "") : result(false, "You like this post already");
        }

        public Map<String, Object> unlike(String token, String postId) throws XmlRpcException {
            User u = member(token);
            return existing(postId).likes.remove(u.id) ? result(true, "") : result(false, "You do not like this post");
        }

        public Map<String, Object> thank(String token, String postId) throws XmlRpcException {
            User u = member(token);
            return existing(postId).thanks.add(u.id) ? result(true, "") : result(false, "You thanked for this post already");
        }

        public Map<String, Object> report(String token, String postId, String reason) throws XmlRpcException {
            User u = member(token);
            if (reason.trim().isEmpty()) {
                return result(false, "A report needs a reason");
            }
            existing(postId).reports.add(u.name + ": " + reason);
            return result(true, "");
        }

        /** mode 1 deletes the post, 2 undeletes it; moderators only. */
        public Map<String, Object> delete(String token, String postId, int mode, String reason) throws XmlRpcException {
            if (!member(token).moderator) {
                return result(false, "Only moderators may do that");
            }
            // Mode 1 sets deleted, and every other value clears it.
            existing(postId).deleted = mode == 1;
            return result(true, "");
        }

        public Map<String, Object> move(String token, String postId, String forumId) throws XmlRpcException {
            if (!member(token).moderator) {
                return result(false, "Only moderators may do that");
            }
            findTopic(existing(postId).topic).forum = forum(forumId).id;
            return result(true, "");
        }

        public Map<String, Object> rename(String token, String postId, String title) throws XmlRpcException {
            User u = member(token);
            Topic t = findTopic(existing(postId).topic);
            if (!u.moderator && !t.author.equals(u.id)) {
                return result(false, "Only the author or a moderator may do that");
            }
            t.title = title;
            return result(true, "");
        }

        public Map<String, Object> reply(String token, String topicId, String text) throws XmlRpcException {
            User u = member(token);
            Topic t = findTopic(topicId);
            if (t == null || t.closed) {
                return result(false, t == null ? "Topic not found" : "This topic is closed");
            }
            Post p = new Post();
            // Posts, topics and messages draw ids from one counter that starts at 1000, prefixed
            // p, t or m.
            p.id = "p" + nextId++;
            p.topic = t.id;
            p.author = u.id;
            p.content = text;
            p.time = new Date();
            db.posts.add(p);
            Map<String, Object> m = result(true, "");
            m.put("postId", p.id);
            return m;
        }

        public Map<String, Object> edit(String token, String postId, String text) throws XmlRpcException {
            User u = member(token);
            Post p = existing(postId);
            if (!u.moderator && !p.author.equals(u.id)) {
                return result(false, "Only the author or a moderator may do that");
            }
            p.content = text;
            return result(true, "");
        }

        /** The post's text, or with quoted set, the post as a quote to reply with. */
        public String postText(String token, String postId, boolean quoted) throws XmlRpcException {
            Post p = existing(postId);
            return quoted ? "[quote=" + findUser(p.author).name + "]" + plain(p.content) + "[/quote]\n" : p.content;
        }

        public Map<String, Object> newTopic(String token, String forumId, String title, String text) throws XmlRpcException {
            User u = member(token);
            if (title.trim().isEmpty()) {
                return result(false, "A topic needs a title");
            }
            Topic t = new Topic();
            t.id = "t" + nextId++;
            t.forum = forum(forumId).id;
            t.title = title;
            t.author = u.id;
            db.topics.add(t);
            // The new topic gets its first post through reply, so the returned map carries reply's
            // result and postId, plus topicId.
            Map<String, Object> m = reply(token, t.id, text);
            m.put("topicId", t.id);
            return m;
        }

        /** A box of the caller's private messages: "INBOX" or "SENT", newest first. */
        public List<Map<String, Object>> messages(String token, String box, int page, int size) throws XmlRpcException {
            User u = member(token);
            boolean inbox = box.equalsIgnoreCase("INBOX");
            List<Message> found = new ArrayList<>();
            for (Message msg : db.messages) {
                if (inbox ? msg.to.contains(u.id) : msg.from.equals(u.id)) {
                    found.add(msg);
                }
            }
            found.sort(Comparator.comparing((Message msg) -> msg.time).reversed());
            List<Map<String, Object>> list = new ArrayList<>();
            for (Message msg : page(found, page, size)) {
                list.add(message(msg));
            }
            return list;
        }

        private Map<String, Object> message(Message msg) {
            List<String> to = new ArrayList<>();
            for (String id : msg.to) {
                to.add(findUser(id).name);
            }
            Map<String, Object> m = new HashMap<>();
            m.put("id", msg.id);
            m.put("subject", msg.subject);
            m.put("summary", text(msg.body));
            m.put("body", msg.body);
            m.put("from", findUser(msg.from).name);
            m.put("to", to);
            m.put("time", msg.time);
            return m;
        }

        public Map<String, Object> message(String token, String id) throws XmlRpcException {
            User u = member(token);
            for (Message msg : db.messages) {
                if (msg.id.equals(id) && (msg.from.equals(u.id) || msg.to.contains(u.id))) {
                    return message(msg);
                }
            }
            throw new XmlRpcException(404, "Message not found");
        }

        public Map<String, Object> send(String token, String to, String subject, String body) throws XmlRpcException {
            User u = member(token);
            User recipient = findUser(to);
            if (recipient == null) {
                return result(false, "No member is called " + to);
            }
            Message msg = new Message();
            msg.id = "m" + nextId++;
            msg.from = u.id;
            msg.to.add(recipient.id);
            msg.subject = subject;
            msg.body = body;
            msg.time = new Date();
            db.messages.add(msg);
            return result(true, "");
        }

        public Map<String, Object> profile(String token, String userName, String userId) throws XmlRpcException {
            User u = findUser(!userId.isEmpty() ? userId : userName);
            if (u == null) {
                throw new XmlRpcException(404, "Member not found");
            }
            Map<String, Object> m = new HashMap<>();
            m.put("userName", u.name);
            if (u.avatar != null) {
                m.put("avatar", u.avatar);
            }
            m.put("online", sessions.containsValue(u.id));
            m.put("joined", u.joined);
            if (u.lastVisit != null) {
                m.put("lastVisit", u.lastVisit);
            }
            if (u.organization != null) {
                m.put("organization", u.organization);
            }
            if (u.status != null) {
                m.put("status", u.status);
            }
            m.put("reputation", u.reputation);
            List<Map<String, Object>> fields = new ArrayList<>();
            for (Map.Entry<String, String> e : u.fields.entrySet()) {
                Map<String, Object> f = new HashMap<>();
                f.put("label", e.getKey());
                f.put("value", e.getValue());
                fields.add(f);
            }
            m.put("fields", fields);
            return m;
        }

        /** Posts whose text holds the query, as list rows. */
        public List<Map<String, Object>> search(String token, String query, int page, int size) {
            List<Post> found = new ArrayList<>();
            for (Post p : db.posts) {
                if (!p.deleted && plain(p.content + " " + findTopic(p.topic).title).toLowerCase(Locale.ROOT)
                        .contains(query.toLowerCase(Locale.ROOT))) {
                    found.add(p);
                }
            }
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Post p : page(found, page, size)) {
                rows.add(row(p));
            }
            return rows;
        }
    }
}
