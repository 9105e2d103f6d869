/*
 * Shows and edits the settings of the meter chosen by Config.flagItem. It reads and writes that
 * meter's fields in Config.meters and sends fixed byte frames through Config.sendMsg. The base
 * class runs setup in the order getLayout, initViews, initEvents, inits. inits stores the handler
 * in Config.settingHandler and asks for the serial number, and onResume schedules the burglar
 * query 500 ms later. Replies arrive as messages to handler, which updates the stored meter and
 * the views. Dialogs confirm reset and update, and collect a new name that is sent as two packets.
 */
package com.belrifen.meter.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quarato.meterplug.R;
import com.belrifen.meter.actions.Config;
import com.belrifen.meter.base.BaseActivity;
import com.belrifen.meter.utils.StaticUtil;
import com.belrifen.meter.view.CustomDialog;
import com.belrifen.meter.view.CustomToast;
import com.belrifen.meter.view.toggleButton.ToggleButton;

import java.io.UnsupportedEncodingException;

/**
 * 设置页面
 */
@SuppressLint({ "HandlerLeak", "NewApi" })
public class DeviceSettingsActivity extends BaseActivity {
	private static final String TAG = "SettingActivity";
	private CustomDialog.Builder builder;
	// Set when the reset reply arrives, so the delayed what-2 message posted by eventReset shows
	// no disconnect toast after a reset.
	private boolean isReset;// 标识是否已恢复出厂设置
	private int GetBurglarTime;

	/* 标题栏 */
	private ImageView titleLeftIv, titleRightIv;
	private TextView titleNameTv;

	/* 视图控件 */
	private ImageView iconIv;// 图标
	private RelativeLayout iconRl;
	private TextView nameTv;// 名称
	private RelativeLayout nameRl;
	private TextView serialTv;// 序列号
	private TextView versionTv;// 当前版本
	private TextView newversionTv;// 最新版本
	private TextView updateTv;// 更新
	private TextView currentTv;// 已是最新版本
	private ToggleButton ledTb, nfcTb;// LED灯开关、NFC开关
	private TextView randomTv;// 随机发生器
	private RelativeLayout randomRl;
	private Button resetBt;// 恢复出厂设置

	// Holds the name last sent by SetName until the SETSUCCEEDNAME reply copies it into the meter.
	private String deviceName;

	// Every case reads or writes the meter at Config.flagItem, so that index must stay valid while
	// this screen can receive messages.
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case Config.BLE_CTRL_RESET:
				isReset = true;
				Config.meters.get(Config.flagItem).isName = false;
				CustomToast.makeText(DeviceSettingsActivity.this, getResources().getString(R.string.setting_hint6));
				break;
			case Config.BLE_SET_NAME:
				nameTv.setText(Config.meters.get(Config.flagItem).name);
				break;
			case Config.BLE_GET_BURGLAR:
				// Drops a getBurglar run that is still pending, so a reply that comes before the
				// 500 ms delay stops a second query from being sent.
				handler.removeCallbacks(getBurglar);
				analyBurglar(msg.getData().getByteArray("DATA"));
				// With startTime {8, 30} and endTime {17, 5}, the format gives "08:30-17:05".
				if (Config.meters.get(Config.flagItem).isBurglar)
					randomTv.setText(String.format("%02d:%02d-%02d:%02d", Config.meters.get(Config.flagItem).startTime[0],
							Config.meters.get(Config.flagItem).startTime[1], Config.meters.get(Config.flagItem).endTime[0],
							Config.meters.get(Config.flagItem).endTime[1]));
				else
					randomTv.setText(getResources().getText(R.string.not_open));
				break;
			case Config.SETSUCCEEDNAME:// 修改名称
				// The name is stored and written by Config.writeList only after this reply, not
				// when SetName sends it.
				Config.meters.get(Config.flagItem).name = deviceName;
				Config.writeList();
				break;
			case Config.CMD_GET_SN:
				// Setting isSn keeps GetSn from sending the query again for this meter.
				Config.meters.get(Config.flagItem).isSn = true;
				serialTv.setText(Config.meters.get(Config.flagItem).sn);
				break;
			// Also posted by eventReset 2000 ms after the reset frame is sent.
			case 2:// 断开连接
				if (!isReset)
					CustomToast.makeText(DeviceSettingsActivity.this,
							getResources().getString(R.string.disconnect_msg));
				break;

