package com.belrifen.meter.stub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the meter device (not part of the app): a plain replacement so the app's code can run
 * under Robolectric. Per PROTOCOL.md, a scan finds it, a connection offers its four characteristics,
 * and each command frame written to 0xFFF3 is answered from its state (the public fields, which a
 * run sets and reads) with a reply frame on 0xFFF4, in pieces of at most 20 bytes.
 */
public class Meter {

	public static final UUID NAME = uuid(0x2a00);
	public static final UUID VERSION = uuid(0xfff1);
	public static final UUID WRITE = uuid(0xfff3);
	public static final UUID NOTIFY = uuid(0xfff4);

	public final String address;
	public final BluetoothDevice device;
	public BluetoothGatt gatt; // of the latest connection (null before the app connects)

	public String name; // read from 0x2A00, set by 0x02; a factory reset gives back the advertised one
	public boolean on = false, led = true, nfc = false; // relay, LED, NFC
	public double loadW = 0; // load in W: the status reply gives it in mW while on, else 0
	public String serial = "ML01213010000001";
	public String model = "BLEMETER-01"; // 0xFFF1 reads it (11 ASCII bytes) and the version
	public int verMajor = 1, verMinor = 0;
	public final int[] clock = new int[6]; // set by 0x01, in frame order: sec, min, hour, day, month, year
	/** 12-byte records: id, enabled, on/off, weekdays, yy, mm, dd, hh, mm, 0, 0, 0; ids from nextRuleId. */
	public final List<byte[]> rules = new ArrayList<byte[]>();
	public int nextRuleId = 1;
	/** Countdown: action 1 turns the relay on at the end, 0 off; left in seconds, run down by tick. */
	public boolean cdRunning;
	public int cdAction, cdHours, cdMinutes, cdLeft;
	public boolean randomOn;
	public int randomDays;
	public final int[] randomTimes = new int[4]; // start hour, start minute, end hour, end minute
	/** Energy in Wh, oldest first; -1 is no reading (sent as 0xFFFF / 0xFFFFFFFF). */
	public final int[] hourly = new int[24];
	public final int[] daily = new int[30];
	/** Firmware: bytes received on 0xFFF1 since step 1, their sum, the first two (the version). */
	public boolean fwReceiving;
	public int fwCount, fwSum;
	public final byte[] fwHead = new byte[2];
	public boolean refuseFinish, silent; // step 2 always fails (3); no reply frames at all
	public boolean losePiece; // the next reply of several pieces loses its second one on the air
	public final List<byte[]> received = Collections.synchronizedList(new ArrayList<byte[]>()); // whole frames
	public int badFrames; // received with a wrong checksum

	private final String advertisedName;
	private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
	private final Handler main = new Handler(Looper.getMainLooper());
	private BluetoothGattCallback app;
	private BluetoothGattCharacteristic notifyChar;

