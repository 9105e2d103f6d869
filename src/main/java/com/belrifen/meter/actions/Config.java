/*
 * Keeps the app's shared state in static fields: background thread references, screen Handlers,
 * the known meters and rules, display metrics, preferences, and the Message codes that threads and
 * screens switch on. The sendMsg overloads pack a reply Handler and a byte payload into a Message
 * and post it to the Bluetooth thread's handler. writeList turns the meters list into a JSON array
 * string and stores it in preferences under "list". bleThread must be set before sendMsg is
 * called, and sharedPreferences before writeList.
 */
package com.belrifen.meter.actions;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.belrifen.meter.service.BluetoothService;
import com.belrifen.meter.thread.BleThread;
import com.belrifen.meter.thread.NetThread;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 
 * 
 * 系统配置类
 *
 */

public class Config {

	/**
	 * These are assigned elsewhere. sendMsg checks bleThread for null and drops the message when
	 * it is unset, while AboutActivity posts to netThread's handler with no such check.
	 */
	public static BleThread bleThread = null;
	public static NetThread netThread = null;

	public static int flagItem;

	public static int flagruleItem;

	/**
	 * These are Message.what codes shared by threads and screens. Each value in this list is
	 * distinct, so a handler's switch can tell them apart, and a new code must not reuse one.
	 */
	public static final int STATE_CONNECTED = 1000;
	public static final int STATE_DISCONNECTED = 1001;
	public static final int GATT_SUCCESS = 1002;

	public static final int ACTION_DATA_NAME = 1003;
	public static final int ACTION_DATA_VER = 1004;
	public static final int ACTION_DATA_AVAILABLE = 1005;

	public static final int CONNECT = 1006;

	public static final int BLE_SCAN_START = 1007;
	public static final int BLE_SYNC = 1008;
	public static final int UPDATA_LIST = 1009;

	public static final int WRITE_BLE_DATA = 1010;
	public static final int BLE_CTRL_RESET = 1011;
	public static final int BLE_SYNC_REMOVE = 1012;

	public static final int BLE_SET_NAME = 1013;
	public static final int BLE_GET_RULE = 1014;
	public static final int BLE_GET_ENERGY = 1016;
	public static final int BLE_UPDATE = 1017;
	public static final int URL_GETVER = 1018;

	public static final int POWER_GET_DATA = 1019;
	public static final int POWER_UPDATE_DATA = 1020;

	public static final int BLE_GET_TIMER = 1021;

	public static final int UPDATA_FIRMWARE_HINT = 1022;
	public static final int FIRMWARE_UPDATE_START = 1023;
	public static final int FIRMWARE_UPDATE_SEND = 1024;
	public static final int FIRMWARE_UPDATE_SUCCEED = 1025;
	public static final int FIRMWARE_UPDATE_FAILURE = 1026;
	public static final int FIRMWARE_UPDATE_SEND_SUCCEED = 1027;
	public static final int INIT_APP_VERSION = 1028;

	public static final int BLE_GET_BURGLAR = 1029;
	public static final int SETSUCCEEDRULE = 1030;
	public static final int IS_SET_SUCCEED_RULE = 1031;
	public static final int IS_SETSUCCEED_TIMER = 1033;
	public static final int WRITE_BLE_DATA_NO_RETURN = 1034;

	public static final int BLUETOOTHSERVICE = 1035;

	public static final int TIMER_UPDATE_DATA = 1036;

	public static final int TIMER_START_OR_STOP = 1038;
	public static final int RULE_REMOVE = 1039;
	public static final int RULE_START = 1040;

	public static final int SETSUCCEEDNAME = 1042;

	public static final int CLICKMAINITEM = 1043;
	public static final int LONGCLICKMAINITEM = 1044;

	public static final int CMD_HINT_UPGRADE = 1045;
	public static final int CMD_GET_SN = 1046;
	public static final int POST_FEEDBACK = 1047;

	// 连接中
	public static final int CONNECTING = 1;
	// 已连接
	public static final int CONNECTED = 2;
	// 未连接
	public static final int DISCONNECTED = 0;

	public static byte newmodule = 0;
	public static boolean isUpdate = false;
	public static boolean isUpdateSendData = false;
	public static boolean isFirstSearch = true;

	public static String contact = "";
	public static String feedBack = "";
	public static boolean isFirstUpgrade = true;
	public static token token = null;
	/**
	 * writeList saves every meter in this list. newmeters is a separate list that writeList does
	 * not read.
	 */
	public static ArrayList<meter> meters = new ArrayList<meter>();
	public static ArrayList<meter> newmeters = new ArrayList<meter>();
	public static ArrayList<rule> rules = new ArrayList<rule>();

	public static Handler coverHandler = null;
	public static Handler mainHandler = null;
	public static Handler settingHandler = null;
	public static Handler randomGeneratorHandler = null;
	public static Handler firmwareUpdateHandler = null;
	public static Handler powerHandler = null;
	public static Handler energyHandler = null;
	public static Handler timerHandler = null;
	public static Handler schedulleHandler = null;
	public static Handler ruleListAdapterHandler = null;
	public static float widthPixels;
	public static float heightPixels;
	public static float density;
	public static float densityDpi;

	public static BluetoothAdapter bluetoothAdapter = null;

	public static BluetoothService bluetoothService = null;

