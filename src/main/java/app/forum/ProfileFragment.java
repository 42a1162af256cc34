/*
 * Loads and shows a forum member's profile as a card of label and value rows, with an empty-state
 * text when nothing can be shown. The arguments carry the module id and, optionally, a user name
 * or id. onActivityCreated looks up the session for that module, hides both views and starts a
 * ProfileLoadTask. That task fetches either the named user's profile or, when no user is given,
 * the signed-in user's, logging in first with stored credentials if needed. Its onPostExecute
 * stores the result in profile, which ProfileInfoCard later reads to build its header, and turns
 * the fields into rows.
 */
package app.forum;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.wellaren.R;

import util.BackgroundTask;
import support.MenuIconTinter;
import common.DataResults;
import model.ForumSession;
import entity.UserProfile;
import model.LabelValue;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import util.ColorUtils;
import util.DateFormatter;
import util.ErrorLogger;

public class ProfileFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {

    /**
     * Set in onCreate. onCreateView and onActivityCreated both rely on it, which works because the
     * fragment lifecycle always runs onCreate first.
     */
    public ApplicationContext appContext;
    public long moduleId;
    public String userName;
    public String userId;
    /**
     * Session for moduleId, looked up once in onActivityCreated. The load task reads its details
     * and user and may cause them to be loaded.
     */
    public ForumSession userInfo;
    /**
     * The most recently started load. The refresh item checks its status so a second load is not
     * started while one is still running.
     */
    public ProfileLoadTask loadTask;
    public CardViewNative infoCard;
    public TextView emptyView;
    /**
     * Assigned only by a successful load. ProfileInfoCard reads it for the header name and avatar,
     * so it must be set before the card is built.
     */
    public UserProfile profile;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getArguments is not null-checked, so the fragment needs arguments. A missing
        // ARG_MODULE_ID reads as 0, and the user name and id stay null when absent.
        Bundle bundle = getArguments();
        moduleId = bundle.getLong("ARG_MODULE_ID");
        if (bundle.containsKey("ARG_USER_NAME")) {
            userName = bundle.getString("ARG_USER_NAME");
        }
        if (bundle.containsKey("ARG_USER_ID")) {
            userId = bundle.getString("ARG_USER_ID");
        }

        userInfo = appContext.forumManager.getSession(moduleId);

        // Both views stay hidden until the first load decides which one to show.
        infoCard = (CardViewNative) getActivity().findViewById(R.id.infoCard);
        infoCard.setVisibility(View.GONE);
        emptyView = (TextView) getActivity().findViewById(R.id.emptyElement);
        emptyView.setVisibility(View.GONE);

        loadTask = new ProfileLoadTask();
        loadTask.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 111 reloads the profile unconditionally, without the running-task check
        // that the refresh item makes.
        switch (requestCode) {
            case 111: {
                loadTask = new ProfileLoadTask();
                loadTask.execute();
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Get our Global Application State instance
        this.appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.action_profile, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.searchMenuItem).getActionView();
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);

