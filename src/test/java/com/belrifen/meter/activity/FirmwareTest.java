/*
 * Robolectric tests of the firmware version check, the firmware update and the About screen. Most
 * tests first call plugList, which starts the phone and servers, creates one meter at a chosen
 * version and waits until the server's newest version has reached Config.meters. The test then
 * drives the update prompts or the update screen and reads the results from the meter's counters
 * and flags, from Servers.asked, from the shown dialogs and from view visibility. The meter field
 * is shared between plugList and the test body, so a test can set failure flags on it before it
 * calls update.
 */
package com.belrifen.meter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.belrifen.meter.actions.Config;
import com.belrifen.meter.stub.Host;
import com.belrifen.meter.stub.Meter;
import com.belrifen.meter.stub.Servers;
import com.belrifen.meter.view.CustomToast;
import com.quarato.meterplug.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Firmware version check and update against the update server stand-in (image 1.2), and About. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareTest {

	/**
	 * Set by plugList; aboutShowsTheVersionsAndStartsTheLinks never calls plugList, so there it
	 * stays null.
	 */
	private Meter meter;

	/**
	 * Runs after every test, including failed ones, so the servers that each test starts are
	 * stopped before the next test begins.
	 */
	@After
	public void stopServers() {
		Servers.stop();
		CustomToast.dismiss(); // its shared dialog would outlive this test's windows
	}

	/** From the splash to the plug list, with the meter at major.minor synced and its server answer in. */
	private Activity plugList(int major, int minor) throws Exception {
		Host.phone(true);
		Servers.start();
		// The meter is created and given its version before Host.search runs, so the search finds
		// it and the sync reads major.minor from it.
		meter = new Meter(Host.adapter(), "C0:11:22:33:44:01", "BLEMETER");
		meter.verMajor = major;
		meter.verMinor = minor;
		Servers.holdVersion = true; // the first update prompt needs the list: the answer waits for it
		Host.search();
		Activity main = Host.plugList(1);
		// The answer is released only after the list is up, so the update prompt has a screen to
		// appear on.
		Servers.holdVersion = false;
		// Polls at most 60 times at 500 ms each, about 30 s of idle time, until the first meter's
		// newVer is filled in. The extra 500 ms after the loop lets the list react to it.
		for (int i = 0; i < 60 && Config.meters.get(0).newVer.isEmpty(); i++)
			Host.idle(500);
		Host.idle(500);
		return main;
	}

	private Activity update() {
		// Points the update screen at index 0 of Config.meters, which is the one meter that
		// plugList created.
		Config.flagItem = 0;
		return Host.start(FirmwareUpdateActivity.class, new Intent(Host.app(), FirmwareUpdateActivity.class));
	}

	/**
	 * Searches the dialog's decor view for the string resource's text. Tests pass the result to
	 * assertNotNull to check that the text is shown, or call performClick on it to press that
	 * button.
	 */
	private static View inDialog(Dialog d, int text) {
		return Host.find(d.getWindow().getDecorView(), Host.app().getString(text));
	}

	@Test
	public void olderPlugIsMarkedAndPromptsLeadToTheUpdate() throws Exception {
		// With the meter at 1.0 and the server offering 1.2, the plug is marked as out of date and
		// the list shows its update badge.
		Activity main = plugList(1, 0);
		assertTrue(Config.meters.get(0).isNewVer);
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_item_update).getVisibility());
		Dialog first = ShadowDialog.getLatestDialog();
		assertNotNull(inDialog(first, R.string.firmware_update));

		// While the first prompt is still open, the settings screen shows the new version with an
		// Update button, and its current-version marker is hidden.
		Activity settings = Host.start(DeviceSettingsActivity.class, new Intent(Host.app(), DeviceSettingsActivity.class));
		assertTrue(Host.screen(settings), Host.screen(settings).contains("[1.2] [Update]"));
		assertEquals(View.INVISIBLE, settings.findViewById(R.id.activity_setting_current).getVisibility());

		// Confirming the first prompt opens a second dialog, setting_hint3. Confirming that one
		// opens FirmwareUpdateActivity for the BLEMETER plug.
		inDialog(first, R.string.confirm).performClick();
		Host.idle(100);
		Dialog second = ShadowDialog.getLatestDialog();
		assertNotNull(inDialog(second, R.string.setting_hint3));
		inDialog(second, R.string.confirm).performClick();
		Activity update = Host.next();
		assertTrue(Host.screen(update), update instanceof FirmwareUpdateActivity && Host.screen(update).contains("[BLEMETER]"));
		// Waits at most 100 × 50 ms = 5 s for the image request to appear in Servers.asked.
		for (int i = 0; i < 100 && !Servers.asked.toString().contains("/firmware/BLEMETER-01.bin"); i++)
			Host.idle(50); // its download is done before the servers stop
		Host.idle(200);
	}

	@Test
	public void plugAtTheServersVersionIsNotMarked() throws Exception {
		// At 1.2, equal to the server's version, newVer is still filled in, but isNewVer stays
		// false and the badge is GONE rather than only invisible.
		Activity main = plugList(1, 2);
		assertEquals("1.2", Config.meters.get(0).newVer);
		assertFalse(Config.meters.get(0).isNewVer);
		assertEquals(View.GONE, main.findViewById(R.id.main_item_update).getVisibility());
	}

	@Test
	public void updateSendsTheImageWithRisingProgressAndTheMeterTakesItsVersion() throws Exception {
		plugList(1, 0);
		Activity screen = update();
		TextView percent = (TextView) screen.findViewById(R.id.firmware_update_progress_percent);
		List<Integer> seen = new ArrayList<Integer>();
		// Polls at most 1000 × 20 ms = 20 s until the meter reports minor 2. Each pass reads the
		// percent label.
		for (int i = 0; i < 1000 && meter.verMinor != 2; i++) {
			Host.idle(20);
			int p = Integer.parseInt(percent.getText().toString());
			// Records a percent value only when it differs from the last one recorded, so seen
			// holds the distinct steps in order, for example [0, 30, 70, 100].
			if (seen.isEmpty() || seen.get(seen.size() - 1) != p)
				seen.add(p);
		}
		Host.idle(500);
		assertEquals(1, meter.verMajor);
		assertEquals(2, meter.verMinor);
		assertEquals(200, meter.fwCount); // every byte of the image, in 10 packets
		// At least three distinct steps, each strictly greater than the one before.
		assertTrue(seen.toString(), seen.size() >= 3);
		for (int i = 1; i < seen.size(); i++)
			assertTrue(seen.toString(), seen.get(i) > seen.get(i - 1));
		assertEquals("100", percent.getText().toString());
		assertTrue(Host.screen(screen), Host.screen(screen).contains("[Update complete]"));
		assertFalse(Config.meters.get(0).isNewVer);
		for (int i = 0; i < 24 && !Config.meters.get(0).ver.equals("1.2"); i++)
			Host.idle(500); // the plug's name and version are read again at the next sync round
		Activity settings = Host.start(DeviceSettingsActivity.class, new Intent(Host.app(), DeviceSettingsActivity.class));
		assertEquals("1.2", ((TextView) settings.findViewById(R.id.activity_setting_version_tv)).getText().toString());
		assertEquals(View.INVISIBLE, settings.findViewById(R.id.activity_setting_update).getVisibility());
		// Waits at most 5 s until two /version queries appear in the log, the first query and the
		// one made at the re-sync.
		for (int i = 0; i < 50 && !Servers.asked.toString().matches(".*/version.*/version.*"); i++)
			Host.idle(100); // the query for the version read again
		// Iterates over a copy, so entries added to Servers.asked during the loop can't disturb
		// it.
		for (String q : new ArrayList<String>(Servers.asked)) // each carries the plug's 16 bytes once
			assertTrue(q, !q.startsWith("/version") || q.matches("/version\\?code=[0-9a-f]{32}"));
	}

	@Test
	public void downloadNotMatchingItsChecksumGivesTheChecksumHint() throws Exception {
		plugList(1, 0);
		// Set after plugList, so only the update screen's download is corrupted, not the version
		// query.
		Servers.corruptDownload = true;
		update();
		Host.idle(3000);
		assertNotNull(inDialog(ShadowDialog.getLatestDialog(), R.string.firmware_update_hint2));
		assertEquals(0, meter.fwCount); // nothing was sent
		assertEquals(0, meter.verMinor);
	}

	@Test
	public void meterRefusingTheFinishOrSilentGivesTheFailureHint() throws Exception {
		plugList(1, 0);
		// The meter receives all 200 bytes but rejects the final step, so its version stays 1.0
		// and the failure hint appears.
		meter.refuseFinish = true;
		Activity screen = update();
		Host.idle(3000);
		assertEquals(200, meter.fwCount);
		assertNotNull(inDialog(ShadowDialog.getLatestDialog(), R.string.firmware_update_hint3));
		assertEquals(0, meter.verMinor);

		screen.finish();
		Host.idle(100);
		meter.refuseFinish = false;
		meter.silent = true;
		update().finish(); // left at once: its 15 s wait must not end the next screen's
		Host.idle(2000);
		// After 14 s, just short of the 15 s wait, the load dialog is still showing. After another
		// 1.5 s the wait has passed and the failure hint has replaced it.
		update();
		Host.idle(14000);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertNotNull(inDialog(ShadowDialog.getLatestDialog(), R.string.load));
		Host.idle(1500);
		assertNotNull(inDialog(ShadowDialog.getLatestDialog(), R.string.firmware_update_hint3));
		assertEquals(0, meter.verMinor);
	}

	@Test
	public void aboutShowsTheVersionsAndStartsTheLinks() throws Exception {
		Host.phone(true);
		Servers.start();
		Host.start(CoverActivity.class, new Intent(Host.app(), CoverActivity.class));
		Activity settings = Host.start(AppSettingsActivity.class, new Intent(Host.app(), AppSettingsActivity.class));
		settings.findViewById(R.id.activity_settings_about_rl).performClick();
		Activity about = Host.next();
		String query = "/services/ajax.html?cmd=602&json=";
		for (int i = 0; i < 100 && !Servers.asked.toString().contains(query); i++)
			Host.idle(50); // (an earlier test's thread may still ask too)
		Host.idle(200);
		assertTrue(Servers.asked.toString(), Servers.asked.toString().contains(query));
		// About shows the app version 1.0, with the app_current label visible.
		assertTrue(Host.screen(about), Host.screen(about).contains("[1.0]"));
		assertEquals(View.VISIBLE, Host.find(about.getWindow().getDecorView(), about.getString(R.string.app_current)).getVisibility());

		// Each row starts an activity outside the app, which is recorded in Host.system. Host.next
		// is called after each click to take the started activity.
		for (int row : new int[] { R.id.about_website_rl, R.id.about_call_rl, R.id.about_email_rl }) {
			about.findViewById(row).performClick();
			Host.next();
		}
		// The three intents are recorded in click order: the website and phone rows use
		// ACTION_VIEW, and the email row uses ACTION_SENDTO with a mailto: address.
		assertEquals(3, Host.system.size());
		assertEquals(Intent.ACTION_VIEW + " " + about.getString(R.string.website_msg), text(Host.system.get(0)));
		assertEquals(Intent.ACTION_VIEW + " " + about.getString(R.string.call_support_msg), text(Host.system.get(1)));
		assertEquals(Intent.ACTION_SENDTO + " mailto:" + about.getString(R.string.email_support_msg), text(Host.system.get(2)));
	}

	private static String text(Intent intent) {
		// Joins the action and the data URI with a space, so that a whole intent can be compared
		// in one assertEquals.
		return intent.getAction() + " " + intent.getData();
	}
}
