/*
 * Robolectric tests of the forum module's main screen. They check which tabs appear for a guest,
 * after signing in, and when the server's config turns a capability off, along with paging and
 * refresh of the Browse list, what is shown when loads fail with the server stopped, and posting a
 * new topic that then appears in Browse and Timeline. Each test opens MainActivity, waits through
 * browse until Browse has rows, and finds fragments with the base class's find. Counts use rows,
 * which leaves out header and footer views, so the loading footer is never counted as a post.
 */
package com.wellaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Layout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.forum.ForumMenuFragment;
import app.forum.ForumPostListFragment;
import app.forum.ModuleDetailFragment;
import app.forum.TopicListFragment;
import com.google.android.material.tabs.TabLayout;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumNewConversationActivity;
import com.wellaren.activity.forum.ForumSignInActivity;

import model.ForumSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ForumModuleTest extends ForumTestBase {

    /**
     * Waits until the Browse list exists and holds at least one post, not counting header or
     * footer, then returns it.
     */
    private static ListView browse(MainActivity a) {
        TestSupport.idleUntil(() -> a.findViewById(R.id.listview) != null && rows((ListView) a.findViewById(R.id.listview)) > 0);
        return a.findViewById(R.id.listview);
    }

    @Test
    public void tabsFollowTheServerAndSigningIn() {
        // The controller is kept so the test can later run the activity through stop and restart.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup().visible();
        MainActivity a = c.get();
        browse(a);
        assertEquals("My account;Browse;Timeline;", TestSupport.tabs(a));
        // Browse, the second tab, is selected when the module opens.
        assertEquals(1, ((TabLayout) a.findViewById(R.id.tabs)).getSelectedTabPosition());
        ForumMenuFragment account = find(a.getSupportFragmentManager(), ForumMenuFragment.class);
        account.open(R.string.sign_in);
        // For a guest the sign-in entry starts ForumSignInActivity, and the test builds it from
        // that intent.
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(ForumSignInActivity.class.getName(), intent.getComponent().getClassName());
        ForumSignInActivity signIn = Robolectric.buildActivity(ForumSignInActivity.class, intent).setup().get();
        // The first field takes the user name and the second the password. A wrong password leaves
        // the screen open with a toast, so the retry uses the same activity.
        signIn.first.setText("alice");
        signIn.second.setText("wrong");
        signIn.send.performClick();
        TestSupport.idleUntil(() -> "Wrong user name or password".equals(ShadowToast.getTextOfLatestToast()));
        signIn.second.setText("alice-pw");
        signIn.send.performClick();
        TestSupport.idleUntil(signIn::isFinishing);
        // A successful sign-in stores the user name for module 1's session in the account store.
        assertEquals("alice", app.accountStore.getUserName(app.forumManager.getSession(1)));

        // Cycling the activity through stop and restart lets it pick up the sign-in, and the test
        // waits until the three signed-in tabs follow the guest ones.
        c.pause().stop().restart().start().resume();
        TestSupport.idleUntil(() -> TestSupport.tabs(a).equals("My account;Browse;Timeline;Subscribed;Participated;Unread;"));
        TopicListFragment timeline = timeline(a);
        TestSupport.idleUntil(() -> timeline.topics.size() == 25);
        // each title reads whole
        TabLayout tabs = a.findViewById(R.id.tabs);
        // Each tab label's layout must have exactly one line and nothing ellipsized on it.
        for (int i = 0; i < tabs.getTabCount(); i++) {
            for (int j = 0; j < tabs.getTabAt(i).view.getChildCount(); j++) {
                if (tabs.getTabAt(i).view.getChildAt(j) instanceof TextView) {
                    Layout label = ((TextView) tabs.getTabAt(i).view.getChildAt(j)).getLayout();
                    assertEquals(1, label.getLineCount());
                    assertEquals(0, label.getEllipsisCount(0));
                }
            }
        }
    }

    /** Shows the Timeline tab (the third). */
    private static TopicListFragment timeline(MainActivity a) {
        ((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(2, false);
        TestSupport.idleUntil(() -> true);
        return find(a.getSupportFragmentManager(), TopicListFragment.class);
    }

    @Test
    public void browsePagesAtTheEndOfTheList() {
        MainActivity a = openForum();
        ListView list = browse(a);
        // Twenty posts and one loading footer are shown. A single header row sits at position 0,
        // which puts the footer at 21.
        assertEquals(20, rows(list));
        assertEquals(1, list.getFooterViewsCount());
        // the loading row takes no taps
        assertFalse(list.getAdapter().isEnabled(21));
        // With first 15 and 7 visible, 15 + 7 = 22 reaches the total of 22 rows, which loads the
        // next page of 5 posts.
        shadowOf(list).getOnScrollListener().onScroll(list, 15, 7, 22);
        TestSupport.idleUntil(() -> rows(list) == 25);
        // Once the last page has arrived, the footer is removed.
        assertEquals(0, list.getFooterViewsCount());
        // Here 20 + 7 = 27 reaches the end again, but no page is left, so the count stays at 25.
        shadowOf(list).getOnScrollListener().onScroll(list, 20, 7, 27);
        TestSupport.settle(300);
        assertEquals(25, rows(list));

        // after Refresh, paging starts again
        find(a.getSupportFragmentManager(), ForumPostListFragment.class).onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
        TestSupport.idleUntil(() -> rows(list) == 20);
        // First 14 plus 7 visible equals the given total of 21, which again reaches the end after
        // the refresh.
        shadowOf(list).getOnScrollListener().onScroll(list, 14, 7, 21);
        TestSupport.idleUntil(() -> rows(list) == 25);

        // the header's animation ends quietly when another module replaces the forum
        find(a.getSupportFragmentManager(), ModuleDetailFragment.class).hideToolbar();
        a.bottomBar.setSelectedItemId(a.bottomBar.getMenu().getItem(1).getItemId());
        TestSupport.settle(300);
    }

    @Test
    public void failedLoadsShowTheEmptyTextAndTheServersMessage() {
        MainActivity a = openForum();
        ListView list = browse(a);
        ForumPostListFragment posts = find(a.getSupportFragmentManager(), ForumPostListFragment.class);
        // The server is stopped after the first page has loaded, so only later loads fail.
        server.stop();
        // a later page that fails leaves the posts shown
        shadowOf(list).getOnScrollListener().onScroll(list, 15, 7, 22);
        TestSupport.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(20, rows(list));
        // With the server down, Refresh cannot load even the first page, so the list is hidden and
        // the empty text shown.
        posts.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
        TestSupport.idleUntil(() -> a.findViewById(R.id.empty_textview).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getVisibility());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unable to reach the forum"));

        // A new activity opening with no server shows the module's empty content and the same
        // error toast.
        MainActivity b = openForum();
        TestSupport.idleUntil(() -> b.findViewById(R.id.empty_content) != null
                && b.findViewById(R.id.empty_content).getVisibility() == View.VISIBLE);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unable to reach the forum"));
        // A new server is started so that the base class's @After has one to stop.
        server = TestSupport.startForum();
    }

    @Test
    public void newTopicAppearsInBrowseAfterPosting() {
        MainActivity guest = openForum();
        browse(guest);
        find(guest.getSupportFragmentManager(), ForumPostListFragment.class)
                .onOptionsItemSelected(new RoboMenuItem(R.id.action_newpost));
        // As a guest, New post opens the sign-in screen instead of the composer.
        assertEquals(ForumSignInActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        signIn("bob");
        MainActivity a = openForum();
        browse(a);
        // Timeline is loaded with its 25 topics before posting, so the later count of 26 shows
        // that it was refreshed.
        TopicListFragment timeline = timeline(a);
        TestSupport.idleUntil(() -> timeline.topics.size() == 25);
        ((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(1, false);
        find(a.getSupportFragmentManager(), ForumPostListFragment.class)
                .onOptionsItemSelected(new RoboMenuItem(R.id.action_newpost));
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(8, started.requestCode);
        ForumNewConversationActivity post = Robolectric.buildActivity(ForumNewConversationActivity.class, started.intent)
                .setup().get();
        // The first field is hidden on this screen, so only the title and the body are filled in.
        assertEquals(View.GONE, post.first.getVisibility());
        post.second.setText("Fresh topic");
        post.body.setText("first words of bob");
        post.send.performClick();
        TestSupport.idleUntil(post::isFinishing);
        assertEquals(1, shadowOf(post).getResultCode());
        // Handing the composer's result to the main activity makes Browse reload. Position 1, the
        // first post after the header, then holds the new topic.
        shadowOf(a).receiveResult(started.intent, 1, null);
        ListView list = a.findViewById(R.id.listview);
        TestSupport.idleUntil(() -> rows(list) > 0 && list.getAdapter().getItem(1) != null
                && "Fresh topic".equals(((model.ForumPost) list.getAdapter().getItem(1)).title));
        // the Timeline shown again is current
        TestSupport.idleUntil(() -> timeline(a).topics.size() == 26);
    }

    @Test
    public void tabsByCapability() {
        MainActivity a = openForum();
        browse(a);
        ModuleDetailFragment module = find(a.getSupportFragmentManager(), ModuleDetailFragment.class);
        ForumSession s = module.moduleData;
        // The session object is shared with the fragment, so turning off Timeline in its config
        // changes the tabs a new adapter builds.
        s.config.timeline = false;
        // For a guest with Timeline off, only Account and Browse are left.
        assertEquals(2, module.new TabAdapter(module.getChildFragmentManager(), 1).getCount());
        signIn("bob");
        s.config.participated = false;
        // Once signed in, the tabs for the signed-in user return, minus Participated and the
        // Timeline that is still off.
        ModuleDetailFragment.TabAdapter tabs = module.new TabAdapter(module.getChildFragmentManager(), 1);
        assertEquals("[ACCOUNT, BROWSE, SUBSCRIBED, UNREAD]", tabs.tabKeys.toString());
        // Tab 3, Unread, is a topic list, while tab 1, Browse, is the post list.
        assertTrue(tabs.getItem(3) instanceof TopicListFragment);
        assertTrue(tabs.getItem(1) instanceof ForumPostListFragment);
    }
}
