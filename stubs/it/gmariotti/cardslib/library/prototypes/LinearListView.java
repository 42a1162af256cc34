/* Stand-in for cardslib's LinearListView (not served here): the vertical list of a card's rows. */
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.widget.LinearLayout;

public class LinearListView extends LinearLayout {
    public LinearListView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }
}
