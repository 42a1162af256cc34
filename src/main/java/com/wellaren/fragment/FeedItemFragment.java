/*
 * Lists the downloads that the system DownloadManager reports, one two-line row per download with
 * its title and a readable state. onCreateView reads the fragment arguments, may hide the main
 * activity's tabs, and wires up the empty view and the parent's scroll callbacks. onResume
 * rebuilds the adapter from downloads() each time. downloads() queries the DownloadManager and
 * maps each status through stateText.
 */
package com.wellaren.fragment;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.wellaren.R;
import com.wellaren.activity.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Feed items of a module. In the "Download" display type: the files that the app queued with the
 * DownloadManager, each with its title and state. Its scrolling is reported to the parent screen.
 */
public class FeedItemFragment extends Fragment {
    public String displayType;
    public long moduleId;
    private ObservableListView list;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Arguments must be set by whoever creates the fragment, or getArguments() gives null and
        // this line throws. A missing key gives null for DisplayType and 0 for ModuleId.
        displayType = args.getString("DisplayType");
        moduleId = args.getLong("ModuleId");
        // The tabs are hidden only when the flag is set and the host is MainActivity; with any
        // other host the flag has no effect.
        if (args.getBoolean("HideTabStrip") && getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setTabsVisibility(View.GONE, View.GONE);
        }
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        list = view.findViewById(R.id.list);
        TextView empty = view.findViewById(R.id.empty_view);
        empty.setText(R.string.no_downloads);
        // The list shows the no-downloads text whenever the adapter has no rows.
        list.setEmptyView(empty);
        // Scroll events are passed on only when the parent fragment implements the callbacks;
        // otherwise nobody is told about scrolling.
        if (getParentFragment() instanceof ObservableScrollViewCallbacks) {
            list.setScrollViewCallbacks((ObservableScrollViewCallbacks) getParentFragment());
        }
        return view;
    }

    /** Each time the tab is shown: the current queue and states. */
    @Override
    public void onResume() {
        super.onResume();
        // A fresh adapter on every resume shows downloads that were added or changed state while
        // the fragment was hidden. The map keys title and state fill text1 and text2.
        list.setAdapter(new SimpleAdapter(getContext(), downloads(), android.R.layout.simple_list_item_2,
                new String[] {"title", "state"}, new int[] {android.R.id.text1, android.R.id.text2}));
    }

    /** The downloads of the DownloadManager, newest last. */
    public List<Map<String, String>> downloads() {
        List<Map<String, String>> rows = new ArrayList<>();
        DownloadManager dm = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        // try-with-resources closes the cursor even when reading a row throws.
        try (Cursor c = dm.query(new DownloadManager.Query())) {
            while (c.moveToNext()) {
                Map<String, String> row = new HashMap<>();
                row.put("title", c.getString(c.getColumnIndex(DownloadManager.COLUMN_TITLE)));
                // The raw status becomes a string resource id, which getString then resolves, so
                // the fragment must be attached when this runs.
                row.put("state", getString(stateText(c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)))));
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * Maps a DownloadManager status to a string resource. Any status not listed, including
     * STATUS_PENDING, falls through to the pending text.
     */
    public static int stateText(int status) {
        switch (status) {
            case DownloadManager.STATUS_RUNNING:
                return R.string.download_running;
            case DownloadManager.STATUS_PAUSED:
                return R.string.download_paused;
            case DownloadManager.STATUS_SUCCESSFUL:
                return R.string.download_done;
            case DownloadManager.STATUS_FAILED:
                return R.string.download_failed;
            default:
                return R.string.download_pending;
        }
    }
}
