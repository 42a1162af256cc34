/*
 * Stand-in for cardslib's Card (it.gmariotti.cardslib is not served here): a card with an optional
 * header and a content view, shown by CardViewNative.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class Card {
    protected final Context context;
    protected CardHeader header;

    public Card(Context context) {
        this.context = context;
    }

    /** The card's context. */
    public Context getContext() {
        return context;
    }

    public CardHeader getCardHeader() {
        return header;
    }

    /** The content under the header; none for a plain card. */
    public View getContentView(ViewGroup parent) {
        return null;
    }
}
