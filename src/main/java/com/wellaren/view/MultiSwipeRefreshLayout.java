/*
 * Decides whether a pull-to-refresh may start by checking a chosen set of descendant views, looked
 * up by id, instead of the layout's single direct child.
 */
package com.wellaren.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/** A SwipeRefreshLayout that lets pull-to-refresh start only while its swipeable children can't scroll up. */
public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {
    private int[] swipeableChildren = new int[0];

    public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeableChildren(int... ids) {
        swipeableChildren = ids;
    }

    @Override
    public boolean canChildScrollUp() {
        // Any one shown child that can still scroll up blocks the refresh. With no ids set, or
        // none of them found, this returns false and a pull may start.
        for (int id : swipeableChildren) {
            View child = findViewById(id);
            if (child != null && child.isShown() && child.canScrollVertically(-1)) {
                return true;
            }
        }
        return false;
    }
}
