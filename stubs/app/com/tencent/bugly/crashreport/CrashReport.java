package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

/**
 * A stand-in for the crash-report SDK: it reports nothing, it only records that the app started it.
 */
public class CrashReport {

	private static final String TAG = "CrashReport";

	public static Context context;
	public static String appId;
	public static boolean isDebug;
	public static boolean isStarted = false;

	public static void initCrashReport(Context context, String appId, boolean isDebug) {
		CrashReport.context = context;
		CrashReport.appId = appId;
		CrashReport.isDebug = isDebug;
		CrashReport.isStarted = true;
		Log.i(TAG, "initCrashReport appId=" + appId + " debug=" + isDebug);
	}
}
