/*
 * Checks the first screen MainActivity shows once a ForumServer is running and forum module 1
 * points at it. The expected screen has the action bar shown and titled Forum, and a three-item
 * bottom bar whose selected id equals currentModuleId. The content view is gone and the forum's
 * three tabs are eventually shown. The server is stopped in finally, so it goes down even when an
 * assertion fails.
 */
package com.wellaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.wellaren.activity.MainActivity;

import forumstub.ForumServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsOnTheSelectedModuleOfTheConfig() {
        ForumServer forum = TestSupport.startForum();
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity a = c.get();
            assertEquals("Forum", a.getSupportActionBar().getTitle().toString());
            assertTrue(a.getSupportActionBar().isShowing());
            assertEquals(3, a.bottomBar.getMenu().size());
            assertEquals("Forum", a.bottomBar.getMenu().getItem(0).getTitle().toString());
            assertEquals("Explore", a.bottomBar.getMenu().getItem(1).getTitle().toString());
            assertEquals("Downloads", a.bottomBar.getMenu().getItem(2).getTitle().toString());
            assertEquals(a.bottomBar.getSelectedItemId(), a.currentModuleId);
            assertEquals(View.GONE, a.findViewById(R.id.content_view).getVisibility());
            // The tabs may not be filled when setup() returns, so idleUntil polls for up to ten
            // seconds; tabs() ends every title with ';', hence the trailing separator.
            TestSupport.idleUntil(() -> TestSupport.tabs(a).equals("My account;Browse;Timeline;"));
        } finally {
            forum.stop();
        }
    }
}
