package base;

import android.content.Intent;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.forum.ForumPagerFragment;
import app.forum.ForumPostListFragment;
import app.forum.MessageListFragment;
import app.model.ForumMessage;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.wellaren.R;
import com.wellaren.context.ApplicationContext;

import common.DataResults;
import model.ForumInfo;
import util.BackgroundTask;

/**
 * Base of the app's screens. Those with forum lists have a content frame (R.id.content_frame):
 * a chosen post or topic opens its thread there, and a chosen message shows in a dialog.
 */
public class BaseActivity extends AppCompatActivity implements ForumPostListFragment.OnPostSelectedListener,
        MessageListFragment.OnMessageSelectedListener {

    /** Makes the post's topic appContext.forumState.topic, then shows its thread. */
    @Override
    public void onPostSelected(final Long moduleId, final String postId) {
        final ApplicationContext app = (ApplicationContext) getApplicationContext();
        new BackgroundTask<Void, Void, DataResults.LoadResult<ForumInfo>>() {
            @Override
            protected DataResults.LoadResult<ForumInfo> doInBackground(Void... params) {
                return app.forumManager.openTopic(moduleId, postId);
            }

            @Override
            protected void onPostExecute(DataResults.LoadResult<ForumInfo> result) {
                if (isFinishing()) {
                    return;
                }
                if (!result.success) {
                    Toast.makeText(app, result.message, Toast.LENGTH_LONG).show();
                    return;
                }
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content_frame, ForumPagerFragment.newInstance(moduleId))
                        .addToBackStack(null).commit();
            }
        }.execute();
    }

    @Override
    public void onMessageSelected(final Long moduleId, String boxId, final String messageId) {
        final ApplicationContext app = (ApplicationContext) getApplicationContext();
        new BackgroundTask<Void, Void, DataResults.LoadResult<ForumMessage>>() {
            @Override
            protected DataResults.LoadResult<ForumMessage> doInBackground(Void... params) {
                return app.forumManager.getMessage(moduleId, messageId);
            }

            @Override
            protected void onPostExecute(DataResults.LoadResult<ForumMessage> result) {
                if (isFinishing()) {
                    return;
                }
                if (!result.success) {
                    Toast.makeText(app, result.message, Toast.LENGTH_LONG).show();
                    return;
                }
                ForumMessage m = result.data;
                StringBuilder to = new StringBuilder();
                for (ForumMessage.Recipient r : m.recipients) {
                    to.append(to.length() > 0 ? ", " : "").append(r.name);
                }
                new MaterialAlertDialogBuilder(BaseActivity.this).setTitle(m.subtitle)
                        .setMessage(getString(R.string.from) + ": " + m.senderName + "\n" + getString(R.string.recipient)
                                + ": " + to + "\n\n" + m.body)
                        .setPositiveButton(R.string.ok, null).show();
            }
        }.execute();
    }

    /** Results of activities that fragments started through the activity go on to the fragments. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        forward(getSupportFragmentManager(), requestCode, resultCode, data);
    }

    private static void forward(FragmentManager fm, int requestCode, int resultCode, Intent data) {
        for (Fragment f : fm.getFragments()) {
            if (f.isAdded()) {
                f.onActivityResult(requestCode, resultCode, data);
                forward(f.getChildFragmentManager(), requestCode, resultCode, data);
            }
        }
    }
}
