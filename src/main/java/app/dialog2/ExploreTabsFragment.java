/*
 * Builds the Explore screen as a swipeable pager of up to two pages: a channels page and a "Tab"
 * page, each added only when the app metadata allows it. onViewCreated fills the parallel title
 * and key lists, and the inner adapter reads them to name the pages and create one child fragment
 * per key. onActivityCreated relies on those lists already being filled, since the fragment
 * lifecycle runs onViewCreated first. It uses them to decide whether the activity's tab strip
 * shows, then colors the toolbar title and picks the home icon. onDestroy hands the toolbar and
 * navigation back to the activity.
 */
package app.dialog2;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.wellaren.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.fragment.ExploreChannelFragment;
import com.wellaren.fragment.ExploreTabFragment;
import com.duolingo.open.rtlviewpager.RtlViewPager;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;
import util.ColorUtils;
import util.ErrorLogger;

public class ExploreTabsFragment extends Fragment {
    public RtlViewPager viewPager;
    public TabLayout tabLayout;
    public ApplicationContext appContext;
    public TabsPagerAdapter pagerAdapter;
    public MainActivity mainActivity;
    /**
     * Page titles shown by the tab strip; index i matches tabKeys index i, so both lists are
     * always added to together.
     */
    public List tabTitles;
    /**
     * Keys "Channel" or "Tab" that getItem uses to choose each page's fragment.
     */
    public List tabKeys;

    @Override
    public void onCreate(Bundle save) {
        super.onCreate(save);
        // Cached because the page listener, onActivityCreated and onDestroy all read application
        // state through it.
        this.appContext = (ApplicationContext) this.getActivity().getApplicationContext();
        this.mainActivity = (MainActivity) this.getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle save) {
        return inflater.inflate(R.layout.fragment_explore_tabs, null);
    }

    @Override
    public void onViewCreated(View view, Bundle save) {
        super.onViewCreated(view, save);

        try {
            this.getArguments();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }

        // The tab strip lives in the activity layout, not in this fragment's view, so it is looked
        // up through the activity.
        this.tabLayout = (TabLayout) this.getActivity().findViewById(R.id.tabs);
        this.tabTitles = new ArrayList<>();
        this.tabKeys = new ArrayList<>();

        // The order of these checks sets page order: when both are allowed the channels page is
        // index 0 and the other is index 1; when neither is, the pager has no pages.
        if (appContext.metadata.MetadataSetting.IsAllowExploreFeed) {
            this.tabTitles.add(this.getString(R.string.Channels));
            this.tabKeys.add("Channel");
        }

        if (appContext.hasTabs() && appContext.metadata.MetadataSetting.IsAllowExploreTab) {
            this.tabTitles.add(this.getString(R.string.SMAPS));
            this.tabKeys.add("Tab");
        }

        this.viewPager = (RtlViewPager) view.findViewById(R.id.pager);
        this.viewPager.setPageTransformer(true, new DepthPageTransformer());
        // With at most two pages added above, a limit of 5 keeps every page alive once it has been
        // created.
        this.viewPager.setOffscreenPageLimit(5);
        // The child fragment manager ties page fragments to this fragment's lifecycle; the
        // behavior flag lets only the visible page reach the resumed state.
        this.pagerAdapter = new TabsPagerAdapter(this.getChildFragmentManager(),
                FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.viewPager.setAdapter(this.pagerAdapter);
        this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int index) {
                // Switching pages drops the current query and search, then rebuilds the options
                // menu so the search UI matches the new page.
                if (ExploreTabsFragment.this.getActivity() != null && ExploreTabsFragment.this.getActivity() instanceof MainActivity) {
                    MainActivity mainActivity = (MainActivity) ExploreTabsFragment.this.getActivity();
                    mainActivity.setCurrentQuery(null);
                    ExploreTabsFragment.this.appContext.searchManager.clearSearch();
                    mainActivity.supportInvalidateOptionsMenu();
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });

        // Converts 4 dp to pixels and truncates, e.g. a display density of 2.75 gives 11.0 and so
        // an 11 px gap between pages.
        int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        this.viewPager.setPageMargin(pageMargin);
        // Tab labels are taken from the adapter's getPageTitle.
        this.tabLayout.setupWithViewPager(this.viewPager);
    }

    @Override
    public void onActivityCreated(Bundle save) {
        super.onActivityCreated(save);

        // The tab strip is shown only when there is more than one page to switch between; a single
        // page or none hides it.
        if (this.tabKeys.size() >= 2) {
            this.mainActivity.setTabsVisibility(View.VISIBLE, View.GONE);
        } else {
            this.mainActivity.setTabsVisibility(View.GONE, View.GONE);
        }

        this.mainActivity.setSpinnerVisibility(View.GONE);
        this.mainActivity.refreshToolbar();
        SpannableString ss = new SpannableString(this.getResources().getString(R.string.action_explore));
        // The title color is the contrast color of the theme's action bar background, so the title
        // stays readable on a light or a dark bar.
        ss.setSpan(new ForegroundColorSpan(ColorUtils.getContrastColor(Color.parseColor(this.appContext.themeSettings.getTheme().ActionBarBgColor))), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ActionBar actionBar = mainActivity.getSupportActionBar();
        actionBar.setTitle(ss);

        // A white contrast color means the bar is dark, so the light home icons are used; the RTL
        // variants are chosen when the app is in right-to-left mode.
        if (ColorUtils.getContrastColor(this.appContext.themeSettings.getTheme().ActionBarBgColor) == Color.WHITE) {
            if (this.appContext.isRtl()) {
                actionBar.setHomeAsUpIndicator(R.drawable.ic_action_home_light_rtl);
            } else {
                actionBar.setHomeAsUpIndicator(R.drawable.ic_action_home_light);
            }
        } else {
            if (this.appContext.isRtl()) {
                actionBar.setHomeAsUpIndicator(R.drawable.ic_action_home_dark_rtl);
            } else {
                actionBar.setHomeAsUpIndicator(R.drawable.ic_action_home_dark);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Leaving Explore marks the feed for refresh and sets the current feed id to -1 before the
        // activity restores its toolbar and navigation.
        this.appContext.feedManager.setRefreshPending(true);
        this.mainActivity.resetToolbar();
        this.appContext.preferences.setCurrentFeedId(-1);
        this.mainActivity.refreshNavigation();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.setMenuVisibility(true);
    }

    /**
     * Creates page fragments on demand by position from tabKeys; getCount and getPageTitle read
     * tabTitles, which holds the same number of entries.
     */
    public class TabsPagerAdapter extends FragmentStatePagerAdapter {
        public TabsPagerAdapter(FragmentManager fm, int behavior) {
            super(fm, behavior);
        }

        @Override
        public Fragment getItem(int index) {
            // Any key other than "Tab" falls through to a channel page; each fragment gets an
            // empty argument bundle and is marked to be retained.
            if (ExploreTabsFragment.this.tabKeys.get(index).equals("Tab")) {
                ExploreTabFragment fragment = new ExploreTabFragment();
                Bundle args = new Bundle();
                fragment.setArguments(args);
                fragment.setRetainInstance(true);
                return fragment;
            } else {
                ExploreChannelFragment fragment = new ExploreChannelFragment();
                Bundle args = new Bundle();
                fragment.setArguments(args);
                fragment.setRetainInstance(true);
                return fragment;
            }
        }

        @Override
        public int getCount() {
            return ExploreTabsFragment.this.tabTitles.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return (CharSequence) ExploreTabsFragment.this.tabTitles.get(position);
        }
    }
}
