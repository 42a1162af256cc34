package com.wellaren.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.wellaren.R;
import com.wellaren.context.ApplicationContext;
import com.wellaren.data.Module;
import com.wellaren.fragment.ExoMediaPlayerFragment;
import com.wellaren.view.BottomBar;

import app.dialog2.DownloadFragment;
import app.dialog2.ExploreTabsFragment;
import app.forum.ModuleDetailFragment;
import base.BaseActivity;
import model.ForumPost;
import common.ThemeHelper;
import util.ColorUtils;

/**
 * The launcher: a toolbar with its header rows, the content frame where the chosen module's
 * screen is shown, the player frame and the bottom navigation built from the config's modules.
 */
public class MainActivity extends BaseActivity {
    public ApplicationContext appContext;
    public View header;
    public Spinner spinner;
    public TabLayout tabs;
    public View secondaryBar;
    public View contentView;
    public BottomBar bottomBar;
    /** The module whose screen is shown, -1 before the first choice. */
    public long currentModuleId = -1;
    public View activeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        header = findViewById(R.id.header);
        spinner = findViewById(R.id.spinner);
        tabs = findViewById(R.id.tabs);
        secondaryBar = findViewById(R.id.layHeader);
        contentView = findViewById(R.id.content_view);
        bottomBar = findViewById(R.id.bottom_bar);
        appContext.bottomBar = bottomBar;
        for (Module m : appContext.config.modules) {
            bottomBar.getMenu().add(0, (int) m.id, 0, m.getName()).setIcon(navigationIcon(m.type));
        }
        bottomBar.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                openModule(appContext.moduleManager.getModule(item.getItemId()));
                return true;
            }
        });
        FragmentManager fm = getSupportFragmentManager();
        ExoMediaPlayerFragment player = (ExoMediaPlayerFragment) fm.findFragmentByTag("bottom_sheet_frame");
        if (player == null) {
            player = new ExoMediaPlayerFragment();
            fm.beginTransaction().add(R.id.player_frame, player, "bottom_sheet_frame").commitNow();
        }
        appContext.playerController.player = player;
        appContext.playerController.frame = findViewById(R.id.player_frame);
        // a screen opened over a module's screen hides the module's tabs; the module shows them on return
        fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    tabs.setVisibility(View.GONE);
                }
            }
        });
        resetToolbar();
        if (savedInstanceState == null && bottomBar.getMenu().size() > 0) {
            // the module that the bottom navigation shows as selected
            openModule(appContext.moduleManager.getModule(bottomBar.getSelectedItemId()));
        }
    }

    /** The up arrow does what Back does. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        appContext.resumeHandled = false;
        super.onResume();
    }

    private static int navigationIcon(String type) {
        if ("forum".equals(type)) {
            return R.drawable.ic_nav_forum;
        }
        return "explore".equals(type) ? R.drawable.ic_nav_explore : R.drawable.ic_nav_download;
    }

    /** Shows a module's screen in the content frame. */
    public void openModule(Module module) {
        Bundle args = new Bundle();
        args.putLong("ModuleId", module.id);
        Fragment fragment;
        if ("explore".equals(module.type)) {
            fragment = new ExploreTabsFragment();
        } else if ("download".equals(module.type)) {
            fragment = new DownloadFragment();
        } else if ("forum".equals(module.type)) {
            fragment = new ModuleDetailFragment();
        } else {
            return;
        }
        currentModuleId = module.id;
        fragment.setArguments(args);
        contentView.setVisibility(View.GONE);
        // the screen shown goes first, as its teardown resets the toolbar; module screens show tabs
        FragmentManager fm = getSupportFragmentManager();
        fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        Fragment shown = fm.findFragmentById(R.id.content_frame);
        if (shown != null) {
            fm.beginTransaction().remove(shown).commitNow();
        }
        resetToolbar();
        tabs.setVisibility(View.VISIBLE);
        fm.beginTransaction().add(R.id.content_frame, fragment).commitNow();
    }

    /** Title, colours, home icon and bars as they are before any module is chosen. */
    public void resetToolbar() {
        ActionBar bar = getSupportActionBar();
        bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);
        setToolbarTitle(getString(R.string.app_name));
        setSpinnerVisibility(View.GONE);
        setTabsVisibility(View.GONE, View.GONE);
        setSecondaryBarVisibility(View.VISIBLE);
        refreshToolbar();
    }

    /** Applies the theme's action bar colour to the header and rebuilds the menu. */
    public void refreshToolbar() {
        ThemeHelper.apply(this);
        header.setBackgroundColor(Color.parseColor(appContext.themeSettings.getTheme().ActionBarBgColor));
        supportInvalidateOptionsMenu();
    }

    public void setToolbarTitle(String title) {
        SpannableString s = new SpannableString(title);
        s.setSpan(new ForegroundColorSpan(ColorUtils.getContrastColor(appContext.themeSettings.getTheme().ActionBarBgColor)),
                0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        getSupportActionBar().setTitle(s);
    }

    /** Turns the action bar's display options in hidden off and those in shown on. */
    public void setActionBarDisplayOptions(int hidden, int shown) {
        getSupportActionBar().setDisplayOptions(shown, hidden | shown);
    }

    public void setTabsVisibility(int tabsVisibility, int spinnerVisibility) {
        tabs.setVisibility(tabsVisibility);
        setSpinnerVisibility(spinnerVisibility);
    }

    public void setSpinnerVisibility(int visibility) {
        spinner.setVisibility(visibility);
    }

    public void setSecondaryBarVisibility(int visibility) {
        secondaryBar.setVisibility(visibility);
    }

    public void setContentVisibility(int visibility) {
        contentView.setVisibility(visibility);
    }

    /** The main screen has no search field of its own: there is no query to keep. */
    public void setCurrentQuery(String query) {
    }

    /** Shows the header; then runs the given action, if any. */
    public void showToolbar(Runnable then) {
        header.setVisibility(View.VISIBLE);
        if (then != null) {
            then.run();
        }
    }

    /** Hides the header; then runs the given action, if any. */
    public void hideToolbar(Runnable then) {
        header.setVisibility(View.GONE);
        if (then != null) {
            then.run();
        }
    }

    public boolean isToolbarShown() {
        return header.getVisibility() == View.VISIBLE;
    }

    public boolean hasActiveView() {
        return activeView != null;
    }

    /** Shows a view over the screen, or with null hides the one shown. */
    public void setActiveView(View view, boolean visible) {
        if (activeView != null) {
            activeView.setVisibility(View.GONE);
        }
        activeView = view;
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /** The post chosen last; a page change of the module screen clears it. */
    public void setSelectedItem(ForumPost post) {
        appContext.postSelection.post = post;
    }

    /** The first fragment to resume after the activity marks the bottom bar. */
    public void onFragmentResumed() {
        appContext.resumeHandled = true;
        refreshNavigation();
    }

    /** Marks the shown module in the bottom navigation. */
    public void refreshNavigation() {
        if (currentModuleId >= 0 && bottomBar.getMenu().findItem((int) currentModuleId) != null) {
            bottomBar.getMenu().findItem((int) currentModuleId).setChecked(true);
        }
    }
}
