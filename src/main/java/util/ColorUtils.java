package util;

import android.graphics.Color;

/** Text colours that stay readable on a given background. */
public final class ColorUtils {
    private ColorUtils() {
    }

    /** White on a dark background, black on a light one (perceived brightness, ITU-R 601). */
    public static int getContrastColor(int color) {
        double brightness = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
        return brightness < 150 ? Color.WHITE : Color.BLACK;
    }

    /** The contrast colour of a "#rrggbb" colour. */
    public static int getContrastColor(String hex) {
        return getContrastColor(Color.parseColor(hex));
    }

    /** The colour with each channel lowered by the given share (0.2 = 20 % darker). */
    public static int darken(int color, double amount) {
        double f = 1.0 - amount;
        return Color.argb(Color.alpha(color), (int) (Color.red(color) * f), (int) (Color.green(color) * f),
                (int) (Color.blue(color) * f));
    }
}
