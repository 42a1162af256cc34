package app.forum;

/** Cancel of the rename dialog. */
public class RenameDialogNegativeListener implements y2.f_2.SingleButtonCallback {
    public final ShowRenameDialogRunnable owner;

    public RenameDialogNegativeListener(ShowRenameDialogRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(y2.f_2 dialog) {
        dialog.dismiss();
    }
}
