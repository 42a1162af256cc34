/*
 * Shows one forum module as a row of tabbed pages under a header that can be dragged out of view.
 * onCreate caches the application context and activity. onViewCreated reads the module id, looks
 * up the session and module, and wires the pager and the touch-intercepting container.
 * onActivityCreated then styles the action bar and either starts ModuleLoadTask or reattaches an
 * adapter that already exists. The task loads and saves module data, then builds a TabAdapter
 * whose tabs depend on the session's flags and restores the page stored in preferences. Touch
 * moves drag the container and header together, and on release dispatchScrollState snaps the
 * header through animateHeaderTo.
 */
package app.forum;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.context.ForumTypes;
import com.wellaren.data.Module;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.github.ksoichiro.android.observablescrollview.ScrollUtils;
import com.github.ksoichiro.android.observablescrollview.Scrollable;
import com.github.ksoichiro.android.observablescrollview.TouchInterceptionFrameLayout;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.duolingo.open.rtlviewpager.RtlViewPager;
import com.google.android.material.tabs.TabLayout;
import com.wellaren.R;
import util.BackgroundTask;
import common.TitleFormatter;
import model.ForumSession;
import common.DataResults;
import app.dialog2.DepthPageTransformer;
import util.ColorUtils;
import util.ErrorLogger;

import java.util.ArrayList;

/**
 * The ObservableScrollViewCallbacks methods are left empty; header movement is driven by
 * scrollListener on the container instead.
 */
public class ModuleDetailFragment extends Fragment implements ObservableScrollViewCallbacks {
    public Module module;
    public ApplicationContext appContext;
    public RelativeLayout headerLayout;
    public TextView emptyView;
    public TabLayout tabLayout;
    public RtlViewPager viewPager;
    public TabAdapter adapter;
    /**
     * Read from the "ModuleId" argument. It keys the session and module lookups and the
     * stored-page preference, and it is passed to every tab fragment.
     */
    public long moduleId;
    /**
     * Session returned by forumManager; TabAdapter reads its sign-in and feature flags, so it must
     * be set before an adapter is built.
     */
    public ForumSession moduleData;

    public MainActivity mainActivity;
    public ModuleLoadTask loadTask;
    public TouchInterceptionFrameLayout container;
    /**
     * Direction recorded when a drag is claimed and read on release; before any claimed drag it is
     * null, which dispatchScrollState handles in its final branch.
     */
    public ScrollState scrollState;
    public Scrollable scrollable;
    /**
     * True while this listener owns a vertical drag, so a claimed gesture keeps being intercepted
     * even if it later turns sideways.
     */
    public boolean dragging;
    /**
     * Platform scaled touch slop, set in onViewCreated; sideways moves beyond it are left to the
     * pager.
     */
    public int touchSlop;
    /**
     * Decides whether the container takes a gesture away from its children, and moves the header
     * while it holds one.
     */
    public TouchInterceptionFrameLayout.TouchInterceptionListener scrollListener = new TouchInterceptionFrameLayout.TouchInterceptionListener() {
        @Override
        public boolean shouldInterceptTouchEvent(MotionEvent motionEvent, boolean moving, float diffX,
                                                 float diffY) {
            // An unclaimed, mostly horizontal move goes to the ViewPager: with slop 16, diffX 30
            // and diffY 5, it returns false and the page swipes.
            if (!dragging && touchSlop < Math.abs(diffX) && Math.abs(diffY) < Math.abs(diffX)) {
                return false;
            }
            // With no scrollable set, every gesture is released and any claim is dropped.
            if (scrollable == null) {
                dragging = false;
                return false;
            }
            View headerView = getActivity().findViewById(
                    R.id.header);
            int currentHeaderTranslationY = (int) ViewHelper
                    .getTranslationY(container);
            // A positive diffY is claimed only while the header is partly hidden (translation
            // below 0). A negative one is claimed only while the header is not yet fully hidden.
            boolean scrollingUp = 0 < diffY;
            boolean scrollingDown = diffY < 0;
            if (scrollingUp) {
                if (currentHeaderTranslationY < 0) {
                    dragging = true;
                    scrollState = ScrollState.UP;
                    return true;
                }
            } else if (scrollingDown) {
                // With a header 120 px high and translation -50, -120 < -50 holds, so the upward
                // move is claimed and recorded as DOWN.
                if (-headerView.getHeight() < currentHeaderTranslationY) {
                    dragging = true;
                    scrollState = ScrollState.DOWN;
                    return true;
                }
            }
            // The header is already at its limit in this direction, so the children scroll
            // instead.
            dragging = false;
            return false;
        }

        @Override
        public void onDownMotionEvent(MotionEvent ev) {
        }

        @Override
        public void onMoveMotionEvent(MotionEvent ev, float diffX, float diffY) {
            View headerView = getActivity().findViewById(
                    R.id.header);
            // The new offset is clamped to [-height, 0]. With translation -100, diffY -40 and
            // height 120, the result is -140 clamped to -120.
            float translationY = ScrollUtils.getFloat(ViewHelper
                    .getTranslationY(container) + diffY, -headerView.getHeight(), 0);
            ViewHelper
                    .setTranslationY(container, translationY);
            ViewHelper
                    .setTranslationY(headerView, translationY);

            // The container grows by the hidden amount so its bottom still reaches the content
            // bottom: translation -120 with content height 1000 gives lp.height 1120.
            if (translationY < 0) {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) container.getLayoutParams();
                lp.height = (int) (-translationY + getContentHeight());
                container.requestLayout();
            }
        }

