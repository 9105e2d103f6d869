package com.belrifen.meter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.test.platform.app.InstrumentationRegistry;

import com.belrifen.meter.actions.Config;
import com.belrifen.meter.stub.Host;
import com.belrifen.meter.stub.Meter;
import com.belrifen.meter.view.PowerPanelView;
import com.quarato.meterplug.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The plug jobs: search, the plug list, switching, deleting and the power tab, against meter stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class PlugsTest {

	private static final String A1 = "C0:11:22:33:44:01", A2 = "C0:11:22:33:44:02";

	/** A later start (the guide seen): the splash, then the search screen. */
	/** From the search screen to the plug list, waiting until `synced` plugs report their status. */
	private MainActivity list(int synced) {
		MainActivity main = Host.plugList(synced);
		if (synced > 0)
			Host.idle(10000); // the list shows the status at its next refresh (every 10 s)
		return main;
	}

	private static void save(String... addresses) {
		StringBuilder sb = new StringBuilder();
		for (String a : addresses)
			sb.append(sb.length() == 0 ? "[" : ",").append("{\"addr\":\"").append(a).append("\",\"name\":\"BLEMETER\"}");
		Host.app().getSharedPreferences("meter_list", Context.MODE_PRIVATE).edit().putString("list", sb + "]").commit();
	}

	private static String saved() {
		return Host.app().getSharedPreferences("meter_list", Context.MODE_PRIVATE).getString("list", "");
	}

	/** The list's row of the plug with this address. */
	private static View row(MainActivity main, String address) {
		for (int i = 0; i < Config.meters.size(); i++)
			if (Config.meters.get(i).address.equals(address))
				return ((ListView) main.findViewById(R.id.main_listview)).getChildAt(i);
		return null;
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The view with this text in the latest showing dialog that has it (a CustomToast, an action sheet). */
	private static View dialogText(String text) {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			View t = shown.get(i).isShowing() ? Host.find(shown.get(i).getWindow().getDecorView(), text) : null;
			if (t != null)
				return t;
		}
		return null;
	}

	@Test
	public void searchSavesThePlugsDrawsThemAndFindDevicesAddsANewOne() {
		Host.phone(true);
		new Meter(Host.adapter(), A1, "BLEMETER");
		new Meter(Host.adapter(), A2, "VEMITER");
		Activity searching = Host.search();
		ViewGroup icons = (ViewGroup) searching.findViewById(R.id.searchingRl);
		int before = icons.getChildCount();
		Host.idle(1000); // a short visit to another app: the search starts over, once
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(searching);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(searching);
		assertEquals(2, Config.meters.size());
		assertTrue(saved().contains(A1) && saved().contains(A2));
		MainActivity main = list(0);
		assertEquals(before + 2, icons.getChildCount());

		new Meter(Host.adapter(), "C0:11:22:33:44:03", "BLEMETER");
		main.findViewById(R.id.main_find_devices).performClick();
		searching = Host.next();
		icons = (ViewGroup) searching.findViewById(R.id.searchingRl);
		before = icons.getChildCount();
		main = list(0);
		assertEquals(before + 1, icons.getChildCount());
		assertEquals(3, Config.meters.size());
		assertTrue(saved().contains("C0:11:22:33:44:03"));
		assertEquals(3, ((ListView) main.findViewById(R.id.main_listview)).getAdapter().getCount());
	}

	@Test
	public void findDevicesWithTenPlugsShowsTheHint() {
		Host.phone(true);
		String[] ten = new String[10];
		for (int i = 0; i < 10; i++)
			ten[i] = "AA:00:00:00:00:1" + i;
		save(ten);
		Host.search();
		MainActivity main = list(0);
		main.findViewById(R.id.main_find_devices).performClick();
		Host.idle(100);
		assertTrue(dialogText(main.getString(R.string.main_hint2)) != null);
		assertNull(Host.next());
		assertFalse(main.isFinishing());
	}
	/** A new phone with a lamp in reach, named "Desk lamp" on the plug, on at 60 W. */
	private void lamp() {
		Host.phone(true);
		lamp = new Meter(Host.adapter(), A1, "BLEMETER");
		lamp.name = "Desk lamp";
		lamp.on = true;
		lamp.loadW = 60;
	}

	/** The lamp and a second plug, off, found by the search, on the synced list. */
	private MainActivity twoPlugs() {
		lamp();
		other = new Meter(Host.adapter(), A2, "VEMITER");
		Host.search();
		return list(2);
	}

	private Meter lamp, other;

	@Test
	public void listShowsTheNamesReadFromThePlugsTheirPowerAndState() {
		MainActivity main = twoPlugs();
		View lampRow = row(main, A1), otherRow = row(main, A2);
		assertEquals("Desk lamp", text(lampRow, R.id.main_item_name));
		assertEquals("60.00W", text(lampRow, R.id.main_item_power));
		assertEquals(View.VISIBLE, lampRow.findViewById(R.id.main_item_power).getVisibility());
		assertTrue(((ToggleButton) lampRow.findViewById(R.id.main_item_switch)).isChecked());
		assertEquals("VEMITER", text(otherRow, R.id.main_item_name));
		assertEquals(View.GONE, otherRow.findViewById(R.id.main_item_power).getVisibility());
		assertFalse(((ToggleButton) otherRow.findViewById(R.id.main_item_switch)).isChecked());
		assertEquals("(2/2)", text(main.getWindow().getDecorView(), R.id.main_count));
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_allpulugs_rl).getVisibility());
	}

	/** Waits until the list's sync round (every 10 s) has refreshed it and its status replies are in. */
	private static void afterSyncRound(MainActivity main) {
		final int[] refreshes = { 0 };
		((ListView) main.findViewById(R.id.main_listview)).getAdapter().registerDataSetObserver(new DataSetObserver() {
			public void onChanged() {
				refreshes[0]++;
			}
		});
		for (int i = 0; i < 600 && refreshes[0] == 0; i++)
			Host.idle(20);
		Host.idle(500);
	}

	@Test
	public void rowSwitchAndMasterSwitchSetTheRelays() {
		MainActivity main = twoPlugs();
		afterSyncRound(main); // a status asked before a switch would show the old state until the next round
		row(main, A1).findViewById(R.id.main_item_switch).performClick();
		Host.idle(1000);
		assertFalse(lamp.on);
		assertFalse(((ToggleButton) row(main, A1).findViewById(R.id.main_item_switch)).isChecked());
		assertEquals(View.GONE, row(main, A1).findViewById(R.id.main_item_power).getVisibility());

		ToggleButton master = (ToggleButton) main.findViewById(R.id.main_switch);
		assertFalse(master.isChecked());
		master.performClick();
		Host.idle(1000);
		assertTrue(lamp.on && other.on);
		assertTrue(((ToggleButton) row(main, A1).findViewById(R.id.main_item_switch)).isChecked());
		assertTrue(((ToggleButton) row(main, A2).findViewById(R.id.main_item_switch)).isChecked());
	}

	@Test
	public void deleteFromTheActionSheetDropsThePlugEverywhere() {
		MainActivity main = twoPlugs();
		afterSyncRound(main); // a refresh rebinds the rows and cancels a touch on them
		ListView list = (ListView) main.findViewById(R.id.main_listview);
		float y = row(main, A2).getTop() + row(main, A2).getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
		Host.idle(1000); // a finger held on the row
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 10, y, 0));
		Host.idle(100);
		assertNull(Host.next()); // the action sheet alone, not the plug's screen
		dialogText(main.getString(R.string.delete)).performClick();
		Host.idle(1000);
		assertEquals(1, Config.meters.size());
		assertEquals(A1, Config.meters.get(0).address);
		assertEquals(1, ((ListView) main.findViewById(R.id.main_listview)).getChildCount());
		assertEquals("Desk lamp", text(row(main, A1), R.id.main_item_name));
		assertFalse(saved().contains(A2));
		assertTrue(saved().contains(A1));
		assertEquals("(1/1)", text(main.getWindow().getDecorView(), R.id.main_count));
		assertEquals(View.GONE, main.findViewById(R.id.main_allpulugs_rl).getVisibility());
	}

	@Test
	public void tapOpensThePowerTabWhereOffStopsTheRelayAndTheDial() throws Exception {
		lamp();
		save(A1, "AA:00:00:00:00:99"); // the second plug is not in reach
		Host.search();
		MainActivity main = list(1);
		assertEquals("(1/2)", text(main.getWindow().getDecorView(), R.id.main_count));
		long first = System.nanoTime();
		row(main, "AA:00:00:00:00:99").findViewById(R.id.main_item_rl).performClick();
		Host.idle(100);
		assertTrue(dialogText(main.getString(R.string.main_hint1)) != null);
		assertNull(Host.next());
		// tapped again a second later: that message stays its own two seconds, past the first one's end
		while (System.nanoTime() - first < 1000000000L)
			Host.idle(20);
		long second = System.nanoTime();
		row(main, "AA:00:00:00:00:99").findViewById(R.id.main_item_rl).performClick();
		while (System.nanoTime() - first < 2600000000L)
			Host.idle(20);
		assertTrue(dialogText(main.getString(R.string.main_hint1)) != null || System.nanoTime() - second >= 2000000000L);

		lamp.silent = true; // no status replies while the tab opens: the dial starts from the list's 60 W
		row(main, A1).findViewById(R.id.main_item_rl).performClick();
		Host.idle(100);
		Activity power = Host.next();
		Host.idle(100);
		assertEquals("10.0", text(power.getWindow().getDecorView(), R.id.power_value)); // one step of 10 W at a time
		lamp.silent = false;
		Host.idle(2000);
		assertTrue(power instanceof MyFragmentActivity);
		assertEquals("Desk lamp", text(power.getWindow().getDecorView(), R.id.fragment_title_name));
		assertEquals("60.00", text(power.getWindow().getDecorView(), R.id.power_value));
		PowerPanelView dial = (PowerPanelView) power.findViewById(R.id.power_panelview);
		java.lang.reflect.Field degree = PowerPanelView.class.getDeclaredField("degree");
		degree.setAccessible(true);
		assertTrue(degree.getInt(dial) > 0);

		power.findViewById(R.id.power_status_on).performClick();
		Host.idle(4000);
		assertFalse(lamp.on);
		assertEquals(0, degree.getInt(dial));
		assertEquals("0.00", text(power.getWindow().getDecorView(), R.id.power_value));
		assertEquals(View.VISIBLE, power.findViewById(R.id.power_status_off).getVisibility());

		lamp.loadW = 4500; // a heater at the dial's full scale
		power.findViewById(R.id.power_status_off).performClick();
		Host.idle(2000);
		assertTrue(lamp.on);
		assertEquals("4500.00", text(power.getWindow().getDecorView(), R.id.power_value));
		assertEquals(280, degree.getInt(dial));
	}
}