	public static final String BLUETOOTHNAME_EN = "BLEMETER";
	public static final String BLUETOOTHNAME_US = "VEMITER";

	public static boolean isAppOpenBle = false;

	public static rule newRule;

	public static int flaglanguageItem;
	public static int flaglanguageItemNoSave = 1;

	/**
	 * This must be assigned before writeList runs, because writeList calls edit() on it directly.
	 */
	public static SharedPreferences sharedPreferences;
	/**
	 * AppSettingsActivity splits this on the dot and parses both halves as integers, so the value
	 * needs a form like "0.15".
	 */
	public static String perElectricityPrice;

	/**
	 * Puts one byte under the Bundle key "data", with the reply Handler in msg.obj and the code in
	 * what, then posts the message to bleThread's handler. When bleThread is null, nothing is sent
	 * and no error is raised.
	 */
	public static void sendMsg(Handler handler, int what, byte date) {
		Message msg = new Message();
		Bundle data = new Bundle();
		msg.obj = handler;
		msg.what = what;
		data.putByte("data", date);
		msg.setData(data);

		if (bleThread != null)
			bleThread.getHandler().sendMessage(msg);
	}

	/**
	 * Works like the byte overload but stores a byte array under "data", so receivers must read it
	 * with getByteArray rather than getByte.
	 */
	public static void sendMsg(Handler handler, int what, byte[] date) {
		Message msg = new Message();
		Bundle data = new Bundle();
		msg.obj = handler;
		msg.what = what;
		data.putByteArray("data", date);
		msg.setData(data);

		if (bleThread != null)
			bleThread.getHandler().sendMessage(msg);
	}

	/**
	 * Adds the int i in msg.arg1, beside the byte array under "data".
	 */
	public static void sendMsg(Handler handler, int what, int i, byte[] date) {
		Message msg = new Message();
		Bundle data = new Bundle();
		msg.obj = handler;
		msg.arg1 = i;
		msg.what = what;
		data.putByteArray("data", date);
		msg.setData(data);

		if (bleThread != null)
			bleThread.getHandler().sendMessage(msg);
	}

	/**
	 * Builds the list by giving every item a leading comma and then stripping the first one. For
	 * two meters with addresses A and B and names X and Y, it stores
	 * [{"addr":"A","name":"X"},{"addr":"B","name":"Y"}]. With no meters it stores []. The address
	 * is inserted without escaping, unlike the name.
	 */
	public static void writeList() {
		String value = "[";
		StringBuffer sb = new StringBuffer();
		for (int index = 0; index < Config.meters.size(); index++) {
			// Each item starts with a comma. The first comma is removed below.
			// JSONObject.quote escapes quotes and backslashes in a name, so the list reads back.
			String item = String.format(",{\"addr\":\"%s\",\"name\":%s}",
					Config.meters.get(index).address,
					JSONObject.quote(Config.meters.get(index).name));
			sb.append(item);
		}

		// The size check keeps substring(1) off an empty buffer, where it would throw
		// StringIndexOutOfBoundsException.
		if (Config.meters.size() > 0) {
			value += sb.substring(1);
		}

		value += "]";

		SharedPreferences.Editor editor = Config.sharedPreferences.edit();
		editor.putString("list", value);
		// commit writes synchronously on the calling thread and returns whether it succeeded.
		editor.commit();
	}

	/**
	 * Holds only a device address, which defaults to empty.
	 */
	public static class newmeter {
		public String address = "";

	}

	/**
	 * Per-device record: identity (name, address, sn, ver), switch and power readings, feature
	 * flags, the GATT objects, and firmware update details. Only address and name are persisted,
	 * through writeList.
	 */
	public static class meter {

		public String name = "Quarato Plug";
		public String ver = "";

		public String sn = "ML012130102F81B0";
		public int isLink = 0;
		public boolean isOn = false;
		public float power = 0.0f;
		public boolean isLed = false;
		public boolean isNfc = false;
		public boolean isBurglar = false;

		public int weekday = 0;
		public int startTime[] = new int[2];
		public int endTime[] = new int[2];
		public boolean isFind = false;
		public String address = "";
		public boolean isSn = false;
		public boolean isName = false;
		public boolean isTime = false;
		public boolean isConfig = false;
		public boolean isGetStatus = false;
		public boolean isReadVer;

		/**
		 * Starts at 0, the same value as DISCONNECTED. CONNECTING is 1 and CONNECTED is 2.
		 */
		public int connectionState = 0;

		public BluetoothGattCharacteristic mGattServer = null;
		public BluetoothGattCharacteristic mGattWrite = null;
		public BluetoothGattCharacteristic mGattReadVer = null;
		public BluetoothGattCharacteristic mGattNotify = null;
		public BluetoothGatt mBluetoothGatt = null;

		public String sixteenCode = "";

		public String newVer = "";
		public int newVerChecksum = 0;
		public String newVerUrl = "";
		public boolean isNewVer = false;

		public String iconName = "";

	}

	/**
	 * A rule entry with enable and open flags, an id, a weekday value, a three-slot date array and
	 * a two-slot time array. Everything starts at zero except the two flags, which start true.
	 */
	public static class rule {
		public boolean isEnable = true;
		public boolean isOpen = true;
		public int id = 0;
		public int weekday = 0;
		public int date[] = new int[3];
		public int time[] = new int[2];
	}
}
