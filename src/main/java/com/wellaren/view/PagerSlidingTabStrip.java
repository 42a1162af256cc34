/*
 * Draws a horizontally scrollable row of equal-width text tabs bound to a ViewPager, with an
 * underline along the bottom, dividers between tabs and an indicator bar under the selected tab.
 * setViewPager builds one TextView per page and registers a page listener that tracks the selected
 * index and forwards every event to the listener set through setOnPageChangeListener. Text-style
 * setters restyle the existing tabs at once, while line colours and sizes only take effect at the
 * next draw. The pager must already have its adapter when it is bound.
 */
package com.wellaren.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

/** A row of tabs, one per page of a ViewPager, with a line under the current one. */
public class PagerSlidingTabStrip extends HorizontalScrollView {
    /**
     * Holds the tab views, where child i is the tab of page i; onDraw reads their positions.
     */
    private final LinearLayout tabs;
    private final Paint paint = new Paint();
    private ViewPager pager;
    private ViewPager.OnPageChangeListener listener;
    private int indicatorColor;
    private int indicatorHeight;
    private int underlineColor;
    private int underlineHeight;
    private int dividerColor;
    private int dividerPadding;
    private int textColor;
    private int textSize;
    /**
     * Tabs show upper-case titles unless this is turned off.
     */
    private boolean allCaps = true;
    /**
     * The index of the selected page; onDraw places the indicator under the child at this index.
     */
    private int current;

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // fillViewport stretches the tab row to at least the strip's width, so the weight-1 tabs
        // share that width.
        setFillViewport(true);
        // View groups skip onDraw by default; clearing this flag lets the lines and indicator be
        // drawn.
        setWillNotDraw(false);
        tabs = new LinearLayout(context);
        addView(tabs, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * The line setters only store the value, so a change shows only once the strip is next drawn.
     */
    public void setIndicatorColor(int color) {
        indicatorColor = color;
    }

    public void setIndicatorHeight(int px) {
        indicatorHeight = px;
    }

    public void setUnderlineColor(int color) {
        underlineColor = color;
    }

    public void setUnderlineHeight(int px) {
        underlineHeight = px;
    }

    public void setDividerColor(int color) {
        dividerColor = color;
    }

    public void setDividerPadding(int px) {
        dividerPadding = px;
    }

    /**
     * The text setters restyle the tabs that already exist. Before setViewPager there are none,
     * and the stored values are applied when the tabs are built.
     */
    public void setTextColor(int color) {
        textColor = color;
        refreshTabs();
    }

    /** Text size in pixels. */
    public void setTextSize(int px) {
        textSize = px;
        refreshTabs();
    }

    public void setAllCaps(boolean allCaps) {
        this.allCaps = allCaps;
        refreshTabs();
    }

    /**
     * This listener is read on each event, so it can be set before or after setViewPager.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    /** Shows a tab per page of the pager's adapter; a tap on a tab shows its page. */
    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        // Only onPageSelected moves the indicator; scroll offsets are only forwarded, so the bar
        // jumps to the new tab instead of sliding.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
                if (listener != null) {
                    listener.onPageScrolled(position, offset, offsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                current = position;
                invalidate();
                if (listener != null) {
                    listener.onPageSelected(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (listener != null) {
                    listener.onPageScrollStateChanged(state);
                }
            }
        });
        // The old tabs are dropped so that a rebind shows only the new adapter's pages;
        // getAdapter() must not be null here.
        tabs.removeAllViews();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(pager.getAdapter().getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            // 16dp converted to pixels for the screen's density, for example 32px at density 2;
            // the vertical padding is half that.
            int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
            tab.setPadding(pad, pad / 2, pad, pad / 2);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is a final copy of the loop index, so each tab's click opens its
                    // own page.
                    PagerSlidingTabStrip.this.pager.setCurrentItem(position);
                }
            });
            // A width of 0 with weight 1 gives every tab an equal share of the row.
            tabs.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        // The indicator starts at the pager's current page, since onPageSelected fires only on
        // later changes.
        current = pager.getCurrentItem();
        refreshTabs();
    }

    private void refreshTabs() {
        for (int i = 0; i < tabs.getChildCount(); i++) {
            TextView tab = (TextView) tabs.getChildAt(i);
            tab.setTextColor(textColor);
            // A size of 0, meaning never set, leaves the TextView's default size.
            if (textSize > 0) {
                tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }
            tab.setAllCaps(allCaps);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int h = getHeight();
        paint.setColor(underlineColor);
        // The underline spans the whole tab row, which can be wider than the visible area when the
        // row scrolls.
        canvas.drawRect(0, h - underlineHeight, tabs.getWidth(), h, paint);
        paint.setColor(dividerColor);
        for (int i = 1; i < tabs.getChildCount(); i++) {
            // A divider is drawn at the left edge of every tab except the first, inset by
            // dividerPadding at top and bottom.
            float x = tabs.getChildAt(i).getLeft();
            canvas.drawLine(x, dividerPadding, x, h - dividerPadding, paint);
        }
        // getChildAt returns null when current is outside the tabs, for example before any tabs
        // exist, and then no indicator is drawn.
        View tab = tabs.getChildAt(current);
        if (tab != null) {
            paint.setColor(indicatorColor);
            canvas.drawRect(tab.getLeft(), h - indicatorHeight, tab.getRight(), h, paint);
        }
    }
}
