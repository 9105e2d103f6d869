/*
 * Builds a sheet that sits at the bottom of the screen, entirely in code. builder() creates the
 * dialog, the item column and a separate cancel row, and returns this; every other method uses
 * those objects, so it must be called first or they fail on null. addSheetItem appends rows in
 * call order and numbers them from 1, and show displays the result. Each row dismisses the dialog
 * before calling its listener.
 */
package com.belrifen.meter.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A sheet at the bottom of the screen: a list of items and a cancel row. Call builder() first.
 */
public class ActionSheetDialog {

	public enum SheetItemColor {
		Blue, Red
	}

	public interface OnSheetItemClickListener {
		/** which: the item's place in the sheet, counted from 1. */
		void onClick(int which);
	}

	private Context context;
	private Dialog dialog;
	private LinearLayout itemLy;
	private int itemCount;
	private float density;

	public ActionSheetDialog(Context context) {
		this.context = context;
		this.density = context.getResources().getDisplayMetrics().density;
	}

	public ActionSheetDialog builder() {
		// Spacing scales with screen density: 8 dp, for example 16 px at density 2.
		int pad = (int) (8 * density);
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(pad, pad, pad, pad);

		itemLy = new LinearLayout(context);
		itemLy.setOrientation(LinearLayout.VERTICAL);
		itemLy.setBackground(roundWhite());
		// Items go in one rounded white block; cancel gets its own block below, separated by the
		// top margin.
		root.addView(itemLy, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		TextView cancelTv = makeRow(context.getString(android.R.string.cancel), Color.DKGRAY);
		cancelTv.setBackground(roundWhite());
		cancelTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.topMargin = pad;
		root.addView(cancelTv, lp);

		dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(root);
		Window window = dialog.getWindow();
		if (window != null) {
			// The window is transparent so the rounded white blocks and the gap between them show,
			// spanning the full width at the bottom.
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			window.setGravity(Gravity.BOTTOM | Gravity.LEFT);
			window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
			window.setWindowAnimations(android.R.style.Animation_InputMethod);
		}
		return this;
	}

	public ActionSheetDialog setCancelable(boolean cancel) {
		dialog.setCancelable(cancel);
		return this;
	}

	public ActionSheetDialog setCanceledOnTouchOutside(boolean cancel) {
		dialog.setCanceledOnTouchOutside(cancel);
		return this;
	}

	public ActionSheetDialog addSheetItem(String text, SheetItemColor color,
			final OnSheetItemClickListener listener) {
		// A divider goes before every item except the first, so three items get two dividers.
		if (itemCount > 0) {
			View line = new View(context);
			line.setBackgroundColor(Color.LTGRAY);
			itemLy.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					Math.max(1, (int) density)));
		}
		// which is captured per row: three calls give 1, 2 and 3.
		final int which = ++itemCount;
		// Red uses its own red; Blue uses the blue.
		TextView itemTv = makeRow(text, color == SheetItemColor.Red ? Color.rgb(0xFD, 0x4A, 0x2E)
				: Color.rgb(0x03, 0x7B, 0xFF));
		itemTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismissed before the listener runs, so the listener may open another dialog. A
				// null listener just closes the sheet.
				dialog.dismiss();
				if (listener != null)
					listener.onClick(which);
			}
		});
		itemLy.addView(itemTv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		return this;
	}

	public void show() {
		dialog.show();
	}

	private TextView makeRow(String text, int color) {
		TextView tv = new TextView(context);
		tv.setText(text);
		tv.setTextSize(18);
		tv.setTextColor(color);
		tv.setGravity(Gravity.CENTER);
		// Rows are at least 48 dp high, for example 96 px at density 2.
		tv.setMinHeight((int) (48 * density));
		tv.setClickable(true);
		return tv;
	}

	private GradientDrawable roundWhite() {
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(Color.WHITE);
		bg.setCornerRadius(8 * density);
		return bg;
	}
}
