package app.forum;

import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.wellaren.R;

/** Send of the rename dialog: validates the title, and closes the dialog once it is sent. */
public class RenameDialogListener implements MaterialDialog.SingleButtonCallback {
    public final ShowRenameDialogRunnable owner;

    public RenameDialogListener(ShowRenameDialogRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(MaterialDialog dialog, DialogAction which) {
        new ValidateRenameRunnable(this, dialog).run();
        if (((EditText) dialog.findViewById(R.id.text)).getError() == null) {
            dialog.dismiss();
        }
    }
}
