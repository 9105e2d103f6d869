/*
 * Splash screen that sets shared values in Config, checks for Bluetooth LE, binds
 * BluetoothService, starts the scan, and after 4 s moves to the guide screen or the device search
 * screen. inits publishes the handler as Config.coverHandler, records display metrics, then lets
 * initBle either close the screen, switch Bluetooth on, or bind the service directly. When
 * Bluetooth is switched on here, the receiver binds the service once the adapter reports STATE_ON.
 * A bound service sends BLE_SCAN_START to the handler, which starts ScanService, while the stored
 * "isFirstEnter" flag picks the delayed navigation message. The back key closes the screen and
 * drops those pending messages.
 */
package com.belrifen.meter.activity;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.quarato.meterplug.R;
import com.belrifen.meter.actions.Config;
import com.belrifen.meter.actions.token;
import com.belrifen.meter.base.BaseActivity;
import com.belrifen.meter.service.BluetoothService;
import com.belrifen.meter.service.ScanService;
import com.belrifen.meter.thread.BleThread;
import com.belrifen.meter.thread.NetThread;
import com.belrifen.meter.utils.SharedPreferencesUtil;
import com.belrifen.meter.utils.StaticUtil;
import com.belrifen.meter.view.CustomToast;

/**
 * 启动界面，此时去判断是不是第一次进来app,是的话进入引导界面，不是的话进入模块搜索界面
 *
 *
 */
public class CoverActivity extends BaseActivity {

	private static final String TAG = "CoverActivity";

	private static final int SPLASH_DELAY_MILLIS = 4000;
	/**
	 * Read from the "isFirstEnter" preference; true sends the user to the guide, false to the
	 * search screen.
	 */
	private boolean isFirstIn;

	private BluetoothManager bluetoothManager;

