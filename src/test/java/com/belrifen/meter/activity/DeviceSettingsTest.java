/*
 * Robolectric tests of one plug's settings, which open through a long press on the first row of
 * the plug list and the dialog's "Settings" entry. A Meter from the stub package plays the device
 * at a fixed address, and its fields are set before the steps and read afterwards to see what the
 * app wrote. One test covers the icon, name, LED and factory reset; the other covers the rules of
 * random mode.
 */
package com.belrifen.meter.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.belrifen.meter.actions.ChooseIconImageInfo;
import com.belrifen.meter.stub.Host;
import com.belrifen.meter.stub.Meter;
import com.belrifen.meter.utils.SharedPreferencesUtil;
import com.quarato.meterplug.R;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsTest {

	/** A later start with one meter nearby, up to the plug list once the meter is synced. */
	public static MainActivity main() {
		// Host.phone(true) is not called here; the tests call meter() first, which does it.
		Host.search();
		return Host.plugList(1);
	}

	public static Meter meter() {
		Host.phone(true);
		return new Meter(Host.adapter(), "C0:11:22:33:44:01", "BLEMETER");
	}

	public static View dialog() {
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	/** Taps the button of that text in the latest dialog, then lets 0.6 s pass. */
	public static void tap(String text) {
		Host.find(dialog(), text).performClick();
		Host.idle(600);
	}

	/** Picks h:m on the latest dialog's two pickers and confirms. */
	public static void pick(int h, int m) {
		((NumberPicker) dialog().findViewById(R.id.num_one)).setValue(h);
		((NumberPicker) dialog().findViewById(R.id.num_two)).setValue(m);
		tap("OK");
	}

	private static int iconOf(View iv) {
		// Robolectric records which resource a drawable was made from, so the result can be
		// compared with R.drawable ids.
		return shadowOf(((ImageView) iv).getDrawable()).getCreatedFromResId();
	}

	private Activity settings(MainActivity main) {
		((ListView) main.findViewById(R.id.main_listview)).getChildAt(0).performLongClick();
		Host.idle(100);
		tap("Settings");
		Activity settings = Host.next();
		Host.idle(1500);
		return settings;
	}

	@Test
	public void settingsShowAndChangeTheMeter() throws Exception {
		Meter meter = meter();
		MainActivity main = main();
		Activity settings = settings(main);
		assertTrue(Host.screen(settings), Host.screen(settings).contains("[" + meter.serial + "]"));
		assertEquals("Off", ((TextView) settings.findViewById(R.id.activity_setting_random)).getText().toString());

		// an icon of the second page
		settings.findViewById(R.id.activity_setting_icon_rl).performClick();
		Activity icons = Host.next();
		ViewPager pager = (ViewPager) icons.findViewById(R.id.choose_icon_viewpager);
		pager.setCurrentItem(1);
		Host.idle(500);
		// The second page's grid is found by the resName of its first icon, not by child index;
		// item 3 of the grid that starts at ic_appliance12 is the ic_appliance15 checked below.
		for (int i = 0; i < pager.getChildCount(); i++) { // the second page's grid
			GridView grid = (GridView) pager.getChildAt(i);
			if (((ChooseIconImageInfo) grid.getAdapter().getItem(0)).resName.equals("ic_appliance12"))
				grid.performItemClick(null, 3, 3);
		}
		icons.findViewById(R.id.title_left).performClick();
		// The icon screen's result is delivered by hand: the start request the shadow recorded,
		// plus that screen's result code and intent, go to settings.
		shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent,
				shadowOf(icons).getResultCode(), shadowOf(icons).getResultIntent());
		Host.idle(500);
		assertEquals(R.drawable.ic_appliance15, iconOf(settings.findViewById(R.id.activity_setting_icon)));
		assertEquals("ic_appliance15", SharedPreferencesUtil.getData(main, meter.address + "name", ""));

		// a new name, typed up to 25 characters: the field keeps 18 bytes; the saved list reads back
		settings.findViewById(R.id.activity_setting_name_rl).performClick();
		EditText field = (EditText) dialog().findViewById(R.id.dialog_edit_text_name);
		field.setText("");
		// Typing one character at a time lets the field's limit act on each; the 18 kept
		// characters are all single-byte, so 18 bytes.
		for (char c : "Kitchen \"kettle\" 2 abcdefgh".toCharArray())
			field.append(String.valueOf(c));
		String name = "Kitchen \"kettle\" 2";
		assertEquals(name, field.getText().toString());
		tap("OK");
		Host.idle(1000);
		assertEquals(name, meter.name);
		assertTrue(Host.screen(settings).contains("[" + name + "]"));
		assertTrue(Host.screen(main).contains("[" + name + "]"));
		String saved = Host.app().getSharedPreferences("meter_list", Context.MODE_PRIVATE).getString("list", "");
		// The quotes in the name must survive the JSON of the saved list.
		assertEquals(name, new JSONArray(saved).getJSONObject(0).getString("name"));

		// LED off
		settings.findViewById(R.id.activity_setting_led_switch).performClick();
		Host.idle(600);
		assertFalse(meter.led);

		// factory reset, confirmed
		meter.randomOn = true;
		settings.findViewById(R.id.activity_setting_reset).performClick();
		tap("OK");
		assertTrue(Host.find(dialog(), "Factory settings restored") != null);
		assertEquals("BLEMETER", meter.name);
		assertTrue(meter.led);
		assertFalse(meter.randomOn);

		settings.findViewById(R.id.title_left).performClick();
		Host.idle(2500);
		View row = ((ListView) main.findViewById(R.id.main_listview)).getChildAt(0);
		assertEquals(R.drawable.ic_appliance15, iconOf(row.findViewById(R.id.main_item_photo)));
		// Polls at most 24 times every 0.5 s, 12 s in all, then asserts once with the screen dump
		// as the message.
		for (int i = 0; i < 24 && !Host.screen(main).contains("[BLEMETER]"); i++)
			Host.idle(500); // the plug's own name is read again at the next sync round
		assertTrue(Host.screen(main), Host.screen(main).contains("[BLEMETER]"));
	}

	@Test
	public void randomModeNeedsAnHourAndADay() {
		Meter meter = meter();
		// DAY_OF_WEEK is 1 for Sunday, so today runs from 0 (Sunday) to 6 (Saturday), the order of
		// the days array below.
		int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1; // ticked when the screen opens
		// Example: today 3 gives 0x7f & ~0x08 = 0x77, every day but today.
		meter.randomDays = 0x7f & ~(1 << today); // stored by an earlier use, mode off
		MainActivity main = main();
		meter.losePiece = true; // the serial's reply comes without its end: later replies still count
		Activity settings = settings(main);
		settings.findViewById(R.id.activity_setting_random_rl).performClick();
		Activity random = Host.next();
		random.findViewById(R.id.eandom_switch).performClick();
		random.findViewById(R.id.random_start_time_rl).performClick();
		pick(22, 30);
		random.findViewById(R.id.random_end_time_rl).performClick();
		// 22:30 to 23:15 is 45 minutes, under the hour the screen demands.
		pick(23, 15);
		random.findViewById(R.id.random_done_ly).performClick();
		assertTrue(Host.find(dialog(), "The end time must be at least 1 hour after the start time") != null);

		random.findViewById(R.id.random_start_time_rl).performClick();
		pick(20, 0);
		random.findViewById(R.id.random_end_time_rl).performClick();
		// 20:00 to 22:30 is two and a half hours, so this time the screen is accepted.
		pick(22, 30);
		random.findViewById(R.id.random_done_ly).performClick();
		Host.idle(1500);
		assertTrue(random.isFinishing());
		assertTrue(meter.randomOn);
		// The saved pattern was replaced by the days the screen ticked.
		assertEquals(1 << today, meter.randomDays); // the days shown: today alone
		// Start hour and minute, then end hour and minute.
		assertArrayEquals(new int[] { 20, 0, 22, 30 }, meter.randomTimes);
		settings.findViewById(R.id.title_left).performClick();
		Host.idle(500);
		settings = settings(main);
		assertEquals("20:00-22:30", ((TextView) settings.findViewById(R.id.activity_setting_random)).getText().toString());

		settings.findViewById(R.id.activity_setting_random_rl).performClick();
		random = Host.next();
		int[] days = { R.id.random_repeat_sun, R.id.random_repeat_mon, R.id.random_repeat_tue, R.id.random_repeat_wed,
				R.id.random_repeat_thu, R.id.random_repeat_fri, R.id.random_repeat_sat };
		// Unticking today leaves no day, so done is refused and the meter keeps 1 << today.
		random.findViewById(days[today]).performClick();
		random.findViewById(R.id.random_done_ly).performClick();
		assertTrue(Host.find(dialog(), "Operation failed: choose at least one day") != null);
		Host.idle(1500);
		assertEquals(1 << today, meter.randomDays);
	}
}
