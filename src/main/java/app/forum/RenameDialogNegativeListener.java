package app.forum;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

/** Cancel of the rename dialog. */
public class RenameDialogNegativeListener implements MaterialDialog.SingleButtonCallback {
    public final ShowRenameDialogRunnable owner;

    public RenameDialogNegativeListener(ShowRenameDialogRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(MaterialDialog dialog, DialogAction which) {
        dialog.dismiss();
    }
}
