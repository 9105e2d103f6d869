/*
 * A single Robolectric test of the first-run guide. Paging to pages 1 to 3 must enable the
 * matching dot and disable the one before it. The start button must then store isFirstEnter as
 * false, open SearchingActivity and finish the guide.
 */
package com.belrifen.meter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;

import com.belrifen.meter.stub.Host;
import com.belrifen.meter.utils.SharedPreferencesUtil;
import com.quarato.meterplug.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {

	@Test
	public void pagingMovesTheDotAndTheLastPageStartsTheSearch() {
		Host.phone(true);
		GuideActivity guide = Host.start(GuideActivity.class, new Intent(Host.app(), GuideActivity.class));
		ViewPager pager = (ViewPager) guide.findViewById(R.id.guide_viewpager);
		LinearLayout dots = (LinearLayout) guide.findViewById(R.id.guide_ly);
		assertTrue(dots.getChildAt(0).isEnabled());
		for (int page = 1; page < 4; page++) {
			pager.setCurrentItem(page);
			// 400 ms of idle time lets the page change settle before the dots are checked.
			Host.idle(400);
			assertTrue(dots.getChildAt(page).isEnabled());
			assertFalse(dots.getChildAt(page - 1).isEnabled());
		}
		guide.findViewById(R.id.guide_start).performClick();
		Host.idle(100);
		// The default passed here is true, so reading false proves that the click wrote the flag.
		assertEquals(false, SharedPreferencesUtil.getData(guide, "isFirstEnter", true));
		assertTrue(Host.next() instanceof SearchingActivity);
		assertTrue(guide.isFinishing());
	}
}
