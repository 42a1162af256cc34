/*
 * Robolectric tests of the topic page, which renders posts as HTML in a WebView and calls back
 * into the app through a JavaScript interface that the fragment registers. openThread opens the
 * first Browse topic and waits for the page's HTML. html reads what was last loaded into the
 * WebView, and js returns the registered interface, so tests call the same methods the page's
 * script would. The post context menu is an AlertDialog list, and items and choose read and tap
 * its labels. The user signed in before opening decides which actions the menu offers, and the
 * tests follow like, report, delete, reply with quote and title edit through to the server.
 */
package com.wellaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.forum.ForumPagerFragment;
import app.forum.ForumThreadFragment;
import com.wellaren.activity.ImageViewerActivity;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumReplyPostActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ForumThreadTest extends ForumTestBase {
    /**
     * openThread sets this so later steps can reach the main activity and its fragments.
     */
    private MainActivity activity;

    /** Opens the forum module and taps the first topic of Browse. */
    private ForumThreadFragment openThread() {
        MainActivity a = openForum();
        activity = a;
        TestSupport.idleUntil(() -> a.findViewById(R.id.listview) != null && rows((ListView) a.findViewById(R.id.listview)) > 0);
        ((ListView) a.findViewById(R.id.listview)).performItemClick(null, 1, 0);
        TestSupport.idleUntil(() -> find(a.getSupportFragmentManager(), ForumThreadFragment.class) != null);
        ForumThreadFragment page = find(a.getSupportFragmentManager(), ForumThreadFragment.class);
        // The fragment exists before its page is rendered, so the test also waits for the HTML.
        TestSupport.idleUntil(() -> html(page) != null);
        return page;
    }

    private static String html(ForumThreadFragment page) {
        // Returns null until the WebView has been given data through loadDataWithBaseURL, and
        // afterwards returns the data of the last call.
        return page.webView == null || shadowOf(page.webView).getLastLoadDataWithBaseURL() == null ? null
                : shadowOf(page.webView).getLastLoadDataWithBaseURL().data;
    }

    private static ForumThreadFragment.ForumJsInterface js(ForumThreadFragment page) {
        // Looks the object up by the name the fragment registered it under on the WebView.
        return (ForumThreadFragment.ForumJsInterface) shadowOf(page.webView).getJavascriptInterface("WellaRen");
    }

    private static List<String> items() {
        // Collects the labels of the latest dialog's list in display order, so whole menus can be
        // compared with a list.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < d.getListView().getAdapter().getCount(); i++) {
            labels.add(d.getListView().getAdapter().getItem(i).toString());
        }
        return labels;
    }

    private static void choose(String label) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // Taps the item by its position among the labels, so the label must be present in the
        // latest dialog.
        d.getListView().performItemClick(null, items().indexOf(label), 0);
        TestSupport.idleUntil(() -> true);
    }

    @Test
    public void topicShowsItsPostsAndPaginationAndRoutesAttachments() {
        ForumThreadFragment page = openThread();
        String html = html(page);
        // The pagination link reads page 1 of 2.
        assertTrue(html.contains(">1/2</a>"));
        assertTrue(html.contains("<div class=\"postauthor\">alice</div>"));
        assertTrue(html.contains("class=\"mceSmilieSprite mceSmilie1\""));
        assertTrue(html.contains("meetup.png (200 KB)"));
        assertEquals("Welcome to the forum", activity.getSupportActionBar().getTitle().toString());
        // The module's tabs are hidden while a topic is shown.
        assertEquals(View.GONE, activity.findViewById(R.id.tabs).getVisibility());

        // File URLs are built on the server's address with its xmlrpc path removed.
        String base = server.getUrl().replace("/xmlrpc", "");
        // A PDF attachment is handed to the DownloadManager, whose first queued entry is titled
        // with the file name.
        js(page).invokeOpenAttachment("p2", base + "/files/schedule.pdf");
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        try (Cursor c = dm.query(new DownloadManager.Query())) {
            assertTrue(c.moveToFirst());
            assertEquals("schedule.pdf", c.getString(c.getColumnIndex(DownloadManager.COLUMN_TITLE)));
        }
        // An image attachment opens the viewer with every image of post p2, in order.
        js(page).invokeOpenAttachment("p2", base + "/files/meetup.png");
        Intent viewer = shadowOf(app).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(Arrays.asList(base + "/files/meetup.png", base + "/files/stage.jpg"), viewer.getStringArrayListExtra("IMAGE_LINKS"));
        js(page).invokeOpenAttachment("p2", base + "/files/stage.jpg");
        // Opening the second image selects index 1 in the viewer.
        assertEquals(1, shadowOf(app).getNextStartedActivity().getIntExtra("SELECTED_POSITION", 0));

        js(page).goToPageNext();
        // goToPageNext moves the topic pager to its second page.
        TestSupport.idleUntil(() -> find(activity.getSupportFragmentManager(), ForumPagerFragment.class).pager.getCurrentItem() == 1);

        // up goes back to the module, with its tabs
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // Up removes the topic pager and shows the module's tabs again.
        TestSupport.idleUntil(() -> find(activity.getSupportFragmentManager(), ForumPagerFragment.class) == null
                && activity.findViewById(R.id.tabs).getVisibility() == View.VISIBLE);
    }

    @Test
    public void likeAndUnlikeChangeTheCountInThePage() {
        signIn("carol");
        ForumThreadFragment page = openThread();
        js(page).invokeContextMenu("p1");
        choose("Like");
        // The count is updated in place by loading a javascript:updateUI URL for the post's
        // element instead of reloading the page.
        TestSupport.idleUntil(() -> String.valueOf(shadowOf(page.webView).getLastLoadedUrl()).contains("2 likes"));
        assertTrue(shadowOf(page.webView).getLastLoadedUrl().startsWith("javascript:updateUI('ui_p1', '"));
        js(page).invokeContextMenu("p1");
        choose("Unlike");
        TestSupport.idleUntil(() -> shadowOf(page.webView).getLastLoadedUrl().contains("1 likes"));
        // The fragment's own copy of the post also loses its liked flag.
        assertFalse(page.findPostById("p1").isLiked);
    }

    @Test
    public void reportNeedsAReasonAndThenReachesTheServer() {
        signIn("bob");
        ForumThreadFragment page = openThread();
        js(page).invokeContextMenu("p3");
        choose("Report");
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Report post", ((TextView) d.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // Confirming with no reason sets an error on the field and keeps the dialog open.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        EditText reason = d.findViewById(R.id.text);
        assertEquals("Please enter some text", reason.getError().toString());
        assertTrue(d.isShowing());
        reason.setText("spam");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(d.isShowing());
        TestSupport.idleUntil(() -> "Post reported".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void deleteAsksAndThenMarksThePost() {
        signIn("alice");
        ForumThreadFragment page = openThread();
        js(page).invokeContextMenu("p3");
        // Moderate opens a second menu, and Delete is chosen from that new dialog.
        choose("Moderate");
        choose("Delete");
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Delete post", ((TextView) confirm.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idleUntil(() -> "Post deleted".equals(ShadowToast.getTextOfLatestToast()));
        // After deleting, the topic page is replaced by a new fragment, so the wait holds until
        // that different instance has its HTML.
        TestSupport.idleUntil(() -> {
            ForumThreadFragment reloaded = find(activity.getSupportFragmentManager(), ForumThreadFragment.class);
            return reloaded != page && html(reloaded) != null;
        });
        assertFalse(html(find(activity.getSupportFragmentManager(), ForumThreadFragment.class)).contains("ui_p3"));
        // On the server, the third post of the first page (index 2) is marked as deleted.
        assertTrue(app.forumManager.getPosts(1L, "t1", 0, 10).get(2).isDeleted);
    }

    @Test
    public void replyWithQuoteAndSignaturePostsAndReloads() {
        signIn("bob");
        // The signature is stored under module 1's key before the topic opens, so the reply screen
        // can add it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("FORUM_SETTINGS_SIGNATURE_1", "bob of the forum").commit();
        ForumThreadFragment page = openThread();
        js(page).invokeContextMenu("p3");
        choose("Reply with quote");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ForumReplyPostActivity.class.getName(), started.intent.getComponent().getClassName());
        ForumReplyPostActivity reply = Robolectric.buildActivity(ForumReplyPostActivity.class, started.intent).setup().get();
        // The quote is filled into the body asynchronously, so the test waits for it before adding
        // the reply.
        TestSupport.idleUntil(() -> reply.body.getText().toString().startsWith("[quote=carol]Hello from carol"));
        reply.body.append("Hi carol");
        reply.send.performClick();
        TestSupport.idleUntil(reply::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(reply).getResultCode());
        // Delivering the result to the main activity makes the topic pager reload, which raises
        // the reply count to 13.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        ForumPagerFragment pager = find(activity.getSupportFragmentManager(), ForumPagerFragment.class);
        TestSupport.idleUntil(() -> pager.topic.replyCount == 13);
        // the page shows the quote as a quote, and the reply ends with the signature
        pager.goToNextPage();
        TestSupport.idleUntil(() -> {
            // The pager may keep several page fragments, so each one's HTML is checked for the
            // quote rendered as a blockquote.
            for (Fragment f : pager.getChildFragmentManager().getFragments()) {
                String html = html((ForumThreadFragment) f);
                if (html != null && html.contains("<blockquote><cite>carol</cite><br>Hello from carol")) {
                    return true;
                }
            }
            return false;
        });
        // The stored reply ends with its text, two line breaks and the signature.
        assertTrue(app.forumManager.getPosts(1L, "t1", 1, 10).get(2).content.endsWith("Hi carol<br><br>bob of the forum"));
    }

    @Test
    public void renameDialogChangesTheTitle() {
        signIn("alice");
        ForumThreadFragment page = openThread();
        // Opens the title edit for the first post directly, without going through the context
        // menu.
        page.showEditDialog("p1");
        TestSupport.idleUntil(() -> true);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText title = d.findViewById(R.id.text);
        assertEquals("Welcome to the forum", title.getText().toString());
        title.setText("Hello everyone");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idleUntil(() -> "Title changed".equals(ShadowToast.getTextOfLatestToast()));
        // Reopening the topic through the client reads the new title from the server.
        assertEquals("Hello everyone", app.forumManager.openTopic(1, "t1").data.title);
    }

    @Test
    public void postMenuFollowsSignInAndCapabilities() {
        ForumThreadFragment page = openThread();
        js(page).invokeContextMenu("p2");
        // A guest gets only the actions that need no account.
        assertEquals(Arrays.asList("Share", "Copy text", "Copy link", "Author profile", "Open in browser"), items());

        signIn("carol");
        // After signing in, the module is reloaded and the posts are fetched again, so the menu
        // reflects the new user without reloading the page.
        app.forumManager.loadModule(1);
        page.posts = app.forumManager.getPosts(1L, "t1", 0, 10);
        js(page).invokeContextMenu("p1");
        assertEquals(Arrays.asList("Reply with quote", "Like", "Thank", "Share", "Message the author", "Copy text",
                "Copy link", "Author profile", "Open in browser", "Report"), items());

        signIn("alice");
        app.forumManager.loadModule(1);
        page.posts = app.forumManager.getPosts(1L, "t1", 0, 10);
        // For alice the menu offers Edit post and Moderate where carol had Like and Thank.
        js(page).invokeContextMenu("p1");
        assertEquals(Arrays.asList("Reply with quote", "Edit post", "Moderate", "Share", "Message the author",
                "Copy text", "Copy link", "Author profile", "Open in browser", "Report"), items());
        choose("Copy link");
        // Copy link confirms with a toast.
        assertTrue(ShadowToast.getTextOfLatestToast().equals("Copied to the clipboard"));
    }

    @Test
    public void pagesSmileysAndImageLinks() {
        ForumThreadFragment page = openThread();
        // Both smiley codes are replaced by sprite classes, and the text code itself is removed.
        String smileys = page.replaceSmileys("hi :D o_O");
        assertTrue(smileys.contains("mceSmilie8") && smileys.contains("mceSmilie12") && !smileys.contains(":D"));
        // Each img becomes an anchor whose href is the page's imageMarker followed by the image
        // URL, with a line break added after it.
        assertEquals("<a href=\"IMG_WELLAREN///http://x/a.png\"><img src=\"http://x/a.png\"></a><br> text",
                page.linkifyImages("<img src=\"http://x/a.png\"> text", page.imageMarker));
    }
}
