/*
 * Shows one message box of a forum module as a paged list that loads more rows as the user
 * scrolls. The fragment arguments name the module and box, and onActivityCreated wires up the list
 * and starts the first LoadMessagesTask. Each task fetches page page+1 in the background, then
 * either appends the rows to the shared MessageAdapter or shows the empty view and a toast. The
 * scroll listener starts the next page once the last row is visible and the previous task has
 * finished, and the refresh menu item resets page and hasMore before loading again. Row taps reach
 * the host activity through OnMessageSelectedListener, which onAttach requires the activity to
 * implement.
 */
package app.forum;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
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

import com.wellaren.activity.forum.ForumNewMessageActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.wellaren.R;

import util.BackgroundTask;
import support.MenuIconTinter;
import common.DataResults;
import app.model.ForumMessage;
import model.ForumSession;
import util.ColorUtils;
import util.DateFormatter;
import util.ErrorLogger;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class MessageListFragment extends Fragment {
    /**
     * Callback the host activity must implement; openMessage passes it the module, the box and the
     * tapped message's id.
     */
    public interface OnMessageSelectedListener {
        public void onMessageSelected(Long moduleId, String boxId, String messageId);
    }

    public long moduleId;
    /**
     * Compared case-insensitively with "INBOX" in getView to decide whether a row shows the sender
     * or the first recipient.
     */
    public String boxId;
    public OnMessageSelectedListener listener;
    public ApplicationContext appContext;
    public ListView listView;
    public TextView emptyView;
    public ForumSession session;
    public LoadMessagesTask loadTask;
    public MessageAdapter adapter;
    /**
     * Index of the last page loaded successfully; -1 means none yet, so the first request asks for
     * page 0, and after two successful loads page is 1 and the next request asks for page 2.
     */
    public int page = -1;
    /**
     * A result with fewer rows than this marks the last page.
     */
    public int pageSize = 20;
    /**
     * Cleared when a short page arrives; the scroll listener and the footer setup both check it.
     */
    public boolean hasMore = true;
    /**
     * Checked by the scroll listener before starting a load; onPostExecute sets it false after a
     * successful page.
     */
    public boolean loading = false;
    /**
     * Loading row shown under the list; it is added only when hasMore is set as the view is built,
     * and removed once no more pages remain.
     */
    public View footerView;

    /**
     * Loads one page per instance; every load in this class creates a new instance and calls
     * execute once.
     */
    public class LoadMessagesTask extends BackgroundTask<Void, Void, DataResults.LoadResult<List<ForumMessage>>> {

        protected void onPreExecute() {
            // Hides the empty view before the fetch so it does not show while the progress bar is
            // up.
            emptyView.setVisibility(View.GONE);
            showProgress();
        }

        protected DataResults.LoadResult<List<ForumMessage>> doInBackground(
                Void... params) {
            try {
                // Asks for the next page without changing page; page advances only in
                // onPostExecute on success, so a failed fetch retries the same page next time.
                int p = page + 1;
                DataResults.LoadResult<List<ForumMessage>> result = appContext.forumManager.getMessages(moduleId, boxId, p, pageSize);
                return result;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                // The null return is treated by onPostExecute as a failure.
                return null;
            }
        }

        protected void onProgressUpdate(Void... progress) {
        }

        protected void onPostExecute(DataResults.LoadResult<List<ForumMessage>> result) {
            // The result can arrive after the fragment is detached, when getString and the views
            // can no longer be used, so it is dropped.
            if (!isAdded()) {
                return;
            }

            if (result == null || !result.success || ((List<ForumMessage>)result.data).size() < 0) {
                // the messages of earlier pages stay shown
                if (adapter == null || adapter.getCount() == 0) {
                    // The empty view replaces the list only when no rows are loaded yet.
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
                String message = null;
                // Prefers the message from the result; a null result or a blank message falls back
                // to the unable_to_connect string.
                if (result != null && result.message != null && result.message.length() > 0) {
                    message = result.message;
                } else {
                    message = getString(R.string.unable_to_connect);
                }
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            } else {
                // Counts the page as loaded only here, after a successful result.
                page++;
                // The first successful page creates the adapter over result.data, using the row
                // layout that matches the current theme.
                if (adapter == null) {
                    if (appContext.themeSettings.isDarkTheme()) {
                        adapter = new MessageAdapter(appContext, R.layout.fragment_messagelist, result.data, R.layout.messagelist_item);
                    } else {
                        adapter = new MessageAdapter(appContext, R.layout.fragment_messagelist, result.data, R.layout.messagelist_item_light);
                    }

                    listView.setAdapter(adapter);
                } else {
                    adapter.addAll(result.data);
                    // Reattaches the adapter when the list has none, for example when a new list
                    // view received rows loaded earlier.
                    if (listView.getAdapter() == null) {
                        listView.setAdapter(adapter);
                    }
                }

                // With pageSize 20, a page of 20 rows keeps hasMore set and a page of 7 clears it;
                // if the last page is exactly full, one more request returns 0 rows and then ends
                // paging.
                if (result.data.size() < pageSize) {
                    hasMore = false;
                }

                if (!hasMore) {
                    listView.removeFooterView(footerView);
                }

                if (adapter == null || adapter.getCount() == 0) {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    listView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }
                // Only for the first page, such as after a refresh, the list jumps back to its
                // top.
                if (page == 0) {
                    listView.setSelectionAfterHeaderView();
                }

                loading = false;
                fadeOutProgress();
            }
            fadeOutProgress();
        }
    }

    /**
     * Caches the row's child views in the row's tag so recycled rows skip findViewById.
     */
    public class MessageViewHolder {
        public TextView senderView;
        public TextView subtitleView;
        public TextView summaryView;
        public TextView dateView;
        public SimpleDraweeView avatarView;
    }

    /**
     * Binds ForumMessage rows; it inflates layoutRes itself in getView, so the layout given to the
     * superclass is not used for rows.
     */
    public class MessageAdapter extends ArrayAdapter<ForumMessage> {
        public ApplicationContext appContext;
        public LayoutInflater inflater;
        public List<ForumMessage> items;
        public int layoutRes;

        public MessageAdapter(Context context, int noCacheLayoutRes, List<ForumMessage> items, int cacheLayoutRes) {
            super(context, noCacheLayoutRes, items);
            // Keeps the application context, which supplies the theme settings and resources used
            // while binding rows.
            this.appContext = (ApplicationContext) context.getApplicationContext();
            this.items = items;
            this.layoutRes = cacheLayoutRes;
            this.inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;

            try {
                final MessageViewHolder holder;

                // A fresh row is inflated and gets a new holder in its tag; a recycled row reuses
                // the holder already in its tag.
                if (view == null) {
                    view = inflater.inflate(layoutRes, null, false);
                    holder = new MessageViewHolder();
                    holder.senderView = (TextView) view.findViewById(R.id.messageListItemSender);
                    holder.dateView = (TextView) view.findViewById(R.id.messageListItemDate);
                    holder.subtitleView = (TextView) view.findViewById(R.id.messageListItemSubtitle);
                    holder.summaryView = (TextView) view.findViewById(R.id.messageListItemSummary);
                    holder.avatarView = (SimpleDraweeView) view.findViewById(R.id.messageListItemAvatar);
                    view.setTag(holder);
                } else {
                    holder = (MessageViewHolder) view.getTag();
                }

                // Reads from the same list that was handed to the superclass, so rows added
                // through addAll show up here.
                ForumMessage item = items.get(position);

                if (item.summary != null && item.summary.length() > 0) {
                    holder.summaryView.setText(item.summary);
                    holder.summaryView.setVisibility(View.VISIBLE);
                } else {
                    holder.summaryView.setVisibility(View.GONE);
                }

                // If it's inbox get the sender, if sent, get receiver.
                if (boxId.equalsIgnoreCase("INBOX")) {
                    // Set Sender
                    if (item.senderName != null) {
                        // Inbox rows name the sender and fall back to the first recipient; the
                        // empty text clears any name left over from a recycled row.
                        holder.senderView.setText(item.senderName);
                    } else if (item.recipients != null && item.recipients.size() > 0) {
                        holder.senderView.setText(item.recipients.get(0).name);
                    } else {
                        holder.senderView.setText("");
                    }
                } else {
                    // Set receiver
                    if (item.recipients != null && item.recipients.size() > 0) {
                        // Rows in other boxes name the first recipient and fall back to the
                        // sender.
                        holder.senderView.setText(item.recipients.get(0).name);
                    } else if (item.senderName != null) {
                        holder.senderView.setText(item.senderName);
                    } else {
                        holder.senderView.setText("");
                    }
                }

                Date date = item.date;
                if (date != null) {
                    holder.dateView.setVisibility(View.VISIBLE);
                    // Messages from today show only the time and older ones only the date, both in
                    // the device's default time zone.
                    if (DateFormatter.isSameDay(date, new Date())) {
                        holder.dateView.setText(DateFormatter.formatTime(appContext, date, TimeZone.getDefault()));
                    } else {
                        holder.dateView.setText(DateFormatter.formatDate(appContext, date, TimeZone.getDefault()));
                    }
                } else {
                    // A missing date clears the text so a recycled row does not keep an older
                    // date.
                    holder.dateView.setVisibility(View.VISIBLE);
                    holder.dateView.setText("");
                }

                // Color
                if (appContext.themeSettings.isDarkTheme()) {
                    holder.subtitleView.setTextColor(appContext.getResources().getColor(R.color.gray2));
                    holder.dateView.setTextColor(appContext.getResources().getColor(R.color.gray1));
                    holder.senderView.setTextColor(appContext.getResources().getColor(R.color.gray1));
                    holder.summaryView.setTextColor(appContext.getResources().getColor(R.color.gray1));
                } else {
                    holder.subtitleView.setTextColor(appContext.getResources().getColor(R.color.gray5));
                    holder.dateView.setTextColor(appContext.getResources().getColor(R.color.gray4));
                    holder.senderView.setTextColor(appContext.getResources().getColor(R.color.gray4));
                    holder.summaryView.setTextColor(appContext.getResources().getColor(R.color.gray4));
                }

                // Set Subtitle
                if (item.subtitle != null && item.subtitle.length() > 0) {
                    holder.subtitleView.setVisibility(View.VISIBLE);
                    holder.subtitleView.setText(item.subtitle);
                } else {
                    holder.subtitleView.setVisibility(View.GONE);
                }

                if (item.avatarUrl != null && item.avatarUrl.length() > 0) {
                    Uri uri = Uri.parse(item.avatarUrl);
                    // Passing the old controller lets Fresco reuse it for the new avatar URI on a
                    // recycled row.
                    DraweeController draweeController = Fresco.newDraweeControllerBuilder()
                            .setUri(uri)
                            .setAutoPlayAnimations(true)
                            .setOldController(holder.avatarView.getController())
                            .build();
                    holder.avatarView.setController(draweeController);
                } else {
                    // Without an avatar URL the row shows a placeholder image that matches the
                    // theme.
                    if (appContext.themeSettings.isDarkTheme()) {
                        holder.avatarView.setImageResource(R.drawable.forum_avatar_dark);
                    } else {
                        holder.avatarView.setImageResource(R.drawable.forum_avatar);
                    }
                }
            } catch (Exception ex) {
                // A binding error is logged and the row is returned as far as it was bound.
                ErrorLogger.log(ex);
            }

            return view;
        }
    }

    /**
     * Takes the position from the list's click callback and forwards the message id with the
     * current module and box.
     */
    public final void openMessage(int position) {
        ForumMessage item = adapter.getItem(position);
        listener.onMessageSelected(moduleId, boxId, item.id);
    }

    /**
     * Does nothing once the fragment has no view; the bar stays visible during the fade and is
     * hidden by HideProgressListener when the animation ends.
     */
    private void fadeOutProgress() {
        try {
            if (getView() != null) {
                ProgressBar view = (ProgressBar) getView().findViewById(R.id.messageListFragmentProgressBar);
                Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
                animation.setAnimationListener(new HideProgressListener(view));
                view.startAnimation(animation);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Errors such as a missing view are logged instead of thrown.
     */
    private void showProgress() {
        try {
            ProgressBar view = (ProgressBar) getView().findViewById(R.id.messageListFragmentProgressBar);
            view.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * A view animation does not change visibility, so without this listener the bar would reappear
     * after fading out.
     */
    public class HideProgressListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public HideProgressListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

    /**
     * Keeps the host activity as the listener; a host that does not implement
     * OnMessageSelectedListener fails here with a ClassCastException.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            listener = (OnMessageSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu and onOptionsItemSelected are called for this fragment.
        setHasOptionsMenu(true);
        appContext = (ApplicationContext)getActivity().getApplicationContext();
    }

    /**
     * Expects arguments holding ARG_MODULE_ID and ARG_BOX_ID; any failure while setting up is
     * logged and leaves the view partly wired.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View view = getView();

        try {
            Bundle bundle = this.getArguments();
            moduleId = bundle.getLong("ARG_MODULE_ID");
            boxId = bundle.getString("ARG_BOX_ID");
            // The session is used later by the add-message item to check whether the user is
            // signed in.
            session = appContext.forumManager.getSession(moduleId);

            emptyView = view.findViewById(R.id.empty_view);
            emptyView.setVisibility(View.GONE);

            if (appContext.themeSettings.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.emptyViewTextDark));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.emptyViewTextLight));
            }

            listView = (ListView)view.findViewById(R.id.list);
            // The list stays hidden until a page arrives or existing data is reattached.
            listView.setVisibility(View.GONE);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView parent, View view,
                                        int position, long id) {
                    openMessage(position);
                }
            });

            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Loads when the last row is on screen, for example firstVisibleItem 15,
                    // visibleItemCount 6 and totalItemCount 21 (20 rows plus the footer);
                    // requiring a finished loadTask keeps loads from overlapping and leaves the
                    // first load to onActivityCreated.
                    if (hasMore && visibleItemCount > 0 && totalItemCount > 0 && (firstVisibleItem + visibleItemCount) == totalItemCount && !loading && loadTask != null && loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                        loadTask = new LoadMessagesTask();
                        loadTask.execute();
                    }
                }
            });

            if (hasMore) {
                // Add the loading indicator
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                footerView = inflater.inflate(R.layout.slide_list_footer, listView, false);
                // Added before setAdapter, and the null data with false makes the footer
                // unselectable.
                listView.addFooterView(footerView, null, false);
            }


            // A task left from before the view was rebuilt means rows may already exist; a
            // finished task's adapter is reattached without fetching again, and a running task
            // binds its own result when it finishes.
            if (loadTask != null) {
                if (loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                    if (adapter != null)
                    {
                        if (adapter.getCount() > 0){
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        }else{
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // First time only: no task yet, so the first page is fetched.
                loadTask = new LoadMessagesTask();
                loadTask.execute();
            }
        }catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forummessagelist, menu);

        try {
            final MenuItem refresh = menu.findItem(R.id.forumMessageListMenuRefresh);
            final MenuItem addMessage = menu.findItem(R.id.forumMessageListMenuAddMessage);

            // A white contrast colour for the action bar background tints both icons white; any
            // other contrast colour uses ActionBarTitleColor.
            int actionBarTitleColor = ColorUtils.getContrastColor(appContext.themeSettings.getTheme().ActionBarBgColor);
            if (actionBarTitleColor == Color.WHITE) {
                refresh.setIcon(R.drawable.ic_refresh);
                MenuIconTinter.tint(appContext, refresh, R.color.white);
                addMessage.setIcon(R.drawable.ic_pencil);
                MenuIconTinter.tint(appContext, addMessage, R.color.white);
            } else {
                refresh.setIcon(R.drawable.ic_refresh);
                MenuIconTinter.tint(appContext, refresh, R.color.ActionBarTitleColor);
                addMessage.setIcon(R.drawable.ic_pencil);
                MenuIconTinter.tint(appContext, addMessage, R.color.ActionBarTitleColor);
            }

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        // Handle item selection
       switch (item.getItemId())
       {
            case R.id.forumMessageListMenuAddMessage:
                // Signed-out users are sent to the sign-in activity; signed-in users open the
                // new-message activity with request code 5.
                if (!session.isSignedIn()) {
                    Intent intent = new Intent(appContext, ForumSignInActivity.class);
                    intent.putExtra("ARG_MODULE_ID", moduleId);
                    appContext.startActivity(intent);
                } else {
                    Intent intent = new Intent(appContext, ForumNewMessageActivity.class);
                    intent.putExtra("ARG_MODULE_ID", moduleId);
                    startActivityForResult(intent, 5);
                }

                break;
            case R.id.forumMessageListMenuRefresh:
                // Refreshes only when no load is running: clears the rows and resets page to -1
                // and hasMore to true, so the next load fetches page 0 and scroll paging works
                // again.
                if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                    if (adapter != null) {
                        adapter.clear();
                        adapter.notifyDataSetChanged();
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.GONE);
                    }
                    page = -1;
                    hasMore = true;

                    loadTask = new LoadMessagesTask();
                    loadTask.execute();
                }
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem refresh = menu.findItem(R.id.forumMessageListMenuRefresh);
        // Keeps refresh enabled every time the menu is prepared.
        refresh.setEnabled(true);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout with no parent, so the layout's root layout parameters are not
        // applied from a container.
        return inflater.inflate(R.layout.fragment_messagelist, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume(){
        super.onResume();
        // Makes this fragment's menu items visible again each time it resumes.
        setMenuVisibility(true);
    }
}
