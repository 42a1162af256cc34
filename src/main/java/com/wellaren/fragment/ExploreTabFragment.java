package com.wellaren.fragment;

import java.util.List;

/** The explore screen's tabs, as the config lists them. */
public class ExploreTabFragment extends ExploreChannelFragment {
    @Override
    protected List<String> items() {
        return appContext.config.tabs;
    }
}
