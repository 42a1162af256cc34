package app.forum;

import com.just.agentweb.filechooser.R;

public class ShowInputDialogRunnable implements Runnable {

    public final ForumThreadFragment fragment;
    public final String value;

    public ShowInputDialogRunnable(ForumThreadFragment fragment, String value) {
        this.fragment = fragment;
        this.value = value;
    }

    @Override
    public void run() {
        if (fragment.findPostById(value) == null) {
            return;
        }
        new y2.f_2.d_2(fragment.getActivity())
                .q(R.string.new_thread)
                .d(R.layout.dialog_input, false)
                .l(R.string.send)
                .b(new InputDialogListener(ShowInputDialogRunnable.this))
                .j(R.string.cancel)
                .p(y2.p_2.DARK)
                .n();
    }
}
