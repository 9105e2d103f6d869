/*
 * Shows one dialog-based message at a time through shared static state. Each makeText or
 * makeLoading call first dismisses the current dialog, then builds a new CustomToastRe if the
 * context is usable. makeText also starts a thread that, after two seconds, posts a message to the
 * static handler. The handler closes the dialog only if that message still refers to the current
 * toast, so an older timer does not close a newer message.
 */
package com.belrifen.meter.view;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

public class CustomToast {
	private static CustomToastRe toast;
	private static Context context;
	private final static int CLOSETIME = 2000;
	private final static int CLOSETIMEMESSAGE = 1;
	private static Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == CLOSETIMEMESSAGE && msg.obj == toast) {
				dismiss();
			}
		};
	};

	public static void makeText(Context cnt, String text) {
		dismiss();
		setToast(cnt, text, true);
		if (toast != null) {
			toast.show();
			dismissAfter2s();
		}
	}

	public static void makeLoading(Context cnt, String text) {
		dismiss();
		setToast(cnt, text, true);
		if (toast != null) {
			toast.show();
		}
	}

	private static void setToast(Context cnt, String message,boolean cancelable) {
		context = cnt;
		if (isContextValid()) {
			toast = CustomToastRe.createDialog(cnt);
			toast.setMessage(message);
			toast.setCanceledOnTouchOutside(false);
			toast.setCancelable(cancelable);
		}
	}

	/**
	 * Skips the dialog's dismiss call when the owning activity is already destroyed, but clears
	 * the reference in every case, so later calls see no toast.
	 */
	public static void dismiss() {
		if (context != null && toast != null && toast.isShowing()
				&& !(context instanceof Activity && ((Activity) context).isDestroyed()))
			toast.dismiss();
		toast = null;
	}

	private static void dismissAfter2s() {
		// Captures the dialog now, so the delayed message carries the instance that was shown
		// rather than whatever toast holds two seconds later.
		final CustomToastRe shown = toast;
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Thread.sleep(CLOSETIME);
					handler.sendMessage(handler.obtainMessage(CLOSETIMEMESSAGE, shown));
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * A finishing activity yields false, so setToast leaves toast null after the preceding dismiss
	 * and the callers show nothing.
	 */
	private static boolean isContextValid() {
		boolean value = false;
		if (context != null) {
			if (context instanceof Activity) {
				Activity activity = (Activity) context;
				if (!activity.isFinishing())
					value = true;
			} else {
				value = true;
			}
		}
		return value;
	}
}
