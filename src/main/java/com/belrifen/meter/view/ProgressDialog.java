/*
 * Keeps at most one loading dialog for the whole app in two static fields: show builds a new
 * Dialog around an indeterminate ProgressBar and remembers the Context it was built for, and
 * dismiss closes that dialog and clears both fields. A second show for the same Context while the
 * dialog is still up does nothing. A show for any other Context first closes the old dialog.
 */
package com.belrifen.meter.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * One shared loading dialog: a spinning ProgressBar on a dark rounded panel.
 */
public class ProgressDialog {
	private static Dialog dialog;
	/**
	 * The Context the held dialog was built for, compared by identity in show.
	 */
	private static Context context;

	public static void show(Context cnt) {
		if (!isValid(cnt))
			return;
		// Already showing for this screen: keep it.
		if (dialog != null && dialog.isShowing() && context == cnt)
			return;
		// Also clears a dialog that the back key cancelled but that is still referenced, so the
		// check above cannot match it again.
		dismiss(context);
		context = cnt;
		float density = cnt.getResources().getDisplayMetrics().density;
		// At density 2.0 the 20 dp padding becomes 40 px on each side.
		int pad = (int) (20 * density);
		FrameLayout panel = new FrameLayout(cnt);
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(Color.argb(0xCC, 0x33, 0x33, 0x33));
		bg.setCornerRadius(8 * density);
		panel.setBackground(bg);
		panel.setPadding(pad, pad, pad, pad);
		ProgressBar bar = new ProgressBar(cnt);
		bar.setIndeterminate(true);
		panel.addView(bar);

		dialog = new Dialog(cnt);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(panel);
		// A transparent window background removes the default dialog frame, so only the rounded
		// panel shows.
		if (dialog.getWindow() != null)
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	public static void dismiss(Context cnt) {
		if (dialog != null && dialog.isShowing()) {
			try {
				dialog.dismiss();
			} catch (IllegalArgumentException e) {
				// its window has already gone with its activity
			}
		}
		// Both fields are cleared even when nothing was showing, so the next show always builds a
		// new dialog.
		dialog = null;
		context = null;
	}

	private static boolean isValid(Context cnt) {
		if (cnt == null)
			return false;
		// A Context that is not an Activity always passes, and an Activity passes only while it is
		// not finishing.
		return !(cnt instanceof Activity) || !((Activity) cnt).isFinishing();
	}
}
