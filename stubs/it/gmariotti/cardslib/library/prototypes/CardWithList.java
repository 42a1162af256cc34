/*
 * Stand-in for cardslib's CardWithList (not served here), under the names its callers use: a
 * card whose content is a list of rows. K() makes the header, L() the rows, B() names the row
 * layout and setupChildView fills a row; I() builds the card. A row with a click listener hears
 * taps on it.
 */
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public abstract class CardWithList extends e9.a_2 {
    public interface ListObject {
    }

    public interface OnItemClickListener {
        void onItemClick(LinearListView parent, View view, int position, ListObject object);
    }

    public static class DefaultListObject implements ListObject {
        protected final e9.a_2 card;
        private OnItemClickListener listener;

        public DefaultListObject(e9.a_2 card) {
            this.card = card;
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            this.listener = listener;
        }
    }

    private List<ListObject> rows;

    public CardWithList(Context context) {
        super(context);
    }

    public abstract e9.d_2 K();

    public abstract List L();

    public abstract int B();

    public abstract View setupChildView(int position, ListObject object, View convertView, ViewGroup parent);

    /** Sets the card up, once the header and rows are built. */
    public abstract void J();

    /** Builds the header and the rows. */
    @SuppressWarnings("unchecked")
    public void I() {
        header = K();
        rows = L();
        J();
    }

    @Override
    public View getContentView(ViewGroup parent) {
        final LinearListView list = new LinearListView(context);
        for (int i = 0; i < rows.size(); i++) {
            final int position = i;
            final ListObject object = rows.get(i);
            final View row = setupChildView(i, object, LayoutInflater.from(context).inflate(B(), list, false), list);
            if (object instanceof DefaultListObject && ((DefaultListObject) object).listener != null) {
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((DefaultListObject) object).listener.onItemClick(list, row, position, object);
                    }
                });
            }
            list.addView(row);
        }
        return list;
    }
}
