/*
 * Calls the client directly, without any screen, to check two things: an account saved in the
 * account store is used by refreshSession to sign module 1's session in again, and saving module
 * settings records a settings version under a key for module 1 in the "forum" preferences.
 */
package com.wellaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import core.ForumClient;
import model.ForumSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The client's own rules that no screen reaches: a stored account signs in again; settings are kept. */
@RunWith(RobolectricTestRunner.class)
public class ForumClientTest extends ForumTestBase {
    private ForumClient client;

    @Before
    public void client() {
        client = app.forumManager;
    }

    @Test
    public void storedAccountSignsInAgainAndSettingsAreKept() {
        ForumSession s = client.getSession(1);
        app.accountStore.save(s, "bob", "bob-pw");
        client.refreshSession(1);
        assertTrue(s.isSignedIn());
        assertEquals("bob", s.user.userName);
        client.saveModuleSettings(app.serializer.toJson(s), app.serializer.toJsonVersion(s));
        assertEquals("3", app.getSharedPreferences("forum", 0).getString("settings_version_1", null));
    }
}
