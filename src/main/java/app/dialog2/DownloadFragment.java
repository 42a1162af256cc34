/*
 * Builds a download screen with one or two tabs in a view pager: a "Local" tab always, and an
 * "Exo" tab placed first when the metadata allows podcast downloads. onCreate stores the
 * application context, the activity and the module id, which the later callbacks rely on.
 * onActivityCreated colours the title and picks a back icon from the theme. onViewCreated fills
 * the parallel titles and tabKeys lists before building the adapter that reads them by position.
 * Page changes and scroll gestures show or hide the toolbar and bottom bar.
 */
package app.dialog2;

import android.app.ActionBar;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.fragment.FeedItemFragment;
import com.wellaren.fragment.LocalFragment;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.duolingo.open.rtlviewpager.RtlViewPager;
import com.google.android.material.tabs.TabLayout;
import com.wellaren.R;

import java.util.ArrayList;
import java.util.List;

import util.ColorUtils;
import util.ErrorLogger;

public class DownloadFragment extends Fragment implements ObservableScrollViewCallbacks {
    public ApplicationContext appContext;
    public MainActivity activity;
    public RtlViewPager viewPager;
    public DownloadPagerAdapter pagerAdapter;
    public TabLayout tabLayout;
    /**
     * titles and tabKeys are parallel lists, so one index gives a tab's label and its key. The
     * adapter's count comes from titles, so both lists must be filled together before setAdapter
     * runs.
     */
    public List<String> titles;
    public List<String> tabKeys;
    /**
     * Read from the arguments in onCreate and passed on to every FeedItemFragment tab.
     * Bundle.getLong gives 0 when the key is absent.
     */
    public Long moduleId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated with a null parent, so layout params from the container are not
        // applied to its root.
        return inflater.inflate(R.layout.fragment_download, null);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        this.activity.setActionBarDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);
        this.activity.setSpinnerVisibility(View.GONE);
        this.activity.refreshToolbar();

        //set title
        SpannableString s = new SpannableString(getResources().getString(R.string.download));
        // The span covers the whole title, from 0 to s.length(), and uses a colour that contrasts
        // with the current theme's action bar background.
        s.setSpan(new ForegroundColorSpan(ColorUtils.getContrastColor(Color.parseColor(appContext.themeSettings.getTheme().ActionBarBgColor))), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        androidx.appcompat.app.ActionBar ab = this.activity.getSupportActionBar();
        ab.setTitle(s);

        // pick the back icon that contrasts with the action bar background
        if (ColorUtils.getContrastColor(appContext.themeSettings.getTheme().ActionBarBgColor) == Color.WHITE) {
            if (appContext.isRtl())
                ab.setHomeAsUpIndicator(R.drawable.ic_action_home_light_rtl);
            else
                ab.setHomeAsUpIndicator(R.drawable.ic_action_home_light);

        }
        else {
            if (appContext.isRtl())
                ab.setHomeAsUpIndicator(R.drawable.ic_action_home_dark_rtl);
            else
                ab.setHomeAsUpIndicator(R.drawable.ic_action_home_dark);
        }

    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the app's application object to be an ApplicationContext; anything
        // else throws ClassCastException.
        this.appContext = (ApplicationContext) this.getActivity().getApplicationContext();
        activity = (MainActivity) getActivity();
        //collect arguments
        this.moduleId = getArguments().getLong("ModuleId");
        this.appContext.tracker.trackScreen("Download");
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            getArguments();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        // The tab layout is looked up in the activity's view hierarchy, not in this fragment's
        // view.
        this.tabLayout = (TabLayout) getActivity().findViewById(R.id.tabs);
        titles = new ArrayList<String>();
        tabKeys = new ArrayList<String>();
        // When this flag is set, titles becomes [podcast label, local label] and tabKeys becomes
        // [Exo, Local], and the secondary bar is hidden. Otherwise both lists hold only the Local
        // entry.
        if (appContext.metadata.MetadataSetting.IsAllowPodcastDownload) {
            titles.add(getString(R.string.tab_exo));
            tabKeys.add("Exo");
            this.activity.setSecondaryBarVisibility(View.GONE);
        }

        titles.add(getString(R.string.tab_local));
        tabKeys.add("Local");
        viewPager = (RtlViewPager) view.findViewById(R.id.pager);
        // A limit of 5 is higher than the two possible tabs, so every page stays created.
        viewPager.setOffscreenPageLimit(5);
        // behavior 1: only the current fragment is resumed
        pagerAdapter = new DownloadPagerAdapter(this.getChildFragmentManager(),
                FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        viewPager.setPageTransformer(true, new DepthPageTransformer());
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            // Each page change shows the toolbar and bottom bar again, undoing any hide done on
            // scroll, and rebuilds the options menu. The checks skip all of this when the fragment
            // has no MainActivity.
            public void onPageSelected(int position) {
                if (getActivity() != null && getActivity() instanceof MainActivity) {
                    MainActivity activity = (MainActivity) getActivity();

                    activity.showToolbar(null);
                    appContext.bottomBar.show();
                    activity.supportInvalidateOptionsMenu();
                }

            }

            public void onPageScrollStateChanged(int state) {

            }
        });

        // Converts 4 dp to pixels; for example, a display density of 2.0 gives an 8 px margin.
        int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        viewPager.setPageMargin(pageMargin);
        // Tab labels come from the adapter's getPageTitle, so this call must run after setAdapter.
        tabLayout.setupWithViewPager(viewPager);

    }

    public class DownloadPagerAdapter extends FragmentStatePagerAdapter {

        public DownloadPagerAdapter(FragmentManager fm, int behavior) {
            super(fm, behavior);
        }

        public int getCount() {
            return titles.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Generate title based on item position

            return titles.get(position);

        }

        /**
         * Any key other than "Local" yields a FeedItemFragment in Download display mode for the
         * same module id. Both kinds of page set setRetainInstance(true).
         */
        public Fragment getItem(int i) {
            if (tabKeys.get(i).equals("Local")) {
                Fragment fragment = new LocalFragment();
                fragment.setRetainInstance(true);
                return fragment;
            } else {
                Fragment fragment = new FeedItemFragment();
                Bundle args = new Bundle();
                args.putString("DisplayType", "Download");
                // putLong unboxes moduleId, which onCreate sets before the view exists.
                args.putLong("ModuleId", moduleId);
                args.putBoolean("HideTabStrip", false);
                fragment.setArguments(args);
                fragment.setRetainInstance(true);
                return fragment;
            }

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the same action bar options as onActivityCreated each time the fragment
        // resumes.
        setMenuVisibility(true);
        this.activity.setSpinnerVisibility(View.GONE);
        this.activity.setActionBarDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

    }

    @Override
    public void onDownMotionEvent() {

    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        // UP hides the toolbar and bottom bar, and DOWN shows them. Any other scroll state leaves
        // both unchanged.
        if (scrollState == ScrollState.UP) {
            this.activity.hideToolbar(null);
            appContext.bottomBar.hide();
        }
        else if (scrollState == ScrollState.DOWN) {
            this.activity.showToolbar(null);
            appContext.bottomBar.show();
        }
    }
}
