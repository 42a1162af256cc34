/*
 * Stand-in for cardslib's CardHeader (not served here), under the names its callers use: a
 * header inflated from an inner layout; f(title) sets the title kept in field f, and
 * k(parent, view) fills the inflated view.
 */
package e9;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class d_2 {
    protected final Context context;
    private final int innerLayout;
    /** The title. */
    public String f;

    public d_2(Context context, int innerLayout) {
        this.context = context;
        this.innerLayout = innerLayout;
    }

    public void f(String title) {
        f = title;
    }

    /** Fills the header's inflated view. */
    public void k(ViewGroup parent, View view) {
    }

    public View getView(ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(innerLayout, parent, false);
        k(parent, view);
        return view;
    }
}