	public Meter(BluetoothAdapter adapter, String address, String advertisedName) {
		this.address = address;
		this.advertisedName = advertisedName;
		this.name = advertisedName;
		device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(advertisedName);
		shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0L));
		shadowOf(device).setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
			@Override
			public void onNewGattConnection(BluetoothGatt g) {
				attach(g);
			}
		});
	}

	public static UUID uuid(int shortUuid) {
		return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", shortUuid));
	}

	/** Lets the countdown run for some seconds; at its end the relay takes the countdown's action. */
	public synchronized void tick(int seconds) {
		cdLeft = cdRunning ? Math.max(0, cdLeft - seconds) : cdLeft;
		if (cdRunning && cdLeft == 0) {
			cdRunning = false;
			on = cdAction == 1;
		}
	}

	/** Runs inside connectGatt, after the app's callback is set. */
	private synchronized void attach(final BluetoothGatt g) {
		BluetoothGattService service = new BluetoothGattService(uuid(0xfff0), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		add(service, NAME, BluetoothGattCharacteristic.PROPERTY_READ).setValue(readValue(NAME));
		add(service, VERSION, BluetoothGattCharacteristic.PROPERTY_READ
				| BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE).setValue(readValue(VERSION));
		add(service, WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE);
		BluetoothGattCharacteristic notifyChar = add(service, NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
		notifyChar.addDescriptor(new BluetoothGattDescriptor(uuid(0x2902),
				BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		shadowOf(g).addDiscoverableService(service);
		shadowOf(g).allowCharacteristicNotification(notifyChar);
		app = shadowOf(g).getGattCallback();
		// sits between the gatt and the app's callback, to see the app's reads and writes
		shadowOf(g).setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
				app.onConnectionStateChange(gatt, status, newState);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt gatt, int status) {
				app.onServicesDiscovered(gatt, status);
			}

			@Override
			public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value, int status) {
				value = readValue(c.getUuid()); // the state of now: the shadow took the value before
				c.setValue(value);
				app.onCharacteristicRead(gatt, c, value, status);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
				if (WRITE.equals(c.getUuid()))
					written(c.getValue());
				else if (VERSION.equals(c.getUuid()))
					firmwareData(c.getValue());
				app.onCharacteristicWrite(gatt, c, status);
			}
		});
		this.notifyChar = notifyChar;
		gatt = g;
		pending.reset();
		main.post(new Runnable() {
			public void run() {
				if (!shadowOf(g).isClosed())
					shadowOf(g).notifyConnection(address);
			}
		});
	}

	private static BluetoothGattCharacteristic add(BluetoothGattService service, UUID uuid, int properties) {
		BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
				BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
		service.addCharacteristic(c);
		return c;
	}

	private synchronized byte[] readValue(UUID uuid) {
		if (NAME.equals(uuid))
			return name.getBytes(StandardCharsets.UTF_8);
		byte[] v = Arrays.copyOf(model.getBytes(StandardCharsets.US_ASCII), 16);
		Arrays.fill(v, 11, 16, (byte) 0);
		v[11] = (byte) verMajor;
		v[12] = (byte) verMinor;
		return v;
	}

	private synchronized void firmwareData(byte[] data) {
		for (int i = 0; fwReceiving && data != null && i < data.length; i++) {
			if (fwCount < 2)
				fwHead[fwCount] = data[i];
			fwCount++;
			fwSum += data[i] & 0xff;
		}
	}

	/** Joins a command frame written in several pieces, by its len byte, then answers it. */
	private synchronized void written(byte[] chunk) {
		if (chunk == null || chunk.length == 0)
			return;
		// a piece that is a whole frame by itself starts anew (an unfinished one is dropped)
		if (chunk.length > 1 && chunk[0] == 0x0f && (chunk[1] & 0xff) + 4 == chunk.length)
			pending.reset();
		pending.write(chunk, 0, chunk.length);
		byte[] f = pending.toByteArray();
		if (f[0] == 0x0f && (f.length < 2 || f.length < (f[1] & 0xff) + 4))
			return; // waits for the rest
		pending.reset();
		if (f[0] != 0x0f)
			return;
		f = Arrays.copyOf(f, (f[1] & 0xff) + 4);
		received.add(f);
		int sum = 1;
		for (int i = 2; i < f.length - 3; i++)
			sum += f[i];
		if (f.length < 7 || (byte) sum != f[f.length - 3])
			badFrames++;
		else
			handle(Arrays.copyOf(f, Math.max(f.length, 27))); // a short frame reads zeros
	}

	private static int u(byte[] f, int i) {
		return f[i] & 0xff;
	}

	private void handle(byte[] f) {
		switch (u(f, 2)) {
		case 0x01:
			for (int i = 0; i < 5; i++)
				clock[i] = u(f, 4 + i);
			clock[5] = u(f, 9) * 256 + u(f, 10);
			reply(0x01, 0, 0);
			break;
		case 0x02:
			int end = 4;
			while (end < 24 && end <= u(f, 1) && f[end] != 0)
				end++;
			name = new String(f, 4, end - 4, StandardCharsets.UTF_8);
			reply(0x02, 0, 0);
			break;
		case 0x03:
			on = f[4] == 1;
			break;
		case 0x04:
			int mw = on ? (int) Math.round(loadW * 1000) : 0;
			reply(0x04, on ? 1 : 0, 0, mw >> 24, mw >> 16, mw >> 8, mw);
			break;
		case 0x08:
			cdRunning = f[4] == 1;
			cdAction = cdRunning ? u(f, 5) : cdAction;
			cdHours = cdRunning ? u(f, 6) : cdHours;
			cdMinutes = cdRunning ? u(f, 7) : cdMinutes;
			cdLeft = cdRunning ? cdHours * 3600 + cdMinutes * 60 : 0;
			reply(0x08, 0, 0);
			break;
		case 0x09:
			reply(0x09, cdRunning ? 1 : 0, cdAction, cdHours, cdMinutes, cdLeft / 3600, cdLeft / 60 % 60, cdLeft % 60, 0);
			break;
		case 0x0a:
		case 0x0b:
			int[] values = f[2] == 0x0a ? hourly : daily;
			int width = f[2] == 0x0a ? 2 : 4;
			int[] p = new int[values.length * width];
			for (int i = 0; i < p.length; i++)
				p[i] = values[i / width] >> (8 * (width - 1 - i % width));
			reply(f[2], p);
			break;
		case 0x0f:
			if (f[4] == 0)
				factoryReset();
			else if (f[4] == 1)
				led = f[5] == 1;
			// falls through: the reply is the config
		case 0x10:
			reply(0x10, led ? 1 : 0, nfc ? 1 : 0);
			break;
		case 0x11:
			int[] sn = new int[16];
			for (int i = 0; i < 16; i++)
				sn[i] = i < serial.length() ? serial.charAt(i) : '0';
			reply(0x11, sn);
			break;
		case 0x13:
			rule(f);
			break;
		case 0x14:
			int from = Math.min(u(f, 4) * 4, rules.size());
			int to = Math.min(from + 4, rules.size());
			int[] page = new int[1 + 12 * (to - from)];
			page[0] = rules.size();
			for (int i = 1; i < page.length; i++)
				page[i] = rules.get(from + (i - 1) / 12)[(i - 1) % 12];
			reply(0x14, page);
			break;
		case 0x15:
			randomOn = f[4] == 1;
			randomDays = u(f, 5);
			for (int i = 0; i < 4; i++)
				randomTimes[i] = u(f, 6 + i);
			break;
		case 0x16:
			reply(0x16, randomOn ? 1 : 0, randomDays, randomTimes[0], randomTimes[1], randomTimes[2], randomTimes[3]);
			break;
		case 0xff:
			firmware(f);
			break;
		}
	}

	/** 0x13: [4] 0 add, 1 change the rule with id [5], 2 delete it; the record's fields are [6..13]. */
	private void rule(byte[] f) {
		byte[] r = null;
		for (int i = 0; i < rules.size(); i++)
			if (rules.get(i)[0] == f[5])
				r = rules.get(i);
		if (f[4] == 0) {
			r = new byte[12];
			r[0] = (byte) nextRuleId++;
			rules.add(r);
		} else if (f[4] == 2) {
			rules.remove(r);
		}
		if (r != null && f[4] != 2)
			System.arraycopy(f, 6, r, 1, 8);
	}

	/** 0xFF: [4] 0 reset, 1 start (the image follows on 0xFFF1), 2 finish with (sum + 1) in [5..6]. */
	private void firmware(byte[] f) {
		int step = f[4];
		if (step == 1) {
			fwCount = fwSum = 0;
		} else if (step == 2) {
			int want = (u(f, 5) << 8) | u(f, 6);
			boolean ok = fwReceiving && !refuseFinish && fwCount >= 2 && ((fwSum + 1) & 0xffff) == want;
			if (ok) {
				verMajor = fwHead[0] & 0xff;
				verMinor = fwHead[1] & 0xff;
			}
			step = ok ? 2 : 3;
		}
		fwReceiving = step == 1;
		if (step >= 0 && step <= 3)
			reply(0xff, step, 0);
	}

	private void factoryReset() {
		name = advertisedName;
		on = cdRunning = randomOn = false;
		led = true;
		rules.clear();
		nextRuleId = 1;
		cdAction = cdHours = cdMinutes = cdLeft = randomDays = 0;
		Arrays.fill(randomTimes, 0);
	}

	/** 0x0F, len, cmd, 0x00, payload, sum, 0xFF, 0xFF, sent in pieces of at most 20 bytes. */
	private void reply(int cmd, int... payload) {
		if (silent)
			return;
		byte[] f = new byte[payload.length + 7];
		f[0] = 0x0f;
		f[1] = (byte) (f.length - 4);
		f[2] = (byte) cmd;
		int sum = 1 + (cmd & 0xff);
		for (int i = 0; i < payload.length; i++) {
			f[4 + i] = (byte) payload[i];
			sum += payload[i] & 0xff;
		}
		f[f.length - 3] = (byte) sum;
		f[f.length - 2] = f[f.length - 1] = (byte) 0xff;
		for (int i = 0; i < f.length; i += 20) {
			if (i == 20 && losePiece) {
				losePiece = false;
				continue;
			}
			notifyChar.setValue(Arrays.copyOfRange(f, i, Math.min(f.length, i + 20)));
			app.onCharacteristicChanged(gatt, notifyChar);
		}
	}
}
