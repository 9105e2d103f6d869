/*
 * Bound service that owns the GATT connections to meters. One BluetoothGatt is kept on each
 * Config.meter, addressed by its index (tag) in Config.meters. initialize must succeed before
 * connect; the read, write and notification helpers then act on that meter's connection and do
 * nothing when it is missing. GATT callbacks find the meter again by device address and pass
 * events and copied data to the BleThread handler as messages, with the index in arg1. Write
 * completions also wake a thread waiting on Config.token and, during a firmware update, ask for
 * the next packet.
 */
package com.belrifen.meter.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.belrifen.meter.actions.Config;

import java.util.List;
import java.util.UUID;

/**
 * 蓝牙服务：连接插座，读写特征值，把 GATT 回调转发给 BleThread
 */
@SuppressLint({"NewApi", "MissingPermission"})
public class BluetoothService extends Service {

	private static final String TAG = "BluetoothService";

	// UUID_NAME is the standard Device Name characteristic, and UUID_CLIENT_CONFIG the standard
	// client characteristic configuration descriptor that switches notifications on the device.
	private static final UUID UUID_NAME = UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb");
	private static final UUID UUID_VER = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
	private static final UUID UUID_CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private final IBinder mBinder = new LocalBinder();
	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;

	public class LocalBinder extends Binder {
		public BluetoothService getService() {
			return BluetoothService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * 初始化蓝牙适配器
	 */
	public boolean initialize() {
		// The manager is fetched once, but the adapter is read again on each call. False means
		// connect will refuse every request.
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				Log.e(TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}
		return true;
	}

	/**
	 * 连接第 tag 个插座
	 */
	public boolean connect(int tag, String address) {
		// Fails without touching the meter when the adapter is missing, the address is null or the
		// index is out of range.
		if (mBluetoothAdapter == null || address == null || tag < 0 || tag >= Config.meters.size()) {
			return false;
		}
		Config.meter meter = Config.meters.get(tag);
		// 旧的连接先关掉，再重新连接
		if (meter.mBluetoothGatt != null) {
			meter.mBluetoothGatt.close();
			meter.mBluetoothGatt = null;
		}
		BluetoothDevice device;
		try {
			// getRemoteDevice throws IllegalArgumentException for a malformed address, which is
			// turned into false.
			device = mBluetoothAdapter.getRemoteDevice(address);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "bad address " + address);
			return false;
		}
		// The state is marked connecting before connectGatt, so the meter reads as connecting even
		// if the callback comes fast. The callback sets it to connected later.
		meter.connectionState = BluetoothProfile.STATE_CONNECTING;
		// autoConnect is false: one direct attempt, with the result reported through
		// mGattCallback.
		meter.mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
		return meter.mBluetoothGatt != null;
	}

	// The write result arrives later in onCharacteristicWrite. Nothing is done when the meter has
	// no connection or the characteristic is null.
	public void writeCharacteristic(int tag, BluetoothGattCharacteristic characteristic) {
		BluetoothGatt gatt = getGatt(tag);
		if (gatt != null && characteristic != null) {
			gatt.writeCharacteristic(characteristic);
		}
	}

	public void readCharacteristic(int tag, BluetoothGattCharacteristic characteristic) {
		BluetoothGatt gatt = getGatt(tag);
		if (gatt != null && characteristic != null) {
			gatt.readCharacteristic(characteristic);
		}
	}

	// Returns null, not an empty list, when the meter has no connection.
	public List<BluetoothGattService> getSupportedGattServices(int tag) {
		BluetoothGatt gatt = getGatt(tag);
		if (gatt == null) {
			return null;
		}
		return gatt.getServices();
	}

