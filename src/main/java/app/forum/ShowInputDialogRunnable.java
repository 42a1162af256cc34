/*
 * When run, shows a dark input dialog for a post of ForumThreadFragment, but only while
 * findPostById still finds that post. Its send button is handled by an InputDialogListener that
 * holds this runnable, giving it access to the fragment and postId.
 */
package app.forum;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.wellaren.R;

public class ShowInputDialogRunnable implements Runnable {

    public final ForumThreadFragment fragment;
    public final String postId;

    public ShowInputDialogRunnable(ForumThreadFragment fragment, String postId) {
        this.fragment = fragment;
        this.postId = postId;
    }

    @Override
    public void run() {
        // The post may have gone by the time this runs; then no dialog appears.
        if (fragment.findPostById(postId) == null) {
            return;
        }
        new MaterialDialog.Builder(fragment.getActivity())
                .title(R.string.new_thread)
                .customView(R.layout.dialog_input, false)
                .positiveText(R.string.send)
                .onPositive(new InputDialogListener(ShowInputDialogRunnable.this))
                .negativeText(R.string.cancel)
                .theme(Theme.DARK)
                .show();
    }
}
