/*
 * Preference screen for one forum module's signature. onCreate takes the module id from the
 * arguments before calling super.onCreate. It then renames the signature preference's key with
 * that id, so each module keeps its own stored value, and shows the value stored under it; for
 * module 5 the key becomes FORUM_SETTINGS_SIGNATURE_5.
 */
package app.forum;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.wellaren.context.ApplicationContext;
import com.wellaren.R;

import common.ThemeHelper;

import util.ErrorLogger;

public class SignaturePreferenceFragment extends android.preference.PreferenceFragment {

    public long moduleId;
    public ApplicationContext appContext;
    public EditTextPreference signaturePref;

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
                                           Preference preference) {
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ThemeHelper.apply(this.getActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Get our Global Application State instance
        this.appContext = (ApplicationContext) getActivity().getApplicationContext();

        try {
            Bundle bundle = this.getArguments();
            if (bundle != null) {
                // Arguments without a module id finish the host activity, while a null bundle
                // leaves moduleId at 0. Setup below still runs in both cases.
                if (bundle.containsKey("ARG_MODULE_ID"))
                    moduleId = bundle.getLong("ARG_MODULE_ID");
                else
                    getActivity().finish();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }

        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.forum_setting_alerts_perf);

        signaturePref = (EditTextPreference) findPreference("FORUM_SETTINGS_SIGNATURE");
        signaturePref.setKey("FORUM_SETTINGS_SIGNATURE_"
                + moduleId);
        signaturePref.setText(signaturePref.getSharedPreferences().getString(signaturePref.getKey(), null));
    }

    @Override
    public void onResume() {
        // The theme is applied before super.onResume, and again on every configuration change.
        ThemeHelper.apply(getActivity());
        super.onResume();
        this.setMenuVisibility(true);
    }

}
