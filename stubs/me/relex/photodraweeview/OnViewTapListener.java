/*
 * Stand-in for photodraweeview's tap listener (me.relex:photodraweeview is not served here):
 * hears a tap on the photo at (x, y).
 */
package me.relex.photodraweeview;

import android.view.View;

public interface OnViewTapListener {
    void onViewTap(View view, float x, float y);
}
