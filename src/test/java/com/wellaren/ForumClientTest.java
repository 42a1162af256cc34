package com.wellaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wellaren.context.ForumTypes.DisplayMode;

import core.ForumClient;
import model.ForumInfo;
import model.ForumPost;
import model.ForumSession;

import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ForumClientTest extends ForumTestBase {
    private ForumClient client;

    @Before
    public void client() {
        client = app.forumManager;
    }

    private ForumPost post(String topicId, String postId) {
        for (ForumPost p : client.getPosts(1L, topicId, 0, 20)) {
            if (p.id.equals(postId)) {
                return p;
            }
        }
        throw new AssertionError(postId);
    }

    @Test
    public void signInLoadsTheUserAndTheServersSettings() {
        ForumSession s = client.getSession(1);
        assertTrue(client.loadModule(1).success);
        assertTrue(s.supportsTimeline());
        assertFalse(s.canModerate());
        assertEquals(Integer.valueOf(13 + 24), s.details.posts);
        assertEquals(Long.valueOf(0), s.details.views);

        assertEquals("Wrong user name or password", client.login("alice", "nope").message);
        assertFalse(client.isLoggedIn());
        signIn("alice");
        assertTrue(client.isLoggedIn());
        assertEquals("alice", s.user.userName);
        assertEquals("u1", s.user.userId);
        assertTrue(client.loadModule(1).success);
        assertTrue(s.canModerate());
        assertEquals(Integer.valueOf(1), client.getModuleInfo(1).data.online);
    }

    @Test
    public void storedAccountSignsInAgainAndSettingsAreKept() {
        ForumSession s = client.getSession(1);
        app.accountStore.save(s, "bob", "bob-pw");
        client.refreshSession(1);
        assertTrue(s.isSignedIn());
        assertEquals("bob", s.user.userName);
        client.saveModuleSettings(app.serializer.toJson(s), app.serializer.toJsonVersion(s));
        assertEquals("3", app.getSharedPreferences("forum", 0).getString("settings_version_1", null));
    }

    @Test
    public void listsTopicsPostsAndSearches() {
        List<ForumPost> first = client.getPostPage(1, 0, 20).data.posts;
        assertEquals(20, first.size());
        assertEquals("p1", first.get(0).id);
        assertEquals("alice", new String((byte[]) ((HashMap<?, ?>) first.get(0).attributes.get(first.get(0).authorKey)).get("username")));
        assertEquals(5, client.getPostPage(1, 1, 20).data.posts.size());

        ForumInfo t = client.openTopic(1, "p2").data;
        assertEquals("t1", t.topicId);
        assertEquals(12, t.replyCount);
        assertEquals("General", t.forumTitle);
        assertTrue(t == app.forumState.topic);
        List<ForumPost> page2 = client.getPosts(1L, "t1", 1, 10);
        assertEquals(2, page2.size());
        ForumPost withFiles = client.getPosts(1L, "t1", 0, 10).get(1);
        assertEquals("schedule.pdf", withFiles.attachments.get(1).fileName);
        assertTrue(withFiles.attachments.get(1).url.startsWith("http://localhost:"));
        assertEquals(3145728, withFiles.attachments.get(1).size);

        assertEquals(20, client.getTopics(1, DisplayMode.Timeline, null, null, 0, 20).data.size());
        assertEquals(8, client.getTopics(1, DisplayMode.StartedBy, "bob", null, 0, 20).data.size());
        List<ForumInfo> replied = client.getTopics(1, DisplayMode.RepliedBy, null, "u2", 0, 20).data;
        assertEquals(2, replied.size());
        assertEquals("Unread topics need a member", "Please sign in first",
                client.getTopics(1, DisplayMode.Unread, null, null, 0, 20).message);
        signIn("bob");
        assertEquals(1, client.getTopics(1, DisplayMode.Subscribed, null, null, 0, 20).data.size());
        int unread = client.getTopics(1, DisplayMode.Unread, null, null, 0, 50).data.size();
        client.openTopic(1, "t3");
        assertEquals(unread - 1, client.getTopics(1, DisplayMode.Unread, null, null, 0, 50).data.size());

        List<ForumPost> found = client.search(1, "GEAR", 0, 20).data.posts;
        assertEquals(7, found.size());
        assertTrue(found.get(0).summary.contains("gear"));
    }

    @Test
    public void postActionsChangeWhatTheNextLoadShows() {
        signIn("bob");
        assertTrue(client.likePost(1L, "p3").success);
        assertEquals(1, post("t1", "p3").likeCount);
        assertTrue(post("t1", "p3").isLiked);
        assertFalse(client.likePost(1L, "p3").success);
        assertTrue(client.unlikePost(1L, "p3").success);
        assertEquals(0, post("t1", "p3").likeCount);
        assertTrue(client.thankPost(1L, "p3").success);
        assertEquals("You thanked for this post already", client.thankPost(1L, "p3").message);
        assertEquals("bob", post("t1", "p3").thanks.get(0).userName);
        assertTrue(client.reportPost(1L, "p3", "spam").success);
        assertFalse(client.reportPost(1L, "p3", " ").success);
        assertEquals("Only moderators may do that", client.deletePost(1L, "p3", 1, null).message);

        assertTrue(client.reply(1, "t1", "bob again").success);
        assertEquals(13, client.openTopic(1, "t1").data.replyCount);
        assertEquals("This topic is closed", client.reply(1, "t2", "no").message);
        assertTrue(client.getPostText(1, "p1", true).startsWith("[quote=alice]Welcome"));
        assertEquals("Welcome everyone :) Introduce yourself here.", client.getPostText(1, "p1", false));
        assertTrue(client.editPost(1, "p2", "edited by bob").success);
        assertEquals("edited by bob", post("t1", "p2").content);
        assertTrue(client.newTopic(1, null, "Brand new", "first words").success);
        assertEquals("Brand new", client.getPostPage(1, 0, 20).data.posts.get(0).title);
        assertTrue(client.sendMessage(1, "alice", "Hi", "see you").success);
        assertEquals("No member is called nobody", client.sendMessage(1, "nobody", "Hi", "x").message);

        signIn("alice");
        assertTrue(client.deletePost(1L, "p3", 1, null).success);
        assertTrue(post("t1", "p3").isDeleted);
        assertTrue(client.deletePost(1L, "p3", 2, null).success);
        assertFalse(post("t1", "p3").isDeleted);
        assertTrue(client.renamePost(1L, "p1", "Hello all").success);
        assertEquals("Hello all", client.openTopic(1, "p1").data.title);
        assertTrue(client.movePost(1L, "p1", "f2").success);
        assertEquals("Music", client.openTopic(1, "p1").data.forumTitle);
        assertEquals("see you", client.getMessages(1, "INBOX", 0, 20).data.get(0).summary);
    }

    @Test
    public void messagesAndProfiles() {
        signIn("alice");
        assertEquals(20, client.getMessages(1, "INBOX", 0, 20).data.size());
        assertEquals(3, client.getMessages(1, "INBOX", 1, 20).data.size());
        assertEquals("bob", client.getMessages(1, "SENT", 0, 20).data.get(0).recipients.get(0).name);
        assertEquals("Message number 23 for alice.", client.getMessage(1, "m23").data.body);
        assertEquals("Message not found", client.getMessage(1, "m404").message);

        entity.UserProfile bob = client.getUserProfile(1, "bob", null).data;
        assertEquals("Listener", bob.status);
        assertEquals(7, bob.reputation);
        assertFalse(bob.isOnline);
        assertTrue(client.getUserProfile(1, null, "u1").data.isOnline);
        assertEquals("Lisbon", client.getUserProfile(1, null, "u1").data.customFields.get(0).value);
        assertEquals("Member not found", client.getUserProfile(1, "nobody", null).message);
    }

    @Test
    public void failuresComeBackWithTheirMessage() {
        assertEquals("Please sign in first", client.likePost(1L, "p1").message);
        assertEquals("Please sign in first", client.getMessages(1, "INBOX", 0, 20).message);
        assertEquals("Topic not found", client.openTopic(1, "t404").message);
        assertNull(client.getPosts(1L, "t404", 0, 10));
        server.stop();
        assertFalse(client.getPostPage(1, 0, 20).success);
        String down = client.getPostPage(1, 0, 20).message;
        assertTrue(down, down.startsWith("Unable to reach the forum"));
        assertFalse(client.loadModule(1).success);
        server = TestSupport.startForum();
    }
}
