package com.wellaren.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.material.bottomnavigation.BottomNavigationView;

/** The main screen's bottom navigation: one item per module of the config. */
public class BottomBar extends BottomNavigationView {
    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }
}
