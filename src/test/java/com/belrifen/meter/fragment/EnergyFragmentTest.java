package com.belrifen.meter.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.belrifen.meter.activity.DeviceSettingsTest;
import com.belrifen.meter.stub.Host;
import com.belrifen.meter.stub.Meter;
import com.belrifen.meter.utils.SharedPreferencesUtil;
import com.quarato.meterplug.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class EnergyFragmentTest {

	/** Cover, search, the plug list with the meter synced, then a tap on its row: the detail screen. */
	static Activity detail() {
		Host.search();
		ListView list = (ListView) Host.plugList(1).findViewById(R.id.main_listview);
		list.getChildAt(0).findViewById(R.id.main_item_rl).performClick();
		Host.idle(100);
		return Host.next();
	}

	private static String shown(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static float[] chart(Activity a) {
		return ReflectionHelpers.getField(a.findViewById(R.id.energy_chartview), "powerCount");
	}

	@Test
	public void dayWeekAndMonthShowTheMetersEnergyInTheirUnitAndCostAtTheSavedPrice() {
		Meter m = DeviceSettingsTest.meter();
		SharedPreferencesUtil.setData(Host.app(), "price_for_electricity", "0.35");
		java.util.Arrays.fill(m.hourly, 100);
		m.hourly[0] = -1; // no reading counts as nothing
		m.hourly[23] = 1800; // 4000 Wh in the day
		m.daily[0] = -1;
		m.daily[1] = 5200;
		m.daily[29] = 800; // 800 Wh in the week, 6000 Wh in the month
		Activity a = detail();
		a.findViewById(R.id.activity_fragment_energy).performClick();
		Host.idle(1000);
		assertEquals("4.00 kWh", shown(a, R.id.energy_num_tv) + " " + shown(a, R.id.energy_kwh_tv));
		assertEquals(24, chart(a).length);
		assertEquals(0, chart(a)[0], 0);
		assertEquals(1800, chart(a)[23], 0);
		assertEquals(3600, a.findViewById(R.id.energy_chartview).getWidth()); // 150 px a bar
		// week, month and back to day before the meter answers: both month replies keep to week and month
		a.findViewById(R.id.energy_week_rb).performClick();
		a.findViewById(R.id.energy_month_rb).performClick();
		a.findViewById(R.id.energy_day_rb).performClick();
		Host.idle(1000);
		assertEquals("4.00 kWh", shown(a, R.id.energy_num_tv) + " " + shown(a, R.id.energy_kwh_tv));
		assertEquals(24, chart(a).length);

		a.findViewById(R.id.energy_week_rb).performClick();
		Host.idle(1000);
		assertEquals("800.00 Wh", shown(a, R.id.energy_num_tv) + " " + shown(a, R.id.energy_kwh_tv));
		assertArrayEquals(new float[] { 0, 0, 0, 0, 0, 0, 800 }, chart(a), 0);
		assertEquals(1050, a.findViewById(R.id.energy_chartview).getWidth());
		a.findViewById(R.id.energy_month_rb).performClick();
		Host.idle(1000);
		assertEquals("6.00 kWh", shown(a, R.id.energy_num_tv) + " " + shown(a, R.id.energy_kwh_tv));
		assertEquals(30, chart(a).length);
		assertEquals(4500, a.findViewById(R.id.energy_chartview).getWidth());
		int monthAsks = 0; // the week comes from the month's reply: one request for each tap before it came
		for (byte[] f : m.received)
			monthAsks += f[2] == 0x0b ? 1 : 0;
		assertEquals(2, monthAsks);

		a.findViewById(R.id.energy_costtext_tv).performClick();
		assertEquals("2.10", shown(a, R.id.energy_num_tv));
		assertEquals("$0.35", shown(a, R.id.energy_unit_price_tv));
		a.findViewById(R.id.energy_week_rb).performClick();
		assertEquals("0.28", shown(a, R.id.energy_num_tv));
		a.findViewById(R.id.energy_day_rb).performClick();
		assertEquals("1.40", shown(a, R.id.energy_num_tv));
	}
}
