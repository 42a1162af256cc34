/*
 * Shows a plain text list of strings taken from the app's config, one row per string. Subclasses
 * choose which config list appears by overriding items(). onCreateView sets appContext before it
 * builds the adapter, so items() can rely on it.
 */
package com.wellaren.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.wellaren.R;
import com.wellaren.context.ApplicationContext;

import java.util.List;

/** The explore screen's channels, as the config lists them. */
public class ExploreChannelFragment extends Fragment {
    public ApplicationContext appContext;

    protected List<String> items() {
        return appContext.config.channels;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This must run before items() is called on the adapter line, because items() reads
        // appContext.
        appContext = (ApplicationContext) getContext().getApplicationContext();
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        ListView list = view.findViewById(R.id.list);
        // Each row's text is the entry's toString() in simple_list_item_1, in the config list's
        // own order.
        list.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, items()));
        return view;
    }
}
