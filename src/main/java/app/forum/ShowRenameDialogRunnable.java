package app.forum;

import android.widget.EditText;

import com.just.agentweb.filechooser.R;
import model.ForumPost;

public class ShowRenameDialogRunnable implements Runnable {

    public final ForumThreadFragment fragment;
    public final String name;
    public final ForumPost post;

    public ShowRenameDialogRunnable(ForumThreadFragment fragment, String name, ForumPost post) {
        this.fragment = fragment;
        this.name = name;
        this.post = post;
    }

    @Override
    public void run() {
        y2.f_2 d = new y2.f_2.d_2(fragment.getActivity())
                .q(R.string.delete_filedirectory)
                .d(R.layout.dialog_rename, false)
                .l(R.string.send)
                .o(new RenameDialogNegativeListener(ShowRenameDialogRunnable.this))
                .b(new RenameDialogListener(ShowRenameDialogRunnable.this))
                .j(R.string.cancel)
                .p(y2.p_2.DARK)
                .a();

        // Set default value
        EditText input = (EditText) d.h().findViewById(com.just.agentweb.R.id.text);
        input.setText(post.title);
        d.show();
    }
}
