/*
 * Stand-in for com.duolingo.open:rtl-viewpager, which no registry here serves: a ViewPager under
 * the library's name. The app calls only ViewPager members on it.
 */
package com.duolingo.open.rtlviewpager;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

public class RtlViewPager extends ViewPager {
    public RtlViewPager(Context context) {
        super(context);
    }

    public RtlViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