        @Override
        public void onUpOrCancelMotionEvent(MotionEvent ev) {
            // On release the claim is dropped and the header is snapped using the last recorded
            // direction.
            dragging = false;
            dispatchScrollState(scrollState);
        }
    };

    /**
     * Does nothing when the fragment view is gone; any other failure is logged rather than thrown.
     */
    private void hideProgress() {
        try {
            if (getView() != null)
                ((ProgressBar) getView().findViewById(R.id.pbLoading)).setVisibility(View.GONE);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Any exception, including one from a missing view, is caught and logged.
     */
    private void showProgress() {
        try {
            ((ProgressBar) getView().findViewById(R.id.pbLoading)).setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Uses exact float equality with -height, so a header stopped one pixel short counts as
     * neither collapsed nor expanded. Returns false once the fragment view is gone.
     */
    private boolean isHeaderCollapsed() {
        View view = getView();
        if (view == null) {
            return false;
        }
        View headerView = getActivity().findViewById(R.id.header);
        return ViewHelper.getTranslationY(container) == -headerView
                .getHeight();
    }

    /**
     * Expanded means the container translation is exactly 0.
     */
    private boolean isHeaderExpanded() {
        return 0 == ViewHelper
                .getTranslationY(container);
    }

    /**
     * DOWN always shows the header. UP hides it only when the list has scrolled at least the
     * header height: with height 120, scrollY 80 shows it and scrollY 200 hides it. Any other
     * state restores a header left halfway.
     */
    public final void dispatchScrollState(ScrollState s) {
        View header = getActivity().findViewById(R.id.header);
        int adjustedHeaderHeight = header.getHeight();
        if (scrollable == null)
            return;
        // Despite its name, this holds the scrollable's current vertical scroll offset, not a
        // translation.
        int mBaseTranslationY = scrollable.getCurrentScrollY();
        if (s == ScrollState.DOWN) {
            showToolbar();
        } else if (s == ScrollState.UP) {
            if (adjustedHeaderHeight <= mBaseTranslationY) {
                hideToolbar();
            } else {
                showToolbar();
            }
        } else {
            // header left partly shown: bring it back fully
            if (!isHeaderExpanded() && !isHeaderCollapsed()) {
                showToolbar();
            }
        }
    }

    /**
     * Animates the container and header together over 200 ms to finalY. It returns at once when
     * they are already there, so repeated calls start no needless animators.
     */
    public final void animateHeaderTo(final float finalY) {
        if (ViewHelper
                .getTranslationY(container) == finalY) {
            return;
        }

        final float startY = ViewHelper
                .getTranslationY(container);

        ValueAnimator animator = ValueAnimator.ofFloat(startY, finalY).setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float translationY = (Float) animation.getAnimatedValue();
                // The fragment can detach during the 200 ms run; later frames are then skipped.
                Activity activity = getActivity();
                if (activity == null)
                    return;
                View view = activity.findViewById(R.id.header);

                ViewHelper
                        .setTranslationY(container, translationY);
                ViewHelper.setTranslationY(view, translationY);

                // Applies the same height compensation as the drag path so the container never
                // ends short of the screen bottom mid-animation.
                if (translationY < 0) {
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) container.getLayoutParams();
                    lp.height = (int) (-translationY + getContentHeight());
                    container.requestLayout();
                }
            }
        });
        animator.start();
    }

    /**
     * Height of the activity's content view, or 0 when detached; in that case the compensated
     * height is only the hidden amount.
     */
    public int getContentHeight() {
        Activity activity = getActivity();

        if (activity == null)
            return 0;

        return activity.findViewById(
                android.R.id.content).getHeight();
    }

    /**
     * A target of minus the header height moves the header fully above its slot.
     */
    public final void hideToolbar() {
        View headerView = getActivity().findViewById(R.id.header);
        animateHeaderTo(-headerView.getHeight());
    }

    public final void showToolbar() {
        animateHeaderTo(0);
    }

    /**
     * Runs after onViewCreated, so module, the views and the adapter state set there are
     * available.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        MainActivity mainActivity = (MainActivity) getActivity();
        // The title is coloured with the contrast of the theme's action-bar background so it stays
        // readable on any theme colour.
        SpannableString s = new SpannableString(module.getName());
        s.setSpan(new ForegroundColorSpan(
                        ColorUtils.getContrastColor(Color.parseColor(appContext.themeSettings
                                .getTheme().ActionBarBgColor))), 0,
                s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ActionBar actionBar = ((MainActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(s);

        if (!appContext.themeSettings.isDarkTheme()) {
            emptyView.setTextColor(getResources().getColor(
                    R.color.black_secondary_text));
        } else {
            emptyView.setTextColor(getResources().getColor(
                    R.color.white_secondary_text));
        }

        // SET ACTION BAR DRAWABLE STATE
        if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
            // The up indicator is only replaced when this fragment sits over a back stack entry;
            // the variant depends on the contrast colour and on right-to-left layout.
            if (ColorUtils.getContrastColor(appContext.themeSettings.getTheme().ActionBarBgColor) == Color.WHITE) {
                if (appContext.isRtl()) {
                    ((MainActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(
                            R.drawable.ic_drawer_right_dark);
                } else {
                    ((MainActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(
                            R.drawable.ic_drawer_dark);
                }
            } else {
                if (appContext.isRtl()) {
                    ((MainActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(
                            R.drawable.ic_drawer_right);
                } else {
                    ((MainActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(
                            R.drawable.ic_drawer);
                }
            }
        }

        // The activity's own content area stays hidden while this fragment shows its pager.
        mainActivity.setContentVisibility(View.GONE);
        // An adapter survives when only the view was recreated, for example on return from the
        // back stack; then the module is not reloaded.
        if (adapter == null) {
            loadTask = new ModuleLoadTask();
            loadTask.execute(new Void[0]);
        } else {
            // A recreated view brings a new pager without an adapter, so the old one is reattached
            // and the tabs rebound.
            if (viewPager.getAdapter() == null) {
                viewPager.setAdapter(adapter);
                tabLayout.setupWithViewPager(viewPager);
                if (adapter == null || adapter.getCount() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    viewPager.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    viewPager.setVisibility(View.VISIBLE);
                    mainActivity.setTabsVisibility(0, View.GONE);

                    SharedPreferences sharedPref = getActivity().getPreferences(
                            Context.MODE_PRIVATE);
                    // The key embeds the module id: for module 42 it is "MF_42_PAGE_SELECTED". The
                    // value is -1 when nothing was stored.
                    int page = sharedPref.getInt(
                            "MF_" + moduleId + "_PAGE_SELECTED",
                            -1);
                    if (page == -1) {
                        // With no stored page, index 1 is chosen; TabAdapter always fills that
                        // slot.
                        viewPager.setCurrentItem(1);
                    } else {
                        // The pager is only moved when it is not already on the stored page.
                        if (viewPager.getCurrentItem() != page)
                            viewPager.setCurrentItem(page);
                    }
                }
            }
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * appContext and mainActivity must be set here, because onViewCreated and the load task use
     * them.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getActivity().getApplicationContext();
        mainActivity = (MainActivity) getActivity();
        setHasOptionsMenu(false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.module_detail, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without a parent, so the layout's root takes no layout params from the fragment
        // container.
        View view = inflater.inflate(R.layout.toolbar_viewpager, null);
        return view;
    }

    public void onResume() {
        super.onResume();
        // Any active view held by the activity is cleared when this fragment comes to the front.
        if (mainActivity.hasActiveView()) {
            mainActivity.setActiveView(null, false);
        }

        TextView share = (TextView) getActivity().findViewById(R.id.share_forum_session);
        // The share control, which lives in the activity layout, is shown only when the settings
        // mode equals 2.
        if (appContext.settings.getMode() == 2) {
            share.setVisibility(View.VISIBLE);
        } else {
            share.setVisibility(View.GONE);
        }

        String moduleName = TitleFormatter.format(appContext, module.getName());
        mainActivity.setToolbarTitle(moduleName);
        setMenuVisibility(true);

        // The activity is told about the resume only when the application context has not marked
        // it as already handled.
        if (!appContext.resumeHandled) {
            mainActivity.onFragmentResumed();
        }
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // If the arguments are missing, the exception is logged and moduleId keeps its previous
        // value, 0 on a new instance.
        try {
            final Bundle bundle = getArguments();
            moduleId = bundle.getLong("ModuleId");
            moduleData = appContext.forumManager.getSession(moduleId);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }

        touchSlop = ViewConfiguration.get((MainActivity) getActivity()).getScaledTouchSlop();
        container = (TouchInterceptionFrameLayout) view.findViewById(R.id.container);
        container.setScrollInterceptionListener(scrollListener);
        // The module lookup has to come after moduleId is read from the arguments.
        module = appContext.moduleManager.getModule(moduleId);

        // Header, title and tab views belong to the activity layout, so they are found through the
        // activity rather than the fragment view.
        headerLayout = (RelativeLayout) getActivity().findViewById(
                R.id.layHeader);

        emptyView = (TextView) view.findViewById(R.id.empty_content);
        emptyView.setVisibility(View.GONE);

        TextView title = (TextView) getActivity().findViewById(R.id.header_title);
        title.setVisibility(View.GONE);

        tabLayout = (TabLayout) getActivity().findViewById(R.id.tabs);
        viewPager = (RtlViewPager) view.findViewById(R.id.pager);
        viewPager.setPageTransformer(true, new DepthPageTransformer());
        // ViewPager raises any limit below 1 to 1, so adjacent pages are still kept.
        viewPager.setOffscreenPageLimit(0);
        // The pager stays hidden until an adapter with at least one page is attached.
        viewPager.setVisibility(View.GONE);
        // Converts 4 dp to pixels: at density 2.0 this gives 8 px between pages.
        int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
                getResources().getDisplayMetrics());
        viewPager.setPageMargin(pageMargin);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Each page change clears the activity's selected item, tells the event manager and
            // rebuilds the options menu; it does nothing once detached.
            public void onPageSelected(int position) {
                if (getActivity() == null)
                    return;
                if (getActivity() instanceof MainActivity) {
                    MainActivity activity = (MainActivity) getActivity();
                    activity.setSelectedItem(null);

                    appContext.eventManager.onPageChanged();

                    activity.supportInvalidateOptionsMenu();
                }
            }

            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }
        });
    }

    /**
     * These interface callbacks are left empty; gestures are handled by scrollListener on the
     * container.
     */
    public void onDownMotionEvent() {

    }

    public void onUpOrCancelMotionEvent(ScrollState scrollState) {

    }

    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

    }

    /**
     * doInBackground delegates to loadModule and onPostExecute to applyResult; onPreExecute hides
     * the empty view and content and shows the spinner first.
     */
    public class ModuleLoadTask extends BackgroundTask {

        /**
         * On success it saves moduleData in its two serialized forms and then refreshes the
         * session. It returns the manager's result, or null after a logged exception, which
         * applyResult treats as failure.
         */
        public DataResults.ActionResult loadModule(Void... params) {
            try {
                DataResults.ActionResult result = appContext.forumManager.loadModule(moduleId);
                if (result.success) {
                    // moduleData is the session captured in onViewCreated; it is serialized before
                    // refreshSession runs.
                    String jsonString = appContext.serializer.toJson(moduleData);
                    String jsonStringVer = appContext.serializer.toJsonVersion(moduleData);

                    appContext.forumManager.saveModuleSettings(jsonString, jsonStringVer);

                    appContext.forumManager.refreshSession(moduleId);
                }

                return result;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPreExecute() {
            emptyView.setVisibility(View.GONE);
            mainActivity.setContentVisibility(View.GONE);
            showProgress();
        }

        @Override
        public Object doInBackground(Object[] ps) {
            return loadModule((Void[]) ps);
        }

        @Override
        public void onPostExecute(Object result) {
            applyResult((DataResults.ActionResult) result);
        }

        @Override
        public void onProgressUpdate(Object[] ps) {
            onProgress((Void[]) ps);
        }

        public void onProgress(Void... values) {
        }

        public void applyResult(DataResults.ActionResult result) {
            // The result can arrive after the fragment is detached; getString and
            // getChildFragmentManager below need it attached, so the result is dropped.
            if (!isAdded())
                return;


            if (result != null && result.success) {
                // The child fragment manager owns the tab fragments. Resume-only-current behaviour
                // resumes just the visible tab.
                adapter = new TabAdapter(getChildFragmentManager(),
                        FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
                viewPager.setAdapter(adapter);
                tabLayout.setupWithViewPager(viewPager);
                if (adapter == null || adapter.getCount() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    viewPager.setVisibility(View.GONE);
                    mainActivity.setContentVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    viewPager.setVisibility(View.VISIBLE);
                    mainActivity.setTabsVisibility(0, View.GONE);

                    SharedPreferences sharedPref = getActivity().getPreferences(
                            Context.MODE_PRIVATE);
                    int page = sharedPref.getInt(
                            "MF_" + moduleId + "_PAGE_SELECTED",
                            -1);
                    // Same page restore as in onActivityCreated, so a reload and a reattach land
                    // on the same tab.
                    if (page == -1) {
                        viewPager.setCurrentItem(1); // Browse is the second tab
                    } else {
                        if (viewPager.getCurrentItem() != page)
                            viewPager.setCurrentItem(page);
                    }
                }
            } else {
                emptyView.setVisibility(View.VISIBLE);
                viewPager.setVisibility(View.GONE);
                mainActivity.setContentVisibility(View.GONE);

                String msg = "";
                // The server message is shown when it is non-empty; otherwise a generic loading
                // error is used.
                if (result != null && result.message != null && result.message.length() > 0)
                    msg = result.message;
                else
                    msg = getString(R.string.error_loading_forum_moodle);

                Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
            }


            // The spinner is hidden on both success and failure.
            hideProgress();
        }
    }

    /**
     * titles and tabKeys are parallel lists built once in the constructor, so index i always gives
     * the title and fragment of the same tab. ACCOUNT and BROWSE always come first. For a
     * signed-in session with only unread support, the tabs are ACCOUNT, BROWSE, SUBSCRIBED,
     * UNREAD, a count of 4.
     */
    public class TabAdapter extends FragmentStatePagerAdapter {
        public final ArrayList<String> titles;
        public final ArrayList<String> tabKeys;

        public TabAdapter(FragmentManager fm, int behavior) {
            super(fm, behavior);
            titles = new ArrayList<String>();
            tabKeys = new ArrayList<String>();

            titles.add(getString(R.string.my_account));
            tabKeys.add("ACCOUNT");

            titles.add(getString(R.string.browse));
            tabKeys.add("BROWSE");

            // Timeline also requires a non-null config before its support flag is checked.
            if (moduleData.config != null && moduleData.supportsTimeline()) {
                titles.add(getString(R.string.timeline));
                tabKeys.add("TIMELINE");
            }

            // Subscribed needs only sign-in; participated and unread also need their support
            // flags.
            if (moduleData.isSignedIn()) {
                titles.add(getString(R.string.subscribed));
                tabKeys.add("SUBSCRIBED");
            }
            if (moduleData.isSignedIn() && moduleData.supportsParticipated()) {
                titles.add(getString(R.string.participated));
                tabKeys.add("PARTICIPATED");
            }

            if (moduleData.isSignedIn() && moduleData.supportsUnread()) {
                titles.add(getString(R.string.unread));
                tabKeys.add("UNREAD");
            }
        }

        @Override
        public int getCount() {
            return titles.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        @Override
        public Fragment getItem(int position) {
            // The fragment is chosen by key rather than position because the optional tabs shift
            // the indexes.
            String key = tabKeys.get(position);
            if (key.equals("ACCOUNT")) {
                Fragment mFragment = new ForumMenuFragment();
                Bundle mBundle = new Bundle();
                mBundle.putLong("ARG_MODULE_ID", moduleId);
                mFragment.setArguments(mBundle);
                // Each tab fragment is marked to be retained across activity recreation.
                mFragment.setRetainInstance(true);
                return mFragment;
            } else if (key.equals("BROWSE")) {
                Fragment mFragment = new ForumPostListFragment();
                Bundle mBundle = new Bundle();
                mBundle.putLong("ARG_MODULE_ID", moduleId);
                mFragment.setArguments(mBundle);
                mFragment.setRetainInstance(true);
                return mFragment;
            } else if (key.equals("TIMELINE")) {
                Fragment mFragment = new TopicListFragment();
                Bundle mBundle = new Bundle();
                mBundle.putLong("ARG_MODULE_ID", moduleId);
                mBundle.putSerializable("ARG_DISPLAY_MODE",
                        ForumTypes.DisplayMode.Timeline);
                mFragment.setArguments(mBundle);
                mFragment.setRetainInstance(true);
                return mFragment;
            } else if (key.equals("SUBSCRIBED")) {
                Fragment mFragment = new TopicListFragment();
                Bundle mBundle = new Bundle();
                mBundle.putLong("ARG_MODULE_ID", moduleId);
                mBundle.putSerializable("ARG_DISPLAY_MODE",
                        ForumTypes.DisplayMode.Subscribed);
                mFragment.setArguments(mBundle);
                mFragment.setRetainInstance(true);
                return mFragment;
            } else if (key.equals("PARTICIPATED")) {
                Fragment mFragment = new TopicListFragment();
                Bundle mBundle = new Bundle();
                mBundle.putLong("ARG_MODULE_ID", moduleId);
                mBundle.putSerializable("ARG_DISPLAY_MODE",
                        ForumTypes.DisplayMode.Participated);
                // Participated topics are filtered by the signed-in user, so that user's name and
                // id go with the arguments.
                mBundle.putString("ARG_USER_NAME", moduleData.user.userName);
                mBundle.putString("ARG_USER_ID", moduleData.user.userId);
                mFragment.setArguments(mBundle);
                mFragment.setRetainInstance(true);
                return mFragment;
            } else if (key.equals("UNREAD")) {
                Fragment mFragment = new TopicListFragment();
                Bundle mBundle = new Bundle();
                mBundle.putLong("ARG_MODULE_ID", moduleId);
                mBundle.putSerializable("ARG_DISPLAY_MODE",
                        ForumTypes.DisplayMode.Unread);
                mFragment.setArguments(mBundle);
                mFragment.setRetainInstance(true);
                return mFragment;
            }
            return null;
        }
    }
}
