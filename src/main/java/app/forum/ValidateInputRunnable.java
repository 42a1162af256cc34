/*
 * Reads the dialog's text field and trims it. An empty result, such as "   ", puts an error on the
 * field. Otherwise the error is cleared and the owning fragment's ReportPostTask is started with
 * the owner's postId and the text.
 */
package app.forum;

import android.text.TextUtils;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.wellaren.R;

public class ValidateInputRunnable implements Runnable {

    public final InputDialogListener listener;
    public final MaterialDialog dialog;

    public ValidateInputRunnable(InputDialogListener listener, MaterialDialog dialog) {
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
            listener.owner.fragment.new ReportPostTask(listener.owner.postId, inputText).execute();
        }
    }
}
