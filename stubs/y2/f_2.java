/*
 * Stand-in for material-dialogs 0.9 (its served build needs the old support libraries, which are
 * not served), under the names its callers use: a dialog with a title, a custom view and
 * positive and negative buttons, handed on to androidx AlertDialog. As in material-dialogs with
 * autoDismiss off, a button runs its callback and leaves closing the dialog to it.
 */
package y2;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

public class f_2 {
    /** A button's callback. */
    public interface SingleButtonCallback {
        void onClick(f_2 dialog);
    }

    public final AlertDialog dialog;
    private final View customView;

    private f_2(AlertDialog dialog, View customView) {
        this.dialog = dialog;
        this.customView = customView;
    }

    /** The custom view. */
    public View h() {
        return customView;
    }

    public <T extends View> T findViewById(int id) {
        return customView.findViewById(id);
    }

    public void show() {
        dialog.show();
        bind(DialogInterface.BUTTON_POSITIVE);
        bind(DialogInterface.BUTTON_NEGATIVE);
    }

    public void dismiss() {
        dialog.dismiss();
    }

    private SingleButtonCallback positive;
    private SingleButtonCallback negative;

    private void bind(final int which) {
        if (dialog.getButton(which) == null) {
            return;
        }
        dialog.getButton(which).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SingleButtonCallback c = which == DialogInterface.BUTTON_POSITIVE ? positive : negative;
                if (c != null) {
                    c.onClick(f_2.this);
                } else {
                    dismiss();
                }
            }
        });
    }

    /** Builds the dialog: q title, d custom view, l positive text, j negative text, p theme, b/o callbacks. */
    public static class d_2 {
        private final Context context;
        private int title;
        private int layout;
        private int positiveText;
        private int negativeText;
        private p_2 theme = p_2.LIGHT;
        private SingleButtonCallback positive;
        private SingleButtonCallback negative;

        public d_2(Context context) {
            this.context = context;
        }

        public d_2 q(int title) {
            this.title = title;
            return this;
        }

        public d_2 d(int layout, boolean wrapInScrollView) {
            this.layout = layout;
            return this;
        }

        public d_2 l(int text) {
            positiveText = text;
            return this;
        }

        public d_2 j(int text) {
            negativeText = text;
            return this;
        }

        public d_2 p(p_2 theme) {
            this.theme = theme;
            return this;
        }

        public d_2 b(SingleButtonCallback callback) {
            positive = callback;
            return this;
        }

        public d_2 o(SingleButtonCallback callback) {
            negative = callback;
            return this;
        }

        public f_2 a() {
            View view = LayoutInflater.from(context).inflate(layout, null);
            int style = theme == p_2.DARK ? androidx.appcompat.R.style.Theme_AppCompat_Dialog_Alert
                    : androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert;
            AlertDialog.Builder builder = new AlertDialog.Builder(context, style).setView(view);
            if (title != 0) {
                builder.setTitle(title);
            }
            if (positiveText != 0) {
                builder.setPositiveButton(positiveText, null);
            }
            if (negativeText != 0) {
                builder.setNegativeButton(negativeText, null);
            }
            f_2 dialog = new f_2(builder.create(), view);
            dialog.positive = positive;
            dialog.negative = negative;
            return dialog;
        }

        public f_2 n() {
            f_2 dialog = a();
            dialog.show();
            return dialog;
        }
    }
}
