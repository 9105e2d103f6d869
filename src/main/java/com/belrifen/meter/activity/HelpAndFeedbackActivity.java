/*
 * Collects a contact and a feedback text and, once both are filled in and a network is connected,
 * hands them to the system mail app with ACTION_SENDTO. The drafts survive leaving the screen: the
 * back key and the title-left button copy both fields into Config.contact and Config.feedBack, and
 * inits puts them back. SendFeedback shows a second route that posts the same kind of data as a
 * message to Config.netThread's handler.
 */
package com.belrifen.meter.activity;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarato.meterplug.R;
import com.belrifen.meter.actions.Config;
import com.belrifen.meter.base.BaseActivity;
import com.belrifen.meter.view.CustomToast;

/**
 * 联系我们界面
 */
public class HelpAndFeedbackActivity extends BaseActivity {

	private TextView titleRightTv;
	private ImageView titleLeftIv;
	private EditText contactEt;
	private EditText feedBackEt;

	/*---------------------------------------------------- 监听 ----------------------------------------------------*/
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_right:
			eventSend();
			break;
		case R.id.title_left:
			defaultFinish();
			// The draft is saved so that inits can restore it the next time this screen opens.
			Config.contact = contactEt.getText().toString();
			Config.feedBack = feedBackEt.getText().toString();
			break;
		default:
			break;
		}
	}

	/**
	 * 提交事件
	 */
	private void eventSend() {
		// The contact is checked first, so only one hint appears even when both fields are empty.
		if (TextUtils.isEmpty(contactEt.getText())) {
			CustomToast.makeText(this, getResources().getString(R.string.help_hint2));
		} else if (TextUtils.isEmpty(feedBackEt.getText())) {
			CustomToast.makeText(this, getResources().getString(R.string.help_hint3));
		} else {
			ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = connectivityManager.getActiveNetworkInfo();
			// getActiveNetworkInfo returns null when no network is active, so that case also shows
			// the offline hint.
			if (info != null && info.isConnected()) {
				CustomToast.makeText(this, getResources().getString(R.string.help_hint4));
				sendEmail();
			} else {
				CustomToast.makeText(this, getResources().getString(R.string.help_hint5));
			}
		}
	}

	/**
	 * 跳转系统邮箱
	 */
	private void sendEmail() {
		Intent sendemail = new Intent(Intent.ACTION_SENDTO);
		// The mailto address comes from a string resource. The contact text becomes the subject
		// and the feedback becomes the body.
		sendemail.setData(Uri.parse("mailto:" + getString(R.string.email_support_msg)));
		sendemail.putExtra(Intent.EXTRA_SUBJECT, contactEt.getText().toString());
		sendemail.putExtra(Intent.EXTRA_TEXT, feedBackEt.getText().toString());
		startActivity(sendemail);
	}

	private void SendFeedback(String mail,String content){
		// The message carries the URL, the contact as param1 and the content prefixed with
		// "Android-SmartMeter:" as param2. The network thread reads these under the POST_FEEDBACK
		// code.
		Message msg = new Message();
		Bundle bundle = new Bundle();
		msg.what = Config.POST_FEEDBACK;
		bundle.putString("url", "http://www.meter-vendor.example/suggestions/");
		bundle.putString("param1", mail);
		bundle.putString("param2", "Android-SmartMeter:"+content);
		msg.setData(bundle);
		Config.netThread.getHandler().sendMessage(msg);
	}
	/*---------------------------------------------------- 初始化 ----------------------------------------------------*/
	@Override
	protected void getLayout() {
		setContentView(R.layout.activity_help_and_feedback);
	}

	@Override
	protected void initViews() {
		titleLeftIv = (ImageView) findViewById(R.id.title_left);
		titleRightTv = (TextView) findViewById(R.id.title_right);
		contactEt = (EditText) findViewById(R.id.help_contact);
		feedBackEt = (EditText) findViewById(R.id.help_feed_back);
	}

	@Override
	protected void initEvents() {
		titleLeftIv.setOnClickListener(this);
		titleRightTv.setOnClickListener(this);
	}

	@Override
	protected void inits() {
		// Restores the drafts saved when the screen was last left.
		contactEt.setText(Config.contact);
		feedBackEt.setText(Config.feedBack);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			defaultFinish();
			Config.contact = contactEt.getText().toString();
			Config.feedBack = feedBackEt.getText().toString();
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}
}
