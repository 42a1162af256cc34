package com.wellaren;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;

import forumstub.ForumServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** Helpers for the tests and the start command. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Starts the forum stand-in on a free port with its seed data; forum module 1 points at it. */
    public static ForumServer startForum() {
        try {
            ForumServer server = ForumServer.start(0, new File("stubs/forumstub/seed.json"));
            ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
            app.preferences.setForumUrl(1, server.getUrl());
            return server;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper (and lets background tasks work) until the condition holds. */
    public static void idleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background tasks and the main looper run for the given real time. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The titles of the main screen's tabs, each followed by ';'. */
    public static String tabs(MainActivity a) {
        TabLayout t = a.findViewById(R.id.tabs);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < t.getTabCount(); i++) {
            sb.append(t.getTabAt(i).getText()).append(';');
        }
        return sb.toString();
    }

    /** The text of every shown TextView under the view, one per line. */
    public static String visibleText(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static void shot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
