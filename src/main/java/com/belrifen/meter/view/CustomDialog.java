/*
 * Builds a centred dialog entirely in code. Builder setters only store the texts, view and
 * listeners; create() lays them out into a rounded white column in a fixed order: title, then the
 * content view or the message, then a divider and a button row. It returns a CustomDialog the
 * caller still has to show. Each button reports its DialogInterface.BUTTON_* constant, so one
 * listener can serve both.
 */
package com.belrifen.meter.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A dialog with an optional title, a message or a custom view, and up to two buttons, built in
 * code.
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context) {
		super(context);
	}

	public static class Builder {
		private Context context;
		private String title;
		private String message;
		private View contentView;
		private String positiveText, negativeText;
		private DialogInterface.OnClickListener positiveListener, negativeListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		/**
		 * The resource is turned into text right away, using the builder's context.
		 */
		public Builder setMessage(int message) {
			this.message = context.getString(message);
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		/** Shown instead of the message. */
		public Builder setContentView(View v) {
			this.contentView = v;
			return this;
		}

		public Builder setPositiveButton(int text, DialogInterface.OnClickListener listener) {
			return setPositiveButton(context.getString(text), listener);
		}

		/**
		 * The button row appears only when setPositiveButton or setNegativeButton is called with
		 * non-null text.
		 */
		public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
			this.positiveText = text;
			this.positiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(int text, DialogInterface.OnClickListener listener) {
			return setNegativeButton(context.getString(text), listener);
		}

		public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
			this.negativeText = text;
			this.negativeListener = listener;
			return this;
		}

		public CustomDialog create() {
			final CustomDialog dialog = new CustomDialog(context);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			float density = context.getResources().getDisplayMetrics().density;
			// Padding is 16 dp, for example 32 px at density 2.
			int pad = (int) (16 * density);

			LinearLayout root = new LinearLayout(context);
			root.setOrientation(LinearLayout.VERTICAL);
			GradientDrawable bg = new GradientDrawable();
			bg.setColor(Color.WHITE);
			bg.setCornerRadius(8 * density);
			root.setBackground(bg);

			// Without a title, no title view is added.
			if (title != null) {
				TextView titleTv = new TextView(context);
				titleTv.setText(title);
				titleTv.setTextSize(18);
				titleTv.setTypeface(Typeface.DEFAULT_BOLD);
				titleTv.setTextColor(Color.BLACK);
				titleTv.setGravity(Gravity.CENTER);
				titleTv.setPadding(pad, pad, pad, 0);
				root.addView(titleTv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			if (contentView != null) {
				// A view can have only one parent, so it is detached from any earlier one. This
				// lets the same view be passed to create() more than once.
				if (contentView.getParent() instanceof ViewGroup)
					((ViewGroup) contentView.getParent()).removeView(contentView);
				root.addView(contentView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
			} else if (message != null) {
				TextView messageTv = new TextView(context);
				messageTv.setText(message);
				messageTv.setTextSize(16);
				messageTv.setTextColor(Color.DKGRAY);
				messageTv.setGravity(Gravity.CENTER);
				messageTv.setPadding(pad, pad, pad, pad);
				root.addView(messageTv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
			}

			if (positiveText != null || negativeText != null) {
				View line = new View(context);
				line.setBackgroundColor(Color.LTGRAY);
				root.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						Math.max(1, (int) density)));
				LinearLayout buttonLy = new LinearLayout(context);
				buttonLy.setOrientation(LinearLayout.HORIZONTAL);
				// Negative is added first, so it sits on the left and positive on the right. If
				// only one is set, it fills the row.
				if (negativeText != null)
					addButton(dialog, buttonLy, negativeText, negativeListener, DialogInterface.BUTTON_NEGATIVE);
				if (positiveText != null)
					addButton(dialog, buttonLy, positiveText, positiveListener, DialogInterface.BUTTON_POSITIVE);
				root.addView(buttonLy, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
			}

			dialog.setContentView(root);
			Window window = dialog.getWindow();
			if (window != null) {
				// transparent window, so the rounded corners of root show
				window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				// The dialog is 85% of the screen width, for example 918 px on a 1080 px screen;
				// the height follows the content.
				window.setLayout((int) (context.getResources().getDisplayMetrics().widthPixels * 0.85f),
						ViewGroup.LayoutParams.WRAP_CONTENT);
			}
			return dialog;
		}

		// A null listener just dismisses; a listener is left to dismiss the dialog itself.
		private void addButton(final CustomDialog dialog, LinearLayout parent, String text,
				final DialogInterface.OnClickListener listener, final int which) {
			// Borderless style, so the buttons show only their coloured text on the white
			// background.
			Button button = new Button(context, null, android.R.attr.borderlessButtonStyle);
			button.setText(text);
			button.setTextColor(which == DialogInterface.BUTTON_POSITIVE ? Color.rgb(0xF9, 0x3F, 0x25)
					: Color.DKGRAY);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null)
						listener.onClick(dialog, which);
					else
						dialog.dismiss();
				}
			});
			// Width 0 with weight 1 gives each button an equal share of the row.
			parent.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}
	}
}
