/*
 * Plays a queue of media URIs one at a time, each with a fresh MediaPlayer that is prepared
 * asynchronously. Playback starts in the prepared callback, which applies the preference speed
 * first. A finished track advances to the next entry unless a stop-after-track sleep timer ends
 * playback. A timed sleep timer posts a runnable on the main-thread handler that pauses and clears
 * the timer.
 */
package com.wellaren.fragment;

import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.dialog2.SleepTimerSheet;
import com.wellaren.R;
import com.wellaren.context.ApplicationContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import util.ErrorLogger;

/**
 * The player: plays the media it is handed through the platform MediaPlayer and keeps them as a
 * queue for previous and next. Its small view shows what plays, play/pause and the sleep timer.
 * The sleep timer pauses playback when its minutes run out, or, with stop-after-track, at the end
 * of the current track.
 */
public class ExoMediaPlayerFragment extends Fragment {
    /**
     * Entries are only appended here, so index stays valid once set.
     */
    public final List<Uri> queue = new ArrayList<>();
    /**
     * Stays -1 until the first play; refresh shows the nothing-playing text for it.
     */
    public int index = -1;
    public MediaPlayer player;
    /**
     * False between load and the prepared callback and after release; checked before calls on
     * player.
     */
    public boolean prepared;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean sleepTimerActive;
    private boolean stopAfterTrack;
    /**
     * Uptime at which the timed runnable fires; unused in stop-after-track mode.
     */
    private long sleepEnd;
    private TextView titleView;
    private Button playButton;
    private final Runnable sleepRunnable = new Runnable() {
        @Override
        public void run() {
            pause();
            cancelSleepTimer();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_player, container, false);
        titleView = view.findViewById(R.id.player_title);
        playButton = view.findViewById(R.id.player_play);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap while the track is still preparing does nothing; the prepared callback
                // starts it.
                if (isPlaying()) {
                    pause();
                } else if (prepared) {
                    player.start();
                    refresh();
                }
            }
        });
        view.findViewById(R.id.player_sleep).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SleepTimerSheet.newInstance().show(getParentFragmentManager(), "sleep_timer");
            }
        });
        refresh();
        return view;
    }

    /** Adds the media to the queue and plays it. */
    public void play(Uri uri) {
        queue.add(uri);
        // Jumps straight to the new entry: with entries at 0 and 1, playing a third loads index 2.
        load(queue.size() - 1);
    }

    public void playPrevious() {
        if (index > 0) {
            load(index - 1);
        }
    }

    public void playNext() {
        // With three entries and index 2 nothing loads, so the last track simply ends.
        if (index < queue.size() - 1) {
            load(index + 1);
        }
    }

    public boolean isPlaying() {
        return prepared && player.isPlaying();
    }

    public void pause() {
        if (isPlaying()) {
            player.pause();
        }
        refresh();
    }

    private void load(int i) {
        // Releases the previous player first, so one MediaPlayer exists at a time.
        release();
        index = i;
        player = new MediaPlayer();
        try {
            player.setDataSource(getContext(), queue.get(i));
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Set before applyPlaybackSettings, which changes the speed only when prepared
                    // is true.
                    prepared = true;
                    applyPlaybackSettings();
                    mp.start();
                    refresh();
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    onTrackEnd();
                }
            });
            player.prepareAsync();
        } catch (Exception ex) {
            // The new player then stays unprepared, so play and pause do nothing until another
            // load.
            ErrorLogger.log(ex);
        }
        refresh();
    }

    private void onTrackEnd() {
        // With stop-after-track the timer ends here and playback stays on the finished track.
        if (sleepTimerActive && stopAfterTrack) {
            cancelSleepTimer();
        } else {
            playNext();
        }
        refresh();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    /** Plays at the speed of the preferences when it is enabled, else at normal speed. */
    public void applyPlaybackSettings() {
        ApplicationContext app = (ApplicationContext) getContext().getApplicationContext();
        // A stored 1.5 with the switch off plays at 1.
        float speed = app.preferences.isPlaybackSpeedEnabled() ? app.preferences.getPlaybackSpeed() : 1f;
        // Before preparation nothing changes; onPrepared calls this again once ready.
        if (prepared) {
            try {
                player.setPlaybackParams(new PlaybackParams().setSpeed(speed));
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }
    }

    public void startSleepTimer(int minutes, boolean stopAfterTrack) {
        // At most one sleep runnable is pending at a time.
        cancelSleepTimer();
        sleepTimerActive = true;
        this.stopAfterTrack = stopAfterTrack;
        if (!stopAfterTrack) {
            // 15 minutes from uptime 1,000,000 gives sleepEnd 1,900,000; the long constant keeps
            // the product in long arithmetic.
            sleepEnd = SystemClock.uptimeMillis() + minutes * 60_000L;
            handler.postAtTime(sleepRunnable, sleepEnd);
        }
    }

    public void cancelSleepTimer() {
        handler.removeCallbacks(sleepRunnable);
        sleepTimerActive = false;
        stopAfterTrack = false;
    }

    public boolean isSleepTimerActive() {
        return sleepTimerActive;
    }

    public boolean isStopAfterTrackEnabled() {
        return stopAfterTrack;
    }

    /** "mm:ss" until the timer ends (with stop-after-track, until the track ends); null when off. */
    public String getSleepTimerRemaining() {
        if (!sleepTimerActive) {
            return null;
        }
        long left;
        if (stopAfterTrack) {
            left = prepared ? player.getDuration() - player.getCurrentPosition() : 0;
        } else {
            left = sleepEnd - SystemClock.uptimeMillis();
        }
        // Rounds up and clamps at zero: 61,001 ms gives 62 seconds, shown as "01:02"; a passed
        // deadline shows "00:00".
        long seconds = Math.max(0, (left + 999) / 1000);
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    private void refresh() {
        // Nothing to draw until onCreateView has found the views.
        if (titleView == null) {
            return;
        }
        titleView.setText(index < 0 ? getString(R.string.nothing_playing) : queue.get(index).getLastPathSegment());
        playButton.setText(isPlaying() ? R.string.pause : R.string.play);
    }

    @Override
    public void onDestroy() {
        // Drops the pending sleep runnable so it cannot fire after the fragment is destroyed.
        cancelSleepTimer();
        release();
        super.onDestroy();
    }
}
