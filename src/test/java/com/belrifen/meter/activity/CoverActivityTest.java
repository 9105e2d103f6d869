/*
 * Robolectric tests of what the splash screen starts. On a first start, GuideActivity has not
 * started after 3.9 s and has started after 4.1 s. On a later start, with isFirstEnter false, the
 * JSON list saved under meter_list is loaded into Config.meters as soon as the screen launches,
 * and SearchingActivity has started after 4.1 s.
 */
package com.belrifen.meter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.belrifen.meter.actions.Config;
import com.belrifen.meter.stub.Host;
import com.belrifen.meter.utils.SharedPreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoverActivityTest {

	private Activity launch() {
		return Host.start(CoverActivity.class, new Intent(Host.app(), CoverActivity.class));
	}

	@Test
	public void firstStartOpensTheGuideAfterTheSplash() {
		Host.phone(true);
		launch();
		Host.idle(3900);
		assertNull(Host.next());
		Host.idle(200);
		assertTrue(Host.next() instanceof GuideActivity);
	}

	@Test
	public void laterStartLoadsTheSavedPlugsAndSearches() {
		Host.phone(true);
		SharedPreferencesUtil.setData(Host.app(), "isFirstEnter", false);
		Host.app().getSharedPreferences("meter_list", Context.MODE_PRIVATE).edit()
				.putString("list", "[{\"addr\":\"AA:00:00:00:00:01\",\"name\":\"Lamp\"}]").commit();
		launch();
		assertEquals(1, Config.meters.size());
		assertEquals("Lamp", Config.meters.get(0).name);
		Host.idle(4100);
		assertTrue(Host.next() instanceof SearchingActivity);
	}
}
