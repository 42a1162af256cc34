package app.forum;

import android.widget.EditText;

import com.just.agentweb.R;

/** Send of the rename dialog: validates the title, and closes the dialog once it is sent. */
public class RenameDialogListener implements y2.f_2.SingleButtonCallback {
    public final ShowRenameDialogRunnable owner;

    public RenameDialogListener(ShowRenameDialogRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(y2.f_2 dialog) {
        new ValidateRenameRunnable(this, dialog).run();
        if (((EditText) dialog.findViewById(R.id.text)).getError() == null) {
            dialog.dismiss();
        }
    }
}
