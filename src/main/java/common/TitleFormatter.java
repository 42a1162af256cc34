package common;

import android.content.Context;

import com.wellaren.R;

public final class TitleFormatter {
    private TitleFormatter() {
    }

    /** A module name as a toolbar title: trimmed, or the app's name when empty. */
    public static String format(Context context, String name) {
        return name == null || name.trim().isEmpty() ? context.getString(R.string.app_name) : name.trim();
    }
}
