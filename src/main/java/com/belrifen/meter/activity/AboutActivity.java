/*
 * Shows the installed app version and offers website, phone and email links through BaseActivity's
 * startActivity helper. At setup, inits fills in the title and the current version, then
 * initVersion posts a version query to the network thread with this screen's handler in msg.obj.
 * The reply comes back as an INIT_APP_VERSION message, and AnalyGetVer parses its "response" text.
 * initViews must run before initEvents and inits, because both use the views it looks up.
 */
package com.belrifen.meter.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quarato.meterplug.R;
import com.belrifen.meter.actions.Config;
import com.belrifen.meter.base.BaseActivity;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class AboutActivity extends BaseActivity {

	private ImageView titleLeftIv;
	private ImageView titleRightIv;
	private TextView titleNameTv;
	private TextView versionCurrentTv;
	private TextView versionNewTv;
	private RelativeLayout updateRl;
	private RelativeLayout websiteRl;
	private RelativeLayout callRl;
	private RelativeLayout emailRl;

	/**
	 * Clicks are routed by view id. Any id without a case here is ignored.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left:
			defaultFinish();
			break;
		case R.id.about_website_rl:
			startActivity(Intent.ACTION_VIEW,getString(R.string.website_msg));
			break;
		case R.id.about_call_rl:
			startActivity(Intent.ACTION_VIEW,getString(R.string.call_support_msg));
			break;
		case R.id.about_email_rl:
			// ACTION_SENDTO gets a mailto: URI built from the support address string.
			startActivity(Intent.ACTION_SENDTO,"mailto:"+getString(R.string.email_support_msg));
			break;
		}
	}
	
	/**
	 * Created with no Looper argument, so it binds to the thread that builds the activity, and
	 * handleMessage runs on that thread. Only INIT_APP_VERSION is acted on.
	 */
	private Handler handler = new Handler() {
		@SuppressLint("HandlerLeak")
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case Config.INIT_APP_VERSION:
				AnalyGetVer(msg.getData().getString("response"));
				break;

			default:
				break;
			}
		}

	};

	@Override
	protected void getLayout() {
		setContentView(R.layout.activity_about);
	}

	@Override
	protected void initViews() {
		titleLeftIv = (ImageView) findViewById(R.id.title_left);
		titleRightIv =(ImageView) findViewById(R.id.title_right);
		titleNameTv = (TextView) findViewById(R.id.title_name);
		
		versionCurrentTv = (TextView) findViewById(R.id.about_version_current_msg);
		versionNewTv = (TextView) findViewById(R.id.about_version_new_msg);
		
		updateRl = (RelativeLayout) findViewById(R.id.about_update_rl);
		websiteRl = (RelativeLayout) findViewById(R.id.about_website_rl);
		callRl = (RelativeLayout) findViewById(R.id.about_call_rl);
		emailRl = (RelativeLayout) findViewById(R.id.about_email_rl);
	}

	@Override
	protected void initEvents() {
		titleLeftIv.setOnClickListener(this);
		updateRl.setOnClickListener(this);
		websiteRl.setOnClickListener(this);
		callRl.setOnClickListener(this);
		emailRl.setOnClickListener(this);
	}

	@Override
	protected void inits() {
		titleNameTv.setText(R.string.about);
		titleLeftIv.setImageResource(R.drawable.title_back_select);
		titleRightIv.setVisibility(View.INVISIBLE);
		
		PackageInfo info;
		try {
			// Flags 0 requests basic package info. If the lookup fails, the stack trace is printed
			// and the current-version text keeps its layout value.
			info = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionCurrentTv.setText(info.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		// Shows the up-to-date text before the query is even sent.
		versionNewTv.setText(R.string.app_current);
		initVersion();
	}
	
	private void initVersion() {
		// The message carries the query string under "msg" and the endpoint under "url", with the
		// handler in obj for the reply. Config.netThread must already be set, because its handler
		// is used without a null check.
		Message msg = new Message();
		Bundle data = new Bundle();
		msg.obj = handler;
		msg.what = Config.INIT_APP_VERSION;
		// The JSON is URL-encoded for the query string. For example,
		// {"package":"com.belrifen.meterplug"} becomes
		// %7B%22package%22%3A%22com.belrifen.meterplug%22%7D.
		String json = URLEncoder
				.encode("{\"package\":\"com.revogi.meterplug\"}");
		// Produces "?cmd=602&json=" followed by the encoded JSON.
		String params = String.format("?cmd=%d&json=%s", 602, json);

		data.putString("msg", params);
		data.putString("url", "http://server.meterplug.example/services/ajax.html");
		msg.setData(data);
		Config.netThread.getHandler().sendMessage(msg);
	}
	
	/**
	 * Only a "code" of 400 changes the view, setting it to the up-to-date text; any other code
	 * leaves it as it is. Input that is not JSON, or that lacks "code", throws JSONException,
	 * which is caught and printed.
	 */
	private void AnalyGetVer(String res) {
		try {
			JSONObject object = new JSONObject(res);
			int code = object.getInt("code");
			if (400 == code) {
				versionNewTv.setText(R.string.app_current);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns true when the telephony service reports any phone type other than PHONE_TYPE_NONE.
	 */
	private boolean isCall(){  
        TelephonyManager tm = (TelephonyManager) this  
                .getSystemService(Context.TELEPHONY_SERVICE);  
        int state = tm.getPhoneType();  
        return state != TelephonyManager.PHONE_TYPE_NONE;  
    }  
	
}
