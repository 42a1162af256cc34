/*
 * Stand-in for cardslib's CardWithList (not served here): a card whose content is a list of
 * rows. initCardHeader() makes the header, initChildren() the rows, getChildLayoutId() names the
 * row layout and setupChildView fills a row; init() builds the card. A row with a click listener
 * hears taps on it.
 */
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

import java.util.List;

public abstract class CardWithList extends Card {
    public interface ListObject {
    }

    public interface OnItemClickListener {
        void onItemClick(LinearListView parent, View view, int position, ListObject object);
    }

    public static class DefaultListObject implements ListObject {
        protected final Card card;
        private OnItemClickListener listener;

        public DefaultListObject(Card card) {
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

    public abstract CardHeader initCardHeader();

    public abstract List initChildren();

    public abstract int getChildLayoutId();

    public abstract View setupChildView(int position, ListObject object, View convertView, ViewGroup parent);

    /** Sets the card up, once the header and rows are built. */
    public abstract void initCard();

    /** Builds the header and the rows. */
    @SuppressWarnings("unchecked")
    public void init() {
        header = initCardHeader();
        rows = initChildren();
        initCard();
    }

    @Override
    public View getContentView(ViewGroup parent) {
        final LinearListView list = new LinearListView(context);
        for (int i = 0; i < rows.size(); i++) {
            final int position = i;
            final ListObject object = rows.get(i);
            final View row = setupChildView(i, object, LayoutInflater.from(context).inflate(getChildLayoutId(), list, false), list);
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