	/**
	 * Shared by initBle and the state receiver, so the service is bound by whichever path finds
	 * Bluetooth on.
	 */
	private ServiceConnection bluetoothConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clears the global so other code sees the service as gone.
			Config.bluetoothService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Config.bluetoothService = ((BluetoothService.LocalBinder) service)
					.getService();
			// If the service cannot set up Bluetooth, the splash closes and no scan is started.
			if (!Config.bluetoothService.initialize()) {
				Log.e("TAG", "Unable to initialize Bluetooth");
				finish();
				return;
			}
			// arg1 is 0 when no meters are known yet and 1 otherwise; case BLE_SCAN_START stores it in
			// Config.newmodule before starting the scan.
			if (Config.meters.size() == 0) {
				Message msg = new Message();
				msg.what = Config.BLE_SCAN_START;
				msg.arg1 = 0;
				handler.sendMessage(msg);
			} else {
				Message msg = new Message();
				msg.what = Config.BLE_SCAN_START;
				msg.arg1 = 1;
				handler.sendMessage(msg);
			}
		}
	};

	/**
	 * Message 1 opens the guide and message 2 opens the search screen, both posted with a delay by
	 * initPreferences.
	 */
	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: // 跳到引导界面
				startActivity(GuideActivity.class);
				defaultFinish();
				StaticUtil.enterAnimation(CoverActivity.this);
				break;
			case 2: // 跳到设备搜索界面
				startActivity(SearchingActivity.class);
				defaultFinish();
				StaticUtil.enterAnimation(CoverActivity.this);
				break;
			case Config.BLE_SCAN_START:
				Config.newmodule = (byte) msg.arg1;
				startService(new Intent(CoverActivity.this, ScanService.class));
				Log.i(TAG, "开始扫描了");
				break;

			default:
				break;
			}
		}

	};

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only STATE_ON acts: it covers the case where initBle called enable() and could not
			// bind yet, and it rebinds on any later switch-on while this screen is alive.
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				switch (Config.bluetoothAdapter.getState()) {
				case BluetoothAdapter.STATE_ON:
					bindService(new Intent(CoverActivity.this,
							BluetoothService.class), bluetoothConnection,
							Context.BIND_AUTO_CREATE);
					break;

				default:
					break;
				}

			}
		}
	};

	@Override
	public void onClick(View v) {
	}

	@Override
	protected void getLayout() {
		setContentView(R.layout.activity_cover);
	}

	@Override
	protected void initViews() {

	}

	@Override
	protected void initEvents() {

	}

	@Override
	protected void inits() {
		initLanguage();
		// Each launch of the splash starts with a new token object.
		Config.token = new token();
		Config.coverHandler = handler;

		/** 初始化一些必要的值 */
		initDeviceList();
		initPhoneParameter();
		initBle();
		// initBle closes the splash when the phone has no usable Bluetooth LE: it must not move on.
		if (!isFinishing())
			initPreferences();

		// The threads live in Config, so reopening the splash reuses the running ones instead of
		// starting duplicates.
		if (Config.bleThread == null) {
			// 搜索线程
			Config.bleThread = new BleThread(CoverActivity.this);
			Config.bleThread.start();
		}
		if (Config.netThread == null) {
			Config.netThread = new NetThread();
			Config.netThread.start();
		}
		// Registered even when initBle has closed the screen; onDestroy unregisters it.
		registerReceiver(receiver, new IntentFilter(
				BluetoothAdapter.ACTION_STATE_CHANGED));
	}

	/** 初始化一些手机参数 */
	private void initPhoneParameter() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Stored globally so other screens can size views without measuring again.
		Config.widthPixels = dm.widthPixels;
		Config.heightPixels = dm.heightPixels;
		Config.density = dm.density;
		Config.densityDpi = dm.densityDpi;
		Log.i(TAG, "宽度(像素)=" + Config.widthPixels + "高度(像素)="
				+ Config.heightPixels + "密度=" + Config.density + "密度DPI="
				+ Config.densityDpi);
	}

	@SuppressLint("NewApi")
	private void initBle() {
		// Only this branch returns early; the other failure branches below finish the screen and
		// simply fall to the end.
		if (bluetoothManager == null) {
			bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (bluetoothManager == null) {
				CustomToast.makeText(
						CoverActivity.this,
						getResources().getString(
								R.string.bluetooth_not_available));
				defaultFinish();
				return;
			}
		}
		Config.bluetoothAdapter = bluetoothManager.getAdapter();
		if (Config.bluetoothAdapter == null) {
			CustomToast.makeText(CoverActivity.this, getResources().getString(
					R.string.bluetooth_not_available));
			defaultFinish();
		} else if (!getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			CustomToast.makeText(CoverActivity.this, getResources().getString(
					R.string.not_support_bluetooth));
			defaultFinish();
		} else if (!Config.bluetoothAdapter.isEnabled()) {
			// enable() does not wait for the adapter, so binding is left to the receiver's
			// STATE_ON case.
			Config.bluetoothAdapter.enable();
			CustomToast.makeText(CoverActivity.this, getResources().getString(
					R.string.bluetooth_enable));
			// Records that the app, not the user, switched Bluetooth on.
			Config.isAppOpenBle = true;
		} else {
			bindService(new Intent(CoverActivity.this, BluetoothService.class),
					bluetoothConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/*** 初始化SharedPreferences,是否是第一次进入的该app */
	private void initPreferences() {

		// A missing key reads as true, so a fresh install counts as a first run; nothing here
		// writes the key back.
		isFirstIn = (Boolean) SharedPreferencesUtil.getData(
				CoverActivity.this, "isFirstEnter", true);
		// 延迟4s后正常进入到相应的界面
		if (isFirstIn) {
			handler.sendEmptyMessageDelayed(1, SPLASH_DELAY_MILLIS);
		} else {
			handler.sendEmptyMessageDelayed(2, SPLASH_DELAY_MILLIS);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with registerReceiver in inits.
		unregisterReceiver(receiver);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			defaultFinish();
			// Drops the delayed navigation messages so no next screen opens after the user has
			// left the splash.
			handler.removeMessages(1);
			handler.removeMessages(2);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
