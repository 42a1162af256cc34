/*
 * Shows a bottom sheet that opens fully expanded, as wide as the screen's shorter side but no
 * wider than a dimension resource, with a theme-dependent navigation bar colour. onCreate caches
 * the application object, which onCreateDialog later reads for the dark-theme check, so it must
 * run first. The window is made unfocusable before it is shown, and the show listener clears that
 * flag, expands the sheet and applies the width. Cancelling forwards to the optional dismiss
 * listener.
 */
package app.dialog2;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.wellaren.context.ApplicationContext;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.wellaren.R;

public class FullScreenSheetDialog extends BottomSheetDialogFragment
{
	/**
	 * Read only in onCreateDialog, so it must be set before the dialog is created to have any
	 * effect.
	 */
	public boolean dimBehind = true;
	public ApplicationContext appContext;
	public DialogInterface.OnDismissListener dismissListener;

	// Keeps the dialog unfocusable while it is shown so it takes over the activity's system UI visibility
	public final void suppressFocus(Dialog dialog)
	{
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		dialog.getWindow().getDecorView().setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
	}

	public final void restoreFocus(Dialog dialog)
	{
		// updateViewLayout pushes the cleared flag to the decor view that is already attached to
		// the window manager.
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		((WindowManager) (getActivity().getSystemService(Context.WINDOW_SERVICE))).updateViewLayout(getDialog().getWindow().getDecorView(), getDialog().getWindow().getAttributes());
	}

	public void setDismissListener(DialogInterface.OnDismissListener listener)
	{
		this.dismissListener = listener;
	}

	@Override
	public int getTheme()
	{
		return R.style.FullScreenSheetTheme;
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		super.onCancel(dialog);

		// In this class the listener is called only from onCancel, such as a back press or an
		// outside touch.
		if (this.dismissListener != null)
		{
			this.dismissListener.onDismiss(dialog);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The cast requires the application class to be ApplicationContext; onCreateDialog reads
		// its themeSettings.
		appContext = (ApplicationContext) this.getContext().getApplicationContext();
		setStyle(STYLE_NO_FRAME, 0);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		final Dialog dialog = super.onCreateDialog(savedInstanceState);
		if (!this.dimBehind)
		{
			dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		}
		this.suppressFocus(dialog);

		// Sheet width: the smaller screen side, capped by the dimension resource
		DisplayMetrics metrics = new DisplayMetrics();
		this.getActivity().getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int height = metrics.heightPixels;
		int width = metrics.widthPixels;
		final int shortSide = width > height ? height : width;
		final int maxWidth = this.getContext().getResources().getDimensionPixelSize(R.dimen.sheet_max_width);
		// For a 1080x2340 screen the short side is 1080, so a 600px cap gives 600 and a 1200px cap
		// gives 1080.
		final int sheetWidth = (maxWidth > shortSide ? shortSide : maxWidth);


		Window window = dialog.getWindow();

		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

		if (appContext.themeSettings.isDarkTheme())
		{
			window.setNavigationBarColor(getResources().getColor(R.color.sheet_nav_bar_dark));
		}
		else
		{
			window.setNavigationBarColor(getResources().getColor(R.color.sheet_nav_bar_light));
		}

		dialog.setOnShowListener(new DialogInterface.OnShowListener()
		{

			@Override
			public void onShow(DialogInterface shownDialog)
			{
				restoreFocus(dialog);

				FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
				BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
				// Skipping the collapsed state makes a downward swipe hide the sheet instead of
				// stopping at the peek height.
				behavior.setSkipCollapsed(true);
				behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
				// A width of 0, for example from a zero cap, falls back to MATCH_PARENT.
				dialog.getWindow().setLayout((sheetWidth > 0) ? sheetWidth:ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				
				getDialog().setCanceledOnTouchOutside(true);
			}
		});

		dialog.setCanceledOnTouchOutside(true);

		return dialog;
	}

}
