/*
 * When run, shows a dark dialog with a rename layout for a post of ForumThreadFragment. Its send
 * and cancel buttons go to RenameDialogListener and RenameDialogNegativeListener, which reach the
 * fragment, postId and post through this runnable.
 */
package app.forum;

import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.wellaren.R;
import model.ForumPost;

public class ShowRenameDialogRunnable implements Runnable {

    public final ForumThreadFragment fragment;
    public final String postId;
    public final ForumPost post;

    public ShowRenameDialogRunnable(ForumThreadFragment fragment, String postId, ForumPost post) {
        this.fragment = fragment;
        this.postId = postId;
        this.post = post;
    }

    @Override
    public void run() {
        // Built with build() rather than show() so the text field can be filled in before the
        // dialog appears.
        MaterialDialog d = new MaterialDialog.Builder(fragment.getActivity())
                .title(R.string.delete_filedirectory)
                .customView(R.layout.dialog_rename, false)
                .positiveText(R.string.send)
                .onNegative(new RenameDialogNegativeListener(ShowRenameDialogRunnable.this))
                .onPositive(new RenameDialogListener(ShowRenameDialogRunnable.this))
                .negativeText(R.string.cancel)
                .theme(Theme.DARK)
                .build();

        // Set default value
        EditText input = (EditText) d.getCustomView().findViewById(R.id.text);
        // The field starts with the post's current title.
        input.setText(post.title);
        d.show();
    }
}
