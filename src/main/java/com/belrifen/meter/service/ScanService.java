/*
 * Started service that runs one BLE scan for SCAN_PERIOD milliseconds and then stops itself. Each
 * result with a meter name and a new address is appended to Config.meters and Config.newmeters.
 * Once the saved list has been opened, the list is written back with Config.writeList. Starting
 * the service again during a scan restarts the window.
 */
package com.belrifen.meter.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.belrifen.meter.actions.Config;

import java.util.List;

/**
 * 搜索插座：扫描几秒钟，把新找到的插座加入列表，然后停止
 */
@SuppressLint({"NewApi", "MissingPermission"})
public class ScanService extends Service {

	private static final String TAG = "ScanService";
	// Scan length in milliseconds: 3000, so each start scans for 3 seconds.
	private static final long SCAN_PERIOD = 3000;

	// Bound to the main looper so the delayed stop runs on the main thread.
	private Handler handler = new Handler(Looper.getMainLooper());
	private BluetoothLeScanner scanner;

	private Runnable stopRunnable = new Runnable() {
		@Override
		public void run() {
			stopScan();
			stopSelf();
		}
	};

	private ScanCallback scanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			addMeter(result);
		}

		@Override
		public void onBatchScanResults(List<ScanResult> results) {
			for (ScanResult result : results) {
				addMeter(result);
			}
		}

		@Override
		public void onScanFailed(int errorCode) {
			Log.e(TAG, "scan failed " + errorCode);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// 正在扫描时再次启动：重新开始扫描并重新计时
		handler.removeCallbacks(stopRunnable);
		stopScan();
		// With Bluetooth off or no LE scanner, the service stops at once; START_NOT_STICKY keeps
		// the system from restarting it.
		if (Config.bluetoothAdapter == null || !Config.bluetoothAdapter.isEnabled()
				|| Config.bluetoothAdapter.getBluetoothLeScanner() == null) {
			Log.e(TAG, "bluetooth is off");
			stopSelf();
			return START_NOT_STICKY;
		}
		scanner = Config.bluetoothAdapter.getBluetoothLeScanner();
		scanner.startScan(scanCallback);
		// The stop is scheduled only after the scan has started, and the timer was reset above.
		handler.postDelayed(stopRunnable, SCAN_PERIOD);
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(stopRunnable);
		// Stopping the service early also cancels the pending stop and ends the scan.
		stopScan();
		super.onDestroy();
	}

	private void stopScan() {
		if (scanner != null) {
			try {
				scanner.stopScan(scanCallback);
			} catch (IllegalStateException e) {
				// 蓝牙已关闭
				e.printStackTrace();
			}
			// Cleared so a second stopScan call, from onStartCommand or onDestroy, does nothing.
			scanner = null;
		}
	}

	/**
	 * 名称是插座的、且不在列表中的设备，在 newmodule 为 0 时加入列表
	 */
	private void addMeter(ScanResult result) {
		BluetoothDevice device = result.getDevice();
		if (device == null || Config.newmodule != 0) {
			return;
		}
		String name = device.getName();
		// When the device has no cached name, the name from the advertisement is used.
		if (name == null && result.getScanRecord() != null) {
			name = result.getScanRecord().getDeviceName();
		}
		// A null name matches neither constant, so unnamed devices are skipped.
		if (!Config.BLUETOOTHNAME_EN.equals(name) && !Config.BLUETOOTHNAME_US.equals(name)) {
			return;
		}
		String address = device.getAddress();
		// Addresses already in Config.meters are skipped, so repeated results for the same device
		// add it once.
		for (int i = 0; i < Config.meters.size(); i++) {
			if (address.equals(Config.meters.get(i).address)) {
				return;
			}
		}
		Config.meter meter = new Config.meter();
		meter.address = address;
		Config.meters.add(meter);
		Config.newmeters.add(meter);
		Log.i(TAG, "found " + name + " " + address);
		// The list is saved only if initDeviceList has already opened the preferences file;
		// otherwise the new meter exists in memory only.
		if (Config.sharedPreferences != null) {
			Config.writeList();
		}
	}
}
