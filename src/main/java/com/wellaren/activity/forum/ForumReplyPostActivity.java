/*
 * Uses the shared forum form as a reply or edit screen with only the text field shown. Given a
 * post id, it loads that post's text in the background to fill the body. Then it sends the text as
 * a reply to the topic, or as the post's new text.
 */
package com.wellaren.activity.forum;

import android.view.View;

import com.wellaren.R;

import common.DataResults.ActionResult;
import util.BackgroundTask;

/**
 * Replies to the topic ARG_TOPIC_ID, quoting ARG_POST_ID when given; with ARG_IS_EDIT_MODE it
 * edits that post instead.
 */
public class ForumReplyPostActivity extends ForumFormActivity {
    @Override
    protected void prepare() {
        final boolean edit = getIntent().getBooleanExtra("ARG_IS_EDIT_MODE", false);
        final String postId = getIntent().getStringExtra("ARG_POST_ID");
        setTitle(edit ? R.string.text_edit_post : R.string.reply);
        first.setVisibility(View.GONE);
        second.setVisibility(View.GONE);
        body.setHint(R.string.message);
        send.setText(R.string.send);
        if (postId != null) {
            new BackgroundTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    // Passes !edit, so the flag is true when loading the post for a reply and
                    // false when loading it for editing.
                    return appContext.forumManager.getPostText(moduleId, postId, !edit);
                }

                @Override
                protected void onPostExecute(String text) {
                    body.setText(text);
                }
            }.execute();
        }
    }

    @Override
    protected ActionResult submit(String unused, String unused2, String text) {
        // The mode is read from the intent again, as prepare's edit flag is local to that method.
        if (getIntent().getBooleanExtra("ARG_IS_EDIT_MODE", false)) {
            return appContext.forumManager.editPost(moduleId, getIntent().getStringExtra("ARG_POST_ID"), text);
        }
        return appContext.forumManager.reply(moduleId, getIntent().getStringExtra("ARG_TOPIC_ID"), text);
    }
}
