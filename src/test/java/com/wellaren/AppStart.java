package com.wellaren;

import android.view.MenuItem;

import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;

import forumstub.ForumServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The start command (README): the forum stand-in on a free port (forum module 1 points at it),
 * then MainActivity under Robolectric on the module selected in the bottom navigation (the
 * first), or on the module named by -Dmodule, opened as a tap on the bottom navigation would; writes target/start.png and target/start.txt (the visible
 * text). -Dfiles=a,b copies files into the app's download folder first.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        ForumServer forum = TestSupport.startForum();
        ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
        app.fileDownloader.prepareDirectory();
        for (String f : System.getProperty("files", "").split(",")) {
            if (!f.isEmpty()) {
                File from = new File(f);
                Files.copy(from.toPath(), new File(app.fileDownloader.getDirectory(), from.getName()).toPath());
            }
        }
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity a = c.get();
            String module = System.getProperty("module", "");
            for (int i = 0; i < a.bottomBar.getMenu().size(); i++) {
                MenuItem item = a.bottomBar.getMenu().getItem(i);
                if (item.getTitle().toString().equalsIgnoreCase(module) && item.getItemId() != a.bottomBar.getSelectedItemId()) {
                    a.bottomBar.setSelectedItemId(item.getItemId());
                }
            }
            TestSupport.settle(3000);
            TestSupport.shot(a, new File("target/start.png"));
            String text = TestSupport.visibleText(a.getWindow().getDecorView());
            Files.write(new File("target/start.txt").toPath(), text.getBytes(StandardCharsets.UTF_8));
            System.out.println("START screenshot target/start.png, visible text:\n" + text);
        } finally {
            forum.stop();
        }
    }
}
