package com.belrifen.meter.stub;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.belrifen.meter.activity.CoverActivity;
import com.quarato.meterplug.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app on the Host stand-in under Robolectric as a user would on a first start,
 * with two meters nearby (a BLEMETER of firmware 1.0 on at 60 W, a VEMITER of 1.2 off) and the
 * update and app-version server stand-ins running, and prints each screen it reaches (the activity
 * and its visible texts) up to the plug list, where the older plug shows the update mark.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Host.phone(true);
		Servers.start();
		Meter lamp = new Meter(Host.adapter(), "C0:11:22:33:44:01", "BLEMETER");
		lamp.on = true;
		lamp.loadW = 60;
		new Meter(Host.adapter(), "C0:11:22:33:44:02", "VEMITER").verMinor = 2;
		Activity screen = Host.start(CoverActivity.class, new Intent(Host.app(), CoverActivity.class));
		System.out.println(Host.screen(screen));
		Host.idle(4100);
		screen = Host.next();
		Host.idle(100);
		System.out.println(Host.screen(screen));
		ViewPager pager = (ViewPager) screen.findViewById(R.id.guide_viewpager);
		for (int page = 1; page < 4; page++) {
			pager.setCurrentItem(page);
			Host.idle(500);
		}
		screen.findViewById(R.id.guide_start).performClick();
		Host.idle(100);
		screen = Host.next();
		Host.idle(4000);
		System.out.println(Host.screen(screen));
		screen = Host.plugList(2);
		Host.idle(10000); // the list shows the status at its next refresh (every 10 s)
		System.out.println(Host.screen(screen));
		Servers.stop();
	}
}