        try {
            MenuItem menuitem = (MenuItem) menu.findItem(R.id.refreshMenuItem);
            // Uses a white tint when the action bar's contrast color is white and a dark
            // secondary-text tint otherwise. Any failure is logged so the rest of the menu still
            // appears.
            if (ColorUtils.getContrastColor(appContext.themeSettings.getTheme().ActionBarBgColor) == Color.WHITE) {
                menuitem.setIcon(R.drawable.ic_ab_refresh);
                MenuIconTinter.tint(appContext, menuitem, R.color.white);
            } else {
                menuitem.setIcon(R.drawable.ic_ab_refresh);
                MenuIconTinter.tint(appContext, menuitem, R.color.abc_secondary_text_material_light);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Picks the layout by theme. Whichever is used, later code looks up progressBar in this
        // view and infoCard and emptyElement through the activity.
        if (appContext.themeSettings.isDarkTheme())
            return inflater.inflate(R.layout.fragment_profile, null);
        else
            return inflater.inflate(R.layout.fragment_profile_light, null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.refreshMenuItem:
                // A new load starts only when there is none yet or the last one has finished, so
                // repeated taps during a load do nothing.
                if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                    loadTask = new ProfileLoadTask();
                    loadTask.execute();
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        this.setMenuVisibility(true);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting a query opens ForumSearchActivity scoped to this module. Returning true marks
        // the query as handled.
        Intent intent = new Intent(appContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        appContext.startActivity(intent);

        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    @Override
    public boolean onClose() {
        return false;
    }

    /**
     * Fades the progress bar out. The listener sets it to GONE when the fade ends, so the bar does
     * not stay on screen once the animation is over.
     */
    private void fadeOutProgress() {
        try {

            // The task can finish after the view is destroyed, so a null view skips the fade.
            if (getView() != null) {
                final ProgressBar progressBar = (ProgressBar) this.getView()
                        .findViewById(R.id.progressBar);
                Animation anim = AnimationUtils.loadAnimation(getActivity(),
                        R.anim.abc_fade_out);
                anim.setAnimationListener(new HideProgressListener(progressBar));
                progressBar.startAnimation(anim);
            }

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Called before each load. Any failure, such as a missing view, is logged rather than thrown.
     */
    private void showProgressBar() {
        try {
            ProgressBar progress = (ProgressBar) this.getView().findViewById(
                    R.id.progressBar);
            progress.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Card that lists the profile rows under a header with the member's name and avatar. setItems
     * must supply the rows before initChildren() runs, because it iterates them.
     */
    public class ProfileInfoCard extends CardWithList {

        public List items;
        public List cardItems;

        public ProfileInfoCard(Context context) {
            super(context);
        }

        /**
         * Returns the dark or light card layout to match the theme.
         */
        @Override
        public int getChildLayoutId() {
            if (appContext.themeSettings.isDarkTheme())
                return R.layout.card_profile_info;
            else
                return R.layout.card_profile_info_light;
        }

        @Override
        public void initCard() {
        }

        /**
         * Builds the header from profile. The name is the member's name, or the generic Member
         * string when profile is null or the name is empty. The avatar URL is copied, or set to
         * null so the header falls back to a bundled image.
         */
        @Override
        public CardHeader initCardHeader() {
            ProfileHeaderCard header = new ProfileHeaderCard(getContext());
            if (profile != null
                    && !TextUtils.isEmpty(profile.userName))
                header.setTitle(profile.userName);
            else
                header.setTitle(getString(R.string.Member));
            if (profile != null
                    && !TextUtils.isEmpty(profile.avatarUrl))
                header.avatarUrl = profile.avatarUrl;
            else
                header.avatarUrl = null;

            return header;
        }

        @Override
        public List initChildren() {
            // Rebuilt on every call, with one InfoItem per row in the same order as items, all
            // using the same info icon.
            cardItems = new ArrayList();
            for (LabelValue item : (List<LabelValue>) items) {
                InfoItem cardItem = new InfoItem(this);
                cardItem.title = item.label;
                cardItem.value = item.value;
                cardItem.iconRes = R.drawable.ic_info_outline;
                cardItems.add(cardItem);
            }
            return cardItems;
        }

        @Override
        public View setupChildView(int position, CardWithList.ListObject cardItem,
                                  View convertView, ViewGroup parent) {
            TextView title = (TextView) convertView.findViewById(R.id.title);
            TextView value = (TextView) convertView.findViewById(R.id.value);
            ImageView icon = (ImageView) convertView.findViewById(R.id.icon);

            title.setText(((InfoItem) cardItem).title);
            // Values longer than 20 characters are cut to their first 19 plus an ellipsis. For
            // example, a 25-character value shows 19 characters and "...". The full value is still
            // shown by the item's click toast.
            if (((InfoItem) cardItem).value.length() > 20) {
                value.setText(((InfoItem) cardItem).value.substring(0,
                        19) + "...");
            } else {
                value.setText(((InfoItem) cardItem).value);
            }
            icon.setImageResource(((InfoItem) cardItem).iconRes);
            // Tints the icon with the value's text color so it follows the light or dark layout.
            icon.setColorFilter(value.getCurrentTextColor());

            return convertView;
        }

        public void setItems(List items) {
            this.items = items;
            init();
        }

        /**
         * One row of the card. title and value come from a LabelValue, and iconRes is fixed by
         * initChildren().
         */
        public class InfoItem extends CardWithList.DefaultListObject {

            public String title;
            public String value;
            public int iconRes;

            public InfoItem(Card context) {
                super(context);

                // Setup Interactions
                setupClickListener();
            }

            private void setupClickListener() {
                setOnItemClickListener(new CardWithList.OnItemClickListener() {

                    @Override
                    public void onItemClick(LinearListView parent, View view,
                                               int position, CardWithList.ListObject card) {

                        // Shows the whole value, which the row itself may have shortened.
                        Toast.makeText(appContext,
                                ((InfoItem) card).value,
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

        /**
         * Header showing the avatar and user name. avatarUrl is set by initCardHeader() before the
         * header is used.
         */
        public class ProfileHeaderCard extends CardHeader {

            public String avatarUrl;

            public ProfileHeaderCard(Context context) {
                super(context, R.layout.card_profile_header);
            }

            @SuppressWarnings("deprecation")
            @Override
            public void setupInnerViewElements(ViewGroup parent, View view) {

                if (view != null) {
                    // Avatar
                    SimpleDraweeView avatarView = (SimpleDraweeView) view
                            .findViewById(R.id.avatar);
                    if (avatarView != null) {
                        try {
                            // An empty URL loads the theme's bundled avatar drawable; otherwise
                            // the URL is parsed and loaded. Errors are logged so the user name
                            // below is still filled in.
                            if (TextUtils.isEmpty(avatarUrl)) {
                                if (appContext.themeSettings.isDarkTheme())
                                    avatarView
                                            .setController(Fresco.newDraweeControllerBuilder()
                                                    .setImageRequest(ImageRequestBuilder
                                                            .newBuilderWithResourceId(
                                                                    R.drawable.avatar)
                                                            .build()).setAutoPlayAnimations(false)
                                                    .setOldController(avatarView.getController()).build());
                                else
                                    avatarView
                                            .setController(Fresco.newDraweeControllerBuilder()
                                                    .setImageRequest(ImageRequestBuilder
                                                            .newBuilderWithResourceId(R.drawable.avatar_light)
                                                            .build()).setAutoPlayAnimations(false)
                                                    .setOldController(avatarView.getController()).build());
                            } else {
                                avatarView
                                        .setController(Fresco.newDraweeControllerBuilder()
                                                .setUri(Uri.parse(avatarUrl)).setAutoPlayAnimations(false)
                                                .setOldController(avatarView.getController()).build());
                            }
                        } catch (Exception ex) {
                            ErrorLogger.log(ex);
                        }
                    }
                    // Username
                    TextView userNameView = (TextView) view.findViewById(R.id.userName);
                    if (userNameView != null) {
                        userNameView.setText(mTitle);

                        // The name color also follows the theme.
                        if (appContext.themeSettings.isDarkTheme())
                            userNameView.setTextColor(appContext.getResources().getColor(R.color.forum_thread_item_user_text_dark));
                        else
                            userNameView.setTextColor(appContext.getResources().getColor(R.color.forum_thread_item_user_text_light));
                    }
                }
            }

        }
    }

    /**
     * Hides the progress bar it was given when the fade-out ends.
     */
    public class HideProgressListener implements Animation.AnimationListener {

        public ProgressBar progressBar;

        public HideProgressListener(ProgressBar progressBar) {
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
     * Runs one profile load: onPreExecute shows the progress bar, doInBackground fetches the data,
     * and onPostExecute fills the views and fades the progress bar out.
     */
    public class ProfileLoadTask extends BackgroundTask<Void, Void, DataResults.LoadResult> {

        @Override
        public void onPreExecute() {
            showProgressBar();
        }

        @Override
        public DataResults.LoadResult doInBackground(Void... params) {
            try {

                // Loads the forum info first when the session has none yet.
                if (userInfo.details == null) {
                    appContext.forumManager.loadModule(moduleId);
                }

                // An explicit user name or id takes precedence: the profile is fetched for that
                // user and the current-user path below is skipped.
                if (userName != null || userId != null) {
                    return appContext.forumManager.getUserProfile(moduleId, userName, userId);
                } else if (userInfo.user == null) {
                    // With no target user and no known current user, logs in with the account
                    // store's saved user name and password if not already logged in, then loads
                    // the current user into the session.
                    if (!appContext.forumManager.isLoggedIn()) {
                        // Login User
                        String username = appContext.accountStore.getUserName(userInfo);
                        String password = appContext.accountStore.getPassword(userInfo);
                        appContext.forumManager.login(username, password);
                    }
                    // Get Forum User
                    appContext.forumManager.loadCurrentUser(moduleId);
                }

                // Returns null when there is still no current user, for example after a failed
                // login. onPostExecute then shows the empty view without a toast.
                if (userInfo.hasCurrentUser())
                    return appContext.forumManager.getUserProfile(moduleId, userInfo.user.userName,
                            userInfo.user.userId);
                else
                    return null;

            } catch (Exception ex) {
                // Any exception also yields null, which leads to the same empty state.
                ErrorLogger.log(ex);
                return null;
            }
        }

        @Override
        public void onPostExecute(DataResults.LoadResult result) {
            // isAdded() tells you if the Fragment is added to its parent Activity. Use it before accessing any of the Fragment's resources.
            if (!isAdded()) return;

            // Rows are added in a fixed order: online, last visit, joined, organization, status,
            // reputation, then custom fields. Each built-in row appears only when its field is not
            // null.
            if (result != null && result.success && result.data != null) {
                profile = (UserProfile) result.data;

                List cardItems = new ArrayList();

                // IsOnline
                if (profile.isOnline != null) {
                    LabelValue item = new LabelValue();
                    item.label = getString(R.string.forum_profile_online);
                    // isOnline true gives the yes string; false gives the no string.
                    item.value = (profile.isOnline) ? getString(R.string.yes) : getString(R.string.no);
                    cardItems.add(item);
                }

                // LastVisit
                if (profile.lastVisit != null) {
                    LabelValue item = new LabelValue();
                    item.label = getString(R.string.forum_profile_lastvisit);
                    // Dates are formatted in the device's default time zone.
                    item.value = DateFormatter.format(appContext, profile.lastVisit, TimeZone.getDefault());
                    cardItems.add(item);
                }

                // Join Date
                if (profile.joinDate != null) {
                    LabelValue item = new LabelValue();
                    item.label = getString(R.string.forum_profile_joined);
                    item.value = DateFormatter.format(appContext, profile.joinDate, TimeZone.getDefault());
                    cardItems.add(item);
                }

                // Organization
                if (profile.organization != null) {
                    LabelValue item = new LabelValue();
                    item.label = getString(R.string.forum_profile_organization);
                    item.value = profile.organization.toString();
                    cardItems.add(item);
                }

                // Status
                if (profile.status != null) {
                    LabelValue item = new LabelValue();
                    item.label = getString(R.string.forum_profile_status);
                    item.value = profile.status.toString();
                    cardItems.add(item);
                }

                // Reputation
                if (profile.reputation != null) {
                    LabelValue item = new LabelValue();
                    item.label = getString(R.string.forum_profile_reputation);
                    item.value = profile.reputation.toString();
                    cardItems.add(item);
                }

                // Custom fields are copied only when both label and value are non-empty, so blank
                // entries never produce a row.
                if (profile.customFields != null) {
                    for (LabelValue customItem : (List<LabelValue>) profile.customFields) {
                        if (!TextUtils.isEmpty(customItem.label) && !TextUtils.isEmpty(customItem.value)) {
                            LabelValue item = new LabelValue();
                            item.label = customItem.label;
                            item.value = customItem.value;
                            cardItems.add(item);
                        }
                    }
                }

                // At least one row shows the card and hides the empty text. Zero rows, as for a
                // profile whose fields are all null, show the empty text instead.
                if (cardItems.size() > 0) {
                    ProfileInfoCard card = new ProfileInfoCard(appContext);
                    card.setItems(cardItems);
                    // The first load sets the card. On a refresh the view already holds one, so
                    // the new card goes through replaceCard instead.
                    if (infoCard.getCard() == null)
                        infoCard.setCard(card);
                    else
                        infoCard.replaceCard(card);
                    infoCard.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                } else {
                    infoCard.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
            } else {
                // A failed load shows the empty text, plus a toast when the result carries a
                // non-empty message.
                infoCard.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);

                if (result != null && result.message != null
                        && result.message.length() > 0)
                    Toast.makeText(ProfileFragment.this.getActivity(),
                            result.message, Toast.LENGTH_LONG).show();
            }

            // Runs on every outcome, so the progress bar never stays up after a load.
            fadeOutProgress();
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }
    }
}
