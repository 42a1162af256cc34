package com.wellaren;

import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;

import forumstub.ForumServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The forum stand-in for each test, and the app started on its forum module. */
public abstract class ForumTestBase {
    protected ForumServer server;
    protected ApplicationContext app;

    @Before
    public void startServer() {
        server = TestSupport.startForum();
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected void signIn(String user) {
        app.forumManager.getSession(1);
        app.forumManager.login(user, user + "-pw");
        app.forumManager.loadCurrentUser(1);
    }

    /** The app starts on the forum module, the first of the bottom navigation. */
    protected MainActivity openForum() {
        return Robolectric.buildActivity(MainActivity.class).setup().visible().get();
    }

    /** The first fragment of the given type anywhere in the activity. */
    protected static <T extends Fragment> T find(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f) && f.getView() != null) {
                return type.cast(f);
            }
            T child = find(f.getChildFragmentManager(), type);
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    protected static int rows(ListView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }
}
