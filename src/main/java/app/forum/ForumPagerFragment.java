package app.forum;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.wellaren.R;
import com.wellaren.context.ApplicationContext;

import model.ForumInfo;
import util.BackgroundTask;

/** The thread screen of appContext.forumState.topic: its pages, one ForumThreadFragment each. */
public class ForumPagerFragment extends Fragment {
    public static final int PAGE_SIZE = 10;

    public ApplicationContext appContext;
    public long moduleId;
    public ForumInfo topic;
    public ViewPager pager;

    public static ForumPagerFragment newInstance(long moduleId) {
        ForumPagerFragment f = new ForumPagerFragment();
        Bundle args = new Bundle();
        args.putLong("ARG_MODULE_ID", moduleId);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        appContext = (ApplicationContext) getContext().getApplicationContext();
        moduleId = getArguments().getLong("ARG_MODULE_ID");
        topic = appContext.forumState.topic;
        pager = (ViewPager) inflater.inflate(R.layout.fragment_forum_pager, container, false);
        showPages(0);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(topic.title);
        return pager;
    }

    public int getPageCount() {
        return (topic.replyCount - 1) / PAGE_SIZE + 1;
    }

    private void showPages(int current) {
        pager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager(),
                FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                ForumThreadFragment page = new ForumThreadFragment();
                page.setModuleId(moduleId);
                page.setForumId(topic.forumId);
                page.setTopicId(topic.topicId);
                page.setPage(position);
                page.setPageSize(PAGE_SIZE);
                return page;
            }

            @Override
            public int getCount() {
                return getPageCount();
            }
        });
        pager.setCurrentItem(Math.min(current, getPageCount() - 1));
    }

    public void goToFirstPage() {
        pager.setCurrentItem(0);
    }

    public void goToLastPage() {
        pager.setCurrentItem(getPageCount() - 1);
    }

    public void goToNextPage() {
        pager.setCurrentItem(pager.getCurrentItem() + 1);
    }

    public void goToPrevPage() {
        pager.setCurrentItem(pager.getCurrentItem() - 1);
    }

    /** Asks for a page number and shows that page. */
    public void showGoToPage() {
        final EditText number = new EditText(getContext());
        number.setInputType(InputType.TYPE_CLASS_NUMBER);
        number.setHint("1 - " + getPageCount());
        new MaterialAlertDialogBuilder(getContext()).setTitle(R.string.go_to_page).setView(number)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            pager.setCurrentItem(Integer.parseInt(number.getText().toString()) - 1);
                        } catch (NumberFormatException ignored) {
                            // no number: stay
                        }
                    }
                }).setNegativeButton(R.string.cancel, null).show();
    }

    /** Loads the topic again and rebuilds its pages, staying on the page shown. */
    public void reload() {
        final int current = pager.getCurrentItem();
        new BackgroundTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return appContext.forumManager.openTopic(moduleId, topic.topicId).success;
            }

            @Override
            protected void onPostExecute(Boolean ok) {
                if (isAdded()) {
                    topic = appContext.forumState.topic;
                    showPages(current);
                }
            }
        }.execute();
    }

    /** A reply or an edit was posted (request code 6): load the topic again. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 6 && resultCode == Activity.RESULT_OK) {
            reload();
        }
    }
}
