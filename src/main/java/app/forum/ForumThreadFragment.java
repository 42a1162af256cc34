/*
 * Shows one page of a forum topic in a WebView and routes taps in that page back to native code.
 * setupWebView builds a fresh web view, copies the session cookies into CookieManager and starts
 * PageLoadTask, which fetches the page's posts into the posts list off the main thread and renders
 * them as one HTML document. Handlers in that HTML call ForumJsInterface, which finds posts with
 * findPostById and opens menus, dialogs, activities or background tasks. Those tasks call
 * appContext.forumManager, then patch the cached ForumPost and its social block or ask the parent
 * ForumPagerFragment to reload. moduleId is read in onCreate, so it must be set before the
 * fragment is created.
 */
package app.forum;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import base.BaseActivity;
import com.wellaren.activity.ImageViewerActivity;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.WebBrowserActivity;
import com.wellaren.activity.forum.ForumNewConversationActivity;
import com.wellaren.activity.forum.ForumNewMessageActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumReplyPostActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.data.Forum;
import com.wellaren.view.MultiSwipeRefreshLayout;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ObservableWebView;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.github.clans.fab.FloatingActionButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.wellaren.R;
import common.DataResults;
import common.DataResults.ActionResult;
import common.DataResults.TopicActionResult;
import common.ThemeHelper;
import entity.InfoItem;
import util.DateFormatter;
import util.ErrorLogger;
import helper.LinkExtractor;
import model.ForumInfo;
import model.ForumPost;
import model.ForumSession;
import model.PostAttachment;
import model.PostAuthorLink;
import util.BackgroundTask;
import util.ColorUtils;
import util.ImageUrlResolver;
import util.MimeTypes;

