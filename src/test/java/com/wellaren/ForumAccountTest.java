/*
 * Robolectric tests that drive the forum module's account screens against the local forum server
 * that the base class starts before each test. They cover the inbox and sent lists with scroll
 * paging and refresh, composing a message, the module statistics card, member and own profiles
 * with their topic tabs and search, and the per-module signature setting. Loading finishes
 * asynchronously, so each step waits with TestSupport.idleUntil until the wanted fragment, adapter
 * or card exists before asserting. The helpers row and cardRows turn rendered list rows and card
 * rows into plain strings so that assertions compare text. Some tests stop the server partway
 * through to reach the failure paths.
 */
package com.wellaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;

import app.forum.ForumMenuFragment;
import app.forum.MessageListFragment;
import app.forum.ModuleInfoFragment;
import app.forum.ProfileFragment;
import app.forum.SignaturePreferenceFragment;
import app.forum.TopicListFragment;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumNewMessageActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSettingsActivity;

import it.gmariotti.cardslib.library.view.CardViewNative;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A fixed screen size and density make the lists, tabs and cards lay out the same way on every
 * run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ForumAccountTest extends ForumTestBase {
    /** The forum module's account tab, of a signed-in user. */
    private MainActivity account(String user) {
        // Signing in before the activity is built means the module starts with a session that
        // already holds the user.
        signIn(user);
        MainActivity a = openForum();
        // find only returns fragments that have a view, so this waits until the account menu is
        // actually laid out.
        TestSupport.idleUntil(() -> find(a.getSupportFragmentManager(), ForumMenuFragment.class) != null);
        return a;
    }

    /**
     * Builds the row's view through the adapter with no view to reuse, so any position can be read
     * even if it is not on screen, and returns the text of the TextView with the given id.
     */
    private static String row(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /** The card's rows as "title=value". */
    private static String cardRows(CardViewNative card, int titleId, int valueId) {
        // Child 0 of the card is the header and child 1 holds one view per row, so a card with
        // rows Messages 37 and Topics 25 reads "Messages=37;Topics=25;" and a card with no rows
        // reads "".
        LinearLayout rows = (LinearLayout) card.getChildAt(1);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++) {
            sb.append(((TextView) rows.getChildAt(i).findViewById(titleId)).getText()).append('=')
                    .append(((TextView) rows.getChildAt(i).findViewById(valueId)).getText()).append(';');
        }
        return sb.toString();
    }

    @Test
    public void inboxListsSendersPagesAndShowsAMessage() {
        MainActivity a = account("alice");
        find(a.getSupportFragmentManager(), ForumMenuFragment.class).open(R.string.inbox);
        // The list view, the message fragment and its adapter appear at different moments, so all
        // three are checked before the fragment is used.
        TestSupport.idleUntil(() -> a.findViewById(R.id.list) instanceof ListView
                && find(a.getSupportFragmentManager(), MessageListFragment.class) != null
                && find(a.getSupportFragmentManager(), MessageListFragment.class).adapter != null);
        MessageListFragment inbox = find(a.getSupportFragmentManager(), MessageListFragment.class);
        // The first page holds 20 messages, and the list adapter adds a loading row at position
        // 20.
        assertEquals(20, inbox.adapter.getCount());
        // The top row is message 23, the last of the 23 that paging reaches below.
        assertEquals("carol", row(inbox.listView, 0, R.id.messageListItemSender));
        assertEquals("Hello 23", row(inbox.listView, 0, R.id.messageListItemSubtitle));
        // the loading row takes no taps
        assertFalse(inbox.listView.getAdapter().isEnabled(20));
        // With first 15 and 6 visible, 15 + 6 = 21 reaches the total of 21 rows (20 messages plus
        // the loading row), which asks for the next page.
        shadowOf(inbox.listView).getOnScrollListener().onScroll(inbox.listView, 15, 6, 21);
        // The second page adds the last 3 messages, and because no page is left, the loading row
        // is removed.
        TestSupport.idleUntil(() -> inbox.adapter.getCount() == 23);
        assertEquals(0, inbox.listView.getFooterViewsCount());

        // Tapping a row opens the full message in a dialog, whose text ends with the body.
        inbox.listView.performItemClick(null, 0, 0);
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) d.findViewById(android.R.id.message)).getText().toString().endsWith("Message number 23 for alice."));

        // after Refresh, paging starts again; a later page that fails leaves the messages shown
        RoboMenuItem refresh = new RoboMenuItem(R.id.forumMessageListMenuRefresh);
        // Refresh drops the later pages and loads only the first 20 again.
        inbox.onOptionsItemSelected(refresh);
        TestSupport.idleUntil(() -> inbox.adapter.getCount() == 20);
        // Here 14 + 6 = 20 equals the given total, which reaches the end again and loads the
        // second page.
        shadowOf(inbox.listView).getOnScrollListener().onScroll(inbox.listView, 14, 6, 20);
        TestSupport.idleUntil(() -> inbox.adapter.getCount() == 23);
        inbox.onOptionsItemSelected(refresh);
        TestSupport.idleUntil(() -> inbox.adapter.getCount() == 20);
        // With the server down, the next scroll to the end cannot load a page, and its failure is
        // reported by a toast.
        server.stop();
        shadowOf(inbox.listView).getOnScrollListener().onScroll(inbox.listView, 14, 6, 20);
        TestSupport.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(View.VISIBLE, inbox.listView.getVisibility());
        assertEquals(20, inbox.adapter.getCount());
    }

    @Test
    public void sentShowsRecipientsAndANewMessageReachesTheServer() {
        MainActivity a = account("alice");
        find(a.getSupportFragmentManager(), ForumMenuFragment.class).open(R.string.sent);
        // The sent box fills the same fragment type, so the wait is the same as for the inbox,
        // minus the list check.
        TestSupport.idleUntil(() -> find(a.getSupportFragmentManager(), MessageListFragment.class) != null
                && find(a.getSupportFragmentManager(), MessageListFragment.class).adapter != null);
        MessageListFragment sent = find(a.getSupportFragmentManager(), MessageListFragment.class);
        // In the sent box the sender column shows the recipient.
        assertEquals("bob", row(sent.listView, 0, R.id.messageListItemSender));

        sent.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.forumMessageListMenuAddMessage));
        // The compose screen is started for a result, and building it from that same intent gives
        // it the extras the list passed.
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        ForumNewMessageActivity compose = Robolectric.buildActivity(ForumNewMessageActivity.class, started.intent).setup().get();
        // The first field takes the recipient and the second the subject.
        compose.first.setText("carol");
        compose.second.setText("Meetup");
        compose.body.setText("See you on Friday");
        compose.send.performClick();
        // The activity finishes only once sending is done, so waiting for that means the message
        // has reached the server.
        TestSupport.idleUntil(compose::isFinishing);
        signIn("carol");
        // Signing in as carol lets the client read her inbox directly, where the new message comes
        // first.
        assertEquals("See you on Friday", app.forumManager.getMessages(1, "INBOX", 0, 20).data.get(0).body);
    }

    @Test
    public void infoCardShowsTheStatistics() {
        // The topic is opened through the client before any screen exists, with no one signed in.
        app.forumManager.openTopic(1, "t1");
        MainActivity a = openForum();
        TestSupport.idleUntil(() -> find(a.getSupportFragmentManager(), ForumMenuFragment.class) != null);
        find(a.getSupportFragmentManager(), ForumMenuFragment.class).open(R.string.forum_info);
        // The card's Card object is bound after the view appears, so the wait checks for both.
        TestSupport.idleUntil(() -> {
            CardViewNative card = a.findViewById(R.id.forum_cardinfoView);
            return find(a.getSupportFragmentManager(), ModuleInfoFragment.class) != null && card != null
                    && card.getCard() != null;
        });
        CardViewNative card = a.findViewById(R.id.forum_cardinfoView);
        // Child 0 of the card is its header.
        assertEquals("Forum statistics", ((TextView) card.getChildAt(0).findViewById(R.id.forum_card_header_tv)).getText());
        // a guest here, and the one topic opened
        assertEquals("Messages=37;Topics=25;Members=3;Guests=1;Online=0;Views=1;",
                cardRows(card, R.id.primary, R.id.secondary));
        ((LinearLayout) card.getChildAt(1)).getChildAt(5).performClick();
        // Tapping the sixth row (index 5, Views) shows that row's value as a toast.
        assertEquals("1", ShadowToast.getTextOfLatestToast());
    }

    private ForumProfileActivity profile(String userName, String userId) {
        // Without a user name the intent carries only the module id, which opens the signed-in
        // user's own profile.
        Intent i = new Intent(app, ForumProfileActivity.class).putExtra("ARG_MODULE_ID", 1L);
        if (userName != null) {
            i.putExtra("ARG_USER_NAME", userName).putExtra("ARG_USER_ID", userId);
        }
        // The activity is made visible so that its pager and card lay out. The wait then holds
        // until the info card has its Card.
        ForumProfileActivity p = Robolectric.buildActivity(ForumProfileActivity.class, i).setup().visible().get();
        TestSupport.idleUntil(() -> {
            CardViewNative card = p.findViewById(R.id.infoCard);
            return card != null && card.getCard() != null;
        });
        return p;
    }

    @Test
    public void memberProfileShowsItsRowsAndTopics() {
        ForumProfileActivity p = profile("alice", "u1");
        CardViewNative card = p.findViewById(R.id.infoCard);
        assertEquals("alice", ((TextView) card.getChildAt(0).findViewById(R.id.userName)).getText());
        String rows = cardRows(card, R.id.title, R.id.value);
        // The Joined value is not fixed, so only the start and the end of the rows are matched.
        assertTrue(rows, rows.startsWith("Online=No;Joined="));
        assertTrue(rows, rows.endsWith("Organization=WellaRen;Status=Moderator;Reputation=42;Location=Lisbon;"
                + "Interests=Podcasts, hiking an...;"));
        ((LinearLayout) card.getChildAt(1)).getChildAt(6).performClick();
        // The Interests row is cut short with "..." on the card, and tapping it (index 6) shows
        // the full text.
        assertEquals("Podcasts, hiking and very long walks by the sea", ShadowToast.getTextOfLatestToast());

        ((androidx.viewpager.widget.ViewPager) p.findViewById(R.id.pager)).setCurrentItem(1);
        // Page 1 of the profile pager holds the topics the user started. started returns null
        // until that fragment exists, so it is checked on each pass.
        TestSupport.idleUntil(() -> started(p) != null && started(p).topics.size() == 10);
        assertEquals("Welcome to the forum", started(p).topics.get(0).title);
    }

    /**
     * Looks among the child fragments of the activity's first fragment for a topic list whose
     * display mode argument is "StartedBy", and returns null if there is none yet.
     */
    private static TopicListFragment started(ForumProfileActivity p) {
        for (androidx.fragment.app.Fragment f : p.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager().getFragments()) {
            if (f instanceof TopicListFragment && f.getArguments().get("ARG_DISPLAY_MODE").toString().equals("StartedBy")) {
                return (TopicListFragment) f;
            }
        }
        return null;
    }

    @Test
    public void ownProfileSignsInWithTheStoredAccountAndSearches() {
        // Saving carol's credentials for module 1's session lets the own-profile screen sign in
        // with them.
        app.accountStore.save(app.forumManager.getSession(1), "carol", "carol-pw");
        ForumProfileActivity p = profile(null, null);
        CardViewNative card = p.findViewById(R.id.infoCard);
        assertEquals("carol", ((TextView) card.getChildAt(0).findViewById(R.id.userName)).getText());
        String rows = cardRows(card, R.id.title, R.id.value);
        // The last visit and joined values change, so the pattern accepts any text up to the next
        // separator.
        assertTrue(rows, rows.matches("Online=Yes;Last visit=[^;]+;Joined=[^;]+;Reputation=0;"));

        ProfileFragment profile = find(p.getSupportFragmentManager(), ProfileFragment.class);
        // A MenuBuilder lets the test have the fragment inflate its options menu and reach the
        // search view directly.
        android.view.Menu menu = new androidx.appcompat.view.menu.MenuBuilder(p);
        profile.onCreateOptionsMenu(menu, p.getMenuInflater());
        ((SearchView) menu.findItem(R.id.searchMenuItem).getActionView()).setQuery("gear", true);
        // Submitting the query starts the search activity through the application context, so the
        // app's shadow records it.
        Intent search = shadowOf(app).getNextStartedActivity();
        assertEquals("gear", search.getStringExtra("ARG_SEARCH_QUERY"));
        ForumSearchActivity results = Robolectric.buildActivity(ForumSearchActivity.class, search).setup().get();
        // The results load asynchronously, and the search for "gear" yields 7 posts.
        TestSupport.idleUntil(() -> results.posts.size() == 7);
        ListView list = results.findViewById(R.id.list);
        assertEquals("Topic 5: Gear talk", row(list, 0, android.R.id.text1));
        list.performItemClick(null, 0, 0);
        // Tapping a result opens its topic in the content frame and records it in app.forumState
        // as t5.
        TestSupport.idleUntil(() -> results.getSupportFragmentManager().findFragmentById(R.id.content_frame) != null);
        assertEquals("t5", app.forumState.topic.topicId);
    }

    @Test
    public void signatureIsKeptPerModule() {
        ForumSettingsActivity s = Robolectric.buildActivity(ForumSettingsActivity.class,
                new Intent(app, ForumSettingsActivity.class).putExtra("ARG_MODULE_ID", 1L)).setup().get();
        // The settings screen hosts its preference fragment in the platform fragment manager, not
        // the support one.
        SignaturePreferenceFragment f = (SignaturePreferenceFragment) s.getFragmentManager().findFragmentById(android.R.id.content);
        // Setting the text stores it in the default shared preferences under a key ending in the
        // module id, 1.
        f.signaturePref.setText("Cheers, alice");
        assertEquals("Cheers, alice", PreferenceManager.getDefaultSharedPreferences(app)
                .getString("FORUM_SETTINGS_SIGNATURE_1", null));
        // A second settings screen for the same module reads the stored value back into its
        // preference.
        ForumSettingsActivity again = Robolectric.buildActivity(ForumSettingsActivity.class,
                new Intent(app, ForumSettingsActivity.class).putExtra("ARG_MODULE_ID", 1L)).setup().get();
        assertEquals("Cheers, alice", ((SignaturePreferenceFragment) again.getFragmentManager()
                .findFragmentById(android.R.id.content)).signaturePref.getText());
    }
}
