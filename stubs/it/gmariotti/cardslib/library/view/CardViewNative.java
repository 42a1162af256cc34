/*
 * Stand-in for cardslib's CardViewNative (not served here): shows a card, its header over its
 * content.
 */
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import it.gmariotti.cardslib.library.internal.Card;

public class CardViewNative extends LinearLayout {
    private Card card;

    public CardViewNative(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public Card getCard() {
        return card;
    }

    public void setCard(Card card) {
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
    public void replaceCard(Card card) {
        setCard(card);
    }
}
