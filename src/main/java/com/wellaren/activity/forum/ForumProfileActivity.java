/*
 * Hosts ProfileTabsFragment in the content frame with all of this screen's extras as its
 * arguments, titled with the member's name or the own-profile string.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;

import app.forum.ProfileTabsFragment;
import base.BaseActivity;
import com.wellaren.R;

/** A member's profile tabs (ARG_USER_NAME / ARG_USER_ID), or the user's own without them. */
public class ForumProfileActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content);
        String name = getIntent().getStringExtra("ARG_USER_NAME");
        setTitle(name != null ? name : getString(R.string.my_profile));
        // Only on first creation: after a recreation the fragment manager restores the fragment,
        // and adding it again would stack a second one.
        if (savedInstanceState == null) {
            ProfileTabsFragment tabs = new ProfileTabsFragment();
            tabs.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame, tabs).commit();
        }
    }
}
