/*
 * Stand-in for material-dialogs 0.9 (its served build needs the old support libraries, which are
 * not served): a dialog with a title, a custom view and positive and negative buttons, handed on
 * to androidx AlertDialog. As in material-dialogs with autoDismiss off, a button runs its callback
 * and leaves closing the dialog to it.
 */
package com.afollestad.materialdialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

public class MaterialDialog {
    /** A button's callback. */
    public interface SingleButtonCallback {
        void onClick(MaterialDialog dialog, DialogAction which);
    }

    public final AlertDialog dialog;
    private final View customView;

    private MaterialDialog(AlertDialog dialog, View customView) {
        this.dialog = dialog;
        this.customView = customView;
    }

    /** The custom view. */
    public View getCustomView() {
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
                    c.onClick(MaterialDialog.this,
                            which == DialogInterface.BUTTON_POSITIVE ? DialogAction.POSITIVE : DialogAction.NEGATIVE);
                } else {
                    dismiss();
                }
            }
        });
    }

    public static class Builder {
        private final Context context;
        private int title;
        private int layout;
        private int positiveText;
        private int negativeText;
        private Theme theme = Theme.LIGHT;
        private SingleButtonCallback positive;
        private SingleButtonCallback negative;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder title(int title) {
            this.title = title;
            return this;
        }

        /**
         * wrapInScrollView is ignored in this stub and the layout is used as inflated;
         * material-dialogs wraps the custom view in a ScrollView when it is true.
         */
        public Builder customView(int layout, boolean wrapInScrollView) {
            this.layout = layout;
            return this;
        }

        public Builder positiveText(int text) {
            positiveText = text;
            return this;
        }

        public Builder negativeText(int text) {
            negativeText = text;
            return this;
        }

        public Builder theme(Theme theme) {
            this.theme = theme;
            return this;
        }

        public Builder onPositive(SingleButtonCallback callback) {
            positive = callback;
            return this;
        }

        public Builder onNegative(SingleButtonCallback callback) {
            negative = callback;
            return this;
        }

        public MaterialDialog build() {
            View view = LayoutInflater.from(context).inflate(layout, null);
            int style = theme == Theme.DARK ? androidx.appcompat.R.style.Theme_AppCompat_Dialog_Alert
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
            MaterialDialog dialog = new MaterialDialog(builder.create(), view);
            dialog.positive = positive;
            dialog.negative = negative;
            return dialog;
        }

        public MaterialDialog show() {
            MaterialDialog dialog = build();
            dialog.show();
            return dialog;
        }
    }
}
