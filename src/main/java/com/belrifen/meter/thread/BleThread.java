/*
 * Runs a looper thread that walks each meter in Config.meters through a Bluetooth LE setup
 * sequence, polls its status, and decodes the frames the meters send back. A BLE_SYNC message
 * starts synState. synState visits one meter per run, 150 ms apart. It connects a disconnected
 * meter, or issues the next missing setup step on a connected one. Callbacks arrive as messages
 * whose arg1 is the meter index. analyAvailable reassembles notification pieces into frames and
 * passes the results to the screen handlers held in Config. Version data also goes to the network
 * thread, and its reply comes back here as URL_GETVER.
 */
package com.belrifen.meter.thread;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.belrifen.meter.actions.Config;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class BleThread extends Thread{

	private static final String TAG = "BleThread";

	private Looper looper;
	private Handler handler;
	/**
	 * Index of the meter that the next synState run visits; it returns to 0 after the last meter.
	 */
	private int opCurMeter = 0;
	/**
	 * Counts finished passes over all meters; every third pass asks coverHandler to start a scan.
	 */
	private int scanTimes = 0;

	/**
	 * 进行后台数据请求
	 */

	Runnable synState = new Runnable() {
		public void run() {
			// Returns without rescheduling, so the cycle stays stopped until another BLE_SYNC
			// arrives.
			if ( Config.meters.size() == 0 || Config.isUpdate ){
				Log.i(TAG, "没有设备停止发送");
				return;
			}
			
			if ( Config.bluetoothService != null && Config.bluetoothAdapter != null ){
				if ( opCurMeter < Config.meters.size() ){
					if ( Config.meters.get(opCurMeter).connectionState == BluetoothProfile.STATE_DISCONNECTED ){
						// isTime is cleared on each connect attempt, so the clock is set again
						// once the meter reconnects.
						Config.bluetoothService.connect(opCurMeter, Config.meters.get(opCurMeter).address);
						Config.meters.get(opCurMeter).isTime = false;
					}
					else if ( Config.meters.get(opCurMeter).connectionState == BluetoothProfile.STATE_CONNECTED ){
						// The first unfinished step wins. For example, a connected meter with
						// isReadVer true and isTime false gets SynTime, and one with all flags set
						// only gets GetStatus.
						if ( ! Config.meters.get(opCurMeter).isReadVer ){
							//如果版本号没读
							SynVer(opCurMeter);
						}
						else if ( ! Config.meters.get(opCurMeter).isTime ){
							//如果时间没设置
							SynTime(opCurMeter);
						}
						else if ( ! Config.meters.get(opCurMeter).isName ) {
							SynName(opCurMeter);
						}
						else if ( Config.meters.get(opCurMeter).ver.equals("") ){
							SynVer(opCurMeter);
						}
						else if ( ! Config.meters.get(opCurMeter).isConfig ){
							GetSynConfig(opCurMeter);
						}
						else {
				            GetStatus(opCurMeter);
						}
					}
				}

				if (Config.mainHandler != null) {
					Config.mainHandler.sendEmptyMessage(Config.UPDATA_LIST);
				}
				// With 3 meters, runs visit indexes 0, 1 and 2, 150 ms apart. After index 2 the
				// index becomes 3, nothing is rescheduled, and the pass ends, so each BLE_SYNC
				// drives one pass.
				opCurMeter++;
				if ( opCurMeter < Config.meters.size()){
					if (Config.mainHandler != null) {
						Config.mainHandler.sendEmptyMessage(Config.UPDATA_LIST);
					}
					handler.postDelayed(this, 150);
				}
				else{
					scanTimes++;
					opCurMeter = 0;
					// The third pass sends BLE_SCAN_START with arg1 = 1 and restarts the count.
					if ( scanTimes >= 3 ){
						scanTimes = 0;
						Message msg = new Message();
						msg.what = Config.BLE_SCAN_START;
						msg.arg1 = 1;
						Config.coverHandler.sendMessage(msg);
					}
				}
			}
			else{
				// With no service or adapter, the pass ends here and the main handler is told via
				// BLUETOOTHSERVICE.
				Log.d(TAG, "Config.bluetoothService==null");
				if ( Config.mainHandler!=null ){
					Config.mainHandler.sendEmptyMessage(Config.BLUETOOTHSERVICE);
				}
			}
		}
	};
	
	public BleThread(Context context) {
	}

	public Handler getHandler() {
		return handler;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void run() {
		// The handler is built inside run, so getHandler returns null until this thread has
		// started and reached the line below.
		Looper.prepare();
		looper = Looper.myLooper();

		handler = new Handler(looper) {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case Config.STATE_DISCONNECTED:
					// Every per-meter case checks arg1 against the current size of Config.meters
					// before indexing it.
					if( msg.arg1 < Config.meters.size()){
						Config.meters.get(msg.arg1).connectionState = BluetoothProfile.STATE_DISCONNECTED;
					}
					break;

				case Config.GATT_SUCCESS:
					if( msg.arg1 < Config.meters.size()){
						analyDiscovered(msg.arg1);
					}
					break;

				case Config.ACTION_DATA_NAME:
					if( msg.arg1 < Config.meters.size()){
						byte[] rawName = msg.getData().getByteArray("EXTRA_DATA");
						analyDataName(msg.arg1, rawName);
					}
					break;

				case Config.ACTION_DATA_VER:
					if( msg.arg1 < Config.meters.size()){
						byte[] rawVer = msg.getData().getByteArray("EXTRA_DATA");
						analyDataVer(msg.arg1, rawVer);
					}
					break;

				case Config.ACTION_DATA_AVAILABLE:
					if( msg.arg1 < Config.meters.size()){
						byte[] data = msg.getData().getByteArray("EXTRA_DATA");
						analyAvailable(msg.arg1, data);
					}
					break;

				case Config.URL_GETVER:
					if( msg.arg1 < Config.meters.size()){
						String response = msg.getData().getString("response");
						analyServerVer(msg.arg1, response);
					}
					break;

				case Config.BLE_SYNC:
					// Restarts at the first meter and runs the first step at once instead of after
					// a delay.
					opCurMeter = 0;
					handler.post(synState);
					break;

				case Config.BLE_SYNC_REMOVE:
					// Drops pending synState runs, which stops the pass in progress.
					handler.removeCallbacks(synState);
					break;

				case Config.WRITE_BLE_DATA_NO_RETURN:
					if( msg.arg1 < Config.meters.size()){
						sendBleNoReturn(msg.arg1, msg.getData().getByteArray("data"));
					}
					break;

				case Config.WRITE_BLE_DATA:
					if( msg.arg1 < Config.meters.size()){
						sendBle(msg.arg1, msg.getData().getByteArray("data"));
					}
					break;
				default:
					break;
				}
			}
		};
		Looper.loop();
	}

	/**
	 * Writes a command frame to the meter's write characteristic while holding Config.token, and
	 * only does so when the meter is connected.
	 */
	private void sendBle(int tag, byte[] data) {
		if (Config.meters.size() >= tag) {
			try {
				synchronized (Config.token) {
					if (Config.meters.get(tag).mGattWrite != null
							&& Config.meters.get(tag).connectionState == BluetoothProfile.STATE_CONNECTED) {
						Config.meters.get(tag).mGattWrite.setValue(data);
						Config.bluetoothService.writeCharacteristic(tag,
								Config.meters.get(tag).mGattWrite);

						// After the write, the command byte data[2] and sub-byte data[4] pick
						// which screen to notify. For example, {0x0f, x, 0x13, x, 2} sends
						// RULE_REMOVE to schedulleHandler.
						if (data[2] == 0xf && data[4] == 0) {
							Config.settingHandler
									.sendEmptyMessage(Config.BLE_CTRL_RESET);
						} else if (data[2] == 0x13 && data[4] == 2) {
							Config.schedulleHandler
									.sendEmptyMessage(Config.RULE_REMOVE);
						} else if( data[2] == 0x13 && data[4] == 0 ){
							Config.schedulleHandler
							.sendEmptyMessage(Config.SETSUCCEEDRULE);
						}
						else if( data[2] == 0x13 && data[4] == 1 ){
							Config.schedulleHandler
							.sendEmptyMessage(Config.SETSUCCEEDRULE);
						} else if( data[2] == 2 && Config.settingHandler != null ){
							Config.settingHandler
							.sendEmptyMessage(Config.SETSUCCEEDNAME);
						}
						System.out.print("");
						for (int i = 0; i < data.length; i++) {
							System.out.printf("", data[i]);
						}
						System.out.printf("\n");
						// wait releases Config.token and pauses this thread for up to 50 ms, which
						// spaces out consecutive writes; a notify on token ends the pause early.
						Config.token.wait(50);
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Writes through the version characteristic with WRITE_TYPE_NO_RESPONSE. That write type stays
	 * set on the characteristic object, and no screen is notified and no pause is taken.
	 */
	private void sendBleNoReturn(int tag, byte[] data) {
		if (Config.meters.get(tag).mGattReadVer != null
				&& Config.meters.get(tag).connectionState == BluetoothProfile.STATE_CONNECTED) {

			Config.meters.get(tag).mGattReadVer.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
			Config.meters.get(tag).mGattReadVer.setValue(data);
			Config.bluetoothService.writeCharacteristic(tag, Config.meters.get(tag).mGattReadVer);
		}
	}

	/**
	 * Frame reassembly state shared by all meters: lastpos is the number of bytes collected,
	 * cmdlen is the expected frame length (0 when no frame is open), and procmd holds up to 256
	 * bytes.
	 */
	private int lastpos = 0;
	private int cmdlen = 0;
	private byte[] procmd = new byte[256];

	private void analyAvailable(int tag, byte[] data) {
		// 拼包
		if (tag > Config.meters.size()) {
			return;
		}

		if ( data == null || data.length == 0 ){
			return;
		}

		// A frame's first piece starts anew, also when the frame begun lost a piece and this one
		// would run past its length.
		if ( (lastpos == 0 || lastpos + data.length > cmdlen) && data[0] == 0xf && data.length <= procmd.length ){
			// The frame length is the second byte plus 4. For GetStatus's 9-byte frame, 0x05 + 4 =
			// 9, so a single piece completes it.
			cmdlen = (data[1]&0xff) + 4;
			System.arraycopy(data, 0, procmd, 0, data.length);
			lastpos = data.length;
		}
		else if( lastpos != 0 && (lastpos + data.length) < 256){
			System.arraycopy(data, 0, procmd, lastpos, data.length);
			lastpos += data.length;
		}

		// Waits for more pieces until the collected length equals the expected length exactly.
		if (cmdlen == 0 || cmdlen != lastpos) {
			return;
		}

		System.out.printf("", tag);
		for (int i = 0; i < lastpos; i++) {
			System.out.printf("", procmd[i]);
		}
		System.out.printf("\n");
		Message msg = new Message();
		Bundle bundle = new Bundle();
		byte[] recv = new byte[cmdlen];

		// Dispatches on the command byte at index 2 of the finished frame.
		switch (procmd[2]) {
		case 0x1: // 同步时间反馈
			if (tag < Config.meters.size()) {
				// The time acknowledgement starts the chain: name read, then version read, then
				// config request, then status request, each triggered by the previous reply.
				Config.meters.get(tag).isTime = true;
				Config.meters.get(tag).isLink = 0;
				SynName(tag);
			}
			break;

		case 0x02:
			if (Config.settingHandler != null) {
				Config.settingHandler
						.sendEmptyMessage(Config.BLE_SET_NAME);
			}
			if (Config.mainHandler != null) {
				Config.mainHandler.sendEmptyMessage(Config.UPDATA_LIST);
			}
			break;

		case 0x04: // 实时功率
			if (tag < Config.meters.size()) {
				Config.meters.get(tag).isLink = 0;
				Config.meters.get(tag).isOn = (procmd[4] == 1) ? true : false;

				// Power is a big-endian 32-bit value from bytes 6 to 9, divided by 1000. For
				// example, 00 00 04 D2 gives 1234, which becomes 1.234.
				int a = procmd[6] & 0xff;
				int b = procmd[7] & 0xff;
				int c = procmd[8] & 0xff;
				int d = procmd[9] & 0xff;

				Config.meters.get(tag).power = (a << 24 | b << 16 | c << 8 | d) / 1000.0F;
				Config.meters.get(tag).isGetStatus = true;
				if (Config.powerHandler != null) {
					Config.powerHandler
							.sendEmptyMessage(Config.POWER_GET_DATA);
				}
			}
			break;

		case 0x0a:
		case 0x0b:
			 msg.what = Config.BLE_GET_ENERGY;
			 System.arraycopy(procmd, 0, recv, 0, cmdlen);
			 bundle.putByteArray("DATA", recv);
			 msg.setData(bundle);
			 if ( Config.energyHandler != null ){
				 Config.energyHandler.sendMessage(msg);
			 }
			 break;

		case 0x09:
			msg.what = Config.BLE_GET_TIMER;
			System.arraycopy(procmd, 0, recv, 0, cmdlen);
			bundle.putByteArray("DATA", recv);
			msg.setData(bundle);
			Config.timerHandler.sendMessage(msg);
			break;

		case 0x08:
			msg.what = Config.TIMER_START_OR_STOP;
			Config.timerHandler.sendMessage(msg);
			break;

		case 0x10: // 状态
			if (tag < Config.meters.size()) {
				// Bytes 4 and 5 equal to 1 set the LED and NFC flags; marking isConfig moves
				// synState on to status polling.
				Config.meters.get(tag).isConfig = true;
				Config.meters.get(tag).isLed = (procmd[4] == 1) ? true : false;
				Config.meters.get(tag).isNfc = (procmd[5] == 1) ? true : false;
				GetStatus(tag);
			}

			break;

		case 0x11:
			if (tag < Config.meters.size()) {
				StringBuffer sb = new StringBuffer();
				// The serial number is bytes 4 to 19, each byte cast to one char, for 16 chars in
				// all.
				for (int i = 4; i < 20; i++) {
					sb.append(String.valueOf((char) procmd[i]));
				}
				Config.meters.get(tag).sn = sb.toString();
				Config.settingHandler
						.sendEmptyMessage(Config.CMD_GET_SN);
			}
			break;

		case 0x14:
			msg.what = Config.BLE_GET_RULE;
			System.arraycopy(procmd, 0, recv, 0, cmdlen);
			bundle.putByteArray("DATA", recv);
			msg.setData(bundle);
			Config.schedulleHandler.sendMessage(msg);
			break;

		case 0x16:
			msg.what = Config.BLE_GET_BURGLAR;
			System.arraycopy(procmd, 0, recv, 0, cmdlen);
			bundle.putByteArray("DATA", recv);
			msg.setData(bundle);
			if (Config.settingHandler != null) {
				Config.settingHandler.sendMessage(msg);
			}
			break;

		case (byte) 0xff: // 固件升级反馈
			// Values 0 to 3 in byte 4 map to start, send, success and failure; any other value is
			// ignored.
			if (procmd[4] == 0) {
				Config.firmwareUpdateHandler
						.sendEmptyMessage(Config.FIRMWARE_UPDATE_START);
			} else if (procmd[4] == 1) {
				Config.firmwareUpdateHandler
						.sendEmptyMessage(Config.FIRMWARE_UPDATE_SEND);
			} else if (procmd[4] == 2) {
				Config.firmwareUpdateHandler
						.sendEmptyMessage(Config.FIRMWARE_UPDATE_SUCCEED);
			} else if (procmd[4] == 3) {
				Config.firmwareUpdateHandler
						.sendEmptyMessage(Config.FIRMWARE_UPDATE_FAILURE);
			}
			break;

		default:
			break;
		}

		// The buffer is reset after every complete frame, whether or not its command was
		// recognised.
		lastpos = 0;
		cmdlen = 0;
	}

	private void analyDataVer(int tag, byte[] data) {
		// Needs at least 13 bytes, because bytes 11 and 12 form ver as signed decimals. For
		// example, 1 and 5 give "1.5".
		Config.meters.get(tag).isReadVer = true;

		Config.meters.get(tag).ver = String.format("%d.%d", data[11], data[12]);

		Config.meters.get(tag).sixteenCode = "";
		for( int i = 0; i < data.length; i++ ){
			// Each byte becomes two lowercase hex digits, so 0x3A adds "3a" and the code is twice
			// the data length.
			Config.meters.get(tag).sixteenCode += Integer.toHexString((data[i] & 0xff) / 16);
			Config.meters.get(tag).sixteenCode += Integer.toHexString((data[i] & 0xff) % 16);
		}

		// The hex code is sent to the server lookup, and the config request follows without
		// waiting for the reply.
		getServerVer(tag, Config.meters.get(tag).sixteenCode);
 
		GetSynConfig(tag);
	}

	private void analyDataName(int tag, byte[] data) {
		try {
			// On a decoding failure the old name is kept, but the meter is still marked as named.
			Config.meters.get(tag).name = new String(data,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		Config.meters.get(tag).isName = true;
		Config.meters.get(tag).isLink = 0;

		// Continues the setup chain with a version read and then saves the meter list via
		// Config.writeList.
		SynVer(tag);
		Config.writeList();
	}

	private void analyDiscovered(int tag) {
		System.out.printf("Action Gatt services discovered\n");
		// The characteristics must be stored before the step below, because every step reads them
		// from the meter.
		displayGattServices(tag, Config.bluetoothService.getSupportedGattServices(tag));
		// Same first-missing-step order as synState, minus the isReadVer check.
		if (Config.meters.get(tag).isTime == false) {
			SynTime(tag);
		} else if (Config.meters.get(tag).isName == false) {
			SynName(tag);
		} else if (Config.meters.get(tag).ver.equals("")) {
			SynVer(tag);
		} else if (Config.meters.get(tag).isConfig == false) {
			GetSynConfig(tag);
		} else {
			GetStatus(tag);
		}
		if (Config.mainHandler != null) {
			Config.mainHandler
					.sendEmptyMessage(Config.UPDATA_LIST);
		}

		// Enables notification on the notify characteristic stored during discovery.
		Config.bluetoothService.setCharacteristicNotification(tag, Config.meters.get(tag).mGattNotify, true);
	}

	// Walks the discovered GATT services and stores the meter's known characteristics.
	private void displayGattServices(int tag, List<BluetoothGattService> gattServices) {

		if (gattServices == null)
			return;
		for (BluetoothGattService gattService : gattServices) {

			List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
			for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {

				// Characteristics are told apart by the timestamp field of their UUID cast to int;
				// unmatched values are ignored.
				System.out.printf("", (int) gattCharacteristic.getUuid().timestamp());
				/**
				 * 匹配特征值
				 */
				switch ((int) gattCharacteristic.getUuid().timestamp()) {
				case 10752:
					Config.meters.get(tag).mGattServer = gattCharacteristic;
					break;
				case 65523:
					// Finding the write characteristic is what marks a meter as connected here.
					Config.meters.get(tag).connectionState = BluetoothProfile.STATE_CONNECTED;
					Config.meters.get(tag).isLink = 0;
					Config.meters.get(tag).mGattWrite = gattCharacteristic;
					break;

				case 65521:
					Config.meters.get(tag).mGattReadVer = gattCharacteristic;
					break;

				case 65524:
					Config.meters.get(tag).mGattNotify = gattCharacteristic;
					break;

				default:
					break;
				}
			}
		}
	}

	/**
	 * 同步时间
	 */
	@SuppressLint("NewApi")
	private void SynTime(int tag) {
		Calendar cal = Calendar.getInstance();
		// A 16-byte frame: header 0x0f, length 0x0c (12 + 4 = 16 under the reassembly rule),
		// command 1, then second, minute, hour, day, 1-based month, year/256, year%256, padding,
		// checksum at index 13, and 0xff 0xff.
		short[] command = new short[] { 0xf, 0xc, 0x1, 0x0, (short) cal.get(Calendar.SECOND), (short) cal.get(Calendar.MINUTE),
				(short) cal.get(Calendar.HOUR_OF_DAY), (short) cal.get(Calendar.DAY_OF_MONTH), (short) (cal.get(Calendar.MONTH) + 1),
				(short) (cal.get(Calendar.YEAR) / 256), (short) (cal.get(Calendar.YEAR) % 256), 0, 0, 0, 0xff, 0xff };

		/**
		 * 计算检验码
		 */
		int impTotal = 1;
		// The checksum is 1 plus bytes 2 to 12, keeping the low byte. For example, a sum of 300
		// gives 301 & 0xff = 45.
		for (int i = 2; i < 13; i++) {
			impTotal += command[i];
		}
		command[13] = (short) (impTotal & 0xff);

		// Nothing is sent until discovery has found the write characteristic.
		if( Config.meters.get(tag).mGattWrite != null ) {
			byte[] data = new byte[command.length];
			for (int i = 0; i < command.length; i++) {
				data[i] = (byte) (command[i] & 0xff);
			}

			Config.meters.get(tag).mGattWrite.setValue(data);
			Config.bluetoothService.writeCharacteristic(tag, Config.meters.get(tag).mGattWrite);
		}
	}

	/**
	 * 同步版本
	 */
	private void SynVer(int tag) {
		Config.bluetoothService.readCharacteristic(tag, Config.meters.get(tag).mGattReadVer);
	}

	/**
	 * 同步名称
	 */
	private void SynName(int tag) {
		Config.bluetoothService.readCharacteristic(tag, Config.meters.get(tag).mGattServer);
	}

	/**
	 * 获取状态
	 */
	private void GetStatus(int tag) {
		// The length byte 5 gives 9 bytes, and byte 6 follows the same checksum rule, 1 + 0x04 =
		// 5. The frame goes as WRITE_BLE_DATA through this thread's handler, so sendBle's lock and
		// pause apply.
		Config.sendMsg(handler, Config.WRITE_BLE_DATA, tag, new byte[] {0x0f, 0x05, 0x04, 0x00, 0x00, 0x00, 0x05, (byte) 0xff, (byte) 0xff});
	}

	/*
	 * 请求参数反馈
	 */
	private void GetSynConfig(int tag) {
		// The checksum byte is 1 + 0x10 = 0x11, by the same rule as SynTime.
		Config.sendMsg(handler, Config.WRITE_BLE_DATA, tag, new byte[] {0x0f, 0x05, 0x10, 0x00, 0x00, 0x00, 0x11, (byte) 0xff, (byte) 0xff});
	}

	private void getServerVer(int tag, String versionCode){
	Message msg = new Message();
	Bundle bundle = new Bundle();
	// obj carries this thread's handler, so the network thread replies here with URL_GETVER and
	// the same arg1 meter index.
	msg.obj = handler;
	msg.arg1 = tag;
	msg.what = Config.URL_GETVER;
	bundle.putString("msg", String.format("/version?code=%s", versionCode));
	bundle.putString("url", "http://upgrade.vendor.example");
	msg.setData(bundle);
	Config.netThread.getHandler().sendMessage(msg);
	}

	private void analyServerVer(int tag, String response){
		if ( response != null ){
			try {
				JSONArray array = new JSONArray(response);
				// Only the first element of the returned JSON array is read.
				JSONObject json = array.getJSONObject(0);
	            Config.meters.get(tag).newVer = json.getString("version");
	            Config.meters.get(tag).newVerChecksum = json.getInt("checksum");
	            Config.meters.get(tag).newVerUrl = json.getString("download_url");
				// Versions are compared as floats, so "2.0" against "1.5" sets isNewVer.
				if( Float.parseFloat(Config.meters.get(tag).newVer) > Float.parseFloat(Config.meters.get(tag).ver) ){
					Config.meters.get(tag).isNewVer = true;
					//第一次提示更新
					if ( Config.isFirstUpgrade ){
						Message msg = new Message();
						msg.arg1 = tag;
						msg.what = Config.CMD_HINT_UPGRADE;
						if ( Config.mainHandler != null ){
							Config.mainHandler.sendMessage(msg);
						}
						Config.isFirstUpgrade = false;
					}
				}
				if (Config.mainHandler != null) {
					Config.mainHandler.sendEmptyMessage(Config.UPDATA_LIST);
				}
			} catch (JSONException | NumberFormatException e) {
				// A failed request comes back as the text "null", which fails as JSON and ends
				// here with the meter unchanged.
				e.printStackTrace();
			}
		}
	}
}
