package com.wellaren.activity.forum;

import android.view.View;

import com.wellaren.R;

import common.DataResults.ActionResult;

/**
 * A new conversation: with the member ARG_USER_NAME, a private message; without one, a new topic
 * of the forum. Closes with result code 1.
 */
public class ForumNewConversationActivity extends ForumNewMessageActivity {
    @Override
    protected void prepare() {
        super.prepare();
        if (getIntent().getStringExtra("ARG_USER_NAME") == null) {
            setTitle(R.string.new_post);
            first.setVisibility(View.GONE);
        }
    }

    @Override
    protected ActionResult submit(String to, String subject, String text) {
        if (getIntent().getStringExtra("ARG_USER_NAME") == null) {
            return appContext.forumManager.newTopic(moduleId, getIntent().getStringExtra("ARG_FORUM_ID"), subject, text);
        }
        return super.submit(to, subject, text);
    }

    @Override
    protected int successCode() {
        return 1;
    }
}
