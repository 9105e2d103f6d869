/*
 * Runs the countdown tab of the first plug in the list against a Meter object and checks that the
 * app's start, stop and status readback match the meter's countdown fields. The app counts the
 * display down on its own, while the meter's remaining seconds move only when tick is called. So
 * the test watches the screen for change and the meter for what the app sent.
 */
package com.belrifen.meter.fragment;

import static com.belrifen.meter.activity.DeviceSettingsTest.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.belrifen.meter.activity.DeviceSettingsTest;
import com.belrifen.meter.activity.MyFragmentActivity;
import com.belrifen.meter.stub.Host;
import com.belrifen.meter.stub.Meter;
import com.quarato.meterplug.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimerFragmentTest {

	@Test
	public void countdownTurnsThePlugOffAtTheEnd() {
		Meter meter = DeviceSettingsTest.meter();
		meter.on = true;
		((ListView) DeviceSettingsTest.main().findViewById(R.id.main_listview)).getChildAt(0).performClick();
		Host.idle(100);
		// The first row's click asks for the tabbed activity, and Host.next launches it.
		Activity tabs = Host.next();
		assertTrue(tabs instanceof MyFragmentActivity);
		tabs.findViewById(R.id.activity_fragment_timer).performClick();
		Host.idle(1000);
		TextView time = (TextView) tabs.findViewById(R.id.timer_time);

		tabs.findViewById(R.id.timer_start).performClick(); // no time set yet
		assertTrue(Host.find(dialog(), "Please set the countdown time first") != null);
		tabs.findViewById(R.id.timer_set_time).performClick();
		// 1 h 30 min: the start frame carries hours 1 and minutes 30, which the meter turns into 1
		// × 3600 + 30 × 60 = 5400 seconds left.
		DeviceSettingsTest.pick(1, 30);
		tabs.findViewById(R.id.timer_action_off).performClick();
		tabs.findViewById(R.id.timer_start).performClick();
		Host.idle(600);
		assertTrue(meter.cdRunning);
		assertEquals(0, meter.cdAction);
		assertEquals(5400, meter.cdLeft);
		assertEquals("01:30:00", time.getText().toString());
		// The meter's cdLeft stays 5400 here, so the falling seconds on screen come from the app's
		// own timer.
		Host.idle(1500);
		String shown = time.getText().toString();
		assertTrue(shown, shown.startsWith("01:29:5"));
		Host.idle(1000);
		assertNotEquals(shown, time.getText().toString());
		assertEquals("Stop", ((TextView) tabs.findViewById(R.id.timer_start)).getText().toString());

		tabs.findViewById(R.id.timer_start).performClick(); // stop
		// Stopping sends a countdown frame whose flag is not 1, which clears the meter's remaining
		// time, and the screen goes back to the set time.
		Host.idle(600);
		assertFalse(meter.cdRunning);
		assertEquals("01:30:00", time.getText().toString());
		assertEquals("Start", ((TextView) tabs.findViewById(R.id.timer_start)).getText().toString());

		tabs.findViewById(R.id.timer_start).performClick();
		Host.idle(600);
		// Running the whole 5400 s ends the countdown, and action 0 turns the relay off.
		meter.tick(5400);
		assertFalse(meter.cdRunning);
		assertFalse(meter.on);
		// back on the tab, it asks the meter again and shows the countdown over
		tabs.findViewById(R.id.activity_fragment_power).performClick();
		Host.idle(300);
		// Returning to the tab requests the countdown status again, which now reports not running.
		tabs.findViewById(R.id.activity_fragment_timer).performClick();
		Host.idle(600);
		assertEquals("Start", ((TextView) tabs.findViewById(R.id.timer_start)).getText().toString());
	}
}
