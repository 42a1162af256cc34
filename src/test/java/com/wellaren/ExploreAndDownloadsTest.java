/*
 * Robolectric tests that open MainActivity on the Explore or Downloads module through its bottom
 * navigation and check tabs, listed text and bar visibility. Each test builds a fresh activity
 * with open, so metadata flags changed on the application before that call decide which tabs
 * appear. Robolectric gives every test a new application, so such flag changes do not carry into
 * other tests. The downloads test fills the app's download folder with empty media files and small
 * JPEGs and queues requests in the platform DownloadManager before opening the screen.
 */
package com.wellaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.DownloadManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.widget.ScrollView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.dialog2.DownloadFragment;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ExploreAndDownloadsTest {
    private final ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();

    /**
     * Selects the bottom navigation item whose title matches exactly, case included; when none
     * matches, the activity stays on its default module.
     */
    private MainActivity open(String module) {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < a.bottomBar.getMenu().size(); i++) {
            if (a.bottomBar.getMenu().getItem(i).getTitle().toString().equals(module)) {
                a.bottomBar.setSelectedItemId(a.bottomBar.getMenu().getItem(i).getItemId());
            }
        }
        TestSupport.idleUntil(() -> true);
        return a;
    }

    @Test
    public void exploreListsTheChannelsAndTabsOfTheConfig() {
        MainActivity a = open("Explore");
        // With the default flags both pages are present, in this order.
        assertEquals("Channels;Tabs;", TestSupport.tabs(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.tabs).getVisibility());
        String text = TestSupport.visibleText(a.findViewById(R.id.content_frame));
        assertTrue(text, text.contains("News\nMusic\nTalks"));
        ((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(1);
        TestSupport.idleUntil(() -> TestSupport.visibleText(a.findViewById(R.id.content_frame)).contains("Maps\nEvents"));
    }

    @Test
    public void exploreTabsFollowTheMetadataFlags() {
        // Turned off before opening, so the Explore screen is built with only the Tabs page and no
        // tab strip.
        app.metadata.MetadataSetting.IsAllowExploreFeed = false;
        MainActivity a = open("Explore");
        assertEquals("Tabs;", TestSupport.tabs(a));
        assertEquals(View.GONE, a.findViewById(R.id.tabs).getVisibility());
    }

    @Test
    public void downloadsListMediaUnderHeadersAndQueuedDownloads() throws Exception {
        app.fileDownloader.prepareDirectory();
        File dir = app.fileDownloader.getDirectory();
        // Zero-length files, so every audio and video row is expected to show a duration of 0:00.
        for (String name : new String[] {"song.mp3", "tune.mp3", "clip.mp4", "notes.txt"}) {
            new FileOutputStream(new File(dir, name)).close();
        }
        // the song's JPEG cover, then 20 JPEG photos: more rows than the screen holds
        for (int i = 0; i <= 20; i++) {
            // i of 0 writes song.jpg, the cover of song.mp3; i of 1 to 20 writes photob.jpg to
            // photou.jpg, since 'a' + 1 is 'b' and 'a' + 20 is 'u'.
            try (FileOutputStream out = new FileOutputStream(new File(dir, i == 0 ? "song.jpg" : "photo" + (char) ('a' + i) + ".jpg"))) {
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Queued only, never fetched, so the Podcasts tab is expected to show it as Pending.
        dm.enqueue(new DownloadManager.Request(Uri.parse("http://localhost/a.pdf")).setTitle("manual.pdf"));

        MainActivity a = open("Downloads");
        assertEquals("Podcasts;Local;", TestSupport.tabs(a));
        assertTrue(TestSupport.visibleText(a.findViewById(R.id.toolbar)).contains("Downloads"));
        String exo = TestSupport.visibleText(a.findViewById(R.id.content_frame));
        assertTrue(exo, exo.contains("manual.pdf\nPending"));
        ViewPager pager = a.findViewById(R.id.pager);
        // Switches to the Local tab without animation, then waits until the audio list has laid
        // out rows.
        pager.setCurrentItem(1, false);
        TestSupport.idleUntil(() -> ((RecyclerView) a.findViewById(R.id.audio_list)).getChildCount() > 0);
        RecyclerView audio = a.findViewById(R.id.audio_list);
        RecyclerView files = a.findViewById(R.id.file_list);
        // The counts include section header rows: the audio list's three rows are the Audio
        // header, song.mp3 and tune.mp3.
        assertEquals(3, audio.getAdapter().getItemCount());
        assertEquals(24, files.getAdapter().getItemCount());
        String local = TestSupport.visibleText(audio) + TestSupport.visibleText(files);
        assertTrue(local, local.startsWith("Audio\nsong.mp3\n0:00\ntune.mp3\n0:00\nVideo\n0:00\nImages"));

        // the end of the list can be reached, and JPEG covers and photos show
        ScrollView scroll = a.findViewById(R.id.scroll);
        // The lists sit inside this ScrollView, so the last file row is reached by scrolling the
        // outer view to the full height of its only child.
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
        TestSupport.idleUntil(() -> true);
        // Adapter position 23 is the last of the 24 rows.
        RecyclerView.ViewHolder last = files.findViewHolderForAdapterPosition(23);
        assertNotNull(last);
        assertTrue(last.itemView.getGlobalVisibleRect(new Rect()));
        // Position 1 is the song.mp3 row just below the Audio header, whose thumbnail should come
        // from song.jpg.
        SimpleDraweeView cover = audio.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.media_thumbnail);
        SimpleDraweeView photo = last.itemView.findViewById(R.id.media_thumbnail);
        TestSupport.idleUntil(() -> cover.getHierarchy().hasImage() && photo.getHierarchy().hasImage());

        // the Podcasts tab lists what was queued meanwhile
        dm.enqueue(new DownloadManager.Request(Uri.parse("http://localhost/b.pdf")).setTitle("guide.pdf"));
        pager.setCurrentItem(0, false);
        TestSupport.idleUntil(() -> TestSupport.visibleText(a.findViewById(R.id.content_frame)).contains("guide.pdf\nPending"));
    }

    @Test
    public void downloadsWithoutPodcastsHaveOnlyTheLocalTab() {
        // With podcast downloads off, the Podcasts tab is dropped while the header stays visible.
        app.metadata.MetadataSetting.IsAllowPodcastDownload = false;
        MainActivity a = open("Downloads");
        assertEquals("Local;", TestSupport.tabs(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.layHeader).getVisibility());
    }

    @Test
    public void scrollingUpHidesTheBarsAndDownShowsThem() {
        MainActivity a = open("Downloads");
        DownloadFragment f = (DownloadFragment) a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // An upward scroll hides both the toolbar and the bottom bar; STOP keeps them as they are,
        // and a downward scroll shows both again.
        f.onUpOrCancelMotionEvent(ScrollState.UP);
        assertFalse(a.isToolbarShown());
        assertEquals(View.GONE, a.bottomBar.getVisibility());
        f.onUpOrCancelMotionEvent(ScrollState.STOP);
        assertFalse(a.isToolbarShown());
        f.onUpOrCancelMotionEvent(ScrollState.DOWN);
        assertTrue(a.isToolbarShown());
        assertEquals(View.VISIBLE, a.bottomBar.getVisibility());
    }
}
