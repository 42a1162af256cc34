/*
 * Stand-in for cardslib's CardHeader (not served here): a header inflated from an inner layout;
 * setupInnerViewElements(parent, view) fills the inflated view.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class CardHeader {
    protected final Context context;
    private final int innerLayout;
    /** The title. */
    public String mTitle;

    public CardHeader(Context context, int innerLayout) {
        this.context = context;
        this.innerLayout = innerLayout;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    /** Fills the header's inflated view. */
    public void setupInnerViewElements(ViewGroup parent, View view) {
    }

    public View getView(ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(innerLayout, parent, false);
        setupInnerViewElements(parent, view);
        return view;
    }
}
