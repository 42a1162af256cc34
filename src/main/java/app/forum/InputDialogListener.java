package app.forum;

import android.widget.EditText;

import com.just.agentweb.R;

/** Send of the report-reason dialog: validates the reason, and closes the dialog once it is sent. */
public class InputDialogListener implements y2.f_2.SingleButtonCallback {
    public final ShowInputDialogRunnable owner;

    public InputDialogListener(ShowInputDialogRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(y2.f_2 dialog) {
        new ValidateInputRunnable(this, dialog).run();
        if (((EditText) dialog.findViewById(R.id.text)).getError() == null) {
            dialog.dismiss();
        }
    }
}