			default:
				break;
			}
		}
	};
	
	Runnable getBurglar=new Runnable() {
		@Override
		public void run() {
			getBurglar();
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left:
			defaultFinish();
			break;
		case R.id.activity_setting_icon_rl:
			Intent it = new Intent();
			it.setClass(this, ChooseIconActivity.class);
			// Request code 1001 is not checked in onActivityResult, which handles any RESULT_OK
			// result.
			startActivityForResult(it, 1001);
			StaticUtil.enterAnimation(this);
			break;
		case R.id.activity_setting_name_rl:// 修改设备名称
			eventName();
			break;
		case R.id.activity_setting_update:
			eventUpdate();
			break;
		case R.id.activity_setting_random_rl:
			startActivity(RandomGeneratorActivity.class);
			break;
		case R.id.activity_setting_reset:
			eventReset();
			break;
		default:
			break;
		}
	}

	@Override
	protected void getLayout() {
		setContentView(R.layout.activity_device_setting);
	}

	@Override
	protected void initViews() {
		titleLeftIv = (ImageView) findViewById(R.id.title_left);
		titleRightIv = (ImageView) findViewById(R.id.title_right);
		titleNameTv = (TextView) findViewById(R.id.title_name);
		iconIv = (ImageView) findViewById(R.id.activity_setting_icon);
		iconRl = (RelativeLayout) findViewById(R.id.activity_setting_icon_rl);
		nameTv = (TextView) findViewById(R.id.activity_setting_name);
		nameRl = (RelativeLayout) findViewById(R.id.activity_setting_name_rl);
		serialTv = (TextView) findViewById(R.id.activity_setting_serial);
		versionTv = (TextView) findViewById(R.id.activity_setting_version_tv);
		newversionTv = (TextView) findViewById(R.id.activity_setting_newversion);
		updateTv = (TextView) findViewById(R.id.activity_setting_update);
		currentTv = (TextView) findViewById(R.id.activity_setting_current);
		ledTb = (ToggleButton) findViewById(R.id.activity_setting_led_switch);
		randomTv = (TextView) findViewById(R.id.activity_setting_random);
		randomRl = (RelativeLayout) findViewById(R.id.activity_setting_random_rl);
		resetBt = (Button) findViewById(R.id.activity_setting_reset);
	}

	@Override
	protected void initEvents() {
		titleLeftIv.setOnClickListener(this);
		iconRl.setOnClickListener(this);
		nameRl.setOnClickListener(this);
		titleLeftIv.setOnClickListener(this);
		updateTv.setOnClickListener(this);
		randomRl.setOnClickListener(this);
		resetBt.setOnClickListener(this);
		/** LED灯开关 */
		ledTb.setOnToggleChanged(new ToggleButton.OnToggleChanged() {
			@Override
			public void onToggle(boolean on) {
				// The stored flag is flipped and the on argument is ignored, so the switch and
				// isLed stay matched only if they start matched, as inits makes them.
				Config.meters.get(Config.flagItem).isLed = !Config.meters.get(Config.flagItem).isLed;
				sendConfig(1, Config.meters.get(Config.flagItem).isLed ? 1 : 0);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			// data is read only on RESULT_OK, and the picked drawable name comes back in the
			// "resName" extra.
			Config.meters.get(Config.flagItem).iconName = data.getStringExtra("resName");
			int resId = StaticUtil.getIdByName(this, "drawable", Config.meters.get(Config.flagItem).iconName);
			iconIv.setImageResource(resId);
		}
	}

	@Override
	protected void inits() {
		titleNameTv.setText(R.string.device_settings);
		titleLeftIv.setImageResource(R.drawable.title_back_select);
		titleRightIv.setVisibility(View.INVISIBLE);
		int resId = StaticUtil.getIdByName(this, "drawable", Config.meters.get(Config.flagItem).iconName);
		iconIv.setImageResource(resId);
		nameTv.setText(Config.meters.get(Config.flagItem).name);
		serialTv.setText(Config.meters.get(Config.flagItem).sn);
		versionTv.setText(Config.meters.get(Config.flagItem).ver);
		if (Config.meters.get(Config.flagItem).isLed)
			ledTb.setToggleOn();
		else
			ledTb.setToggleOff();
		// Sent before the handler is stored in Config.settingHandler two lines below.
		GetSn();
		Config.settingHandler = handler;
		// When isNewVer is set, the new version and the update link are shown and the up-to-date
		// label is hidden. Otherwise the update link and the new version are hidden.
		if (Config.meters.get(Config.flagItem).isNewVer) {
			newversionTv.setText(Config.meters.get(Config.flagItem).newVer);
			currentTv.setVisibility(View.INVISIBLE);
		} else {
			updateTv.setVisibility(View.INVISIBLE);
			newversionTv.setVisibility(View.INVISIBLE);
		}
	}

	private void GetSn() {
		// Sends only while isSn is false, so the serial is requested until a CMD_GET_SN reply has
		// been handled.
		if (!Config.meters.get(Config.flagItem).isSn)
			Config.sendMsg(null, Config.WRITE_BLE_DATA, Config.flagItem,
					new byte[] { 0x0f, 0x05, 0x11, 0x00, 0x00, 0x00, 0x12, (byte) 0xff, (byte) 0xff });
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Posted on each resume, so the burglar settings are asked for again after returning from
		// RandomGeneratorActivity.
		GetBurglarTime = 0;
		handler.postDelayed(getBurglar, 500);
	}

	/** 恢复出厂设置 **/
	private void eventReset() {
		builder = new CustomDialog.Builder(DeviceSettingsActivity.this);
		builder.setMessage(R.string.restoreconfirm);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Config.sendMsg(handler, Config.WRITE_BLE_DATA, Config.flagItem, new byte[] { 0x0f, 0x06, 0x0f, 0x00, 0x00, 0x00, 0x00, 0x10, (byte) 0xff, (byte) 0xff });
				// The disconnect message is queued whether or not the reset reply arrives. isReset
				// decides if its toast shows.
				handler.sendEmptyMessageDelayed(2, 2000);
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

	private void sendConfig(int type, int status) {
		// Bytes 4 and 5 carry type and status, and byte 7 is filled with the checksum below.
		byte[] data = { 0x0f, 0x06, 0x0f, 0x00, (byte) type, (byte) status, 0x00, 0x00, (byte) 0xff, (byte) 0xff };
		int sum = 0x01;
		// The checksum is 1 plus bytes 2 to 6, keeping the low 8 bits. For type 1 and status 1
		// that is 1+15+0+1+1+0 = 18, so data[7] becomes 0x12. Bytes are signed, so values of 0x80
		// and up add as negatives, but masking still gives the right low byte.
		for (int i = 2; i < 7; i++) {
			sum += data[i];
		}
		data[7] = (byte) (sum & 0xFF);
		Config.sendMsg(handler, Config.WRITE_BLE_DATA, Config.flagItem, data);
	}

	/** 命名设备名称 **/
	private void SetName(final String name) {
		deviceName = name;
		byte[] cmd=new byte[]{0x0F, 0x17, 02, 00, 00, 00, 00, 00, 00, 00, 00, 00, 00, 00, 00, 00, 00, 00, 00, 00, 00, 00, 00, 00, 00, (byte) 0xFF, (byte) 0xFF};
		// getBytes uses the platform default charset. Bytes 0 to 19 go into cmd[4..23], and
		// anything after the 20th byte is cut off.
		byte[] sname=name.getBytes();
		for(int i=0;i<sname.length;i++){
			if(i>19)
				break;
			cmd[4+i]=sname[i];
		}
		int sum=0x01;
		// Adds 1 and cmd[2] through cmd[23] into cmd[24], masked to 8 bits, using the same rule as
		// sendConfig.
		for(int i=2;i<24;i++){
			sum+=cmd[i];
		}
		cmd[24]=(byte) (sum&0xFF);
		// 分两包发送：前20字节，之后剩余7字节
		byte[] value=new byte[20];
		// The 27-byte frame goes out as bytes 0 to 19 and then bytes 20 to 26, the part holding
		// the checksum and the two trailing 0xFF bytes.
		System.arraycopy(cmd, 0, value, 0, 20);
		Config.sendMsg(handler, Config.WRITE_BLE_DATA, Config.flagItem, value);
		try {
			// Waits 50 ms between the two packets on the calling thread, which is the dialog's
			// click thread here.
			Thread.sleep(50);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		byte[] value1=new byte[7];
		System.arraycopy(cmd, 20, value1, 0, 7);
		Config.sendMsg(handler, Config.WRITE_BLE_DATA, Config.flagItem, value1);
	}

	/** 更新 **/
	private void eventUpdate() {
		builder = new CustomDialog.Builder(DeviceSettingsActivity.this);
		builder.setMessage(R.string.setting_hint3);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				startActivity(FirmwareUpdateActivity.class);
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

	/**
	 * 获取防盗器
	 */
	private void getBurglar() {
		Config.sendMsg(handler, Config.WRITE_BLE_DATA, Config.flagItem, new byte[] { 0x0f, 0x05, 0x16, 0x00, 0x00, 0x00, 0x17, (byte) 0xff, (byte) 0xff });
	}

	/**
	 * 解析防盗器数据
	 */
	private void analyBurglar(byte[] data) {
		// Reads data[4] through data[9], so the reply must be at least 10 bytes long. A nonzero
		// data[4] turns the burglar flag on.
		Config.meters.get(Config.flagItem).isBurglar = data[4] == 0 ? false : true;
		Config.meters.get(Config.flagItem).weekday = data[5];
		Config.meters.get(Config.flagItem).startTime[0] = data[6];
		Config.meters.get(Config.flagItem).startTime[1] = data[7];
		Config.meters.get(Config.flagItem).endTime[0] = data[8];
		Config.meters.get(Config.flagItem).endTime[1] = data[9];
	}

	/** 修改名称 **/
	private void eventName() {
		final View view = getLayoutInflater().inflate(R.layout.dialog_edit_text, null);
		final EditText nameEt = (EditText) view.findViewById(R.id.dialog_edit_text_name);
		builder = new CustomDialog.Builder(DeviceSettingsActivity.this);
		builder.setContentView(view);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				SetName(nameEt.getText().toString());
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
		// The current name is filled in before the watcher is added, so a stored name longer than
		// 18 bytes is not cut here.
		nameEt.setText(Config.meters.get(Config.flagItem).name);
		nameEt.addTextChangedListener(new TextWatcher() {
			private CharSequence temp;// 监听前的文本

			private int editStart;// 光标开始位置

			private int editEnd;// 光标结束位置

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				temp = s;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				/** 得到光标开始和结束位置，超过最大数后记录删除 **/
				editStart = nameEt.getSelectionStart();
				editEnd = nameEt.getSelectionEnd();
				try {
					// Limits the text to 18 UTF-8 bytes by deleting the character before the
					// cursor. setText runs this watcher again, so deletion repeats until the text
					// fits. For example, a seventh 3-byte character makes 21 bytes, and that
					// character is removed.
					if (temp.toString().getBytes("UTF-8").length > 18) {
						s.delete(editStart - 1, editEnd);
						int tempSelection = editStart;
						nameEt.setText(s);
						// Puts the cursor back at its position from before the delete, because
						// setText would otherwise move it.
						nameEt.setSelection(tempSelection);
					}

				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

			}
		});
	}
}
