/*
 * Colours an activity's status bar with a darkened form of the current theme's action bar colour,
 * and its support action bar with the colour itself.
 */
package common;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.wellaren.context.ApplicationContext;

import util.ColorUtils;

public final class ThemeHelper {
    private ThemeHelper() {
    }

    /** Colours the activity's action bar and status bar with the theme's action bar colour. */
    public static void apply(Activity activity) {
        if (activity == null) {
            return;
        }
        ApplicationContext app = (ApplicationContext) activity.getApplicationContext();
        // Color.parseColor throws IllegalArgumentException when the theme's value isn't a colour
        // string such as #RRGGBB.
        int color = Color.parseColor(app.themeSettings.getTheme().ActionBarBgColor);
        activity.getWindow().setStatusBarColor(ColorUtils.darken(color, 0.2));
        // Only AppCompat activities get their action bar coloured; other activities change only
        // the status bar.
        if (activity instanceof AppCompatActivity) {
            ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
            if (bar != null) {
                bar.setBackgroundDrawable(new ColorDrawable(color));
            }
        }
    }
}
