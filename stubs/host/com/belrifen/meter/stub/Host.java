package com.belrifen.meter.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrifen.meter.actions.Config;
import com.belrifen.meter.activity.CoverActivity;
import com.belrifen.meter.activity.MainActivity;
import com.belrifen.meter.service.BluetoothService;
import com.belrifen.meter.utils.SharedPreferencesUtil;
import com.belrifen.meter.view.CustomToast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the phone around the app under Robolectric (not part of the app): it has the BLE
 * feature and a Bluetooth switch, binds and starts the app's services, starts each activity the
 * app asks for, finishes the ones the app closes, and lets time pass.
 */
public class Host {

	private static final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
	private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static BluetoothAdapter adapter() {
		return ((BluetoothManager) app().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
	}

	/** A new phone: the app's static state of an earlier run is dropped. */
	public static void phone(boolean bluetoothOn) {
		reset();
		// Frames run as time passes, so the search screen's endless rotation does not hold the looper.
		ShadowChoreographer.setPaused(true);
		shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(adapter()).setEnabled(bluetoothOn);
		BluetoothService service = Robolectric.buildService(BluetoothService.class).create().get();
		shadowOf(app()).setComponentNameAndServiceForBindService(
				new ComponentName(app(), BluetoothService.class), service.onBind(new Intent()));
	}

	private static void reset() {
		if (Config.bleThread != null && Config.bleThread.getHandler() != null)
			Config.bleThread.getHandler().getLooper().quit();
		if (Config.netThread != null && Config.netThread.getHandler() != null)
			Config.netThread.getHandler().getLooper().quit();
		Config.bleThread = null;
		Config.netThread = null;
		Config.meters.clear();
		Config.newmeters.clear();
		Config.rules.clear();
		Config.token = null;
		Config.newmodule = 0;
		Config.isUpdate = false;
		Config.isUpdateSendData = false;
		Config.isFirstSearch = true;
		Config.isFirstUpgrade = true;
		Config.isAppOpenBle = false;
		Config.contact = "";
		Config.feedBack = "";
		Config.bluetoothService = null;
		Config.bluetoothAdapter = null;
		Config.coverHandler = Config.mainHandler = Config.settingHandler = null;
		Config.randomGeneratorHandler = Config.firmwareUpdateHandler = Config.powerHandler = null;
		Config.energyHandler = Config.timerHandler = Config.schedulleHandler = null;
		Config.ruleListAdapterHandler = null;
		activities.clear();
		system.clear();
		CustomToast.dismiss();
		services.clear();
	}

	public static <T extends Activity> T start(Class<T> cls, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		activities.add(controller);
		return controller.get();
	}

	/** Intents the app sent to the phone's own apps (permission dialog, mail, browser, dialer). */
	public static final List<Intent> system = new ArrayList<>();

	/** Starts the activities the app asked for and gives the last one, or null if it asked for none. */
	public static Activity next() {
		Activity activity = null;
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedActivity()) != null) {
			if (intent.getComponent() == null) {
				system.add(intent);
				continue;
			}
			try {
				activity = start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		return activity;
	}

	/** Lets ms of the phone's time pass in small steps, giving the app's threads real time between them. */
	public static void idle(long ms) {
		for (long t = 0; t < ms; t += 20) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			startServices();
			for (ActivityController<? extends Activity> c : new ArrayList<>(activities)) {
				if (c.get().isFinishing()) {
					activities.remove(c);
					c.pause().stop().destroy();
				}
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void startServices() {
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> c = services.get(name);
			if (c == null || shadowOf(c.get()).isStoppedBySelf()) {
				try {
					c = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
				services.put(name, c);
			}
			c.withIntent(intent).startCommand(0, 1);
		}
	}

	/** A later start (not the first): the splash, then the search screen it opens. */
	public static Activity search() {
		SharedPreferencesUtil.setData(app(), "isFirstEnter", false);
		start(CoverActivity.class, new Intent(app(), CoverActivity.class));
		idle(4100);
		return next();
	}

	/** From the search screen to the plug list it opens, once `synced` plugs have reported their status. */
	public static MainActivity plugList(int synced) {
		Activity main = null;
		for (int i = 0; i < 80 && !(main instanceof MainActivity); i++) {
			idle(100);
			Activity next = next();
			main = next != null ? next : main;
		}
		for (int i = 0; i < 60 && synced() < synced; i++)
			idle(500);
		idle(500); // the list lays out its rows
		return (MainActivity) main;
	}

	private static int synced() {
		int n = 0;
		for (Config.meter m : Config.meters)
			n += m.isGetStatus ? 1 : 0;
		return n;
	}

	/** The view in v or below it that shows this text, as a user looks for a label; null if none. */
	public static View find(View v, String text) {
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText()))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}

	/** The activity's name and the texts a user sees on it. */
	public static String screen(Activity activity) {
		StringBuilder sb = new StringBuilder(activity.getClass().getSimpleName()).append(':');
		texts(activity.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void texts(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append(" [").append(((TextView) v).getText()).append(']');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), sb);
	}
}
