package app.forum;

import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.wellaren.R;

/** Send of the report-reason dialog: validates the reason, and closes the dialog once it is sent. */
public class InputDialogListener implements MaterialDialog.SingleButtonCallback {
    public final ShowInputDialogRunnable owner;

    public InputDialogListener(ShowInputDialogRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(MaterialDialog dialog, DialogAction which) {
        new ValidateInputRunnable(this, dialog).run();
        if (((EditText) dialog.findViewById(R.id.text)).getError() == null) {
            dialog.dismiss();
        }
    }
}
