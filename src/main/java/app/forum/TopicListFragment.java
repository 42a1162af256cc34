package app.forum;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import base.BaseActivity;
import com.wellaren.R;
import com.wellaren.context.ApplicationContext;
import com.wellaren.context.ForumTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import common.DataResults;
import model.ForumInfo;
import util.BackgroundTask;

/**
 * The topics of a display mode (ARG_DISPLAY_MODE): the timeline, or those a member (ARG_USER_NAME
 * / ARG_USER_ID, else the signed-in user) started, replied to, subscribed to, took part in or has
 * not read. A tap opens the topic.
 */
public class TopicListFragment extends Fragment {
    public static final int PAGE_SIZE = 50;

    public List<ForumInfo> topics = new ArrayList<>();

    private ListView list;
    private TextView empty;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final long moduleId = getArguments().getLong("ARG_MODULE_ID");
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        list = view.findViewById(R.id.list);
        empty = view.findViewById(R.id.empty_view);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                ((BaseActivity) getActivity()).onPostSelected(moduleId, topics.get(position).topicId);
            }
        });
        return view;
    }

    /** Each time the tab is shown: the server's current topics. */
    @Override
    public void onResume() {
        super.onResume();
        final ApplicationContext app = (ApplicationContext) getContext().getApplicationContext();
        final Bundle args = getArguments();
        new BackgroundTask<Void, Void, DataResults.LoadResult<List<ForumInfo>>>() {
            @Override
            protected DataResults.LoadResult<List<ForumInfo>> doInBackground(Void... params) {
                return app.forumManager.getTopics(args.getLong("ARG_MODULE_ID"), (ForumTypes.DisplayMode) args.getSerializable("ARG_DISPLAY_MODE"),
                        args.getString("ARG_USER_NAME"), args.getString("ARG_USER_ID"), 0, PAGE_SIZE);
            }

            @Override
            protected void onPostExecute(DataResults.LoadResult<List<ForumInfo>> result) {
                if (!isAdded()) {
                    return;
                }
                List<Map<String, String>> rows = new ArrayList<>();
                if (result.success) {
                    topics = result.data;
                    for (ForumInfo t : topics) {
                        Map<String, String> row = new HashMap<>();
                        row.put("title", t.title);
                        row.put("about", t.authorName + " · " + t.forumTitle + " · " + t.replyCount);
                        rows.add(row);
                    }
                }
                empty.setText(result.success ? getString(R.string.no_topics) : result.message);
                list.setEmptyView(empty);
                list.setAdapter(new SimpleAdapter(getContext(), rows, android.R.layout.simple_list_item_2,
                        new String[] {"title", "about"}, new int[] {android.R.id.text1, android.R.id.text2}));
            }
        }.execute();
    }
}
