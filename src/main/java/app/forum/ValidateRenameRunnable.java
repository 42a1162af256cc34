/*
 * Reads the dialog's text field and trims it. An empty result, such as "   ", puts an error on the
 * field. Otherwise the error is cleared and the owning fragment's RenameTask is started with the
 * owner's postId and the new text.
 */
package app.forum;

import android.text.TextUtils;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.wellaren.R;

public class ValidateRenameRunnable implements Runnable {

    public final RenameDialogListener listener;
    public final MaterialDialog dialog;

    public ValidateRenameRunnable(RenameDialogListener listener, MaterialDialog dialog) {
        this.listener = listener;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        final EditText input = (EditText) dialog.findViewById(R.id.text);
        final String inputText = input.getText().toString().trim();
        if (TextUtils.isEmpty(inputText)) {
            input.setError(listener.owner.fragment.getString(R.string.err_message));
        } else {
            input.setError(null);
            listener.owner.fragment.new RenameTask(listener.owner.postId, inputText).execute();
        }
    }
}
