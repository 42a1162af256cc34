/*
 * Shows a member's profile in three swipeable tabs: the profile card, the topics the member
 * started and the topics the member replied to. onViewCreated reads the module id and the user
 * name and id from the arguments, styles the tab strip from the theme's action bar color, and
 * binds the strip to an RtlViewPager. TabsPagerAdapter gives every page the same module and user
 * arguments, so all three tabs show the same member. Selecting a page asks the host activity to
 * rebuild its options menu.
 */
package app.forum;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.wellaren.context.ApplicationContext;
import com.wellaren.context.ForumTypes;
import com.wellaren.view.PagerSlidingTabStrip;
import com.duolingo.open.rtlviewpager.RtlViewPager;
import com.wellaren.R;

import app.dialog2.DepthPageTransformer;

import model.ForumSession;

import util.ColorUtils;
import util.ErrorLogger;
import util.DensityUtils;

public class ProfileTabsFragment extends Fragment {

    public long moduleId;
    public String userName;
    public String userId;
    public ForumSession userInfo;
    public RtlViewPager viewPager;
    public PagerSlidingTabStrip tabStrip;
    /**
     * Set in onCreate, before onViewCreated reads the forum client and theme configuration from
     * it.
     */
    public ApplicationContext appContext;
    public TabsPagerAdapter pagerAdapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.appContext = (ApplicationContext) getActivity()
                .getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile_tabs, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        setMenuVisibility(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A missing bundle or a failed lookup is logged and leaves the unread fields at their
        // defaults. The tabs are still built.
        try {
            Bundle bundle = this.getArguments();
            moduleId = (long) bundle.getLong("ARG_MODULE_ID");
            userName = (String) bundle.getString("ARG_USER_NAME");
            userId = (String) bundle.getString("ARG_USER_ID");
            userInfo = appContext.forumManager.getSession(moduleId);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }

        // Pager Sliding Tab
        tabStrip = (PagerSlidingTabStrip) view.findViewById(R.id.tabStrip);
        // The tab background matches the action bar color, and the tab text uses that color's
        // contrast color so labels stay readable.
        tabStrip.setBackgroundColor(Color.parseColor(appContext.themeSettings.getTheme().ActionBarBgColor));
        tabStrip.setIndicatorColor(0xff96aa39);
        tabStrip.setIndicatorHeight(8);
        tabStrip.setTextColor(ColorUtils.getContrastColor(Color.parseColor(appContext.themeSettings.getTheme().ActionBarBgColor)));
        tabStrip.setUnderlineColor(Color.TRANSPARENT);
        tabStrip.setUnderlineHeight(0);
        tabStrip.setDividerColor(Color.TRANSPARENT);
        tabStrip.setDividerPadding(0);
        // The size of 15dp is converted to pixels before being set.
        tabStrip.setTextSize(DensityUtils.dpToPx(appContext, 15.0F));
        tabStrip.setAllCaps(false);

        // Initialize the ViewPager and set an adapter
        viewPager = (RtlViewPager) view.findViewById(R.id.pager);
        viewPager.setPageTransformer(true, new DepthPageTransformer());
        viewPager.setOffscreenPageLimit(0);

        pagerAdapter = new TabsPagerAdapter(
                this.getChildFragmentManager());

        viewPager.setAdapter(pagerAdapter);
        // Bind the tabs to the ViewPager
        int pageMarginDrawable = (int) TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources()
                        .getDisplayMetrics());
        viewPager.setPageMargin(pageMarginDrawable);
        // Binds after the adapter is set, so the strip can read the page count and titles from it.
        tabStrip.setViewPager(viewPager);

        tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                ((androidx.appcompat.app.AppCompatActivity) getActivity()).supportInvalidateOptionsMenu();
            }
        });
    }

    /**
     * Page order is fixed: 0 is the profile, 1 the topics the member started, 2 the topics the
     * member replied to. titles must keep that same order, because getPageTitle indexes it by
     * position.
     */
    public class TabsPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Resolved with getString when the adapter is created, which requires the fragment to be
         * attached; creating it in onViewCreated satisfies that.
         */
        public final String[] titles = {
                getString(R.string.forum_profile_profile),
                getString(R.string.forum_profile_started_by),
                getString(R.string.forum_profile_replied_by)
        };

        public TabsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public Fragment getItem(int i) {
            // Indexes 1 and 2 differ only in ARG_DISPLAY_MODE. Any other index, including 0,
            // returns the ProfileFragment.
            if (i == 1) {
                Fragment fragment = new TopicListFragment();

                Bundle bundle = new Bundle();
                bundle.putLong("ARG_MODULE_ID",
                        moduleId);
                bundle.putString("ARG_USER_NAME",
                        userName);
                bundle.putString("ARG_USER_ID",
                        userId);
                bundle.putSerializable("ARG_DISPLAY_MODE",
                        ForumTypes.DisplayMode.StartedBy);

                fragment.setArguments(bundle);
                fragment.setRetainInstance(true);
                return fragment;
            } else if (i == 2) {
                Fragment fragment = new TopicListFragment();

                Bundle bundle = new Bundle();
                bundle.putLong("ARG_MODULE_ID",
                        moduleId);
                bundle.putString("ARG_USER_NAME",
                        userName);
                bundle.putString("ARG_USER_ID",
                        userId);
                bundle.putSerializable("ARG_DISPLAY_MODE",
                        ForumTypes.DisplayMode.RepliedBy);

                fragment.setArguments(bundle);
                fragment.setRetainInstance(true);
                return fragment;
            } else {
                Fragment fragment = new ProfileFragment();

                Bundle bundle = new Bundle();
                bundle.putLong("ARG_MODULE_ID",
                        moduleId);
                bundle.putString("ARG_USER_NAME",
                        userName);
                bundle.putString("ARG_USER_ID",
                        userId);

                fragment.setArguments(bundle);
                fragment.setRetainInstance(true);
                return fragment;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }

}
