/*
 * Turns the shared forum form into a private-message screen and sends recipient, subject and text
 * through the forum client for the form's module.
 */
package com.wellaren.activity.forum;

import com.wellaren.R;

import common.DataResults.ActionResult;

/** Sends a private message: to ARG_USER_NAME when given, else to the member typed. */
public class ForumNewMessageActivity extends ForumFormActivity {
    @Override
    protected void prepare() {
        setTitle(R.string.new_message);
        first.setHint(R.string.recipient);
        // Without ARG_USER_NAME the recipient field starts empty for the user to type.
        first.setText(getIntent().getStringExtra("ARG_USER_NAME"));
        second.setHint(R.string.subject);
        body.setHint(R.string.message);
        send.setText(R.string.send);
    }

    @Override
    protected ActionResult submit(String to, String subject, String text) {
        return appContext.forumManager.sendMessage(moduleId, to, subject, text);
    }
}
