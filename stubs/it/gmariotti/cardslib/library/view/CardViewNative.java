/*
 * Stand-in for cardslib's CardViewNative (not served here): shows a card, its header over its
 * content. m(card) replaces the card shown.
 */
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class CardViewNative extends LinearLayout {
    private e9.a_2 card;

    public CardViewNative(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public e9.a_2 getCard() {
        return card;
    }

    public void setCard(e9.a_2 card) {
        this.card = card;
        removeAllViews();
        if (card.getCardHeader() != null) {
            addView(card.getCardHeader().getView(this));
        }
        android.view.View content = card.getContentView(this);
        if (content != null) {
            addView(content);
        }
    }

    /** Replaces the card shown. */
    public void m(e9.a_2 card) {
        setCard(card);
    }
}
