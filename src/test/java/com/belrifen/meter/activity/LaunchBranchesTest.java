/*
 * Robolectric tests of the branches taken at launch and at exit: Bluetooth already on, Bluetooth
 * off, no BLE support, the location permission and crash reporting. cover stores isFirstEnter as
 * false and opens the splash screen. list waits out the splash and reaches the synced plug list.
 * exit presses back, confirms the dialog and returns the first meter's GATT connection. Each test
 * sets the phone's Bluetooth state with Host.phone before any screen starts.
 */
package com.belrifen.meter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;

import com.belrifen.meter.actions.Config;
import com.belrifen.meter.stub.Host;
import com.belrifen.meter.stub.Meter;
import com.belrifen.meter.utils.SharedPreferencesUtil;
import com.quarato.meterplug.R;
import com.tencent.bugly.crashreport.CrashReport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LaunchBranchesTest {

	private static Activity cover() {
		SharedPreferencesUtil.setData(Host.app(), "isFirstEnter", false);
		return Host.start(CoverActivity.class, new Intent(Host.app(), CoverActivity.class));
	}

	/** From the splash on, through the search to the plug list with the one meter synced. */
	private static MainActivity list() {
		// 4100 ms of idle time is enough for the splash to start its next screen, which Host.next
		// then takes. Without BLE, the same wait produces no screen.
		Host.idle(4100);
		Host.next();
		MainActivity main = Host.plugList(1);
		assertEquals(Config.CONNECTED, Config.meters.get(0).connectionState);
		return main;
	}

	/** Back on the list asks; confirming closes it. Gives the closed meter's connection. */
	private static BluetoothGatt exit(MainActivity main) {
		// The connection is read before exit runs, because confirming the dialog empties
		// Config.meters.
		BluetoothGatt gatt = Config.meters.get(0).mBluetoothGatt;
		// onKeyDown returning true means back is consumed. It shows the confirmation dialog
		// instead of finishing the list at once.
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		Dialog ask = ShadowDialog.getLatestDialog();
		assertTrue(ask.isShowing() && !main.isFinishing());
		Host.find(ask.getWindow().getDecorView(), main.getString(R.string.confirm)).performClick();
		assertTrue(main.isFinishing());
		assertTrue(Config.meters.isEmpty());
		return gatt;
	}

	@Test
	public void exitClosesEveryConnectionAndLeavesTheUsersBluetoothOn() {
		Host.phone(true);
		new Meter(Host.adapter(), "C0:11:22:33:44:01", "BLEMETER");
		cover();
		BluetoothGatt gatt = exit(list());
		// The connection is closed on exit, but Bluetooth that the user had switched on stays on.
		assertTrue(shadowOf(gatt).isClosed());
		assertTrue(Host.adapter().isEnabled());
	}

	@Test
	public void bluetoothOffAtLaunchIsTurnedOnBoundWhenOnAndOffAgainAtExit() {
		Host.phone(false);
		new Meter(Host.adapter(), "C0:11:22:33:44:01", "BLEMETER");
		Activity cover = cover();
		// The splash switched the adapter on itself and recorded this in isAppOpenBle, which is
		// why exit switches it off again at the end of the test.
		assertTrue(Host.adapter().isEnabled());
		assertTrue(Config.isAppOpenBle);
		assertEquals(cover.getString(R.string.bluetooth_enable), AppSettingsTest.toast());
		Host.idle(200);
		// The service is still not bound. It is bound only after the STATE_ON broadcast that
		// follows.
		assertNull(Config.bluetoothService);
		Host.app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		Host.idle(200);
		assertNotNull(Config.bluetoothService);
		exit(list());
		assertFalse(Host.adapter().isEnabled());
	}

	@Test
	public void withoutBleTheSplashSaysSoAndCloses() {
		Host.phone(true);
		// Without the BLE feature, the splash shows a toast and finishes itself, and no next
		// screen follows.
		shadowOf(Host.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		Activity cover = cover();
		assertEquals(cover.getString(R.string.not_support_bluetooth), AppSettingsTest.toast());
		assertTrue(cover.isFinishing());
		Host.idle(4100);
		assertNull(Host.next());
	}

	@Test
	public void theListAsksForLocationAndHintsOnlyWhenRefusedForGood() {
		Host.phone(true);
		MainActivity main = Host.start(MainActivity.class, new Intent(Host.app(), MainActivity.class));
		String[] location = { Manifest.permission.ACCESS_COARSE_LOCATION };
		// The list requests coarse location as soon as it starts.
		assertEquals(location[0], shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
		int[] denied = { PackageManager.PERMISSION_DENIED };
		// A denial while a rationale can still be shown brings no toast. Once
		// shouldShowRequestPermissionRationale is false after a denial, the refusal is final, and
		// the list shows permission_address and leaves isLocalpermission false.
		shadowOf(Host.app().getPackageManager()).setShouldShowRequestPermissionRationale(location[0], true);
		main.onRequestPermissionsResult(1, location, denied);
		assertNull(ShadowToast.getLatestToast());
		shadowOf(Host.app().getPackageManager()).setShouldShowRequestPermissionRationale(location[0], false);
		main.onRequestPermissionsResult(1, location, denied);
		assertEquals(main.getString(R.string.permission_address), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isLocalpermission);
	}

	@Test
	public void crashReportingStartsWithTheApp() {
		// No screen is started here: the application alone must have started crash reporting, with
		// itself as the context.
		assertTrue(CrashReport.isStarted);
		assertSame(Host.app(), CrashReport.context);
	}
}
