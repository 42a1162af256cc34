/*
 * Sets a bottom sheet dialog's window, once created, to the width of the display's shorter side
 * capped by a dimension resource, and to the full height of its parent.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.wellaren.R;

public class SizedBottomSheetDialog extends BottomSheetDialog {

	public SizedBottomSheetDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		DisplayMetrics displayMetrics = new DisplayMetrics();
		WindowManager windowManager = getWindow().getWindowManager();
		windowManager.getDefaultDisplay().getMetrics(displayMetrics);
		int width = displayMetrics.widthPixels;
		int height = displayMetrics.heightPixels;
		int maxWidth = getContext().getResources().getDimensionPixelSize(R.dimen.sheet_max_width);
		// Width is the shorter screen side, capped by the dimension resource
		width = height <= width ? height : width;
		width = width <= maxWidth ? width : maxWidth;
		// A width of zero or less is not used as a pixel size, so the window then matches its
		// parent's width.
		getWindow().setLayout(width > 0 ? width : ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}
}
