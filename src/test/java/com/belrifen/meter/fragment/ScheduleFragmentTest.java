/*
 * Drives the schedule tab of a plug's detail screen through one long run against a Meter object
 * that holds twelve-byte rule records and logs every command frame it receives. The helpers share
 * the meter m and the activity a. schedule() reopens the tab so the fragment reloads the rules
 * page by page, add() and done() open and confirm the rule editor, and touch() feeds raw gestures
 * to the list. Each step checks both the rows on screen and the meter's records, so later steps
 * depend on the ids and order that earlier ones leave behind.
 */
package com.belrifen.meter.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.belrifen.meter.actions.Config;
import com.belrifen.meter.activity.AppSettingsTest;
import com.belrifen.meter.activity.DeviceSettingsTest;
import com.belrifen.meter.stub.Host;
import com.belrifen.meter.stub.Meter;
import com.quarato.meterplug.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScheduleFragmentTest {

	private Meter m;
	private Activity a;

	/** The schedule tab, shown again from the energy tab as a user does: it reloads from the meter. */
	private ListView schedule() {
		// Leaving for the energy tab first is what makes the schedule fragment ask the meter
		// again; the count check below fails unless every page of rules arrived within the 1.5 s
		// wait.
		a.findViewById(R.id.activity_fragment_energy).performClick();
		Host.idle(100);
		a.findViewById(R.id.activity_fragment_schedulle).performClick();
		Host.idle(1500);
		ListView list = (ListView) tab().findViewById(R.id.schedulle_listview);
		assertEquals(m.rules.size(), list.getCount());
		return list;
	}

	/**
	 * Finds the tab's view through the fragment manager; returns null if no ScheduleFragment is
	 * attached.
	 */
	private View tab() {
		for (Fragment f : ((FragmentActivity) a).getSupportFragmentManager().getFragments())
			if (f instanceof ScheduleFragment)
				return f.getView();
		return null;
	}

	private Activity add() {
		tab().findViewById(R.id.fragment_title_right).performClick();
		Host.idle(100);
		// Null when the click started no activity, as when the twelve-rule limit is reached.
		return Host.next();
	}

	private static void done(Activity e) {
		e.findViewById(R.id.edit_rules_done).performClick();
		Host.idle(500);
	}

	private List<Integer> ids() {
		List<Integer> ids = new ArrayList<Integer>();
		for (byte[] r : m.rules)
			ids.add((int) r[0]);
		return ids;
	}

	private static void touch(ListView list, int action, float x, float y, int ms) {
		// Down and event times are both 0; idling ms after each event lets the list's timers run,
		// so a 1000 ms pause after ACTION_DOWN reads as a long press.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
		Host.idle(ms);
	}

	@Test
	public void rulesLoadInPagesAndAreAddedEditedSwitchedAndDeletedUpToTwelve() {
		m = DeviceSettingsTest.meter();
		for (int i = 1; i <= 6; i++) // 1 to 3 weekly (Mon-Fri) at 08:05.., 4 to 6 once on 2027/01/0i
			m.rules.add(new byte[] { (byte) i, 1, 1, (byte) (i < 4 ? 0x3e : 0), 27, 1, (byte) i, 8, (byte) (i * 5), 0, 0, 0 });
		// Rules added through the app then get ids 7 and 8, which ids() expects after the
		// deletions.
		m.nextRuleId = 7;
		a = EnergyFragmentTest.detail();
		ListView list = schedule();
		int pages = 0;
		// Each 0x14 frame asks for one page of four records, so six rules take page 0 (rules 1-4)
		// and page 1 (rules 5-6), hence two frames.
		for (byte[] f : m.received)
			pages += f[2] == 0x14 ? 1 : 0;
		assertEquals(2, pages);
		// Rule 4 has day byte 4 and minute byte 4 × 5 = 20, and year byte 27 shows as 2027.
		assertTrue(Host.screen(a).contains("[ 1 ] [08:05]") && Host.screen(a).contains("[ 4 ] [2027/01/04 08:20]"));

		// a new rule is for tomorrow; a one-off in the past is refused; Monday makes it weekly
		Activity e = add();
		Calendar t = Calendar.getInstance();
		t.add(Calendar.DAY_OF_MONTH, 1);
		assertEquals(String.format("%04d/%02d/%02d", t.get(Calendar.YEAR), t.get(Calendar.MONTH) + 1,
				t.get(Calendar.DAY_OF_MONTH)), ((TextView) e.findViewById(R.id.edit_rules_date)).getText());
		e.findViewById(R.id.edit_rules_date).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((NumberPicker) d.findViewById(R.id.num_one)).setValue(2015);
		// Year 2015 is before tomorrow, so confirming is refused and the editor stays open for the
		// next try.
		Host.find(d.getWindow().getDecorView(), "OK").performClick();
		done(e);
		assertEquals("This time has already passed", AppSettingsTest.toast());
		assertEquals(6, m.rules.size());
		// Monday is bit 1 of the weekday byte, giving 2; the Mon-Fri rules above use bits 1-5,
		// 0x3e.
		e.findViewById(R.id.edit_rules_repeat_mon).performClick();
		done(e);
		assertEquals(2, m.rules.get(6)[3]);
		// A one-off stores weekday byte 0 and the date as year minus 2000, month, day in record
		// bytes 3-6.
		done(add()); // a one-off, tomorrow
		assertArrayEquals(new byte[] { 0, (byte) (t.get(Calendar.YEAR) - 2000), (byte) (t.get(Calendar.MONTH) + 1),
				(byte) t.get(Calendar.DAY_OF_MONTH) }, Arrays.copyOfRange(m.rules.get(7), 3, 7));
		// Reload so the list holds all eight rules before rows are clicked by position.
		list = schedule();

		// edit: rule 1 turns the plug off
		list.performItemClick(list.getChildAt(0), 0, 0);
		e = Host.next();
		e.findViewById(R.id.edit_rules_turn_on_cb).performClick();
		done(e);
		assertEquals(0, m.rules.get(0)[2]);
		// disable and enable rule 2
		list.getChildAt(1).findViewById(R.id.schedulle_item_enable_switch).performClick();
		Host.idle(300);
		assertEquals(0, m.rules.get(1)[1]);
		assertFalse(Config.rules.get(1).isEnable);
		list.getChildAt(1).findViewById(R.id.schedulle_item_enable_switch).performClick();
		Host.idle(300);
		assertEquals(1, m.rules.get(1)[1]);

		// delete rule 3 by a leftward swipe and its menu, then rule 1 by a long press
		View row = list.getChildAt(2);
		// The swipe starts 10 px from the right edge, halfway down row 3, then moves 30 px and 400
		// px to the left.
		float x = list.getWidth() - 10, y = row.getTop() + row.getHeight() / 2f;
		touch(list, MotionEvent.ACTION_DOWN, x, y, 20);
		touch(list, MotionEvent.ACTION_MOVE, x - 30, y, 20);
		touch(list, MotionEvent.ACTION_MOVE, x - 400, y, 20);
		touch(list, MotionEvent.ACTION_UP, x - 400, y, 300);
		assertTrue(row.getScrollX() > 0); // the menu shows
		((ViewGroup) row).getChildAt(1).performClick();
		// Child 1 of the row is its swipe menu; after the delete, id 3 is gone from the meter.
		Host.idle(600);
		assertEquals(Arrays.asList(1, 2, 4, 5, 6, 7, 8), ids());
		// Held for 1000 ms on the first row, rule 1, so the release ends a long press that opens
		// the Delete dialog.
		touch(list, MotionEvent.ACTION_DOWN, 20, list.getChildAt(0).getTop() + 5, 1000);
		touch(list, MotionEvent.ACTION_UP, 20, list.getChildAt(0).getTop() + 5, 20);
		Host.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Delete").performClick();
		Host.idle(600);
		assertEquals(Arrays.asList(2, 4, 5, 6, 7, 8), ids());
		schedule();

		// twelve rules: a 13th is refused
		while (m.rules.size() < 12)
			m.rules.add(new byte[] { (byte) m.nextRuleId++, 1, 1, 2, 27, 1, 1, 8, 0, 0, 0, 0 });
		// Twelve records on the meter, reloaded into the list, fill the limit.
		schedule();
		assertNull(add());
		assertEquals("You can add at most 12 rules", AppSettingsTest.toast());

		// the meter does not answer and the user leaves: its timeout comes to no screen
		m.silent = true;
		a.findViewById(R.id.activity_fragment_energy).performClick();
		Host.idle(100);
		a.findViewById(R.id.activity_fragment_schedulle).performClick();
		Host.idle(1000);
		tab().findViewById(R.id.fragment_title_left).performClick();
		// The back press finishes the activity and Host.idle destroys it between steps; the 21 s
		// wait lets any request timeout come due after the activity is gone.
		Host.idle(21000);
		assertTrue(a.isDestroyed());
	}
}
