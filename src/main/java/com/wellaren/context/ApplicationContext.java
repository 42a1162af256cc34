package com.wellaren.context;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.webkit.URLUtil;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.google.gson.Gson;
import com.wellaren.data.Forum;
import com.wellaren.data.Module;
import com.wellaren.fragment.ExoMediaPlayerFragment;
import com.wellaren.view.BottomBar;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import core.ForumClient;
import model.ForumInfo;
import model.ForumPost;
import model.ForumSession;

/** The app's global state: the config asset and the services that the screens share. */
public class ApplicationContext extends Application {
    /** The config asset: modules, metadata flags, theme colours, explore channels and tabs. */
    public static class Config {
        public int mode;
        public boolean darkTheme;
        public ThemeCfg theme;
        public Metadata metadata;
        public List<String> channels = new ArrayList<>();
        public List<String> tabs = new ArrayList<>();
        public List<Module> modules = new ArrayList<>();
    }

    /** Theme colours, "#rrggbb". */
    public static class ThemeCfg {
        public String ActionBarBgColor;
        public String FloatActionButtonBgColor;
        public String PrimaryBgColor;
    }

    public static class Metadata {
        public MetadataSetting MetadataSetting;
    }

    /** What the app may show. */
    public static class MetadataSetting {
        public boolean IsAllowExploreFeed;
        public boolean IsAllowExploreTab;
        public boolean IsAllowPodcastDownload;
    }

    public class ThemeSettings {
        public ThemeCfg getTheme() {
            return config.theme;
        }

        public boolean isDarkTheme() {
            return config.darkTheme;
        }

        /** Background of section header rows: the action bar colour, faint over the list. */
        public int getHeaderColor() {
            int c = Color.parseColor(config.theme.ActionBarBgColor);
            return Color.argb(0x33, Color.red(c), Color.green(c), Color.blue(c));
        }
    }

    /** The user's settings. */
    public class Preferences {
        public final SharedPreferences store = getSharedPreferences("settings", Context.MODE_PRIVATE);

        public void setCurrentFeedId(int id) {
            store.edit().putInt("current_feed_id", id).apply();
        }

        public float getPlaybackSpeed() {
            return store.getFloat("playback_speed", 1f);
        }

        public void setPlaybackSpeed(float speed) {
            store.edit().putFloat("playback_speed", speed).apply();
        }

        public boolean isPlaybackSpeedEnabled() {
            return store.getBoolean("playback_speed_enabled", false);
        }

        public void setPlaybackSpeedEnabled(boolean enabled) {
            store.edit().putBoolean("playback_speed_enabled", enabled).apply();
        }

        /** 0 (extra small) to 4 (extra large). */
        public int getFontSize() {
            return store.getInt("font_size", 2);
        }

        public boolean isDownloadWifiOnly() {
            return store.getBoolean("download_wifi_only", false);
        }

        /** The forum address of a module: the user's setting, else the config's. */
        public String getForumUrl(long moduleId) {
            Module module = moduleManager.getModule(moduleId);
            return store.getString("forum_url_" + moduleId, module == null ? null : module.forumUrl);
        }

        public void setForumUrl(long moduleId, String url) {
            store.edit().putString("forum_url_" + moduleId, url).apply();
        }
    }

    public class ModuleManager {
        public Module getModule(long id) {
            for (Module m : config.modules) {
                if (m.id == id) {
                    return m;
                }
            }
            return null;
        }
    }

    public class SearchManager {
        public String query;

        public void clearSearch() {
            query = null;
        }
    }

    public class FeedManager {
        public boolean refreshPending;

        public void setRefreshPending(boolean pending) {
            refreshPending = pending;
        }
    }

    /** Screen views; this build keeps them in the log. */
    public class Tracker {
        public void trackScreen(String name) {
            Log.i("Tracker", "screen " + name);
        }
    }

    /** The app's download folder. */
    public class FileDownloader {
        public File getDirectory() {
            File dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            return dir != null ? dir : new File(getFilesDir(), Environment.DIRECTORY_DOWNLOADS);
        }

        public void prepareDirectory() {
            getDirectory().mkdirs();
        }

        public Uri getDestinationUri(String fileName) {
            return Uri.fromFile(new File(getDirectory(), fileName));
        }

        public String getFileName(String contentDisposition, String url, String mimeType) {
            return URLUtil.guessFileName(url, contentDisposition, mimeType);
        }
    }

    /** Hands media to the main screen's player and shows or hides the player bar. */
    public class PlayerController {
        public ExoMediaPlayerFragment player;
        public View frame;

        public void play(Uri uri) {
            if (player != null) {
                frame.setVisibility(View.VISIBLE);
                player.play(uri);
            }
        }