	/**
	 * 打开或关闭通知，并写 0x2902 描述符
	 */
	public void setCharacteristicNotification(int tag, BluetoothGattCharacteristic characteristic, boolean enabled) {
		BluetoothGatt gatt = getGatt(tag);
		if (gatt == null || characteristic == null) {
			return;
		}
		// Enabling only on the phone is not enough; the descriptor write is what tells the device
		// to send notifications. A characteristic without that descriptor is switched on the phone
		// only.
		gatt.setCharacteristicNotification(characteristic, enabled);
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID_CLIENT_CONFIG);
		if (descriptor != null) {
			descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
					: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			gatt.writeDescriptor(descriptor);
		}
	}

	private BluetoothGatt getGatt(int tag) {
		if (tag < 0 || tag >= Config.meters.size()) {
			return null;
		}
		return Config.meters.get(tag).mBluetoothGatt;
	}

	/**
	 * 按地址找到插座当前的位置（MainActivity 会重排列表），找不到返回 -1
	 */
	private int indexOf(BluetoothGatt gatt) {
		String address = gatt.getDevice().getAddress();
		for (int i = 0; i < Config.meters.size(); i++) {
			if (address.equals(Config.meters.get(i).address)) {
				return i;
			}
		}
		return -1;
	}

	// Events for a connection whose address is no longer in Config.meters (tag -1) are dropped,
	// and so are events arriving before BleThread has a handler.
	private void post(int what, int tag, byte[] data) {
		if (tag < 0 || Config.bleThread == null) {
			return;
		}
		Handler handler = Config.bleThread.getHandler();
		if (handler == null) {
			return;
		}
		Message msg = new Message();
		msg.what = what;
		msg.arg1 = tag;
		if (data != null) {
			Bundle bundle = new Bundle();
			// The value is copied so that later changes to the characteristic's buffer do not
			// change the bytes BleThread reads.
			bundle.putByteArray("EXTRA_DATA", data.clone());
			msg.setData(bundle);
		}
		handler.sendMessage(msg);
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// The index is looked up again on every callback because its position in the list can
			// change.
			int tag = indexOf(gatt);
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				Log.i(TAG, "Connected to GATT server.");
				if (tag >= 0) {
					Config.meters.get(tag).connectionState = BluetoothProfile.STATE_CONNECTED;
				}
				// Service discovery is started right after connecting; BleThread hears of the
				// connection only when discovery succeeds.
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				Log.i(TAG, "Disconnected from GATT server.");
				// The connection is closed here, but the meter's mBluetoothGatt field still refers
				// to it; connect closes it again before reconnecting.
				gatt.close();
				post(Config.STATE_DISCONNECTED, tag, null);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// A failed discovery is only logged, so no message reaches BleThread for it.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				post(Config.GATT_SUCCESS, indexOf(gatt), null);
			} else {
				Log.w(TAG, "onServicesDiscovered received: " + status);
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (status != BluetoothGatt.GATT_SUCCESS) {
				return;
			}
			// Only the name and UUID_VER reads are forwarded; other reads are ignored.
			if (UUID_NAME.equals(characteristic.getUuid())) {
				post(Config.ACTION_DATA_NAME, indexOf(gatt), characteristic.getValue());
			} else if (UUID_VER.equals(characteristic.getUuid())) {
				post(Config.ACTION_DATA_VER, indexOf(gatt), characteristic.getValue());
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// Each notification is forwarded as data, without checking which characteristic sent
			// it.
			post(Config.ACTION_DATA_AVAILABLE, indexOf(gatt), characteristic.getValue());
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// Any write completion wakes the waiter on Config.token, whatever the status, so one
			// write releases one waiting step.
			if (Config.token != null) {
				synchronized (Config.token) {
					Config.token.notifyAll();
				}
			}
			// 固件数据写完一包，发下一包
			if (Config.isUpdateSendData && UUID_VER.equals(characteristic.getUuid())
					&& Config.firmwareUpdateHandler != null) {
				Config.firmwareUpdateHandler.sendEmptyMessage(Config.FIRMWARE_UPDATE_SEND_SUCCEED);
			}
		}
	};
}
