/*
 * Shows SignaturePreferenceFragment over the whole window and passes it all extras, ARG_MODULE_ID
 * among them.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.forum.SignaturePreferenceFragment;
import com.wellaren.R;

/** A forum module's settings (ARG_MODULE_ID): its signature. */
public class ForumSettingsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.signature);
        // Only on first creation; after a recreation the platform fragment manager restores the
        // fragment itself.
        if (savedInstanceState == null) {
            SignaturePreferenceFragment f = new SignaturePreferenceFragment();
            f.setArguments(getIntent().getExtras());
            getFragmentManager().beginTransaction().replace(android.R.id.content, f).commit();
        }
    }
}
