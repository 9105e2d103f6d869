/*
 * Small static helpers for screen transitions, looking up a resource id by name, and formatting
 * prices.
 */
package com.belrifen.meter.utils;

import android.app.Activity;
import android.content.Context;

public class StaticUtil {

	/** 进场动画 */
	public static void enterAnimation(Activity activity) {
		activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.fade_out);
	}

	/** 退场动画 */
	public static void exitAnimation(Activity activity) {
		activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.slide_out_right);
	}

	/** 根据资源名取资源id，没有时返回0 */
	public static int getIdByName(Context context, String type, String name) {
		if (name == null || name.length() == 0) {
			return 0;
		}
		// getIdentifier also returns 0 when no resource has that name.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	/** 价格前的货币符号：0 中文为 ¥，其他为 $ */
	public static String getSymbol(int languageIndex) {
		return languageIndex == 0 ? "¥" : "$";
	}

	/** 把小数逗号换成点，方便 Float.valueOf */
	public static String dot(String value) {
		// Only commas change: "1,50" becomes "1.50".
		return value.replace(',', '.');
	}
}
