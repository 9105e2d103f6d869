package com.belrifen.meter.utils;

import android.app.Application;

import com.tencent.bugly.crashreport.CrashReport;

/**
 * Application subclass; onCreate runs once per process, before any activity is created.
 */
public class MyApp extends Application {

	@Override
	public void onCreate() {
		// Crash reporting starts here so that crashes during later startup are reported too. The
		// last argument turns debug mode off.
		super.onCreate();
		/**
		 * 2nd param is the Bugly App ID, 3rd param is the boolean debug flag
		 */
		CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
	}
}
