/*
 * Tests the player's sleep timer, set both through SleepTimerSheet and directly on
 * ExoMediaPlayerFragment. Before each test, ShadowMediaPlayer is given durations for two files and
 * playback is started on both. The fragment tagged bottom_sheet_frame is then taken as the player.
 * Time moves only through idle(), which advances the main looper's clock and runs what is due, so
 * a half-hour countdown takes no real time. The checks of remaining time ("20:00", "14:58") rely
 * on that clock.
 */
package com.wellaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.dialog2.SleepTimerSheet;
import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.fragment.ExoMediaPlayerFragment;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PlayerSleepTimerTest {
    private MainActivity activity;
    private ExoMediaPlayerFragment player;

    @Before
    public void playTwoFiles() {
        // a.mp3 lasts an hour, b.mp3 an hour and a half
        ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
        Uri a = Uri.parse("file:///music/a.mp3");
        Uri b = Uri.parse("file:///music/b.mp3");
        // The duration is keyed by a data source built from the same Uri the player will open;
        // MediaInfo's second argument, 0, is the preparation delay, so the file prepares at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, a), new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, b), new ShadowMediaPlayer.MediaInfo(5_400_000, 0));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // b is played first and a second; later checks show that a, the one-hour track, ends up
        // current at index 1, with index 0 before it.
        app.playerController.play(b);
        app.playerController.play(a);
        // 100 ms lets the play requests be handled and the player fragment appear before it is
        // looked up by tag.
        idle(Duration.ofMillis(100));
        player = (ExoMediaPlayerFragment) activity.getSupportFragmentManager().findFragmentByTag("bottom_sheet_frame");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.player_frame).getVisibility());
        assertTrue(player.isPlaying());
    }

    private static void idle(Duration d) {
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }

    private SleepTimerSheet openSheet() {
        // Clicking the sleep button shows the sheet; the 10 ms idle lets it be added before it is
        // looked up under the tag "sleep_timer".
        activity.findViewById(R.id.player_sleep).performClick();
        idle(Duration.ofMillis(10));
        return (SleepTimerSheet) activity.getSupportFragmentManager().findFragmentByTag("sleep_timer");
    }

    @Test
    public void timerFromTheSheetCountsDownAndPauses() {
        SleepTimerSheet sheet = openSheet();
        // Wheel position 6 is the default and is labelled "30 min".
        assertEquals(6, sheet.minuteWheel.getSelectedPosition());
        assertEquals("30 min", sheet.valueText.getText().toString());
        sheet.setTimerButton.performClick();
        assertTrue(player.isSleepTimerActive());
        assertEquals("30:00", player.getSleepTimerRemaining());
        // From 30:00, ten minutes leave 20:00 and playback goes on; 21 more minutes reach 31, past
        // the end of the timer, so the player pauses and the remaining time becomes null.
        idle(Duration.ofMinutes(10));
        assertEquals("20:00", player.getSleepTimerRemaining());
        assertTrue(player.isPlaying());
        idle(Duration.ofMinutes(21));
        assertFalse(player.isPlaying());
        assertFalse(player.isSleepTimerActive());
        assertNull(player.getSleepTimerRemaining());
    }

    @Test
    public void stopAfterTrackPausesAtTheEndOfTheTrack() {
        SleepTimerSheet sheet = openSheet();
        sheet.stopAfterTrackButton.performClick();
        // With stop-after-track on, the minute wheel is disabled.
        assertFalse(sheet.minuteWheel.isEnabled());
        sheet.setTimerButton.performClick();
        assertTrue(player.isStopAfterTrackEnabled());
        // After 40 minutes the remaining time is 20:00, the rest of the 60-minute a.mp3; 21 more
        // minutes pass its end, so playback pauses there and index stays 1 rather than moving on.
        idle(Duration.ofMinutes(40));
        assertTrue(player.isPlaying());
        assertEquals("20:00", player.getSleepTimerRemaining());
        idle(Duration.ofMinutes(21));
        assertFalse(player.isPlaying());
        assertEquals(1, player.index);
        assertFalse(player.isSleepTimerActive());
    }

    @Test
    public void activeSheetMovesInTheQueueCancelsAndStopsWhenClosed() {
        player.startSleepTimer(15, false);
        // closed by Back, the sheet stops refreshing its views
        SleepTimerSheet closed = openSheet();
        closed.getDialog().onBackPressed();
        idle(Duration.ofMillis(10));
        // Once the sheet is closed by Back, its tick must not be pending on uiHandler, or the
        // dismissed sheet would keep rescheduling itself.
        assertFalse(closed.uiHandler.hasCallbacks(closed.tickRunnable));

        SleepTimerSheet sheet = openSheet();
        assertEquals(View.VISIBLE, sheet.activeLayout.getVisibility());
        idle(Duration.ofSeconds(2));
        // The 15-minute timer minus 2 s of idling reads 14:58; the earlier 10 ms idles do not add
        // up to a full second.
        assertEquals("14:58", ((TextView) sheet.remainingTimeText).getText().toString());
        // Previous moves from index 1 to 0 and next back to 1; each click needs a short idle
        // before the index is checked.
        sheet.playPrevButton.performClick();
        idle(Duration.ofMillis(10));
        assertEquals(0, player.index);
        sheet.playNextButton.performClick();
        idle(Duration.ofMillis(10));
        assertEquals(1, player.index);
        // Cancelling takes effect at once, with no idling needed.
        sheet.cancelTimerButton.performClick();
        assertFalse(player.isSleepTimerActive());
    }

    @Test
    public void confirmResetsThePlaybackSpeed() {
        ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
        app.preferences.setPlaybackSpeed(1.5f);
        app.preferences.setPlaybackSpeedEnabled(true);
        SleepTimerSheet sheet = openSheet();
        // Confirming from a speed of 1.5 with the speed setting on must leave exactly 1 (delta 0)
        // and the setting off.
        sheet.confirmButton.performClick();
        assertEquals(1f, app.preferences.getPlaybackSpeed(), 0f);
        assertFalse(app.preferences.isPlaybackSpeedEnabled());
    }
}
