/*
 * Runs one background search of the module for the query, passing 0 and 50, and lists each post's
 * title and summary in a two-line row. A tap hands the module id and the tapped post's id to
 * onPostSelected. The list's empty view shows either a no-posts text or the server's message.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import base.BaseActivity;
import com.wellaren.R;
import com.wellaren.context.ApplicationContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import common.DataResults;
import model.ForumPost;
import model.ForumPostPage;
import util.BackgroundTask;

/** The posts of a forum module (ARG_MODULE_ID) that hold ARG_SEARCH_QUERY; a tap opens the post's topic. */
public class ForumSearchActivity extends BaseActivity {
    /**
     * Starts empty and is replaced by the result's posts; rows are built from this same list in
     * order, so a row's position is its post's index here.
     */
    public List<ForumPost> posts = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        final ApplicationContext app = (ApplicationContext) getApplicationContext();
        final long moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        final String query = getIntent().getStringExtra("ARG_SEARCH_QUERY");
        setTitle(getString(R.string.search) + ": " + query);
        final ListView list = findViewById(R.id.list);
        final TextView empty = findViewById(R.id.empty_view);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                // Clicks only come after the adapter is set, which happens after posts is
                // replaced; on failure the adapter has no rows, so no click reaches here.
                onPostSelected(moduleId, posts.get(position).id);
            }
        });
        new BackgroundTask<Void, Void, DataResults.LoadResult<ForumPostPage>>() {
            @Override
            protected DataResults.LoadResult<ForumPostPage> doInBackground(Void... params) {
                // Runs off the main thread; the result carries a success flag and either the page
                // of posts or the server's message.
                return app.forumManager.search(moduleId, query, 0, 50);
            }

            @Override
            protected void onPostExecute(DataResults.LoadResult<ForumPostPage> result) {
                List<Map<String, String>> rows = new ArrayList<>();
                if (result.success) {
                    posts = result.data.posts;
                    for (ForumPost p : posts) {
                        Map<String, String> row = new HashMap<>();
                        row.put("title", p.title);
                        row.put("summary", p.summary);
                        rows.add(row);
                    }
                }
                // A successful search with no hits shows the no-posts text, a failed one shows the
                // server's message; the empty view appears only while the adapter has no rows.
                empty.setText(result.success ? getString(R.string.no_posts) : result.message);
                list.setEmptyView(empty);
                list.setAdapter(new SimpleAdapter(ForumSearchActivity.this, rows, android.R.layout.simple_list_item_2,
                        new String[] {"title", "summary"}, new int[] {android.R.id.text1, android.R.id.text2}));
            }
        }.execute();
    }
}