import java.io.File;
import java.net.URI;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ForumThreadFragment extends Fragment implements ObservableScrollViewCallbacks, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Created when the fragment object is constructed, so it posts to the looper of the
     * constructing thread; onRefresh uses it to switch the refresh indicator off after a fixed
     * delay.
     */
    public final Handler mainHandler = new Handler();
    /**
     * Set in onCreate from the activity's application object; nearly every method reads it, so
     * none of them may run before onCreate.
     */
    public ApplicationContext appContext;
    /**
     * Key for the session lookup in onCreate, for the forum settings in PageLoadTask and for every
     * forumManager call; it is also passed to each started activity as ARG_MODULE_ID.
     */
    public Long moduleId;
    /**
     * Loaded by PageLoadTask the first time it is null and kept afterwards, so later reloads reuse
     * the same settings object.
     */
    public Forum forum;
    /**
     * Passed only as ARG_FORUM_ID to the reply activity; page loading uses the topic stored in
     * appContext.forumState instead.
     */
    public String forumId;
    /**
     * Passed as ARG_TOPIC_ID to the reply activity; PageLoadTask asks forumManager for the posts
     * of appContext.forumState.topic.topicId, not for this field.
     */
    public String topicId;
    /**
     * Zero-based page index: shown to the user as page + 1, used to number the posts, and saved
     * and restored under the key "position".
     */
    public int page;
    /**
     * Base URL for loadDataWithBaseURL. Relative links in the generated page resolve against it,
     * and shouldOverrideUrlLoading recognises taps on such links by this prefix.
     */
    public String baseUrl = "http://wellaren_base";
    /**
     * linkifyImages writes hrefs of the form marker///src; resolved against baseUrl, a tap yields
     * a URL starting with baseUrl + "/" + marker, which shouldOverrideUrlLoading sends to
     * ImageOpenTask.
     */
    public String imageMarker = "IMG_WELLAREN";
    public String commentMarker = "COMMENT_WELLAREN";
    /**
     * Posts per page: sent to getPosts, used to derive the page total from the topic's reply
     * count, and used to offset the displayed post numbers.
     */
    public int pageSize = 10;
    /**
     * These three defaults hold until PageLoadTask copies the forum's own settings over them:
     * inlineImagesEnabled decides whether images are wrapped in marker links, rtlEnabled adds
     * dir="rtl" to the html element, and openExternal picks the browser for plain http links.
     */
    public boolean inlineImagesEnabled = true;
    public boolean rtlEnabled = false;
    public boolean openExternal = true;
    /**
     * Replaced by PageLoadTask on each load from a background thread and null before the first
     * load; every post action reads it through findPostById, and the tasks change the ForumPost
     * objects in place.
     */
    public List<ForumPost> posts;
    /**
     * Ordered pairs of text code and image tag, built in onCreate; replaceSmileys applies them in
     * list order as case-sensitive substring replacements, which is why ":p" and ":P" are listed
     * separately.
     */
    public List<InfoItem> smileys;
    /**
     * Filled by setupWebView only when the session holds cookies; the image viewer intents receive
     * both values, and attachment downloads send cookieString as the Cookie header.
     */
    public String cookieDomain;
    public String cookieString;
    /**
     * Session for moduleId, fetched once in onCreate; it supplies the cookies and URL for the web
     * view and every permission check (signed in, like, thank, moderate, report, messaging).
     */
    public ForumSession forumSession;
    /**
     * The same object as appContext.forumState.topic; its ids and titles build post URLs, and its
     * isClosed flag blocks replying.
     */
    public ForumInfo forumInfo;
    /**
     * Computed in onViewCreated: true only for a signed-in session on a topic that is not closed.
     * While false the FAB stays gone and scroll handling never shows it.
     */
    public boolean canReply = false;
    /**
     * WebViews
     */
    public FrameLayout webContainer;
    /**
     * Recreated by every setupWebView call; the previous instance is removed from webContainer and
     * destroyed first.
     */
    public ObservableWebView webView;
    public TextView emptyView;
    /**
     * Pull-to-refresh container; its listener is this fragment, whose onRefresh rebuilds the web
     * view.
     */
    public MultiSwipeRefreshLayout swipeRefresh;
    /**
     * ProgressBar
     */
    public ProgressBar progressBar;
    /**
     * Floating Action Button
     */
    public FloatingActionButton fab;
    /**
     * Task
     */
    public Handler handler;
    /**
     * Holds the most recently started page load task.
     */
    public PageLoadTask pageTask;

    /**
     * Copies the post's text to the clipboard: Html.fromHtml turns the stored HTML into styled
     * text, so the tags are dropped. An unknown id returns silently; any failure, including a null
     * posts list, is logged.
     */
    private void copyPostContent(String postId) {
        try {
            ForumPost post = findPostById(postId);
            if (post == null) {
                return;
            }

            ClipboardManager clipboard = (ClipboardManager) appContext.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(Html.fromHtml(post.content));
            Toast.makeText(appContext, getString(R.string.text_forum_copied_to_clip_board), Toast.LENGTH_LONG).show();
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        } catch (Error er) {
            ErrorLogger.logError(er);
        }
    }

    /**
     * Exceptions, such as progressBar still being null before onViewCreated, are logged instead of
     * thrown, so the task callbacks that call this need no guard of their own.
     */
    private void hideProgress() {
        try {
            progressBar.setVisibility(View.GONE);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Does nothing while no web view has been created yet.
     */
    private void pauseWebView() {
        if (webView != null) {
            webView.onPause();
        }
    }

    /**
     * Builds and configures a new web view, syncs the session cookies, puts the view into
     * webContainer and starts PageLoadTask for it. It is the single load path used by
     * onViewCreated, onRefresh and onActivityResult, and it needs webContainer, emptyView,
     * progressBar, appContext and forumSession to be set beforehand.
     */
    private void setupWebView() {
        // a reload replaces the web view shown before, which is destroyed
        if (webView != null) {
            webContainer.removeView(webView);
            webView.destroy();
        }

        // initialize web view
        webView = new ObservableWebView(getActivity());
        // Scroll gestures report to this fragment, whose onUpOrCancelMotionEvent hides or shows
        // the toolbar and the FAB.
        webView.setScrollViewCallbacks(this);
        // The web view background and the empty-view text color are taken from the dark or light
        // theme colors.
        if (appContext.themeSettings.isDarkTheme()) {
            webView.setBackgroundColor(getResources().getColor(R.color.dark_primary_bg));
            emptyView.setTextColor(getResources().getColor(R.color.dark_primary_text));
        } else {
            webView.setBackgroundColor(getResources().getColor(R.color.light_primary_bg));
            emptyView.setTextColor(getResources().getColor(R.color.light_primary_text));
        }

        webView.setFocusableInTouchMode(true);
        webView.setFocusable(true);
        // The vertical scrollbar starts hidden and the touch listener below turns it on at the
        // first touch; returning false leaves the touch itself for the web view to handle.
        webView.setVerticalScrollBarEnabled(false);
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                if (!webView.isVerticalScrollBarEnabled()) {
                    webView.setVerticalScrollBarEnabled(true);
                }
                return false;
            }
        });
        webView.getSettings().setDomStorageEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);
        // This client decides what each tapped link does; see shouldOverrideUrlLoading.
        webView.setWebViewClient(new ArticleWebViewClient((BaseActivity) getActivity()));
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // The name registered here must match the object name used in the javascript: handlers
        // that buildSocialHtml and PageLoadTask write into the page, or those calls find no
        // object.
        webView.addJavascriptInterface(new ForumJsInterface(getActivity()), "WellaRen");
        // Downloads started inside the page are not fetched here; the URL is handed to whichever
        // app handles ACTION_VIEW for it.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });

        // Form data and passwords are not stored, and plugins, popup windows, zoom, wide viewport
        // and geolocation are switched off, while JavaScript stays on because every handler in the
        // page calls the bridge.
        WebSettings settings = webView.getSettings();
        settings.setSaveFormData(false);
        settings.setSavePassword(false);

        // user agent
        settings.setUserAgentString(appContext.userAgent);

        // use javascript
        settings.setJavaScriptEnabled(true);
        settings.setPluginState(WebSettings.PluginState.OFF);

        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);

        settings.setSupportZoom(false);
        settings.setUseWideViewPort(false);
        settings.setLoadWithOverviewMode(false);
        settings.setGeolocationEnabled(false);

        try {
            File appCacheDir = getActivity().getApplicationContext().getExternalCacheDir();
            if (appCacheDir == null) {
                appCacheDir = getActivity().getApplicationContext().getCacheDir();
            }

            new File(appCacheDir, "http");

            settings.setAllowFileAccess(true);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }

        settings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // update cookies
        try {
            // Runs only when the session holds cookies; otherwise cookieDomain and cookieString
            // keep whatever values they had before.
            if (forumSession.cookies != null && forumSession.cookies.size() > 0) {
                // get host
                String url = forumSession.url;
                URI uri = new URI(url);
                String domain = uri.getHost();
                if (domain.startsWith("www.")) {
                    domain = domain.substring(4);
                }

                // set as class member to use later
                cookieDomain = domain;
                cookieString = "";

                // get cookie strings
                for (Map.Entry<String, String> e : forumSession.cookies.entrySet()) {
                    // Each pair is appended as key=value followed by a separator, so two cookies
                    // a=1 and b=2 give "a=1; b=2; " in the map's iteration order.
                    cookieString += e.getKey() + "=" + e.getValue() + "; ";
                }

                // sync
                CookieSyncManager.createInstance(getActivity());
                CookieManager cookieManager = CookieManager.getInstance();
                // Third-party cookies are allowed for this web view, so resources from other hosts
                // can carry cookies as well.
                cookieManager.setAcceptThirdPartyCookies(webView, true);

                cookieManager.setCookie(domain, cookieString);
                CookieSyncManager.getInstance().sync();
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }

        // add the webview
        webContainer.removeAllViews();
        webContainer.addView(webView);

        // load the html
        pageTask = new PageLoadTask(webView);
        pageTask.execute(new Void[0]);
    }

    /**
     * Opens the reply editor quoting this post. It is started through the parent fragment with
     * request code 6, so the result reaches the parent's onActivityResult, not this fragment's.
     */
    private void startReplyWithQuote(String postId) {
        try {
            ForumPost post = findPostById(postId);
            if (post == null) {
                return;
            }

            Intent intent = new Intent(appContext, ForumReplyPostActivity.class);
            intent.putExtra("ARG_MODULE_ID", moduleId);
            intent.putExtra("ARG_FORUM_ID", forumId);
            intent.putExtra("ARG_TOPIC_ID", topicId);
            intent.putExtra("ARG_POST_ID", postId);
            getParentFragment().startActivityForResult(intent, 6);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        } catch (Error er) {
            ErrorLogger.logError(er);
        }
    }

    private void resumeWebView() {
        if (webView != null) {
            webView.onResume();
        }
    }

    private void showProgress() {
        try {
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Opens the profile of the post's author, passing both the author name and id.
     */
    private void openAuthorProfile(String postId) {
        try {
            ForumPost post = findPostById(postId);
            if (post == null) {
                return;
            }

            Intent intent = new Intent(appContext, ForumProfileActivity.class);
            intent.putExtra("ARG_MODULE_ID", moduleId);
            intent.putExtra("ARG_USER_NAME", post.authorName);
            intent.putExtra("ARG_USER_ID", post.authorId);
            startActivity(intent);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        } catch (Error er) {
            ErrorLogger.logError(er);
        }
    }

    /**
     * Copies the post's web URL, not its text: DataResults.getPostUrl builds it from the session
     * and the topic ids and titles in forumInfo. Unknown ids return silently.
     */
    public final void copyPostAsText(String postId) {
        try {
            ForumPost post = this.findPostById(postId);
            if (post == null) {
                return;
            }

            String url = DataResults.getPostUrl(this.forumSession, postId, this.forumInfo.topicId, this.forumInfo.title, this.forumInfo.forumId, this.forumInfo.forumTitle);
            ClipboardManager clipboard = (ClipboardManager) this.appContext.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(url);
            Toast.makeText(this.appContext, this.getString(R.string.text_forum_copied_to_clip_board), Toast.LENGTH_LONG).show();
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        } catch (Error er) {
            ErrorLogger.logError(er);
        }

    }

    /**
     * Opens the reply editor in edit mode for this post, again through the parent fragment with
     * request code 6; the only difference from startReplyWithQuote is the ARG_IS_EDIT_MODE flag.
     */
    public final void startReplyEdit(String postId) {
        try {
            ForumPost post = findPostById(postId);
            if (post == null) {
                return;
            }

            Intent intent = new Intent(appContext, ForumReplyPostActivity.class);
            intent.putExtra("ARG_MODULE_ID", moduleId);
            intent.putExtra("ARG_FORUM_ID", forumId);
            intent.putExtra("ARG_TOPIC_ID", topicId);
            intent.putExtra("ARG_POST_ID", postId);
            intent.putExtra("ARG_IS_EDIT_MODE", true);
            getParentFragment().startActivityForResult(intent, 6);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        } catch (Error er) {
            ErrorLogger.logError(er);
        }
    }

    /**
     * Reads the actionBarSize attribute through the activity's styled attributes and returns it in
     * pixels, or -1 when the attribute has no value. The TypedArray is recycled before returning.
     */
    public int getActionBarHeight() {
        // Calculate ActionBar height
        TypedValue tv = new TypedValue();
        int[] abSzAttr = new int[]{R.attr.actionBarSize};
        TypedArray a = getActivity().obtainStyledAttributes(tv.data, abSzAttr);
        int actionBarSize = a.getDimensionPixelSize(0, -1);
        a.recycle();
        return actionBarSize;
    }

    /**
     * Returns the inner markup of a post's social block: a likes line when likeCount > 0 and a
     * thanks line when thankCount > 0, each with a red icon if the current user has liked or
     * thanked and a gray one otherwise. Both counts 0 give an empty string; likeCount 3 with
     * thankCount 0 gives a social_body div holding only the likes line. It serves both the page
     * build and updatePostUi, so its output must stay usable as the argument of the updateUI call.
     */
    public final String buildSocialHtml(ForumPost post) {
        toElementId(post.id);

        // likes
        String socialLikesText = null;
        if (post.likeCount > 0) {
            String tag;
            if (post.isLiked) {
                // The post id is wrapped in &quot; entities so the onclick attribute, delimited by
                // double quotes, stays intact; a tap calls viewPostLikes on the bridge, and the
                // thanks lines below call viewPostThanks the same way.
                tag = "<div class=\"social_line\" onclick=\"javascript:WellaRen.viewPostLikes(&quot;" + post.id + "&quot;);\"><img src=\"file:///android_asset/html/forum/ic_like_red.webp\" class=\"social_img\"><div class=\"social_txt\">" + String.format(getString(R.string.text_forum_x_likes), post.likeCount) + "</div></div>";
            } else {
                tag = "<div class=\"social_line\" onclick=\"javascript:WellaRen.viewPostLikes(&quot;" + post.id + "&quot;);\"><img src=\"file:///android_asset/html/forum/ic_like_gray.webp\" class=\"social_img\"><div class=\"social_txt\">" + String.format(getString(R.string.text_forum_x_likes), post.likeCount) + "</div></div>";
            }

            socialLikesText = tag;
        }

        // thanks
        String socialThanksText = null;
        if (post.thankCount > 0) {
            String tag;
            if (post.isThanked) {
                tag = "<div class=\"social_line\" onclick=\"javascript:WellaRen.viewPostThanks(&quot;" + post.id + "&quot;);\"><img src=\"file:///android_asset/html/forum/ic_like_red.webp\" class=\"social_img\"><div class=\"social_txt\">" + String.format(getString(R.string.text_forum_x_thanks), post.thankCount) + "</div></div>";
            } else {
                tag = "<div class=\"social_line\" onclick=\"javascript:WellaRen.viewPostThanks(&quot;" + post.id + "&quot;);\"><img src=\"file:///android_asset/html/forum/ic_like_gray.webp\" class=\"social_img\"><div class=\"social_txt\">" + String.format(getString(R.string.text_forum_x_thanks), post.thankCount) + "</div></div>";
            }
            socialThanksText = tag;
        }

        // build body
        String result = "";
        if (socialLikesText != null || socialThanksText != null) {
            if (socialLikesText != null && socialThanksText != null) {
                result = "<div class=\"social_body\">" + socialLikesText + socialThanksText + "</div>";
            } else if (socialLikesText != null && socialThanksText == null) {
                result = "<div class=\"social_body\">" + socialLikesText + "</div>";
            } else if (socialLikesText == null && socialThanksText != null) {
                result = "<div class=\"social_body\">" + socialThanksText + "</div>";
            }
        }

        return result;
    }

    /**
     * Builds the DOM id of a post's social_frame div; PageLoadTask writes it and updatePostUi
     * addresses the same element, so both go through this method.
     */
    public final String toElementId(String name) {
        return "ui_" + name;
    }

    /**
     * Linear search returning the first post whose id equals postId, or null. Posts with a null id
     * never match. It iterates posts directly, so it throws when called before the first page
     * load; callers wrapped in try/catch log that.
     */
    public final ForumPost findPostById(String postId) {
        for (ForumPost post : posts) {
            if (post.id != null && post.id.equals(postId)) {
                return post;
            }
        }

        return null;
    }

    /**
     * Moderation menu opened from the context menu's moderate item. Only the DELETE action is
     * added here, and only when post.canDelete; its label reads undelete for a post already marked
     * deleted. Choosing it leads to confirmPostAction. With canDelete false the dialog opens with
     * no items.
     */
    public final void showPostMenu(final String postId) {
        ForumPost post = findPostById(postId);
        if (post == null) {
            return;
        }

        // actions and names are parallel lists: the label at index i in the dialog corresponds to
        // the action at index i in onClick.
        final List<String> actions = new ArrayList<String>();
        final List<String> names = new ArrayList<String>();

        // delete / undelete
        if (post.isDeleted) {
            if (post.canDelete) {
                names.add(getResources().getString(R.string.text_menu_undelete));
                actions.add("DELETE");
            }
        } else {
            if (post.canDelete) {
                names.add(getResources().getString(R.string.text_forum_delete));
                actions.add("DELETE");
            }
        }

        // convert array list to array
        String[] contextMenuItems = new String[names.size()];
        names.toArray(contextMenuItems);

        // show dialog
        new MaterialAlertDialogBuilder(getActivity()).setItems(contextMenuItems, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int pos) {
                final String action = actions.get(pos);
                if (action.equals("APPROVE")) {
                    onPostEditedNoop(postId);
                } else if (action.equals("DELETE")) {
                    confirmPostAction(postId);
                } else if (action.equals("EDIT_TITLE")) {
                    showEditDialog(postId);
                } else if (action.equals("EDIT_POST")) {
                    onPostMovedNoop(postId);
                } else if (action.equals("MOVE")) {
                    onPostDeletedNoop(postId);
                }

                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Asks PackageManager whether any activity resolves ACTION_VIEW for the URL; used before
     * handing video watch links to another app.
     */
    public boolean isIntentHandled(Context context, String url) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        final PackageManager packageManager = context.getPackageManager();
        final ResolveInfo resolveInfo = packageManager.resolveActivity(intent, 0);
        return resolveInfo != null;
    }

    /**
     * Likes the post: LikePostTask is started from a runnable posted to the main looper, so the
     * task begins on the main thread whichever thread calls this.
     */
    public final void loadPostInBackground(final String postId) {
        try {
            // like in background
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    LikePostTask task = new LikePostTask(postId);
                    task.execute(new Void[0]);
                }
            });
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        } catch (Error er) {
            ErrorLogger.logError(er);
        }
    }

    public final void onPostEditedNoop(String postId) {
    }

    /**
     * Asks for confirmation before DeletePostTask runs. The dialog title and message follow
     * post.isDeleted, and both buttons share one PostActionDialogListener, which starts the task
     * only for the positive button. An unknown id leaves post null; the resulting exception is
     * logged and no dialog opens.
     */
    public final void confirmPostAction(String postId) {
        try {
            ForumPost post = findPostById(postId);

            DialogInterface.OnClickListener dialogClickListener = new PostActionDialogListener(post);
            if (post.isDeleted) {
                new MaterialAlertDialogBuilder(getActivity()).setTitle(R.string.text_post_undelete_title).setMessage(R.string.text_post_confirm_undelete).setPositiveButton(getString(R.string.ok), dialogClickListener).setNegativeButton(getString(R.string.cancel), dialogClickListener).show();
            } else {
                new MaterialAlertDialogBuilder(getActivity()).setTitle(R.string.text_post_delete_title).setMessage(R.string.text_post_confirm_delete).setPositiveButton(getString(R.string.ok), dialogClickListener).setNegativeButton(getString(R.string.cancel), dialogClickListener).show();
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    public final void onPostMovedNoop(String postId) {
    }

    /**
     * Posts a ShowRenameDialogRunnable for this post to the main looper; post may be null for an
     * unknown id and is passed on as it is.
     */
    public final void showEditDialog(String postId) {
        try {
            ForumPost post = findPostById(postId);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new ShowRenameDialogRunnable(ForumThreadFragment.this, postId, post));
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        } catch (Error er) {
            ErrorLogger.logError(er);
        }
    }

    public final void onPostDeletedNoop(String postId) {
    }

    /**
     * Opens the post's web URL, built as in copyPostAsText, in whichever app handles ACTION_VIEW;
     * a failure to start it is logged.
     */
    public final void openPostUrl(String postId) {
        try {
            ForumPost post = findPostById(postId);
            if (post == null) {
                return;
            }

            String url = DataResults.getPostUrl(forumSession, postId, forumInfo.topicId, forumInfo.title, forumInfo.forumId,
                    forumInfo.forumTitle);

            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        } catch (Error er) {
            ErrorLogger.logError(er);
        }
    }

    /**
     * Reached from the report menu item; posts a ShowInputDialogRunnable for this post id to the
     * main looper.
     */
    public final void reloadPost(final String postId) {
        try {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new ShowInputDialogRunnable(ForumThreadFragment.this, postId));
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        } catch (Error er) {
            ErrorLogger.logError(er);
        }
    }

    /**
     * Starts a message to the post's author. A signed-out session goes to the sign-in screen
     * instead. Sessions that support conversations open the new-conversation screen with request
     * code 8, others the new-message screen with code 5; both start from this fragment, not from
     * the parent.
     */
    public final void openConversation(String postId) {
        ForumPost post = findPostById(postId);
        if (post == null) {
            return;
        }

        if (!forumSession.isSignedIn()) {
            Intent intent = new Intent(appContext, ForumSignInActivity.class);
            intent.putExtra("ARG_MODULE_ID", moduleId);
            appContext.startActivity(intent);
            return;
        }

        if (!forumSession.isSignedIn()) {
            Intent intent = new Intent(appContext, ForumSignInActivity.class);
            intent.putExtra("ARG_MODULE_ID", moduleId);
            appContext.startActivity(intent);
            return;
        }

        if (forumSession.supportsConversation()) {
            // start activity
            Intent intent = new Intent(appContext, ForumNewConversationActivity.class);
            intent.putExtra("ARG_MODULE_ID", moduleId);
            intent.putExtra("ARG_USER_NAME", post.authorName);
            startActivityForResult(intent, 8);
        } else {
            // start activity
            Intent intent = new Intent(appContext, ForumNewMessageActivity.class);
            intent.putExtra("ARG_MODULE_ID", moduleId);
            intent.putExtra("ARG_USER_NAME", post.authorName);
            startActivityForResult(intent, 5);
        }
    }

    /**
     * Plain setters whose values are read later: moduleId already in onCreate, forumId and topicId
     * when intents are built, page and pageSize when PageLoadTask runs.
     */
    public void setForumId(String forumId) {
        this.forumId = forumId;
    }

    public void setModuleId(Long moduleId) {
        this.moduleId = moduleId;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public void setTopicId(String topicId) {
        this.topicId = topicId;
    }

    /**
     * Shares the post as plain text through the system chooser. The subject is the topic title;
     * the body is the topic title, a blank line, the post URL, a blank line and the post text with
     * its HTML converted by Html.fromHtml.
     */
    public final void sharePost(String postId) {
        try {
            ForumPost post = findPostById(postId);
            if (post == null) {
                return;
            }

            String url = DataResults.getPostUrl(forumSession, postId, forumInfo.topicId, forumInfo.title, forumInfo.forumId,
                    forumInfo.forumTitle);

            Intent sharingIntent = new Intent();
            sharingIntent.setAction(Intent.ACTION_SEND);
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, forumInfo.title);
            String body = forumInfo.title + "\n\n" + url + "\n\n" + Html.fromHtml(post.content);
            sharingIntent.putExtra(Intent.EXTRA_TEXT, body);
            sharingIntent.setType("text/plain");
            startActivity(Intent.createChooser(sharingIntent, getString(R.string.text_share)));
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        } catch (Error er) {
            ErrorLogger.logError(er);
        }
    }

    /**
     * Thanks the post by starting ThankPostTask from the main looper, the same way
     * loadPostInBackground starts a like.
     */
    public final void thankPostAsync(final String postId) {
        try {
            // thank in background
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ThankPostTask task = new ThankPostTask(postId);
                    task.execute(new Void[0]);
                }
            });
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        } catch (Error er) {
            ErrorLogger.logError(er);
        }
    }

    /**
     * Wraps each img tag with a quoted src in a link to marker///src followed by a br tag, so a
     * tap on an image becomes a URL shouldOverrideUrlLoading can recognise. With marker M, an img
     * tag whose src is a.png ends up unchanged inside a link whose href is M///a.png. Any
     * exception is logged and the html is returned unchanged.
     */
    public String linkifyImages(String html, final String marker) {
        try {
            // wrap each image in a link carrying the marker
            String patString = "<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>";
            StringBuffer sb = new StringBuffer();
            Pattern p = Pattern.compile(patString);
            Matcher m = p.matcher(html);
            while (m.find()) {
                String name = m.group(0);
                // appendReplacement copies the text before the match followed by the replacement,
                // and appendTail adds everything after the last match.
                m.appendReplacement(sb, "<a href=\"" + marker + "///" + m.group(1) + "\">" + name + "</a><br>");
            }

            m.appendTail(sb);
            String res = sb.toString();
            return res;
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }

        return html;
    }

    /**
     * Replaces every occurrence of each smiley code with its image tag in list order, as plain
     * case-sensitive substring replacement over the whole HTML, attribute values included. An
     * exception, such as a null html, is logged and html is returned as it stood at that point.
     */
    public String replaceSmileys(String html) {
        try {
            // replace smileys if defined
            for (InfoItem smiley : smileys) {
                html = html.replace(smiley.key, smiley.value);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }

        return html;
    }

    /**
     * Unlikes the post: UnlikePostTask is started from the main looper, mirroring
     * loadPostInBackground.
     */
    public final void loadPostAsync(final String postId) {
        try {
            // unlike in background
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    UnlikePostTask task = new UnlikePostTask(postId);
                    task.execute(new Void[0]);
                }
            });
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        } catch (Error er) {
            ErrorLogger.logError(er);
        }
    }

    /**
     * Refreshes one post's social block without reloading the page. On the web view's thread it
     * runs updateUI in the page with the post's element id and freshly built social HTML, both
     * inside single-quoted JavaScript strings. Nothing happens while no web view exists.
     */
    public final void updatePostUi(String postId) {
        final ForumPost post = findPostById(postId);

        if (webView != null) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl("javascript:updateUI('" + toElementId(postId) + "', '" + buildSocialHtml(post) + "')");
                }
            });
        }
    }

    /**
     * Lists the users who liked the post; choosing one opens that user's profile. It returns early
     * when the post is unknown or has no like entries. The title uses likeCount, which can differ
     * from the number of entries listed.
     */
    public final void showLikers(String postId) {
        try {
            ForumPost post = findPostById(postId);
            if (post == null || post.likes == null || post.likes.size() == 0) {
                return;
            }

            // Parallel lists: the dialog position pos picks the name and user id at the same
            // index.
            final List<String> names = new ArrayList<String>();
            final List<String> userIds = new ArrayList<String>();
            for (PostAuthorLink likePost : post.likes) {
                names.add(likePost.userName);
                userIds.add(likePost.userId);
            }

            String[] contextMenuItems = new String[names.size()];
            names.toArray(contextMenuItems);

            new MaterialAlertDialogBuilder(getActivity()).setTitle(String.format(getString(R.string.text_forum_x_likes), post.likeCount)).setCancelable(true).setItems(contextMenuItems, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int pos) {
                    try {
                        // get author
                        String userId = userIds.get(pos);
                        String name = names.get(pos);

                        // start intent
                        Intent intent = new Intent(appContext, ForumProfileActivity.class);
                        intent.putExtra("ARG_MODULE_ID", moduleId);
                        intent.putExtra("ARG_USER_NAME", name);
                        intent.putExtra("ARG_USER_ID", userId);
                        startActivity(intent);
                    } catch (Exception ex) {
                        ErrorLogger.logException(ex);
                    } catch (Error er) {
                        ErrorLogger.logError(er);
                    }
                }
            }).show();
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        } catch (Error er) {
            ErrorLogger.logError(er);
        }
    }

    /**
     * Implementation for SwipeRefreshLayout
     */
    @Override
    public void onRefresh() {
        // stop the refresh indicator
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        }, 1000);

        // reload
        this.setupWebView();
    }

    /**
     * Same as showLikers, but for the post's thanks entries and thankCount.
     */
    public final void showThanksers(String postId) {
        try {
            ForumPost post = findPostById(postId);
            if (post == null || post.thanks == null || post.thanks.size() == 0) {
                return;
            }

            final List<String> names = new ArrayList<String>();
            final List<String> userIds = new ArrayList<String>();
            for (PostAuthorLink postAuthorLink : post.thanks) {
                names.add(postAuthorLink.userName);
                userIds.add(postAuthorLink.userId);
            }

            String[] contextMenuItems = new String[names.size()];
            names.toArray(contextMenuItems);

            new MaterialAlertDialogBuilder(getActivity()).setTitle(String.format(getString(R.string.text_forum_x_thanks), post.thankCount)).setCancelable(true).setItems(contextMenuItems, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int pos) {
                    try {
                        // get author
                        String userId = userIds.get(pos);
                        String name = names.get(pos);

                        // start intent
                        Intent intent = new Intent(appContext, ForumProfileActivity.class);
                        intent.putExtra("ARG_MODULE_ID", moduleId);
                        intent.putExtra("ARG_USER_NAME", name);
                        intent.putExtra("ARG_USER_ID", userId);
                        startActivity(intent);
                    } catch (Exception ex) {
                        ErrorLogger.logException(ex);
                    } catch (Error er) {
                        ErrorLogger.logError(er);
                    }
                }
            }).show();
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        } catch (Error er) {
            ErrorLogger.logError(er);
        }
    }

    /**
     * Fragment handlers
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // restore
        try {
            if (savedInstanceState != null) {
                if (webView != null) {
                    webView.restoreState(savedInstanceState);
                }
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0
                && resultCode == 1) {
            this.setupWebView();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        try {
            if (item.getItemId() == R.id.menu_forum_topic_copy) {
                return true;
            }

            return super.onContextItemSelected(item);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // get page number
        if (savedInstanceState != null && savedInstanceState.containsKey("position")) {
            // Saved under "position" by onSaveInstanceState; defaults to 0 when the key holds no
            // int.
            page = savedInstanceState.getInt("position", 0);
        }

        // get context
        this.appContext = (ApplicationContext) getActivity().getApplicationContext();

        // get forum session
        this.forumSession = this.appContext.forumManager.getSession(this.moduleId);
        this.forumInfo = this.appContext.forumState.topic;

        // get handler
        this.handler = new Handler();

        // build smileys
        smileys = new ArrayList<InfoItem>();
        // Each entry pairs a text code with a transparent image whose CSS classes select the
        // sprite; ";)" and ";-)", ":p" and ":P", and ":D" and ":d" share a sprite class.
        smileys.add(new InfoItem(":)", "<img src=\"file:///android_asset/html/forum/clear.webp\" class=\"mceSmilieSprite mceSmilie1\" >"));
        smileys.add(new InfoItem(";)", "<img src=\"file:///android_asset/html/forum/clear.webp\" class=\"mceSmilieSprite mceSmilie2\" >"));
        smileys.add(new InfoItem(";-)", "<img src=\"file:///android_asset/html/forum/clear.webp\" class=\"mceSmilieSprite mceSmilie2\" >"));
        smileys.add(new InfoItem(":(", "<img src=\"file:///android_asset/html/forum/clear.webp\" class=\"mceSmilieSprite mceSmilie3\" >"));
        smileys.add(new InfoItem(":mad:", "<img src=\"file:///android_asset/html/forum/clear.webp\" class=\"mceSmilieSprite mceSmilie4\" >"));
        smileys.add(new InfoItem(":confused:", "<img src=\"file:///android_asset/html/forum/clear.webp\" class=\"mceSmilieSprite mceSmilie5\" >"));
        smileys.add(new InfoItem(":cool:", "<img src=\"file:///android_asset/html/forum/clear.webp\" class=\"mceSmilieSprite mceSmilie6\" >"));
        smileys.add(new InfoItem(":p", "<img src=\"file:///android_asset/html/forum/clear.webp\" class=\"mceSmilieSprite mceSmilie7\" >"));
        smileys.add(new InfoItem(":P", "<img src=\"file:///android_asset/html/forum/clear.webp\" class=\"mceSmilieSprite mceSmilie7\" >"));
        smileys.add(new InfoItem(":D", "<img src=\"file:///android_asset/html/forum/clear.webp\" class=\"mceSmilieSprite mceSmilie8\" >"));
        smileys.add(new InfoItem(":d", "<img src=\"file:///android_asset/html/forum/clear.webp\" class=\"mceSmilieSprite mceSmilie8\" >"));
        smileys.add(new InfoItem(":eek:", "<img src=\"file:///android_asset/html/forum/clear.webp\" class=\"mceSmilieSprite mceSmilie9\" >"));
        smileys.add(new InfoItem(":oops:", "<img src=\"file:///android_asset/html/forum/clear.webp\" class=\"mceSmilieSprite mceSmilie10\" >"));
        smileys.add(new InfoItem("o_O", "<img src=\"file:///android_asset/html/forum/clear.webp\" class=\"mceSmilieSprite mceSmilie12\" >"));

        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates the topic context menu whose copy item onContextItemSelected consumes.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        try {
            // create context menu
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            getActivity().getMenuInflater().inflate(R.menu.menu_forum_topic_context, menu);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the view is not attached here; the fragment manager adds
        // it to the container.
        return inflater.inflate(R.layout.fragment_forum_thread, null);
    }

    @Override
    public void onDestroy() {
        // The last web view is destroyed together with the fragment so it releases its resources.
        super.onDestroy();
        if (webView != null) {
            webView.destroy();
        }
    }

    @Override
    public void onDownMotionEvent() {

    }

    @Override
    public void onPause() {
        super.onPause();
        pauseWebView();
    }

    @Override
    public void onResume() {
        // The activity theme is reapplied before the web view resumes, and the fragment's menu is
        // made visible afterwards.
        ThemeHelper.apply(getActivity());

        resumeWebView();
        super.onResume();

        setMenuVisibility(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the page index under the key onCreate reads, plus the web view's navigation state.
        super.onSaveInstanceState(outState);
        outState.putInt("position", page);

        if (webView != null) {
            webView.saveState(outState);
        }
    }

    /**
     * Callbacks
     */
    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
    }

    /**
     * At the end of a gesture, UP hides the toolbar and the FAB and DOWN shows them again. The
     * toolbar and player controller are touched only inside MainActivity, and the FAB only while
     * canReply is true. The visibility checks make repeated gestures in the same direction do
     * nothing.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        if (scrollState == ScrollState.UP) {
            if (getActivity() instanceof MainActivity) {
                MainActivity activity = (MainActivity) getActivity();
                if (activity.isToolbarShown()) {
                    activity.hideToolbar(null);
                    appContext.playerController.onScrollUp();
                }
            }

            if (this.canReply && !fab.isHidden()) {
                fab.hide(true);
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (getActivity() instanceof MainActivity) {
                MainActivity activity = (MainActivity) getActivity();
                if (!activity.isToolbarShown()) {
                    activity.showToolbar(null);
                    appContext.playerController.onScrollDown();
                }
            }

            if (this.canReply && fab.isHidden()) {
                fab.show(true);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        try {
            // find swipe refresh
            swipeRefresh = (MultiSwipeRefreshLayout) view.findViewById(R.id.fragment_swipe_refresh_container);
            swipeRefresh.setOnRefreshListener(this);
            swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);
            int start = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
            int progressBarStartMargin = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin_mid);
            int actionBarSize = getActionBarHeight();
            // The refresh indicator starts and ends below the action bar: with a 32 px margin, a
            // 48 px mid margin and a 112 px action bar it moves from 144 px to 160 px.
            swipeRefresh.setProgressViewOffset(false, start + actionBarSize, progressBarStartMargin + actionBarSize);

            // Only the empty text view is registered as a swipeable child of the refresh
            // container.
            swipeRefresh.setSwipeableChildren(R.id.fragment_content_textview);
            emptyView = (TextView) view.findViewById(R.id.fragment_content_textview);
            // The empty view starts hidden; PageLoadTask shows it when a load yields no page.
            emptyView.setVisibility(View.GONE);

            // initialize web view
            final ViewGroup viewContainer = (ViewGroup) view;

            // if webview isn't null, clean up
            if (webView != null) {
                // A web view left from an earlier view of this fragment is paused, stopped and
                // destroyed before a new one is built.
                pauseWebView();
                webView.stopLoading();
                webView.destroy();
            }

            // get progress bar
            progressBar = (ProgressBar) view.findViewById(R.id.pb_loading2);

            // initialize FAB
            fab = (FloatingActionButton) view.findViewById(R.id.fab);

            try {
                // set color
                fab.setColorNormal(Color.parseColor(appContext.themeSettings.getTheme().FloatActionButtonBgColor));
                fab.setColorPressed(ColorUtils.darken(Color.parseColor(appContext.themeSettings.getTheme().FloatActionButtonBgColor), 0.2));
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }

            // A signed-out session goes to sign-in; otherwise the reply editor for the topic opens
            // through the parent fragment with request code 6, like replies started from the post
            // menu.
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // if not signed-in, authenticate
                    if (!forumSession.isSignedIn()) {
                        // start activity
                        Intent intent = new Intent(appContext, ForumSignInActivity.class);
                        intent.putExtra("ARG_MODULE_ID", moduleId);
                        appContext.startActivity(intent);
                        return;
                    }

                    // activity for result
                    Intent intent = new Intent(appContext, ForumReplyPostActivity.class);
                    intent.putExtra("ARG_MODULE_ID", moduleId);
                    intent.putExtra("ARG_FORUM_ID", forumId);
                    intent.putExtra("ARG_TOPIC_ID", topicId);
                    getParentFragment().startActivityForResult(intent, 6);
                    return;
                }
            });

            // Replying needs a signed-in session and a topic that is not closed; either condition
            // failing leaves canReply false.
            if (!forumSession.isSignedIn()) {
                this.canReply = false;
            } else if (forumInfo.isClosed) {
                this.canReply = false;
            } else {
                this.canReply = true;
            }

            // show or hide fab
            if (canReply) {
                // show(false) and hide(false) switch the FAB without animation.
                fab.setVisibility(View.VISIBLE);
                fab.show(false);
            } else {
                fab.setVisibility(View.GONE);
                fab.hide(false);
            }

            // find web container
            webContainer = (FrameLayout) view.findViewById(R.id.web_container);

            // get cookies, load webview
            setupWebView();
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }

        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * JavaScript interface
     */
    public class ForumJsInterface {
        public Context context;

        public ForumJsInterface(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public String getDisplayTheme() {
            // Returns the theme's primary background color string to the page.
            return appContext.themeSettings.getTheme().PrimaryBgColor;
        }

        @JavascriptInterface
        public void goToPageFirst() {
            // Posting with zero delay runs the navigation on the main thread at its next turn. The
            // parent is cast to ForumPagerFragment, so this fragment must be hosted by one;
            // goToPageLast, goToPageNext, goToPagePrev and showGoToPage follow the same pattern.
            Runnable run = new Runnable() {
                @Override
                public void run() {
                    ForumPagerFragment pf = (ForumPagerFragment) getParentFragment();
                    pf.goToFirstPage();
                }
            };

            handler.postDelayed(run, 0);
        }

        @JavascriptInterface
        public void goToPageLast() {
            Runnable run = new Runnable() {
                @Override
                public void run() {
                    ForumPagerFragment pf = (ForumPagerFragment) getParentFragment();
                    pf.goToLastPage();
                }
            };

            handler.postDelayed(run, 0);
        }

        @JavascriptInterface
        public void goToPageNext() {
            Runnable run = new Runnable() {
                @Override
                public void run() {
                    ForumPagerFragment pf = (ForumPagerFragment) getParentFragment();
                    pf.goToNextPage();
                }
            };

            handler.postDelayed(run, 0);
        }

        @JavascriptInterface
        public void goToPagePrev() {
            Runnable run = new Runnable() {
                @Override
                public void run() {
                    ForumPagerFragment pf = (ForumPagerFragment) getParentFragment();
                    pf.goToPrevPage();
                }
            };

            handler.postDelayed(run, 0);
        }

        @JavascriptInterface
        public void invokeContextMenu(final String postId) {
            try {
                // get post
                ForumPost post = findPostById(postId);
                if (post == null) {
                    return;
                }

                // actions we can do
                final List<String> actions = new ArrayList<String>();
                final List<String> names = new ArrayList<String>();

                // reply with quote
                if (!forumInfo.isClosed && forumSession.isSignedIn()) {
                    names.add(getResources().getString(R.string.text_forum_reply_with_quote));
                    actions.add("REPLY_WITH_QUOTE");
                }

                // edit post
                if (post.canEdit && !forumInfo.isClosed && forumSession.isSignedIn()) {
                    // Edit is offered when the author id equals the signed-in user's id, or
                    // failing that when the author name equals the user name.
                    if (post.authorId != null && post.authorId.equals(forumSession.user.userId)) {
                        // author matches by user id
                        names.add(getResources().getString(R.string.text_edit_post));
                        actions.add("EDIT_POST");
                    } else if (post.authorName != null && post.authorName.equals(forumSession.user.userName)) {
                        // author matches by user name
                        names.add(getResources().getString(R.string.text_edit_post));
                        actions.add("EDIT_POST");
                    }
                }

                if (forumSession.canLike()) {
                    // like
                    if (post.canLike) {
                        // A liked post offers unlike in place of like; a thanked post offers no
                        // thanks item at all.
                        if (!post.isLiked) {
                            names.add(getResources().getString(R.string.text_forum_post_like));
                            actions.add("LIKE_POST");
                        } else {
                            names.add(getResources().getString(R.string.text_forum_post_unlike));
                            actions.add("UNLIKE_POST");
                        }
                    }
                }

                if (forumSession.canThank()) {
                    // thank
                    if (post.canThank) {
                        if (!post.isThanked) {
                            names.add(getResources().getString(R.string.text_forum_post_thanks));
                            actions.add("THANK");
                        }
                    }
                }

                // mod actions
                if (forumSession.canModerate()) {
                    // One moderate item stands for all four moderator flags; showPostMenu then
                    // decides which actions to list.
                    if (post.canRename || post.canDelete || post.canApprove || post.canMove) {
                        names.add(getResources().getString(R.string.text_forum_post_moderate));
                        actions.add("MODERATE");
                    }
                }

                // share
                names.add(getResources().getString(R.string.text_share));
                actions.add("SHARE");

                // send author a message
                if (forumSession.isSignedIn() && forumSession.supportsPrivateMessage() || forumSession.isSignedIn() && forumSession.supportsConversation()) {
                    names.add(getResources().getString(R.string.text_forum_user_message));
                    actions.add("SEND_AUTHOR_A_MESSAGE");
                }

                // copy post
                names.add(getResources().getString(R.string.text_forum_post_copy_content));
                actions.add("COPY_POST_CONTENT");

                // copy post url
                names.add(getResources().getString(R.string.text_forum_post_copy_url));
                actions.add("COPY_POST_URL");

                // view author profile
                names.add(getResources().getString(R.string.text_forum_view_author_profile));
                actions.add("VIEW_AUTHOR_PROFILE");

                // open in browser
                names.add(getResources().getString(R.string.text_view_post));
                actions.add("OPEN_IN_BROWSER");

                // report
                if (forumSession.canReport()) {
                    names.add(getResources().getString(R.string.text_forum_post_report));
                    actions.add("REPORT_POST");
                }

                // convert array list to array
                final String[] contextMenuItems = new String[names.size()];
                names.toArray(contextMenuItems);

                // show dialog
                new MaterialAlertDialogBuilder(getActivity()).setItems(contextMenuItems, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int pos) {
                        // pos indexes the parallel actions list, so the dispatch below does not
                        // depend on the translated labels.
                        final String action = actions.get(pos);

                        // reply with quote
                        if (action.equals("REPLY_WITH_QUOTE")) {
                            // if not signed-in, authenticate
                            if (!forumSession.isSignedIn()) {
                                // start activity
                                Intent intent = new Intent(appContext, ForumSignInActivity.class);
                                // The session is checked again when the item is chosen, so a
                                // session signed out since the menu was built goes to sign-in.
                                intent.putExtra("ARG_MODULE_ID", moduleId);
                                appContext.startActivity(intent);
                            } else {

                                startReplyWithQuote(postId);
                            }
                        } else if (action.equals("SHARE")) {
                            sharePost(postId);
                        } else if (action.equals("EDIT_POST")) {
                            // if not signed-in, authenticate
                            if (!forumSession.isSignedIn()) {
                                // start activity
                                Intent intent = new Intent(appContext, ForumSignInActivity.class);
                                intent.putExtra("ARG_MODULE_ID", moduleId);
                                appContext.startActivity(intent);
                            } else {

                                startReplyEdit(postId);
                            }
                        } else if (action.equals("REPORT_POST")) {
                            // report post
                            reloadPost(postId);
                        } else if (action.equals("LIKE_POST")) {
                            // LIKE_POST and UNLIKE_POST go to loadPostInBackground and
                            // loadPostAsync, which start LikePostTask and UnlikePostTask;
                            // REPORT_POST above goes through reloadPost.
                            loadPostInBackground(postId);
                        } else if (action.equals("UNLIKE_POST")) {
                            loadPostAsync(postId);
                        } else if (action.equals("THANK")) {
                            thankPostAsync(postId);
                        } else if (action.equals("SEND_AUTHOR_A_MESSAGE")) {
                            openConversation(postId);
                        } else if (action.equals("COPY_POST_CONTENT")) {
                            copyPostContent(postId);
                        } else if (action.equals("COPY_POST_URL")) {
                            copyPostAsText(postId);
                        } else if (action.equals("VIEW_AUTHOR_PROFILE")) {
                            viewAuthorProfile(postId);
                        } else if (action.equals("OPEN_IN_BROWSER")) {
                            openPostUrl(postId);
                        } else if (action.equals("MODERATE")) {
                            showPostMenu(postId);
                        }

                        // dismiss
                        dialog.dismiss();
                    }
                }).show();
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
        }

        @JavascriptInterface
        public void invokeOpenAttachment(String postId, final String url) {
            try {
                // get post
                ForumPost post = findPostById(postId);
                if (post == null) {
                    return;
                }

                // get attachment
                PostAttachment attachment = null;
                // post.attachments is iterated directly; a null list throws and is logged by the
                // catch below.
                for (PostAttachment p : post.attachments) {
                    if (p.url.equals(url)) {
                        attachment = p;
                        break;
                    }
                }

                // show dialog
                if (attachment != null) {
                    // open image if image type
                    if (attachment.contentType != null && attachment.contentType.contains("image")) {
                        // get list of images
                        ArrayList<String> imageLinks = new ArrayList<String>();
                        // Worked example: attachments a.jpg (image), b.pdf and c.jpg (image);
                        // tapping c.jpg gives imageLinks a.jpg, c.jpg and selectedIndex 1, because
                        // index counts only image attachments and the match uses endsWith.
                        int selectedIndex = 0;
                        int index = 0;
                        for (PostAttachment item : post.attachments) {
                            if (item.contentType != null && item.contentType.contains("image")) {
                                if (item.url.endsWith(attachment.url)) {
                                    selectedIndex = index;
                                }

                                index++;
                                imageLinks.add(item.url);
                            }
                        }

                        if (index > 0) {
                            // start intent
                            Intent intent = new Intent(appContext, ImageViewerActivity.class);
                            intent.putExtra("SHARE_TITLE", "");
                            intent.putExtra("SHARE_URL", "");
                            intent.putExtra("SELECTED_POSITION", selectedIndex);
                            intent.putStringArrayListExtra("IMAGE_LINKS", imageLinks);
                            // The cookie domain and string from setupWebView are passed to the
                            // viewer along with the links.
                            intent.putExtra("COOKIE_DOMAIN", cookieDomain);
                            intent.putExtra("COOKIE_STRING", cookieString);
                            appContext.startActivity(intent);
                        }

                        return;
                    }

                    // not image type, download
                    appContext.fileDownloader.prepareDirectory();
                    final DownloadManager dm = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                    DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
                    String title = attachment.fileName;
                    req.setDestinationUri(appContext.fileDownloader.getDestinationUri(title));

                    // set visibility
                    req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

                    if (appContext.preferences.isDownloadWifiOnly()) {
                        req.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
                    } else {
                        req.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
                    }

                    // send cookies with the download
                    if (!TextUtils.isEmpty(cookieString)) {
                        // The session cookies are sent as a Cookie header only when cookieString
                        // is non-empty, that is after setupWebView found session cookies.
                        req.addRequestHeader("Cookie", cookieString);
                    }

                    // set roaming
                    req.setAllowedOverRoaming(false);
                    req.setTitle(title);
                    req.setDescription(url);
                    dm.enqueue(req);

                    // show message
                    Toast.makeText(appContext, getString(R.string.text_downloading_file) + ": " + title, Toast.LENGTH_LONG).show();
                }

            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
        }

        @JavascriptInterface
        public void showGoToPage() {
            Runnable run = new Runnable() {
                @Override
                public void run() {
                    ForumPagerFragment pf = (ForumPagerFragment) getParentFragment();
                    pf.showGoToPage();
                }
            };

            handler.postDelayed(run, 0);
        }

        @JavascriptInterface
        public void showToast(String toast) {
            // Shows a short toast with text supplied by the page, using the context given to the
            // bridge.
            Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public void viewAuthorProfile(String postId) {
            // viewAuthorProfile, viewPostLikes and viewPostThanks forward taps on avatars and
            // social lines to the fragment's own methods.
            openAuthorProfile(postId);
        }

        @JavascriptInterface
        public void viewPostLikes(String postId) {
            showLikers(postId);
        }

        @JavascriptInterface
        public void viewPostThanks(String postId) {
            showThanksers(postId);
        }
    }

    /**
     * Internal classes
     */
    public class ImageOpenTask extends BackgroundTask<Void, Void, Void> {
        public String url;

        public ImageOpenTask(String url) {
            this.url = url;
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                String imageUrl = url.substring(url.indexOf("///") + 3);

                // protocol-relative url
                if (!imageUrl.startsWith("http://") && !imageUrl.startsWith("https://") && imageUrl.startsWith("//")) {
                    imageUrl = "http:" + imageUrl;
                }

                // root-relative url
                if (imageUrl.startsWith("/") && !imageUrl.startsWith("//")) {
                    // A root-relative src such as /a.png is prefixed with the root
                    // ImageUrlResolver.getRootUrl derives from the tapped URL; when that returns
                    // null the path stays relative.
                    String rootUrl = ImageUrlResolver.getRootUrl(url);
                    if (rootUrl != null) {
                        imageUrl = rootUrl + imageUrl;
                    }
                }

                // get list of images
                ArrayList<String> imageLinks = new ArrayList<String>();
                int selectedIndex = 0;
                int index = 0;

                // get image links
                for (ForumPost post : posts) {
                    // Links are gathered from every post in page order with duplicates skipped, so
                    // each distinct link appears once, where first seen. selectedIndex takes the
                    // position of the link the tapped URL ends with: links x, y and z with y
                    // tapped give 1.
                    List<String> links = LinkExtractor.extractImageLinks(post.content);
                    for (String link : links) {
                        // check if selected
                        if (imageUrl.endsWith(link)) {
                            selectedIndex = index;
                        }

                        // check if already exists
                        boolean found = false;
                        for (String l : imageLinks) {
                            if (l.equals(link)) {
                                found = true;
                                break;
                            }
                        }

                        // if the image link doesn't exist in the list yet, add
                        if (!found) {
                            index++;
                            imageLinks.add(link);
                        }
                    }
                }

                // With no image links found the viewer is not opened.
                if (index > 0) {
                    // start intent
                    Intent intent = new Intent(appContext, ImageViewerActivity.class);
                    intent.putExtra("SHARE_TITLE", "");
                    intent.putExtra("SHARE_URL", "");
                    intent.putExtra("SELECTED_POSITION", selectedIndex);
                    intent.putStringArrayListExtra("IMAGE_LINKS", imageLinks);
                    intent.putExtra("COOKIE_DOMAIN", cookieDomain);
                    intent.putExtra("COOKIE_STRING", cookieString);
                    appContext.startActivity(intent);
                }

            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            // skip if fragment isn't attached
            if (!isAdded()) {
                return;
            }

            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Deletes or restores a post through forumManager depending on its current isDeleted flag. On
     * success it flips the flag locally and asks the parent ForumPagerFragment to reload; on
     * failure it shows the server's message or a generic network error.
     */
    public class DeletePostTask extends BackgroundTask<Void, Void, Void> {
        public TopicActionResult result;
        public ForumPost post;

        public DeletePostTask(ForumPost post) {
            this.post = post;
        }

        @Override
        public Void doInBackground(Void... params) {
            // The mode passed to deletePost follows post.isDeleted: 2 for a post already marked
            // deleted and 1 otherwise, matching the undelete or delete wording chosen in
            // confirmPostAction.
            if (post.isDeleted) {
                result = appContext.forumManager.deletePost(moduleId, post.id, 2, null);
            } else {
                result = appContext.forumManager.deletePost(moduleId, post.id, 1, null);
            }

            // return
            return null;
        }

        @Override
        public void onPostExecute(Void empty) {
            try {
                // skip if fragment isn't attached
                if (!isAdded()) {
                    return;
                }

                hideProgress();

                // notify user
                if (result != null && !result.success) {
                    String error = getString(R.string.text_network_error);
                    // A non-empty server message replaces the generic network error text.
                    if (result != null && result.message != null && result.message.length() > 0) {
                        error = result.message;
                    }

                    Toast.makeText(appContext, error, Toast.LENGTH_LONG).show();
                } else {
                    if (post.isDeleted) {
                        Toast.makeText(appContext, getString(R.string.text_post_undeleted), Toast.LENGTH_LONG).show();
                        post.isDeleted = false;
                    } else {
                        Toast.makeText(appContext, getString(R.string.text_post_deleted), Toast.LENGTH_LONG).show();
                        post.isDeleted = true;
                    }

                    ForumPagerFragment pf = (ForumPagerFragment) getParentFragment();
                    pf.reload();
                }

            } catch (Exception ex) {
                ErrorLogger.logException(ex);
                Toast.makeText(appContext, R.string.text_network_error, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onPreExecute() {
            showProgress();
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }
    }

    /**
     * Likes the post on the server. On success it marks the cached post liked, adds one to
     * likeCount and patches the social block with updatePostUi; otherwise it shows the server
     * message or a network error. The progress bar is visible while the request runs.
     */
    public class LikePostTask extends BackgroundTask<Void, Void, Void> {
        public ActionResult result;
        public String postId;

        public LikePostTask(String postId) {
            this.postId = postId;
        }

        @Override
        public Void doInBackground(Void... params) {
            result = appContext.forumManager.likePost(moduleId, postId);

            // return
            return null;
        }

        @Override
        public void onPostExecute(Void empty) {
            // skip if fragment isn't attached
            if (!isAdded()) {
                return;
            }

            if (result.success) {
                // found post
                ForumPost post = findPostById(postId);
                post.isLiked = true;
                post.likeCount++;

                // update UI
                updatePostUi(post.id);
            } else {
                String error = getString(R.string.text_network_error);
                if (result != null && result.message != null && result.message.length() > 0) {
                    error = result.message;
                }

                Toast.makeText(appContext, error, Toast.LENGTH_LONG).show();
            }

            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }
    }

    /**
     * Moves a post to another forum through forumManager. On success it only sets needsReload on
     * the shared topic state; this task does not reload the page shown here.
     */
    public class MovePostTask extends BackgroundTask<Void, Void, Void> {
        public TopicActionResult result;
        public String postId;
        public String targetForumId;

        public MovePostTask(String postId, String targetForumId) {
            this.postId = postId;
            this.targetForumId = targetForumId;
        }

        @Override
        public Void doInBackground(Void... params) {
            result = appContext.forumManager.movePost(moduleId, postId, targetForumId);

            // return
            return null;
        }

        @Override
        public void onPostExecute(Void empty) {
            // skip if fragment isn't attached
            if (!isAdded()) {
                return;
            }

            hideProgress();

            // notify user
            if (result != null && !result.success) {
                String error = getString(R.string.text_network_error);
                if (result != null && result.message != null && result.message.length() > 0) {
                    error = result.message;
                }

                Toast.makeText(appContext, error, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(appContext, getString(R.string.text_post_moved), Toast.LENGTH_LONG).show();
                appContext.forumState.topic.needsReload = true;
            }
        }

        @Override
        public void onPreExecute() {
            showProgress();
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }
    }

    /**
     * Fetches the current page of posts and renders it as one XHTML document: styles and script, a
     * pagination bar, one card per post not marked deleted, and a second pagination bar.
     * doInBackground returns true with html set, null when the page has no posts, or false on any
     * exception; onPostExecute shows the document or the empty view accordingly.
     */
    public class PageLoadTask extends BackgroundTask<Void, Void, Boolean> {
        public String html;
        /**
         * The web view this load belongs to, fixed when setupWebView created both; it shadows the
         * fragment's field of the same name.
         */
        public WebView webView;

        public PageLoadTask(WebView webView) {
            this.webView = webView;
        }

        @Override
        public Boolean doInBackground(Void... params) {
            try {
                // get rtl flag, open external flag and more
                if (forum == null) {
                    // The forum is loaded once and reused; its settings overwrite
                    // inlineImagesEnabled, rtlEnabled and openExternal before any HTML is built.
                    forum = appContext.dataManager.getForum(moduleId);
                }

                if (forum != null) {
                    inlineImagesEnabled = forum.getIsViewImageOnTouch();
                    rtlEnabled = forum.getIsTextRTL();
                    openExternal = forum.getIsOpenLinkExtBrowser();
                }

                // load posts
                posts = appContext.forumManager.getPosts(moduleId, appContext.forumState.topic.topicId, page, pageSize);

                // rtlEnabled sets the direction of the whole document; the post headers get their
                // own dir below from the app's RTL state.
                String dir;
                if (rtlEnabled) {
                    dir = " dir=\"rtl\"";
                } else {
                    dir = "";
                }

                // build html and styles
                String html = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML Basic 1.1//EN\"\"http://www.w3.org/TR/xhtml-basic/xhtml-basic11.dtd\"><html" + dir + "><head><title></title>";
                html += "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\" />";

                // add stylesheets
                html += "<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/html/fonts.css\"></link>";
                // The forum stylesheet is picked by theme and app direction: dark or light, each
                // with an rtl variant.
                if (appContext.themeSettings.isDarkTheme()) {
                    if (appContext.isRtl()) {
                        html += "<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/html/forum/forum_dark_rtl.css\"></link>";
                    } else {
                        html += "<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/html/forum/forum_dark.css\"></link>";
                    }
                } else {
                    if (appContext.isRtl()) {
                        html += "<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/html/forum/forum_light_rtl.css\"></link>";
                    } else {
                        html += "<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/html/forum/forum_light.css\"></link>";
                    }
                }

                // font size attribute
                int fontSizeValue = appContext.preferences.getFontSize();
                // Font size preference 0 to 4 selects one of five article stylesheets, each with a
                // tablet variant; any other value adds no size stylesheet.
                switch (fontSizeValue) {
                    case 0:
                        if (getResources().getBoolean(R.bool.is_tablet)) {
                            html += "<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/html/article_tablet_extra_small.css\"></link>";
                        } else {
                            html += "<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/html/article_extra_small.css\"></link>";
                        }
                        break;
                    case 1:
                        if (getResources().getBoolean(R.bool.is_tablet)) {
                            html += "<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/html/article_tablet_small.css\"></link>";
                        } else {
                            html += "<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/html/article_small.css\"></link>";
                        }
                        break;
                    case 2:
                        if (getResources().getBoolean(R.bool.is_tablet)) {
                            html += "<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/html/article_tablet_medium.css\"></link>";
                        } else {
                            html += "<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/html/article_medium.css\"></link>";
                        }
                        break;
                    case 3:
                        if (getResources().getBoolean(R.bool.is_tablet)) {
                            html += "<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/html/article_tablet_large.css\"></link>";
                        } else {
                            html += "<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/html/article_large.css\"></link>";
                        }
                        break;
                    case 4:
                        if (getResources().getBoolean(R.bool.is_tablet)) {
                            html += "<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/html/article_tablet_extra_large.css\"></link>";
                        } else {
                            html += "<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/html/article_extra_large.css\"></link>";
                        }
                        break;
                }

                html += "<script type=\"text/javascript\" src=\"file:///android_asset/html/forum/forum.js\"></script>";

                // build custom css
                if (forumSession.config != null) {
                    // add extra html header
                    if (forumSession.config.ExtraHTMLHeader != null && !forumSession.config.ExtraHTMLHeader.trim().equals("")) {

                        // A non-blank ExtraHTMLHeader from the session config is inserted into the
                        // head verbatim.
                        html += forumSession.config.ExtraHTMLHeader;
                    }
                }

                // currentPage is the one-based page number, and totalPages comes from the topic's
                // reply count by integer division: 25 replies at 10 per page give (25 - 1) / 10 +
                // 1 = 3, and 0 replies give 1, since -1 / 10 truncates to 0.
                html += "</head><body>";

                // get current page
                int currentPage = page + 1;

                // get total pages
                int totalPages = (appContext.forumState.topic.replyCount - 1) / pageSize + 1;

                // load pagination
                if (appContext.themeSettings.isDarkTheme()) {
                    // First and previous are grayed on page 1, the page counter when there is at
                    // most one page, and next and last on the final page. Every link calls the
                    // bridge, which asks the parent fragment to change page. The dark and light
                    // branches differ only in the added dark class.
                    if (currentPage == 1) {
                        html += "<div class=\"pagination dark\" dir=\"ltr\"><a href=\"javascript:WellaRen.goToPageFirst();\" class=\"page_gray dark\">&lt;&lt;</a><a href=\"javascript:WellaRen.goToPagePrev();\" class=\"page_gray dark\">&lt;</a>";
                    } else {
                        html += "<div class=\"pagination dark\" dir=\"ltr\"><a href=\"javascript:WellaRen.goToPageFirst();\" class=\"page dark\">&lt;&lt;</a><a href=\"javascript:WellaRen.goToPagePrev();\" class=\"page dark\">&lt;</a>";
                    }
                    if (totalPages <= 1) {
                        html += "<a href=\"javascript:WellaRen.showGoToPage();\" class=\"page_gray dark\">";
                    } else {
                        html += "<a href=\"javascript:WellaRen.showGoToPage();\" class=\"page dark\">";
                    }

                    // current page
                    html += currentPage + "/" + totalPages + "</a>";

                    if (currentPage == totalPages) {
                        html += "<a href=\"javascript:WellaRen.goToPageNext();\" class=\"page_gray dark\">&gt;</a><a href=\"javascript:WellaRen.goToPageLast();\" class=\"page_gray dark\">&gt;&gt;</a></div>";
                    } else {
                        html += "<a href=\"javascript:WellaRen.goToPageNext();\" class=\"page dark\">&gt;</a><a href=\"javascript:WellaRen.goToPageLast();\" class=\"page dark\">&gt;&gt;</a></div>";
                    }
                } else {
                    if (currentPage == 1) {
                        html += "<div class=\"pagination\" dir=\"ltr\"><a href=\"javascript:WellaRen.goToPageFirst();\" class=\"page_gray\">&lt;&lt;</a><a href=\"javascript:WellaRen.goToPagePrev();\" class=\"page_gray\">&lt;</a>";
                    } else {
                        html += "<div class=\"pagination\" dir=\"ltr\"><a href=\"javascript:WellaRen.goToPageFirst();\" class=\"page\">&lt;&lt;</a><a href=\"javascript:WellaRen.goToPagePrev();\" class=\"page\">&lt;</a>";
                    }
                    if (totalPages <= 1) {
                        html += "<a href=\"javascript:WellaRen.showGoToPage();\" class=\"page_gray\">";
                    } else {
                        html += "<a href=\"javascript:WellaRen.showGoToPage();\" class=\"page\">";
                    }

                    // current page
                    html += currentPage + "/" + totalPages + "</a>";

                    if (currentPage == totalPages) {
                        html += "<a href=\"javascript:WellaRen.goToPageNext();\" class=\"page_gray\">&gt;</a><a href=\"javascript:WellaRen.goToPageLast();\" class=\"page_gray\">&gt;&gt;</a></div>";
                    } else {
                        html += "<a href=\"javascript:WellaRen.goToPageNext();\" class=\"page\">&gt;</a><a href=\"javascript:WellaRen.goToPageLast();\" class=\"page\">&gt;&gt;</a></div>";
                    }
                }

                // posts section
                html += "<div class=\"posts\">";

                // iterate and build post html
                if (posts != null && posts.size() > 0) {
                    // i counts only the posts shown, so the number after # is page * pageSize + i:
                    // the third shown post on zero-based page 2 with 10 per page is #23.
                    int i = 0;
                    for (ForumPost post : posts) {
                        if (!post.isDeleted) {
                            i++;
                            String strDate = null;
                            // Posts from today show only the time and older ones the date, both in
                            // the device's default time zone; a post without a time shows neither.
                            if (post.postTime != null) {
                                if (DateFormatter.isSameDay(post.postTime, new Date())) {
                                    strDate = DateFormatter.formatTime(appContext, post.postTime, TimeZone.getDefault());
                                } else {
                                    strDate = DateFormatter.formatDate(appContext, post.postTime, TimeZone.getDefault());
                                }
                            }

                            // social
                            String socialHtml = "<div class=\"social_frame\" id=\"" + toElementId(post.id) + "\">";
                            socialHtml += buildSocialHtml(post) + "</div>";

                            // image
                            String userImg;
                            // A missing or empty avatar URL falls back to the bundled default
                            // avatar for the current theme.
                            if (post.avatarUrl != null && post.avatarUrl.length() > 0) {
                                userImg = post.avatarUrl;
                            } else {
                                if (appContext.themeSettings.isDarkTheme()) {
                                    userImg = "file:///android_asset/html/forum/default_avatar_dark.webp";
                                } else {
                                    userImg = "file:///android_asset/html/forum/default_avatar_light.webp";
                                }
                            }

                            // online marker
                            String onlineMarker = "";
                            if (post.isOnline) {
                                onlineMarker += "<span class=\"online\" ></span>";
                            }

                            // attachment
                            String attachmentHtml = "";
                            if (post.attachments != null && post.attachments.size() > 0) {
                                attachmentHtml += "<div class=\"attachments\">";
                                attachmentHtml += "<div class=\"attachment_legend\">" + getString(R.string.text_attachment) + "</div>";

                                for (PostAttachment attachment : post.attachments) {
                                    try {
                                        // Tapping an attachment calls invokeOpenAttachment with
                                        // the post id and attachment URL inside single-quoted
                                        // JavaScript strings.
                                        attachmentHtml += "<div class=\"attachment\" onclick=\"javascript:WellaRen.invokeOpenAttachment('" + post.id + "','" + attachment.url + "');\">";

                                        // attachment filename
                                        attachmentHtml += "<div class=\"attachment_txt\">" + TextUtils.htmlEncode(attachment.fileName.trim());

                                        // attachment size
                                        if (attachment.size > 0) {
                                            // Sizes use at most one decimal and strict thresholds:
                                            // 1536 bytes show as 1.5 with the kilobyte label,
                                            // 2621440 bytes as 2.5 with the megabyte label, and
                                            // exactly 1024 bytes as 1024 with the bytes label; a
                                            // size of 0 or less adds nothing.
                                            String strSize;
                                            DecimalFormat sizeFormat = new DecimalFormat("#.#");
                                            if (attachment.size > 1024 * 1024) {
                                                strSize = String.format("%s", sizeFormat.format(attachment.size / (1024.0 * 1024.0))) + " " + getString(R.string.text_size_mb);
                                            } else if (attachment.size > 1024) {
                                                strSize = String.format("%s", sizeFormat.format(attachment.size / 1024.0)) + " " + getString(R.string.text_size_kb);
                                            } else {
                                                strSize = String.format("%s", sizeFormat.format(attachment.size)) + " " + getString(R.string.text_size_bytes);
                                            }

                                            attachmentHtml += " (" + strSize + ") ";
                                        }

                                        attachmentHtml += "</div></div>";
                                    } catch (Exception ex) {
                                        // A failing attachment is logged and the loop continues
                                        // with the next one.
                                        ErrorLogger.logException(ex);
                                    }
                                }


                                attachmentHtml += "</div>";
                            }

                            // three dots
                            String moreImg;
                            if (appContext.themeSettings.isDarkTheme()) {
                                if (appContext.isRtl()) {
                                    moreImg = "file:///android_asset/html/forum/ic_menu_overflow_dark_rtl.webp";
                                } else {
                                    moreImg = "file:///android_asset/html/forum/ic_menu_overflow_dark.webp";
                                }
                            } else {
                                if (appContext.isRtl()) {
                                    moreImg = "file:///android_asset/html/forum/ic_menu_overflow_light_rtl.webp";
                                } else {
                                    moreImg = "file:///android_asset/html/forum/ic_menu_overflow_light.webp";
                                }
                            }

                            // text dir
                            String postDir = "";
                            // Post headers follow the app's RTL setting, independent of the
                            // forum's rtlEnabled flag used on the html element.
                            if (appContext.isRtl()) {
                                postDir = " dir=\"rtl\"";
                            } else {
                                postDir = " dir=\"ltr\"";
                            }

                            html += "<section class=\"card\"><div class=\"post\">";
                            // The avatar opens the author's profile and the overflow icon opens
                            // invokeContextMenu; the author name is HTML-encoded, while the post
                            // content below is inserted as it comes.
                            html += "<div class=\"posthead\"" + postDir + "><img src=\"" + userImg + "\" class=\"postavatar\" onclick=\"javascript:WellaRen.viewAuthorProfile('" + post.id + "');\" ><img src=\"" + moreImg + "\" class=\"postmenucontext\" onclick=\"javascript:WellaRen.invokeContextMenu('" + post.id + "'); \"><div class=\"postauthor\">" + TextUtils.htmlEncode(String.valueOf(post.authorName)) + "</div>" + onlineMarker + "<div class=\"postindex\">&nbsp;/&nbsp;#" + (page * pageSize + i) + "</div>";

                            // add date
                            if (strDate != null) {
                                html += "<div class=\"postdate\">&nbsp;/&nbsp;" + strDate + "</div>";
                            }

                            html += "</div>";

                            // check for deleted post
                            String bodyClass;
                            if (post.isDeleted) {
                                bodyClass = "postbody txt_deleted";
                            } else {
                                bodyClass = "postbody";
                            }

                            // add body header
                            html += "<div class=\"" + bodyClass + "\">";

                            // add content
                            if (inlineImagesEnabled) {
                                // With inline images on, images are wrapped in marker links first
                                // and smileys replaced after, so the smiley image tags are not
                                // wrapped in links themselves.
                                html += replaceSmileys(linkifyImages(post.content, imageMarker));
                            } else {
                                html += replaceSmileys(post.content);
                            }

                            // add attachment
                            if (!TextUtils.isEmpty(attachmentHtml)) {
                                html += attachmentHtml;
                            }

                            // add social
                            if (!TextUtils.isEmpty(socialHtml)) {
                                html += socialHtml;
                            }

                            html += "</div>";

                            // add footer
                            html += "<div class=\"postfooter\"></div>";

                            html += "</div></section><div style=\"clear:both\"></div>";
                        }
                    }

                    // The same pagination bar is repeated after the posts.
                    if (appContext.themeSettings.isDarkTheme())

                    {
                        if (currentPage == 1) {
                            html += "<div class=\"pagination dark\" dir=\"ltr\"><a href=\"javascript:WellaRen.goToPageFirst();\" class=\"page_gray dark\">&lt;&lt;</a><a href=\"javascript:WellaRen.goToPagePrev();\" class=\"page_gray dark\">&lt;</a>";
                        } else {
                            html += "<div class=\"pagination dark\" dir=\"ltr\"><a href=\"javascript:WellaRen.goToPageFirst();\" class=\"page dark\">&lt;&lt;</a><a href=\"javascript:WellaRen.goToPagePrev();\" class=\"page dark\">&lt;</a>";
                        }

                        if (totalPages <= 1) {
                            html += "<a href=\"javascript:WellaRen.showGoToPage();\" class=\"page_gray dark\">";
                        } else {
                            html += "<a href=\"javascript:WellaRen.showGoToPage();\" class=\"page dark\">";
                        }

                        // current page
                        html += currentPage + "/" + totalPages + "</a>";

                        if (currentPage == totalPages) {
                            html += "<a href=\"javascript:WellaRen.goToPageNext();\" class=\"page_gray dark\">&gt;</a><a href=\"javascript:WellaRen.goToPageLast();\" class=\"page_gray dark\">&gt;&gt;</a></div>";
                        } else {
                            html += "<a href=\"javascript:WellaRen.goToPageNext();\" class=\"page dark\">&gt;</a><a href=\"javascript:WellaRen.goToPageLast();\" class=\"page dark\">&gt;&gt;</a></div>";
                        }
                    } else

                    {
                        if (currentPage == 1) {
                            html += "<div class=\"pagination\" dir=\"ltr\"><a href=\"javascript:WellaRen.goToPageFirst();\" class=\"page_gray\">&lt;&lt;</a><a href=\"javascript:WellaRen.goToPagePrev();\" class=\"page_gray\">&lt;</a>";
                        } else {
                            html += "<div class=\"pagination\" dir=\"ltr\"><a href=\"javascript:WellaRen.goToPageFirst();\" class=\"page\">&lt;&lt;</a><a href=\"javascript:WellaRen.goToPagePrev();\" class=\"page\">&lt;</a>";
                        }

                        if (totalPages <= 1) {
                            html += "<a href=\"javascript:WellaRen.showGoToPage();\" class=\"page_gray\">";
                        } else {
                            html += "<a href=\"javascript:WellaRen.showGoToPage();\" class=\"page\">";
                        }

                        // current page
                        html += currentPage + "/" + totalPages + "</a>";

                        if (currentPage == totalPages) {
                            html += "<a href=\"javascript:WellaRen.goToPageNext();\" class=\"page_gray\">&gt;</a><a href=\"javascript:WellaRen.goToPageLast();\" class=\"page_gray\">&gt;&gt;</a></div>";
                        } else {
                            html += "<a href=\"javascript:WellaRen.goToPageNext();\" class=\"page\">&gt;</a><a href=\"javascript:WellaRen.goToPageLast();\" class=\"page\">&gt;&gt;</a></div>";
                        }
                    }

                } else {
                    // no posts: leave html empty
                    this.html = null;
                    // No posts: the html field is set to null and null is returned, which
                    // onPostExecute treats like a failure by showing the empty view.
                    return null;
                }

                // end tag, consistent with other html
                html += "</div></body></html>";

                // return value
                this.html = html;
                // The finished document, closed after the posts div, is stored in the html field
                // for onPostExecute, and true marks success.
                return true;
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
                // Any exception while fetching or building returns false, which leads to the empty
                // view.
                return false;
            }
        }

        @Override
        public void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // skip if fragment isn't attached
            if (!isAdded()) {
                return;
            }

            // Only a true result loads the HTML, with baseUrl as base so relative links resolve
            // against it; null and false show the empty view. After a successful load the progress
            // bar stays visible until ArticleWebViewClient.onPageFinished hides it.
            if (result != null && result) {
                try {
                    if (webView == null) {
                        return;
                    }

                    if (html == null) {
                        emptyView.setVisibility(View.VISIBLE);
                        webView.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                        webView.setVisibility(View.VISIBLE);
                        webView.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", "");
                    }
                } catch (Exception ex) {
                    ErrorLogger.logException(ex);
                    emptyView.setVisibility(View.VISIBLE);
                    webView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                }
            } else {
                // show empty view
                emptyView.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            }

            // mark the last post as read
            if (appContext.forumState.topic.replyCount - 1 != appContext.forumState.topic.lastReadIndex) {
                // lastReadIndex is set to the topic's last reply after every load, whichever page
                // was shown and whether or not it loaded.
                appContext.forumState.topic.lastReadIndex = appContext.forumState.topic.replyCount - 1;
            }
        }

        @Override
        public void onPreExecute() {
            // The progress bar shown here is hidden by onPageFinished or by the empty-view
            // branches.
            progressBar.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Handles the delete or undelete confirmation: the positive button starts DeletePostTask for
     * the post, the negative button does nothing, and the dialog closes itself in both cases.
     */
    private class PostActionDialogListener implements DialogInterface.OnClickListener {
        ForumPost post;

        public PostActionDialogListener(ForumPost post) {
            this.post = post;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    DeletePostTask task = new DeletePostTask(post);
                    task.execute(new Void[0]);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    // no
                    break;
            }
        }
    }

    /**
     * Reports a post with a reason through forumManager and toasts either the reported
     * confirmation or the server message or network error; it shows no progress bar.
     */
    public class ReportPostTask extends BackgroundTask<Void, Void, Void> {
        public ActionResult result;
        public String postId;
        public String reason;

        public ReportPostTask(String postId, String reason) {
            this.postId = postId;
            this.reason = reason;
        }

        @Override
        public Void doInBackground(Void... params) {
            this.result = appContext.forumManager.reportPost(moduleId, postId, reason);

            // return
            return null;
        }

        @Override
        public void onPostExecute(Void empty) {
            // skip if fragment isn't attached
            if (!isAdded()) {
                return;
            }

            if (result.success) {
                Toast.makeText(appContext, getString(R.string.text_forum_post_reported), Toast.LENGTH_LONG).show();
            } else {
                String error = getString(R.string.text_network_error);
                if (result != null && result.message != null && result.message.length() > 0) {
                    error = result.message;
                }

                Toast.makeText(appContext, error, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onPreExecute() {

        }

        @Override
        public void onProgressUpdate(Void... values) {
        }
    }

    /**
     * Renames a post through forumManager. On success it sets the cached post's title and asks the
     * parent ForumPagerFragment to reload; otherwise it shows the server message or the generic
     * network error.
     */
    public class RenameTask extends BackgroundTask<Void, Void, Void> {
        public TopicActionResult result;
        public String postId;
        public String title;

        public RenameTask(String postId, String title) {
            this.postId = postId;
            this.title = title;
        }

        @Override
        public Void doInBackground(Void... params) {
            result = appContext.forumManager.renamePost(moduleId, postId, title);
            return null;
        }

        @Override
        public void onPostExecute(Void empty) {
            if (!isAdded()) {
                return;
            }
            hideProgress();
            if (!result.success) {
                Toast.makeText(appContext, result.message != null && result.message.length() > 0 ? result.message
                        : getString(R.string.text_network_error), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(appContext, getString(R.string.text_post_renamed), Toast.LENGTH_LONG).show();
                ForumPost post = findPostById(postId);
                post.title = title;
                ((ForumPagerFragment) getParentFragment()).reload();
            }
        }

        @Override
        public void onPreExecute() {
            showProgress();
        }
    }

    /**
     * Thanks a post. On success canThank is cleared so the context menu stops offering thanks,
     * isThanked is set and thankCount grows by one before updatePostUi redraws the social block.
     */
    public class ThankPostTask extends BackgroundTask<Void, Void, Void> {
        public ActionResult result;
        public String postId;

        public ThankPostTask(String postId) {
            this.postId = postId;
        }

        @Override
        public Void doInBackground(Void... params) {
            result = appContext.forumManager.thankPost(moduleId, postId);

            // return
            return null;
        }

        @Override
        public void onPostExecute(Void empty) {
            // skip if fragment isn't attached
            if (!isAdded()) {
                return;
            }

            if (result.success) {
                // found post
                ForumPost post = findPostById(postId);
                post.canThank = false;
                post.isThanked = true;
                post.thankCount += 1;

                // update UI
                updatePostUi(post.id);
            } else {
                String error = getString(R.string.text_network_error);
                if (result != null && result.message != null && result.message.length() > 0) {
                    error = result.message;
                }

                Toast.makeText(appContext, error, Toast.LENGTH_LONG).show();
            }

            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }
    }

    /**
     * Reverses a like: on success isLiked is cleared, likeCount drops by one and updatePostUi
     * redraws the block, so a count of 1 becomes 0 and the likes line disappears.
     */
    public class UnlikePostTask extends BackgroundTask<Void, Void, Void> {
        public ActionResult result;
        public String postId;

        public UnlikePostTask(String postId) {
            this.postId = postId;
        }

        @Override
        public Void doInBackground(Void... params) {
            result = appContext.forumManager.unlikePost(moduleId, postId);

            // return
            return null;
        }

        @Override
        public void onPostExecute(Void empty) {
            // skip if fragment isn't attached
            if (!isAdded()) {
                return;
            }

            if (result.success) {
                // found post
                ForumPost post = findPostById(postId);
                post.isLiked = false;
                post.likeCount -= 1;

                // update UI
                updatePostUi(post.id);
            } else {
                String error = getString(R.string.text_network_error);
                if (result != null && result.message != null && result.message.length() > 0) {
                    error = result.message;
                }

                Toast.makeText(appContext, error, Toast.LENGTH_LONG).show();
            }

            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }
    }

    /**
     * WebView client that hides the progress bar when a page finishes, toasts load errors, and
     * maps tapped URLs onto native actions in shouldOverrideUrlLoading.
     */
    public class ArticleWebViewClient extends WebViewClient {
        public BaseActivity activity;
        public ApplicationContext appContext;

        public ArticleWebViewClient(BaseActivity activity) {
            this.activity = activity;
            this.appContext = (ApplicationContext) activity.getApplicationContext();
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            // Hides the progress bar that PageLoadTask.onPreExecute showed, once the generated
            // page has finished loading.
            progressBar.setVisibility(View.GONE);

            super.onPageFinished(webView, url);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Every request goes to the default handling, null URLs and exceptions included.
            try {
                if (url == null) {
                    return super.shouldInterceptRequest(view, url);
                }

                return super.shouldInterceptRequest(view, url);
            } catch (Exception ex) {
                return super.shouldInterceptRequest(view, url);
            }
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            super.onPageStarted(webView, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Toast.makeText(appContext, description, Toast.LENGTH_LONG).show();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url) {
            try {
                // market link
                if (url != null && url.startsWith("market://")) {
                    Intent merketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(merketIntent);
                    return true;
                }

                // video links
                try {
                    // The video and audio schemes have their prefix removed and the remainder
                    // played by playerController; a playback failure is logged and the URL still
                    // counts as handled.
                    if (url.startsWith("wellaren.video:")) {
                        String videoUrl = url.replace("wellaren.video:", "");
                        try {
                            appContext.playerController.play(Uri.parse(videoUrl));
                        } catch (Exception ex) {
                            ErrorLogger.logException(ex);
                        }
                        return true;
                    }
                } catch (Exception ex) {
                    ErrorLogger.logException(ex);
                }

                // audio links
                try {
                    if (url.startsWith("wellaren.audio:")) {
                        String audioUrl = url.replace("wellaren.audio:", "");
                        try {
                            appContext.playerController.play(Uri.parse(audioUrl));
                        } catch (Exception ex) {
                            ErrorLogger.logException(ex);
                        }
                        return true;
                    }
                } catch (Exception ex) {
                    ErrorLogger.logException(ex);
                }

                // image marker
                try {
                    // Image taps come back as baseUrl links carrying imageMarker, as written by
                    // linkifyImages, and open the image viewer through ImageOpenTask; the
                    // lowercase form of baseUrl is accepted too.
                    if (url.startsWith(baseUrl + "/" + imageMarker) || url.startsWith(baseUrl.toLowerCase() + "/" + imageMarker)) {
                        // open the image viewer
                        ImageOpenTask task = new ImageOpenTask(url);
                        task.execute(new Void[0]);
                        return true;
                    }
                } catch (Exception ex) {
                    ErrorLogger.logException(ex);
                }

                // internal links
                try {
                    if (url.startsWith("http://wellaren_base")) {
                        appContext.openUrl(url.replace("http://wellaren_base", "http://"));
                        return true;
                    }
                } catch (Exception ex) {
                    ErrorLogger.logException(ex);
                }

                // check for wtai protocol
                if (url.startsWith("wtai://wp/") && url.startsWith("wtai://wp/mc;")) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + url.substring(13)));
                    appContext.startActivity(i);
                    return true;
                }

                // http and file links
                if (url.startsWith("http://") || url.startsWith("file://")) {
                    // check mime type
                    String mimeType = MimeTypes.getMimeType(url);
                    // Only http: and file: URLs reach this block; https: URLs skip it and end at
                    // the openUrl fallback further down. Video and audio types are played by
                    // playerController, and image types are opened by another app.
                    if (mimeType != null && (mimeType.contains("video") || mimeType.contains("audio") || mimeType.contains("image"))) {
                        try {
                            // play
                            String type = MimeTypes.getMimeType(url);
                            if (type.toLowerCase().contains("video")) {
                                appContext.playerController.play(Uri.parse(url));
                            } else if (type.toLowerCase().contains("audio")) {
                                appContext.playerController.play(Uri.parse(url));
                            } else {
                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                appContext.startActivity(i);
                            }
                        } catch (Exception ex) {
                            ErrorLogger.logException(ex);
                        }

                        return true;
                    }

                    // check if its application
                    if (mimeType != null && mimeType.contains("application")) {
                        // Types containing application are downloaded by DownloadManager like
                        // non-image attachments, but with a file name from
                        // fileDownloader.getFileName, the MIME type set on the request, and no
                        // Cookie header.
                        appContext.fileDownloader.prepareDirectory();
                        final DownloadManager dm = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                        DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
                        String title = appContext.fileDownloader.getFileName(null, url, mimeType);
                        req.setDestinationUri(appContext.fileDownloader.getDestinationUri(title));

                        // set visibility
                        req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

                        if (appContext.preferences.isDownloadWifiOnly()) {
                            req.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
                        } else {
                            req.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
                        }

                        req.setAllowedOverRoaming(false);
                        req.setTitle(title);
                        req.setDescription(url);
                        req.setMimeType(mimeType);
                        dm.enqueue(req);

                        // show message
                        Toast.makeText(appContext, getString(R.string.text_downloading_file) + ": " + title, Toast.LENGTH_LONG).show();

                        // return
                        return true;
                    }

                    // check for external video link
                    if ((url.startsWith("http://www.youtube.com/watch") || url.startsWith("https://www.youtube.com/watch")) && isIntentHandled(activity, url)) {
                        // youtube.com watch links open in another app only when one resolves them;
                        // otherwise they fall through to the browser choice below.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        activity.startActivity(intent);
                        return true;
                    }

                    // open in external browser
                    if (openExternal) {
                        // openExternal, taken from the forum settings, chooses appContext.openUrl
                        // or the in-app WebBrowserActivity.
                        appContext.openUrl(url);
                    } else {
                        Intent intent = new Intent(getActivity(), WebBrowserActivity.class);
                        intent.putExtra("URL", url);
                        getActivity().startActivity(intent);
                    }

                    return true;
                }

                // telephone
                try {
                    // tel: opens the dialer; a failure to start it returns false so the web view
                    // handles the URL.
                    if (url.startsWith("tel:")) {
                        Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                        startActivity(i);
                        return true;
                    }
                } catch (Exception ex) {
                    ErrorLogger.logException(ex);
                    return false;
                }

                // about
                if (url.startsWith("about:")) {
                    // about: URLs load in the web view itself.
                    return false;
                }

                // mailto
                if (url.startsWith("mailto:")) {
                    // mailto: goes to the app that handles ACTION_SENDTO.
                    Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    startActivity(i);
                    return true;
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }

            // open external
            try {
                // Every URL not handled above, https: links included, goes to appContext.openUrl;
                // false is returned only when that call throws.
                appContext.openUrl(url);
                return true;
            } catch (Exception ex) {
                ErrorLogger.logException(ex);

            }

            return false;
        }
    }
}
