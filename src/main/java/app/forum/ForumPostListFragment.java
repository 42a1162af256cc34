/*
 * Shows a forum module's posts as a paged list that loads the next page when the user scrolls to
 * its end, and passes taps to the host activity. onAttach requires the host to implement
 * OnPostSelectedListener, and onCreate fetches the ApplicationContext. onActivityCreated then
 * reads the module id argument, builds the list with a spacer header and a loading footer, and
 * starts a LoadPostsTask. Each task asks forumManager for page mPage + 1; handlePostsResult
 * advances mPage, creates or extends the PostAdapter, and drops the footer once a short page
 * arrives. Refresh, and a successful new-post result, clear the adapter, reset mPage to -1 and
 * mHasMore, so loading starts again from page 0 and pages on.
 */
package app.forum;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.wellaren.activity.forum.ForumNewConversationActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.wellaren.R;

import model.ForumPost;
import model.ForumPostPage;
import model.ForumSession;
import util.ColorUtils;
import util.DateFormatter;
import util.DensityUtils;
import util.ErrorLogger;
import common.DataResults;
import util.BackgroundTask;
import support.MenuIconTinter;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class ForumPostListFragment extends Fragment {

    // Container Activity must implement this interface
    public interface OnPostSelectedListener {
        /**
         * Receives the module id and the id of the tapped post; openPost stores the full post in
         * postSelection before calling this.
         */
        public void onPostSelected(Long moduleId, String postId);
    }

    /**
     * Set to the host activity in onAttach; openPost calls it without a null check, so taps depend
     * on onAttach having run.
     */
    private OnPostSelectedListener mListener;

    TextView mEmptyView;
    ListView mListView;
    PostAdapter mAdapter;
    ApplicationContext mApplicationContext;

    /**
     * -1 means no page is loaded yet; each load requests mPage + 1, so the first request is page
     * 0, and only a successful load advances the counter.
     */
    private int mPage = -1;
    /**
     * A page with fewer posts than this is treated as the last one.
     */
    private int mPageSize = 20;
    /**
     * Cleared when a short page arrives; it controls both whether the footer is added and whether
     * scrolling may start another load.
     */
    private boolean mHasMore = true;
    /**
     * Loading row added to the end of the list while more pages are expected; handlePostsResult
     * removes it after the last page.
     */
    private View mFooterView;

    // mModuleId retrieved from the 'arguments' bundle
    private ForumSession mForum;
    /**
     * Read from the ARG_MODULE_ID argument in onActivityCreated and passed to every forumManager
     * call and to the activities started from the menu.
     */
    private long mModuleId;

    /**
     * Resolves actionBarSize from the activity's theme and returns it in pixels, or -1 when it
     * does not resolve to a dimension; the TypedArray is recycled before returning, so it must not
     * be read afterwards.
     */
    public int getActionBarHeight() {
        TypedValue tv = new TypedValue();
        int[] textSizeAttr = new int[] { R.attr.actionBarSize };
        int indexOfAttrTextSize = 0;
        TypedArray a = getActivity().obtainStyledAttributes(tv.data, textSizeAttr);
        int actionBarHeight = a.getDimensionPixelSize(indexOfAttrTextSize, -1);
        a.recycle();
        return actionBarHeight;
    }

    /**
     * Open the post at the given list position
     *
     * @param i list position, including the header view
     */
    public final void openPost(int i) {
        // List positions count the header row at position 0, so adapter indexes are one lower:
        // tapping the first post gives position 1 and reads item 0.
        ForumPost item = (ForumPost) mAdapter.getItem(i - 1);
        // The selected post is stored in the shared application context, so the receiving screen
        // can read the whole object while only its id is passed to the listener.
        mApplicationContext.postSelection.post = item;

        mListener.onPostSelected(mModuleId, item.id);
    }

    @SuppressWarnings("rawtypes")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Get current page view
        View view = getView();

        // Set up the action bar
        try {
            // Everything below depends on the host being this action-bar type; any failure,
            // including a host of another type, is caught and logged at the end, and the rest of
            // the setup is skipped.
            androidx.appcompat.app.ActionBar actionBar = ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar();

            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);

            // Get moduleId from argument bundle
            mModuleId = getArguments().getLong("ARG_MODULE_ID");
            // The forum session is kept for the new-post menu action, which checks whether the
            // user is signed in.
            mForum = mApplicationContext.forumManager.getSession(mModuleId);

            // Get the empty view and the ListView component from the layout
            mEmptyView = view.findViewById(R.id.empty_textview);
            // The empty text stays hidden until a load finishes, so neither it nor the list shows
            // while the first page is loading.
            mEmptyView.setVisibility(View.GONE);
            if (mApplicationContext.themeSettings.isDarkTheme()) {
                mEmptyView.setTextColor(getResources().getColor(R.color.theme_text_color1_dark));
            } else {
                mEmptyView.setTextColor(getResources().getColor(R.color.theme_text_color1));
            }

            mListView = view.findViewById(R.id.listview);
            mListView.setVisibility(View.GONE);

            View header = new View(getActivity());
            // The header reserves the action bar height plus 2 dp at the top of the list; for
            // example, 168 px plus a 2 dp conversion of 6 px gives a 174 px row.
            header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getActionBarHeight() + DensityUtils.dpToPx(mApplicationContext, 2.0F)));
            header.setMinimumHeight(getActionBarHeight());
            header.setClickable(true);
            mListView.addHeaderView(header);

            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView listView, View view, int position, long id) {
                    // Position still includes the header; openPost subtracts one.
                    openPost(position);
                }

            });

            mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // totalItemCount includes the header and footer rows. With a header, 20 posts
                    // and a footer (22 rows), first visible 15 and 7 visible reach 22, so the next
                    // page loads, but only after an earlier task exists and has finished.
                    if (mHasMore
                            && visibleItemCount > 0
                            && totalItemCount > 0
                            && (firstVisibleItem + visibleItemCount) == totalItemCount
                            && !mLoading
                            && (mLoadTask != null)
                            && (mLoadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED)) {
                        // A new task object is created for each page rather than re-running the
                        // finished one.
                        mLoadTask = new LoadPostsTask();
                        mLoadTask.execute(new Void[0]);
                    }
                }
            });

            // The footer is added only while more pages are expected; after the last page it is
            // not added back when the view is rebuilt.
            if (mHasMore) {
                View footer = mFooterView = LayoutInflater.from(getActivity()).inflate(R.layout.section_loading, mListView, false);
                mListView.addFooterView(footer, null, false);
            }

            // Start loading posts
            if (mLoadTask != null) {
                // Skip if the task is already running
                if (mLoadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                    // A task from an earlier call has already finished, so the existing adapter is
                    // reattached to the new ListView instead of reloading; an empty or missing
                    // adapter shows the empty text.
                    if (mAdapter != null) {
                        if (mAdapter.getCount() > 0) {
                            mListView.setAdapter(mAdapter);
                            mListView.setVisibility(View.VISIBLE);
                            mEmptyView.setVisibility(View.GONE);
                        } else {
                            mListView.setAdapter(mAdapter);
                            mListView.setVisibility(View.GONE);
                            mEmptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        mListView.setAdapter(mAdapter);
                        mListView.setVisibility(View.GONE);
                        mEmptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // No task has run yet, so this starts the first page load.
                mLoadTask = new LoadPostsTask();
                mLoadTask.execute(new Void[0]);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // New conversation request
            case 8:
                // Request code 8 matches the one used when the new-conversation screen is opened
                // from the menu; result code 1 causes a full reload from page 0.
                if (resultCode == 1) {
                    if (mAdapter != null) {
                        mAdapter.clear();
                        mAdapter.notifyDataSetChanged();
                        mListView.setVisibility(View.GONE);
                        mEmptyView.setVisibility(View.GONE);
                    }

                    // Resetting to -1 makes the next load request page 0 again, and paging goes on.
                    mPage = -1;
                    mHasMore = true;

                    mLoadTask = new LoadPostsTask();
                    mLoadTask.execute(new Void[0]);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception.
        try {
            // Failing fast here makes a host without the callback fail at attach time instead of
            // on the first tap.
            mListener = (OnPostSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This fragment need menu
        setHasOptionsMenu(true);

        // Setup application context
        mApplicationContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.activity_forum_post_list_menu, menu);

        try {
            MenuItem mnuRefresh = menu.findItem(R.id.action_refresh);
            MenuItem mnuNewPost = menu.findItem(R.id.action_newpost);

            // If the contrast colour of the action bar is white (-1), both icons are tinted with
            // the white colour resource; otherwise they use action_bar_icon_color.
            int themeActionBarBgColor = ColorUtils.getContrastColor(mApplicationContext.themeSettings.getTheme().ActionBarBgColor);

            if (themeActionBarBgColor == -1) {
                mnuRefresh.setIcon(R.drawable.ic_refresh_white_24dp);
                MenuIconTinter.tint(mApplicationContext, mnuRefresh, R.color.white);

                mnuNewPost.setIcon(R.drawable.ic_create_white_24dp);
                MenuIconTinter.tint(mApplicationContext, mnuNewPost, R.color.white);
            } else {
                mnuRefresh.setIcon(R.drawable.ic_refresh_white_24dp);
                MenuIconTinter.tint(mApplicationContext, mnuRefresh, R.color.action_bar_icon_color);

                mnuNewPost.setIcon(R.drawable.ic_create_white_24dp);
                MenuIconTinter.tint(mApplicationContext, mnuNewPost, R.color.action_bar_icon_color);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without a parent; the fragment manager attaches the returned view.
        return inflater.inflate(R.layout.activity_forum_post_list, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_refresh:
                // Refresh is ignored while a load is still running, so two tasks never add pages
                // at the same time.
                if (mLoadTask == null || mLoadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                    if (mAdapter != null) {
                        mAdapter.clear();
                        mAdapter.notifyDataSetChanged();
                        mListView.setVisibility(View.GONE);
                        mEmptyView.setVisibility(View.GONE);
                    }

                    mPage = -1;
                    mHasMore = true;

                    mLoadTask = new LoadPostsTask();
                    mLoadTask.execute(new Void[0]);
                }
                break;
            case R.id.action_newpost:
                // A signed-out user is sent to sign in, with no result expected. A signed-in user
                // opens the new-conversation screen for result 8, which onActivityResult turns
                // into a reload.
                if (!mForum.isSignedIn()) {
                    Intent signInActivity = new Intent(mApplicationContext, ForumSignInActivity.class);
                    signInActivity.putExtra("ARG_MODULE_ID", mModuleId);
                    mApplicationContext.startActivity(signInActivity);
                } else {
                    Intent NewConversationIntent = new Intent(mApplicationContext, ForumNewConversationActivity.class);
                    NewConversationIntent.putExtra("ARG_MODULE_ID", mModuleId);
                    getActivity().startActivityForResult(NewConversationIntent, 8);
                }
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem mnuRefresh = menu.findItem(R.id.action_refresh);
        // The refresh item is re-enabled every time the menu is prepared.
        mnuRefresh.setEnabled(true);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Make the options menu visible
        setMenuVisibility(true);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Binds ForumPost items to rows built from contentLayout, which is the dark or light card
     * layout chosen when the adapter is created. Rows are recycled through PostViewHolder.
     */
    public class PostAdapter extends ArrayAdapter {

        private ApplicationContext mApplicationContext;
        private LayoutInflater inflater;
        private List items;
        private int contentLayout;

        /*
         * Constructor
         */
        public PostAdapter(Context context, int resource, List rssFeeds, int contentLayout) {
            super(context, resource, rssFeeds);
            this.mApplicationContext = ((ApplicationContext) context.getApplicationContext());
            // getView reads posts from this list by position, so it has to match what the adapter
            // counts.
            this.items = rssFeeds;
            this.contentLayout = contentLayout;
            inflater = (LayoutInflater) mApplicationContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @SuppressWarnings("unchecked")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                PostViewHolder holder;

                // Check if a view can be re-used
                if (convertView == null) {
                    // View lookups happen only when a new row is inflated; recycled rows take
                    // their holder from the view tag.
                    convertView = inflater.inflate(contentLayout, null, false);

                    holder = new PostViewHolder();
                    holder.authorName = convertView.findViewById(R.id.news_textview_age);
                    holder.timeText = convertView.findViewById(R.id.postdetail_textview_time);
                    holder.subtitle = convertView.findViewById(R.id.news_textview_body);
                    holder.statusText = convertView.findViewById(R.id.postdetail_textview_status);
                    holder.avatar = convertView.findViewById(R.id.news_imageview_avatar);
                    convertView.setTag(holder);
                } else {
                    holder = (PostViewHolder) convertView.getTag();
                }

                // Retrieve post item from position
                ForumPost post = (ForumPost) items.get(position);

                String userName = null;
                String avatarUrl = null;

                // Look up the author's avatar and user name
                if (post.attributes != null) {

                    // The author's details sit in post.attributes under post.authorKey, as a map
                    // with an optional icon_url string and an optional username stored as bytes.
                    if (post.attributes.containsKey(post.authorKey)) {
                        @SuppressWarnings("rawtypes")
                        HashMap author = (HashMap) post.attributes.get(post.authorKey);
                        if (author.containsKey("icon_url")) {
                            avatarUrl = (String) author.get("icon_url");
                        }

                        if (author.containsKey("username")) {
                            // The username bytes are decoded with the platform default charset.
                            userName = new String((byte[]) author.get("username"));
                        }
                    }

                    if (avatarUrl != null && avatarUrl.length() > 0) {
                        // Only a non-empty URL is parsed and given to the avatar view; otherwise a
                        // placeholder person icon for the theme is shown.
                        Uri uri = Uri.parse(avatarUrl);

                        PipelineDraweeControllerBuilder builder = (PipelineDraweeControllerBuilder) ((PipelineDraweeControllerBuilder) Fresco
                                .newDraweeControllerBuilder()
                                .setUri(uri)
                                .setAutoPlayAnimations(true))
                                .setOldController(holder.avatar.getController());
                        AbstractDraweeController controller = builder.build();
                        holder.avatar.setController(controller);

                    } else {
                        if (mApplicationContext.themeSettings.isDarkTheme()) {
                            holder.avatar.setImageResource(R.drawable.ic_person_black_24dp);
                        } else {
                            holder.avatar.setImageResource(R.drawable.ic_person_white_24dp);
                        }
                    }

                }

                // If no username was found, the raw authorKey is shown instead.
                if (userName == null) {
                    userName = post.authorKey;
                }

                holder.authorName.setText(userName);

                Date postDate = post.postTime;
                if (postDate != null) {
                    holder.timeText.setVisibility(View.VISIBLE);
                    Date today = new Date();
                    // Posts from today show only the time; older posts show the date. Both use the
                    // device's default time zone.
                    if(DateFormatter.isSameDay(postDate, today)) {
                        holder.timeText.setText(DateFormatter.formatTime(mApplicationContext, postDate, TimeZone.getDefault()));
                    }else {
                        holder.timeText.setText(DateFormatter.formatDate(mApplicationContext, postDate, TimeZone.getDefault()));
                    }
                }else {
                    // The time field stays visible but is blanked, so a recycled row never keeps
                    // the previous post's time.
                    holder.timeText.setVisibility(View.VISIBLE);
                    holder.timeText.setText("");
                }

                // Colours are reapplied on every bind because recycled rows may come from either
                // theme.
                if (mApplicationContext.themeSettings.isDarkTheme()) {
                    holder.subtitle.setTextColor(mApplicationContext.getResources().getColor(R.color.theme_subtitle_textcolor_dark));
                    holder.timeText.setTextColor(mApplicationContext.getResources().getColor(R.color.theme_date_textcolor_dark));
                    holder.authorName.setTextColor(mApplicationContext.getResources().getColor(R.color.theme_date_textcolor_dark));
                    holder.statusText.setTextColor(mApplicationContext.getResources().getColor(R.color.theme_date_textcolor_dark));
                } else {
                    holder.subtitle.setTextColor(mApplicationContext.getResources().getColor(R.color.theme_subtitle_textcolor));
                    holder.timeText.setTextColor(mApplicationContext.getResources().getColor(R.color.theme_date_textcolor));
                    holder.authorName.setTextColor(mApplicationContext.getResources().getColor(R.color.theme_date_textcolor));
                    holder.statusText.setTextColor(mApplicationContext.getResources().getColor(R.color.theme_date_textcolor));
                }

                String summary = post.summary;
                // The summary line is hidden when the summary is null or empty.
                if (summary != null) {
                    if(summary.length() > 0) {
                        holder.subtitle.setVisibility(View.VISIBLE);

                        holder.subtitle.setText(post.summary);
                    }else {
                        holder.subtitle.setVisibility(View.GONE);
                    }
                } else {
                    holder.subtitle.setVisibility(View.GONE);
                }
            } catch (Exception ex) {
                // If binding fails, the error is logged and the row is returned as far as it was
                // filled.
                ErrorLogger.log(ex);
            }

            return convertView;
        }
    }

    /**
     * Caches the row's child views, so recycled rows skip findViewById.
     */
    class PostViewHolder {
        TextView authorName;
        TextView timeText;
        TextView subtitle;
        TextView statusText;
        SimpleDraweeView avatar;
    }

    /**
     * Shown by LoadPostsTask before each load; any failure, such as a missing view, is only
     * logged.
     */
    private void makeProgressVisible() {
        try {
            ProgressBar progressBar = getView().findViewById(R.id.news_progressbar);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Fades the bar out instead of hiding it at once; it skips the work when the fragment has no
     * view.
     */
    private void fadeOutProgress() {
        try {
            if (getView()!= null) {
                ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.news_progressbar);

                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_fade_out);
                // The fade alone does not remove the bar, so the listener sets it to GONE when the
                // animation ends.
                anim.setAnimationListener(new ProgressAnimationListener(progressBar));
                progressBar.startAnimation(anim);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    class ProgressAnimationListener implements Animation.AnimationListener {
        ProgressBar progressBar;

        public ProgressAnimationListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

    /**
     * The scroll listener checks this before starting a page load; a successful result clears it.
     */
    private boolean mLoading = false;

    /**
     * Kept across view rebuilds, so onActivityCreated can tell whether the first load was already
     * started or has finished.
     */
    private LoadPostsTask mLoadTask;

    /**
     * Loads one page. doInBackground calls loadPosts, and onPostExecute passes the result to
     * handlePostsResult, which updates the shared paging fields and the list views.
     */
    class LoadPostsTask extends BackgroundTask {

        @Override
        public void onPreExecute() {
            // Hide the empty view
            mEmptyView.setVisibility(View.GONE);

            // Show loading progress
            makeProgressVisible();
        }

        public void updateProgress(Void... values) {
        }

        public DataResults.LoadResult loadPosts(Void... params) {
            try {
                // Requests the page after the last one loaded, so the first request after a reset
                // asks for page 0 with mPageSize posts.
                return mApplicationContext.forumManager.getPostPage(mModuleId, mPage + 1, mPageSize);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            // An exception gives null, which handlePostsResult treats as a failure with the
            // generic message.
            return null;
        }

        public void handlePostsResult(DataResults.LoadResult result) {
            // The result may arrive after the fragment is detached; getString and the views would
            // then fail, so the result is dropped.
            if (!ForumPostListFragment.this.isAdded()) {
                return;
            }

            // Parse results
            if (result != null
                    && result.success
                    && result.data != null
                    && ((ForumPostPage) result.data).posts != null
                    && ((ForumPostPage) result.data).posts.size() >= 0) {
                // mPage advances only on success, so a failed page is requested again on the next
                // load.
                mPage++;

                // Should create adapter?
                if (mAdapter == null) {
                    // The first page creates the adapter and chooses the card layout for the
                    // current theme; later pages are appended to it.
                    if (mApplicationContext.themeSettings.isDarkTheme()) {
                        mAdapter = new PostAdapter(mApplicationContext, R.layout.activity_forum_post_list, ((ForumPostPage) result.data).posts, R.layout.view_forum_post_card_dark);
                    } else {
                        mAdapter = new PostAdapter(mApplicationContext, R.layout.activity_forum_post_list, ((ForumPostPage) result.data).posts, R.layout.view_forum_post_card);
                    }
                    // Attach the adapter to a ListView
                    mListView.setAdapter(mAdapter);
                } else {
                    mAdapter.addAll(((ForumPostPage) result.data).posts);
                    // Attach the adapter to a ListView
                    if (mListView.getAdapter() == null) {
                        mListView.setAdapter(mAdapter);
                    }
                }

                // A page of 13 posts when mPageSize is 20 marks the end, so the footer is removed
                // and scrolling stops triggering loads; exactly 20 posts keeps paging on.
                if (((ForumPostPage) result.data).posts.size() < mPageSize) {
                    mHasMore = false;
                }

                if (!mHasMore) {
                    mListView.removeFooterView(mFooterView);
                }

                // A successful but empty first page shows the empty text instead of the list.
                if (mAdapter != null && mAdapter.getCount() != 0) {
                    mListView.setVisibility(View.VISIBLE);
                    mEmptyView.setVisibility(View.GONE);
                } else {
                    mListView.setVisibility(View.GONE);
                    mEmptyView.setVisibility(View.VISIBLE);
                }

                // After the first page, the list is scrolled to the first row below the spacer
                // header.
                if (mPage == 0) {
                    mListView.setSelectionAfterHeaderView();
                }

                mLoading = false;

                // Hide loading progress
                fadeOutProgress();
            } else {
                // If request failed, show error message; the posts of earlier pages stay shown
                if (mAdapter == null || mAdapter.getCount() == 0) {
                    mListView.setVisibility(View.GONE);
                    mEmptyView.setVisibility(View.VISIBLE);
                }

                // Display error message
                String message;
                // The server's message is shown when it is non-empty; otherwise the generic
                // failure string is used.
                if (result != null
                        && result.message != null
                        && result.message.length() > 0) {
                    message = result.message;
                } else {
                    // If error message is nothing
                    message = getString(R.string.str_failed);
                }

                Toast.makeText(ForumPostListFragment.this.getActivity(), message, Toast.LENGTH_LONG).show();
            }

            // Hide progress bar
            fadeOutProgress();
        }

        @Override
        public Object doInBackground(Object[] params) {
            // The background step simply delegates to loadPosts.
            return loadPosts((Void[]) params);
        }

        @Override
        public void onProgressUpdate(Object[] values) {
            updateProgress((Void[]) values);
        }

        @Override
        public void onPostExecute(Object bgResult) {
            // The result is cast back to the LoadResult that loadPosts returned, which may be
            // null.
            handlePostsResult((DataResults.LoadResult) bgResult);
        }
    }


}
