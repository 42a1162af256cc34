/*
 * Stand-in for cardslib's Card (it.gmariotti.cardslib is not served here), under the name its
 * callers use: a card with an optional header and a content view, shown by CardViewNative.
 */
package e9;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class a_2 {
    protected final Context context;
    protected d_2 header;

    public a_2(Context context) {
        this.context = context;
    }

    /** The card's context. */
    public Context n() {
        return context;
    }

    public d_2 getCardHeader() {
        return header;
    }

    /** The content under the header; none for a plain card. */
    public View getContentView(ViewGroup parent) {
        return null;
    }
}
