/*
 * Runs a firmware update of the meter selected by Config.flagItem over BLE. inits starts a
 * background thread that downloads the upgrade package by HTTP POST into updateData and then sends
 * a cancel command. The handler is published in Config.firmwareUpdateHandler, and its messages
 * drive the next steps: START sends the start command, SEND checks the package and sends the first
 * 20-byte packet, and each SEND_SUCCEED sends the next one. After the last packet comes a finish
 * command. A delayed FAILURE message acts as a timeout, and Config.isUpdate and
 * Config.isUpdateSendData record the phase for other screens and for the exit confirmation.
 */
package com.belrifen.meter.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.quarato.meterplug.R;
import com.belrifen.meter.actions.Config;
import com.belrifen.meter.base.BaseActivity;
import com.belrifen.meter.view.CustomDialog;
import com.belrifen.meter.view.CustomToast;
import com.belrifen.meter.view.FirmwareUpdateView;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * 插座固件更新界面
 */
@SuppressLint("HandlerLeak")
public class FirmwareUpdateActivity extends BaseActivity {

	/** LogCat标志 */
	private static final String TAG = "FirmwareUpdateActivity";
	/** 进度百分比文本 */
	private TextView progressPercentTv;
	/** 状态文本 */
	private TextView statusTv;
	/** 更新进度view */
	private FirmwareUpdateView view;
	/** 适配器名称文本 */
	private TextView nameTv;
	/** 取消按钮 */
	private TextView cancelTv;

	/** 当前包 */
	private int curpack;
	/** 更新数据 */
	private char[] updateData;
	/** 总包 */
	private int pkt;

