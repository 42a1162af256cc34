/*
 * Bottom sheet for setting, watching and cancelling the media player's sleep timer. It finds the
 * player fragment in the activity by its tag and shows one of two layouts. When a timer runs, that
 * layout has the remaining time, refreshed every second, with previous and next buttons. Otherwise
 * it has a wheel of minute choices plus a stop-after-track toggle. The set, cancel and confirm
 * buttons each call into the player, dismiss the sheet and notify dismissListener. Every refresh
 * re-reads the player's state, so the layouts and the set/cancel buttons follow the timer as it
 * runs or ends.
 */
package app.dialog2;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellaren.R;
import com.wellaren.fragment.ExoMediaPlayerFragment;
import com.google.android.material.button.MaterialButton;
import com.lantouzi.wheelview.WheelView;

import java.util.ArrayList;
import java.util.List;
import util.ErrorLogger;

public class SleepTimerSheet extends FullScreenSheetDialog {

    public TextView valueText;

    public com.lantouzi.wheelview.WheelView minuteWheel;
    public MaterialButton stopAfterTrackButton;
    public LinearLayout inactiveLayout;
    public RelativeLayout activeLayout;
    public TextView remainingTimeText;
    public TextView hintText;
    public ImageButton playPrevButton;
    public ImageButton playNextButton;
    public View setTimerButton;
    public View cancelTimerButton;
    /**
     * Posts tickRunnable; created with the sheet, so ticks run on the looper of the thread that
     * built it, normally the main thread.
     */
    public Handler uiHandler = new Handler();
    public MaterialButton confirmButton;
    /**
     * Wheel labels as strings of whole minutes, 0 to 180 in steps of 5; a wheel index maps to
     * minutes as index times 5.
     */
    public List minuteOptions;
    /**
     * Player that owns the timer; looked up in onCreateView and read by every refresh and button
     * handler.
     */
    public ExoMediaPlayerFragment playerFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sheet_sleep_timer, container, false);

        hintText = (TextView) view.findViewById(R.id.hintText);
        remainingTimeText = (TextView) view.findViewById(R.id.remaining_time_text);
        playPrevButton = (ImageButton) view.findViewById(R.id.play_prev);

        playNextButton = (ImageButton) view.findViewById(R.id.play_next);

        activeLayout = (RelativeLayout) view.findViewById(R.id.active_layout_time);
        inactiveLayout = (LinearLayout) view.findViewById(R.id.inactive_layout_time);

        valueText = (TextView) view.findViewById(R.id.time_setting);
        minuteWheel = (com.lantouzi.wheelview.WheelView) view.findViewById(R.id.time_wheel);
        stopAfterTrackButton = (MaterialButton) view.findViewById(R.id.time_stop_btn);
        confirmButton = (MaterialButton) view.findViewById(R.id.time_confirm_btn);
        setTimerButton = (View) view.findViewById(R.id.btnSetTime);
        cancelTimerButton = (View) view.findViewById(R.id.btnCancelTime);
        // The sheet reads and drives the timer only through this fragment, which it finds by tag
        // in the activity's fragment manager.
        playerFragment = (ExoMediaPlayerFragment) getActivity().getSupportFragmentManager()
                .findFragmentByTag("bottom_sheet_frame");

        if (appContext.themeSettings.isDarkTheme()) {
            view.findViewById(R.id.sheet_handle).setBackgroundResource(R.drawable.ic_menu_hanlder);
        } else {
            view.findViewById(R.id.sheet_handle).setBackgroundResource(R.drawable.ic_menu_hanlder_light);
        }

        // Opening while a timer runs shows the remaining time at once and starts the once-a-second
        // refresh; prev/next are hidden but keep their space in stop-after-track mode.
        if (playerFragment.isSleepTimerActive()) {
            activeLayout.setVisibility(View.VISIBLE);
            inactiveLayout.setVisibility(View.GONE);
            refreshRemaining();
            startTicking();
            if (playerFragment.isStopAfterTrackEnabled()) {
                playPrevButton.setVisibility(View.INVISIBLE);
                playNextButton.setVisibility(View.INVISIBLE);
            } else {
                playPrevButton.setVisibility(View.VISIBLE);
                playNextButton.setVisibility(View.VISIBLE);
            }
        } else {
            activeLayout.setVisibility(View.GONE);
            inactiveLayout.setVisibility(View.VISIBLE);
        }

        playPrevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playerFragment.playPrevious();
                // Refreshes right away after a track change rather than waiting up to a second for
                // the next tick.
                refreshRemaining();
            }
        });
        playNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playerFragment.playNext();
                refreshRemaining();
            }
        });

        minuteOptions = new ArrayList();
        // 37 entries: i = 0 gives "0" and i = 36 gives "180".
        for (int i = 0; i < 37; i++) {
            minuteOptions.add(String.valueOf(i * 5)); // Time is in minute
        }

        if (appContext.themeSettings.isDarkTheme()) {
            minuteWheel.setMarkColor(getResources().getColor(R.color.on_surface_high_dark));
            minuteWheel.setHighlightColor(getResources().getColor(R.color.material_color_blue));
            valueText.setTextColor(getResources().getColor(R.color.material_color_blue));
            remainingTimeText.setTextColor(getResources().getColor(R.color.tertiary_dark));
            hintText.setTextColor(getResources().getColor(R.color.tertiary_dark));

        } else {
            minuteWheel.setMarkColor(getResources().getColor(R.color.on_surface_high_light));
            minuteWheel.setHighlightColor(getResources().getColor(R.color.material_color_blue_light));
            valueText.setTextColor(getResources().getColor(R.color.material_color_blue_light));
            remainingTimeText.setTextColor(getResources().getColor(R.color.tertiary_light));
            hintText.setTextColor(getResources().getColor(R.color.tertiary_light));
        }

        hintText.setText(getString(R.string.TapTrackToContinueTime).toLowerCase());

        // The hint shows only in stop-after-track mode; INVISIBLE keeps its space so the layout
        // does not shift.
        if (playerFragment.isStopAfterTrackEnabled()) {
            hintText.setVisibility(View.VISIBLE);
        } else {
            hintText.setVisibility(View.INVISIBLE);
        }

        // Index 0 ("0" minutes) cannot be selected, so the smallest timer the wheel offers is 5
        // minutes.
        minuteWheel.setMinSelectableIndex(1);
        minuteWheel.setItems(minuteOptions);
        minuteWheel.setOnWheelItemSelectedListener(new com.lantouzi.wheelview.WheelView.OnWheelItemSelectedListener() {
            @Override
            public void onWheelItemSelected(WheelView view, int position) {
            }

            @Override
            public void onWheelItemChanged(WheelView view, int position) {
                // Only the changed callback updates the label, so it follows the wheel while it
                // moves; the selected callback does nothing.
                updateValueText(position);
            }
        });
        stopAfterTrackButton.addOnCheckedChangeListener(new MaterialButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(MaterialButton button, boolean isChecked) {
                // User toggles reach updateToggleState, whose own setChecked call repeats the
                // state it was given, so no further change event follows.
                SleepTimerSheet.this.updateToggleState(isChecked);
            }
        });


        // Runs after the listeners are set up, so the wheel starts on 30 minutes with the
        // stop-after-track toggle off.
        selectDefaultMinute();


        if (appContext.themeSettings.isDarkTheme()) {
            confirmButton.setBackgroundTintList(getResources().getColorStateList(R.color.material_color_blue_dark));
        } else {
            confirmButton.setBackgroundTintList(getResources().getColorStateList(R.color.material_color_blue_dark_x));
        }
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stops refreshing, resets playback speed to 1 with speed control turned off, puts
                // the wheel back to its default, and makes the player apply the new settings
                // before closing.
                stopTicking();
                appContext.preferences.setPlaybackSpeed(1F);
                appContext.preferences.setPlaybackSpeedEnabled(false);
                selectDefaultMinute();

                playerFragment.applyPlaybackSettings();
                dismiss();

                if (dismissListener != null) {
                    dismissListener.onDismiss(null);
                }
            }
        });


        if (appContext.themeSettings.isDarkTheme()) {
            setTimerButton.setBackgroundTintList(getResources().getColorStateList(R.color.material_color_blue_dark));
        } else {
            setTimerButton.setBackgroundTintList(getResources().getColorStateList(R.color.material_color_blue_dark_x));
        }
        setTimerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The selected position is turned back into minutes through minuteOptions, e.g.
                // position 6 reads "30" and starts a 30-minute timer; the toggle's checked state
                // is passed along.
                int selectedIndex = minuteWheel.getSelectedPosition();
                int selectedMinutes = Integer.parseInt((String) minuteOptions.get(selectedIndex));
                boolean isStopAfterTrackChecked = stopAfterTrackButton.isChecked();

                playerFragment.startSleepTimer(selectedMinutes, isStopAfterTrackChecked);
                dismiss();


                if (dismissListener != null) {
                    dismissListener.onDismiss(null);
                }
            }
        });

        if (appContext.themeSettings.isDarkTheme()) {
            cancelTimerButton.setBackgroundTintList(getResources().getColorStateList(R.color.material_color_blue_dark));
        } else {
            cancelTimerButton.setBackgroundTintList(getResources().getColorStateList(R.color.material_color_blue_dark_x));
        }

        cancelTimerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Refreshing stops before the timer is cancelled and the sheet closes.
                stopTicking();
                playerFragment.cancelSleepTimer();
                dismiss();
                if (dismissListener != null) {
                    dismissListener.onDismiss(null);
                }
            }
        });

        updateVisibility();
        return view;
    }

    @Override
    public void onDestroyView() {
        // a sheet closed by back or a swipe stops refreshing its views too
        stopTicking();
        super.onDestroyView();
    }

    private void selectDefaultMinute() {
        // With the current minuteOptions the loop finds "30" at index 6, so 8 is used only if no
        // entry equals 30.
        int defaultIndex = 8; // fallback

        for (int i = 0; i < minuteOptions.size(); i++) {
            if (Float.parseFloat((String) minuteOptions.get(i)) == 30f) {
                defaultIndex = i;
                break;
            }
        }

        // Label and wheel both move to that index, then the toggle is reset to off, which also
        // re-enables the wheel.
        updateValueText(defaultIndex);
        minuteWheel.selectIndex(defaultIndex);
        updateToggleState(false);
    }

    // Initialization helper
    public static SleepTimerSheet newInstance() {
        return new SleepTimerSheet();
    }

    // Refreshes the remaining time once per second while the timer runs
    public Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            // A failed refresh is logged but does not stop the loop; the runnable reposts itself
            // every time until stopTicking removes it.
            try {
                refreshRemaining();
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            uiHandler.postDelayed(this, 1000);
        }
    };


    private void updateValueText(int valueInMinutes) {
        // The argument is an index into minuteOptions: 6 gives "30" plus a space and the minutes
        // label.
        valueText.setText((String) minuteOptions.get(valueInMinutes) + " " + getString(R.string.mns));
    }

    public final void startTicking() {
        try {
            // Pending ticks are removed first, so calling this twice still leaves a single
            // once-a-second chain.
            stopTicking();
            uiHandler.postDelayed(tickRunnable, 1000);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    public final void stopTicking() {
        try {
            if (uiHandler != null)
                uiHandler.removeCallbacks(tickRunnable);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    public void updateToggleState(boolean isStop) {
        // Checked means stop after the current track: the minute wheel is disabled and the value
        // label takes the wheel's disabled color, while unchecked re-enables the wheel and uses
        // its highlight color. The button's tint follows the state and the theme, and its text and
        // icon are black on the dark theme and white on the light one.
        minuteWheel.setEnabled(!isStop);
        if (isStop) {
            valueText.setTextColor(minuteWheel.getDisabledColor());
            stopAfterTrackButton.setIconResource(R.drawable.ic_sleep_timer_stop);

            if (appContext.themeSettings.isDarkTheme()) {
                stopAfterTrackButton.setBackgroundTintList(getResources().getColorStateList(R.color.stop_button_checked_dark));
            } else {
                stopAfterTrackButton.setBackgroundTintList(getResources().getColorStateList(R.color.stop_button_checked_light));
            }
        } else {
            valueText.setTextColor(minuteWheel.getHighlightColor());
            stopAfterTrackButton.setIconResource(R.drawable.ic_sleep_timer_stop);

            if (appContext.themeSettings.isDarkTheme()) {
                stopAfterTrackButton.setBackgroundTintList(getResources().getColorStateList(R.color.on_surface_high_d));
            } else {
                stopAfterTrackButton.setBackgroundTintList(getResources().getColorStateList(R.color.dark_button_x));
            }
        }

        if (appContext.themeSettings.isDarkTheme()) {
            stopAfterTrackButton.setTextColor(getResources().getColor(R.color.black));
            stopAfterTrackButton.setIconTint(getResources().getColorStateList(R.color.black));
        } else {
            stopAfterTrackButton.setTextColor(getResources().getColor(R.color.white));
            stopAfterTrackButton.setIconTint(getResources().getColorStateList(R.color.white));
        }

        // Update MaterialButton state manually
        stopAfterTrackButton.setChecked(isStop);
    }

    public final void updateVisibility() {
        // INVISIBLE rather than GONE keeps both buttons' space, so swapping set for cancel does
        // not move the layout.
        if (playerFragment.isSleepTimerActive()) {
            cancelTimerButton.setVisibility(View.VISIBLE);
            setTimerButton.setVisibility(View.INVISIBLE);
        } else {
            cancelTimerButton.setVisibility(View.INVISIBLE);
            setTimerButton.setVisibility(View.VISIBLE);
        }
    }

    public final void refreshRemaining() {
        // Called on each tick, so when the player's timer ends the sheet switches on its own to
        // the minute-picking layout and the set button.
        updateVisibility();
        if (playerFragment.isSleepTimerActive()) {
            String remaining = playerFragment.getSleepTimerRemaining();
            // A null remaining time from the player is shown as "00:00".
            String display = (remaining != null) ? remaining : "00:00";

            remainingTimeText.setText(display);
            activeLayout.setVisibility(View.VISIBLE);
            inactiveLayout.setVisibility(View.GONE);
        } else {
            activeLayout.setVisibility(View.GONE);
            inactiveLayout.setVisibility(View.VISIBLE);
        }
    }
}
