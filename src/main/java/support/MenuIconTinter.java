/*
 * Recolours a menu item's icon in place from a colour resource, leaving items without an icon
 * untouched.
 */
package support;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

public final class MenuIconTinter {
    private MenuIconTinter() {
    }

    /** Tints the item's icon with a colour resource. */
    public static void tint(Context context, MenuItem item, int colorRes) {
        Drawable icon = item.getIcon();
        if (icon == null) {
            return;
        }
        // mutate gives this icon its own state, so the tint does not spread to other users of the
        // same drawable; wrapping lets DrawableCompat tint it on every platform level.
        icon = DrawableCompat.wrap(icon.mutate());
        DrawableCompat.setTint(icon, ContextCompat.getColor(context, colorRes));
        item.setIcon(icon);
    }
}