        public void onScrollUp() {
            if (frame != null) {
                frame.setVisibility(View.GONE);
            }
        }

        public void onScrollDown() {
            if (frame != null && player != null && !player.queue.isEmpty()) {
                frame.setVisibility(View.VISIBLE);
            }
        }
    }

    public class ImageManager {
        /** The image itself when it is already decoded in memory, so it shows at once; else null. */
        public Uri getThumbnailUri(Uri image) {
            return Fresco.getImagePipeline().isInBitmapMemoryCache(image) ? image : null;
        }
    }

    public static class ForumState {
        /** The topic that the thread screen shows. */
        public ForumInfo topic;
    }

    public static class PostSelection {
        /** The post last chosen in a list. */
        public ForumPost post;
    }

    /** The forum accounts the user signed in with, per module. */
    public class AccountStore {
        private final SharedPreferences store = getSharedPreferences("accounts", Context.MODE_PRIVATE);

        public String getUserName(ForumSession session) {
            return store.getString("user_" + session.moduleId, null);
        }

        public String getPassword(ForumSession session) {
            return store.getString("password_" + session.moduleId, null);
        }

        public void save(ForumSession session, String userName, String password) {
            store.edit().putString("user_" + session.moduleId, userName)
                    .putString("password_" + session.moduleId, password).apply();
        }
    }

    public class DataManager {
        /** The display settings of a forum module. */
        public Forum getForum(Long moduleId) {
            Module module = moduleManager.getModule(moduleId);
            return module == null ? null : module.forum;
        }
    }

    /** A forum module's settings as JSON, and their version. */
    public static class Serializer {
        public String toJson(ForumSession session) {
            return new Gson().toJson(session.config);
        }

        public String toJsonVersion(ForumSession session) {
            return session.config == null ? null : session.config.version;
        }
    }

    public class Settings {
        /** 2: the forum session is shared with other apps, which the module screen says. */
        public int getMode() {
            return config.mode;
        }
    }

    public static class EventManager {
        public void onPageChanged() {
            Log.d("Events", "page changed");
        }
    }

    public Config config;
    public ThemeSettings themeSettings;
    public Preferences preferences;
    public Metadata metadata;
    public ModuleManager moduleManager;
    /** The bottom navigation of the main screen, set by MainActivity. */
    public BottomBar bottomBar;
    public SearchManager searchManager;
    public FeedManager feedManager;
    public Tracker tracker;
    public FileDownloader fileDownloader;
    public PlayerController playerController;
    public ImageManager imageManager;
    /** The forum client (one for all forum modules). */
    public ForumClient forumManager;
    public ForumState forumState;
    public PostSelection postSelection;
    public AccountStore accountStore;
    public DataManager dataManager;
    public Serializer serializer;
    public Settings settings;
    public EventManager eventManager;
    public String userAgent;
    /** Set once a screen has handled the activity's resume; cleared by each resume. */
    public boolean resumeHandled;

    @Override
    public void onCreate() {
        super.onCreate();
        // buffer memory and the Java image transcoder: Fresco's Java-only path
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER).build());
        try (Reader in = new InputStreamReader(getAssets().open("config.json"), "UTF-8")) {
            config = new Gson().fromJson(in, Config.class);
        } catch (Exception ex) {
            throw new IllegalStateException("config.json unreadable", ex);
        }
        metadata = config.metadata;
        themeSettings = new ThemeSettings();
        preferences = new Preferences();
        moduleManager = new ModuleManager();
        searchManager = new SearchManager();
        feedManager = new FeedManager();
        tracker = new Tracker();
        fileDownloader = new FileDownloader();
        playerController = new PlayerController();
        imageManager = new ImageManager();
        forumManager = new ForumClient(this);
        forumState = new ForumState();
        postSelection = new PostSelection();
        accountStore = new AccountStore();
        dataManager = new DataManager();
        serializer = new Serializer();
        settings = new Settings();
        eventManager = new EventManager();
        userAgent = "WellaRen/1.0 (Android " + android.os.Build.VERSION.RELEASE + ")";
    }

    /** Screens start activities through the application, outside any task. */
    @Override
    public void startActivity(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        super.startActivity(intent);
    }

    public boolean hasTabs() {
        return config.tabs != null && !config.tabs.isEmpty();
    }

    /** The cover image of a downloaded media file: a JPEG of the same title beside it. */
    public String buildUri(String title) {
        String base = title.contains(".") ? title.substring(0, title.lastIndexOf('.')) : title;
        return Uri.fromFile(new File(fileDownloader.getDirectory(), base + ".jpg")).toString();
    }

    /** Opens a link in the browser. */
    public void openUrl(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public boolean isRtl() {
        return getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }
}