	/** UI 刷新 */
	private Handler handler = new Handler() {
		// Created in a field initializer with no Looper, so it runs on the thread that builds the
		// activity. Every step that touches views runs here.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case Config.FIRMWARE_UPDATE_START:
				sendUpgradeStartData();
				break;
			case Config.FIRMWARE_UPDATE_SUCCEED: // 升级完成
				// Clearing both flags lets back or cancel finish at once without the confirmation
				// dialog.
				Config.isUpdate = false;
				Config.isUpdateSendData = false;
				CustomToast.makeText(FirmwareUpdateActivity.this, getResources().getString(R.string.firmware_update_hint5));
				statusTv.setText(getResources().getText(R.string.firmware_update_hint5));
				cancelTv.setText(getResources().getText(R.string.firmware_update_hint5));
				// The percentage reaches 100 only here, because sendCurpack caps its progress at
				// 99.
				progressPercentTv.setText("100");
				
				view.setAngle(100);
				// Updates the shared meter entry so other screens stop offering this update.
				Config.meters.get(Config.flagItem).isName = false;
				Config.meters.get(Config.flagItem).isNewVer = false;
				break;
			case Config.FIRMWARE_UPDATE_FAILURE: // 升级失败
				Config.isUpdate = false;
				Config.isUpdateSendData = false;
				// A failure only shows a loading toast; the screen stays open and the user must
				// leave it manually.
				CustomToast.makeLoading(FirmwareUpdateActivity.this, getResources().getString(R.string.firmware_update_hint3));
				break;
			case Config.FIRMWARE_UPDATE_SEND:
				prepareUpgrade();
				break;
			case Config.FIRMWARE_UPDATE_SEND_SUCCEED:
				sendCurpack();
				break;
			default:
				break;
			}
		};
	};

	/*---------------------------------------------------- 初始化 ----------------------------------------------------*/

	@Override
	protected void getLayout() {
		setContentView(R.layout.activity_firmware_update);
	}

	@Override
	protected void initViews() {
		progressPercentTv = (TextView) findViewById(R.id.firmware_update_progress_percent);
		statusTv = (TextView) findViewById(R.id.firmware_update_status);
		view = (FirmwareUpdateView) findViewById(R.id.firmware_update_progress);
		nameTv = (TextView) findViewById(R.id.firmware_update_name);
		cancelTv = (TextView) findViewById(R.id.firmware_update_cancel);
	}

	@Override
	protected void initEvents() {
		cancelTv.setOnClickListener(this);
	}

	@Override
	protected void inits() {

		CustomToast.makeLoading(this, getResources().getString(R.string.load));
		// The first timeout allows 15 seconds for the download and checksum check. prepareUpgrade
		// removes it once the check passes.
		handler.sendEmptyMessageDelayed(Config.FIRMWARE_UPDATE_FAILURE, 15000L);
		Config.firmwareUpdateHandler = handler;
		view.setScale(view.getLayoutParams().width, view.getLayoutParams().height);
		nameTv.setText(Config.meters.get(Config.flagItem).name);
		// The network request must not run on the UI thread, so visitWeb and its cancel command
		// run here.
		new Thread(new Runnable() {

			@Override
			public void run() {
				Config.isUpdate = true;
				visitWeb();
			}
		}).start();

	}

	/*---------------------------------------------------- 方法 ----------------------------------------------------*/
	/**
	 * 提取升级包
	 */
	private void visitWeb() {
		// Only spaces are escaped, as %20; every other character in the URL is passed through
		// unchanged.
		String url = Config.meters.get(Config.flagItem).newVerUrl.replaceAll(" ", "%20");
		// 通过http获取升级包
		HttpPost httpRequest = new HttpPost(url);
		try {
			// 获取请求返回
			HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
			String strResult = EntityUtils.toString(httpResponse.getEntity());
			// Each char is later cut to its low 8 bits when packets are built, so the packet bytes
			// depend on how the response text was decoded.
			updateData = strResult.toCharArray();
			System.out.println("resultByte length:+resultByte.length+,strResult length:" + strResult.length() + ":" + updateData.length);
			System.out.println("update data byte length:" + strResult.getBytes().length + ", char length:" + strResult.toCharArray().length);
			// The cancel command goes out only after a successful download. Any exception leaves
			// updateData null and lets the 15-second timeout report failure.
			sendUpgradeCancleData();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*---------------------------------------------------- 固件升级 ----------------------------------------------------*/

	/**
	 * 发送固件更新取消命令
	 */
	private void sendUpgradeCancleData() {
		// These three commands differ in the fifth byte: 0x00 here, 0x01 in the start command and
		// 0x02 in the finish command.
		Config.sendMsg(handler, Config.WRITE_BLE_DATA, Config.flagItem, new byte[] { 0x0F, 0x06, (byte) 0xff, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0xff, (byte) 0xff });
	}

	/**
	 * 发送固件更新开始命令
	 */
	private void sendUpgradeStartData() {
		Config.sendMsg(handler, Config.WRITE_BLE_DATA, Config.flagItem, new byte[] { 0x0F, 0x06, (byte) 0xff, 0x00, 0x01, 0x00, 0x00, 0x01, (byte) 0xff, (byte) 0xff });
	}

	/**
	 * 准备固件升级
	 */
	private void prepareUpgrade() {
		if (updateData == null) {
			CustomToast.makeText(this, getResources().getString(R.string.firmware_update_hint2));
		} else {
			// The checksum is the plain int sum of all char values. For example, chars 0x01 and
			// 0xFF sum to 256, and that sum must equal the meter's newVerChecksum.
			int fcheck = 0;
			for (int i = 0; i < updateData.length; i++) {
				fcheck += updateData[i];
			}
			if (fcheck != Config.meters.get(Config.flagItem).newVerChecksum) {
				System.out.println("checksum error");
				CustomToast.makeText(this, getResources().getString(R.string.firmware_update_hint2));
			} else {
				// pkt is the length divided by 20, rounded up. For 45 chars: 45/20 = 2, remainder
				// 5, so pkt = 3.
				pkt = updateData.length / 20;
				if (updateData.length % 20 != 0) {
					pkt++;
				}
				Config.isUpdateSendData = true;
				// Only the first packet is sent here; each later packet waits for a SEND_SUCCEED
				// message.
				sendCurpack();
				CustomToast.dismiss();
				handler.removeMessages(Config.FIRMWARE_UPDATE_FAILURE);
			}
		}
	}

	/**
	 * 发送当前包
	 */
	private void sendCurpack() {
		// With a single packet (pkt 1), curpack 0 takes this branch at once and sends the whole
		// package.
		if (curpack == pkt - 1) { // 总包最后一包
			handler.removeMessages(Config.FIRMWARE_UPDATE_FAILURE);
			Config.isUpdateSendData = false;
			// The last packet holds what remains. For 45 chars and curpack 2, that is 45 - 40 = 5
			// bytes.
			byte[] data = new byte[updateData.length - curpack * 20];
			for (int j = 0; j < updateData.length - curpack * 20; j++) {
				data[j] = (byte) (updateData[curpack * 20 + j] & 0xFF);
			}
			Config.sendMsg(handler, Config.WRITE_BLE_DATA_NO_RETURN, Config.flagItem, data);
			sendUpgradeFinishData();
		} else { // 其他包
			byte[] data = new byte[20];
			for (int j = 0; j < 20; j++) {
				data[j] = (byte) (updateData[curpack * 20 + j] & 0xFF);
			}
			Config.sendMsg(handler, Config.WRITE_BLE_DATA_NO_RETURN, Config.flagItem, data);
			curpack++;
			handler.removeMessages(Config.FIRMWARE_UPDATE_FAILURE);
			// Progress is computed as curpack * 99 / pkt. With pkt 3, after the first packet
			// curpack is 1, giving 99/3 = 33.
			progressPercentTv.setText(String.valueOf((curpack * 99 / pkt)));
			view.setAngle(curpack * 99 / pkt);
			// Each sent packet restarts a 5-second timeout, so a stalled transfer reports failure.
			handler.sendEmptyMessageDelayed(Config.FIRMWARE_UPDATE_FAILURE, 5000L);
		}
	}

	/**
	 * 发送固件完成数据
	 */
	private void sendUpgradeFinishData() {
		try {
			// Waits 300 ms on the calling thread so the finish command follows the last packet
			// with a gap.
			Thread.sleep(300);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		// Splits newVerChecksum + 1 into a high and a low byte. For 1000: 1001/256 = 3 and
		// 1001%256 = 233. data[7] is a placeholder filled below.
		byte[] data = new byte[]{0x0F,0x06,(byte) (0xff),0x00,0x02,(byte) (((Config.meters.get(Config.flagItem).newVerChecksum + 1) / 256) & 0xFF),
				(byte) ((Config.meters.get(Config.flagItem).newVerChecksum + 1) % 256),0,(byte) (0xff),
				(byte) (0xff) };
		// The sum adds bytes 2 to 6 as signed Java bytes on top of 1. With the example above: 1 +
		// (-1) + 0 + 2 + 3 + (-23) = -18, and -18 & 0xFF = 238.
		int sum = 0x01;
		for (int i = 2; i < 7; i++) {
			sum += data[i];
		}
		data[7]=(byte)(sum & 0xFF);
		Config.sendMsg(handler, Config.WRITE_BLE_DATA, Config.flagItem, data);
	}

	/*---------------------------------------------------- 监听 ----------------------------------------------------*/
	private CustomDialog.Builder builder;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.firmware_update_cancel:
			// Asks for confirmation only while packets are being sent; in any other phase the
			// screen closes at once.
			if (Config.isUpdateSendData) {
				confirmFinish();
			} else {
				defaultFinish();
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the pending timeout and resets the shared flags so a later update starts from a
		// clean state.
		handler.removeMessages(Config.FIRMWARE_UPDATE_FAILURE);
		Config.isUpdateSendData = false;
		Config.isUpdate = false;
	}

	/**
	 * 判断是否结束
	 */
	private void confirmFinish() {
		// Confirm closes the screen. Cancel only dismisses the dialog, and packet sending carries
		// on.
		builder = new CustomDialog.Builder(this);
		builder.setMessage(R.string.firmware_update_hint4);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				defaultFinish();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (Config.isUpdateSendData) {
				confirmFinish();
			} else {
				defaultFinish();
			}
			// The back key is always consumed, so closing the screen goes only through the same
			// logic as the cancel button.
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

}
