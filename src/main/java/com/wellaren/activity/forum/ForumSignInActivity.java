/*
 * Makes the shared form a sign-in screen with user name, masked password and no body. On success
 * it saves the account under the module's session and reloads the current user and the module.
 */
package com.wellaren.activity.forum;

import android.text.InputType;
import android.view.View;

import com.wellaren.R;

import common.DataResults.ActionResult;
import model.ForumSession;

/** Signs in to a forum module (ARG_MODULE_ID) and keeps the account for later sessions. */
public class ForumSignInActivity extends ForumFormActivity {
    @Override
    protected void prepare() {
        setTitle(R.string.sign_in);
        first.setHint(R.string.user_name);
        second.setHint(R.string.password);
        // The password variation over the text class masks the typed characters.
        second.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        body.setVisibility(View.GONE);
        send.setText(R.string.sign_in);
    }

    @Override
    protected ActionResult submit(String userName, String password, String unused) {
        // Fetched before login; its module id is the key the account store saves the name and
        // password under.
        ForumSession session = appContext.forumManager.getSession(moduleId);
        ActionResult result = appContext.forumManager.login(userName, password);
        if (result.success) {
            appContext.accountStore.save(session, userName, password);
            appContext.forumManager.loadCurrentUser(moduleId);
            appContext.forumManager.loadModule(moduleId);
        }
        return result;
    }
}
