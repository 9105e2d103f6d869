/*
 * Robolectric tests of the screens reached through the plug list's title_right button: language,
 * electricity price, the help, about and show screens, and the feedback form. Views are driven
 * with performClick, performItemClick and raw touch events. Host.idle lets time pass, and
 * Host.next returns the activity just started. Dialogs and toasts are read through ShadowDialog.
 */
package com.belrifen.meter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.belrifen.meter.actions.Config;
import com.belrifen.meter.stub.Host;
import com.belrifen.meter.utils.SharedPreferencesUtil;
import com.quarato.meterplug.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

	/** A later start with no plugs nearby, from the splash through the search to the plug list. */
	private MainActivity list() {
		Host.phone(true);
		Host.search();
		return Host.plugList(0);
	}

	/**
	 * Lets 100 ms pass after the click so the start is processed before the new activity is taken.
	 */
	private static Activity open(Activity from, int id) {
		from.findViewById(id).performClick();
		Host.idle(100);
		return Host.next();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Toasts here are custom dialogs, so the text is read from the latest dialog's
	 * customtoast_message view.
	 */
	public static String toast() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.customtoast_message)).getText().toString();
	}

	@Test
	public void savedLanguageReopensTheListInChineseAndBackKeepsTheOldOne() {
		MainActivity main = list();
		Activity settings = open(main, R.id.title_right);
		Activity language = open(settings, R.id.activity_settings_language_rl);
		ListView choices = (ListView) language.findViewById(R.id.language_lv);
		choices.performItemClick(null, 0, 0);
		language.findViewById(R.id.title_left).performClick();
		Host.idle(100);
		assertEquals(1, Config.flaglanguageItem);
		assertEquals(1, Config.flaglanguageItemNoSave);

		// This time row 0 is confirmed with title_right, which should close the list, settings and
		// language screens and start a new list in Chinese.
		language = open(settings, R.id.activity_settings_language_rl);
		((ListView) language.findViewById(R.id.language_lv)).performItemClick(null, 0, 0);
		Activity chinese = open(language, R.id.title_right);
		assertTrue(main.isFinishing() && settings.isFinishing() && language.isFinishing());
		assertFalse(main.handler.hasCallbacks(main.updateList)); // the closed list refreshes no more
		// The screen dump is the failure message, so a failure shows what was on the screen.
		assertTrue(Host.screen(chinese), Host.screen(chinese).startsWith("MainActivity:") && Host.screen(chinese).contains("[搜索设备]"));
		// The default of 1 makes the check fail if nothing was saved under language.
		assertEquals(0, SharedPreferencesUtil.getData(Host.app(), "language", 1));
		settings = open(chinese, R.id.title_right);
		assertEquals("简体中文", text(settings, R.id.activity_settings_language));
	}

	@Test
	public void priceIsSavedShownWithTheSymbolAndNeverZero() {
		Activity main = list();
		AppSettingsActivity settings = (AppSettingsActivity) open(main, R.id.title_right);
		settings.findViewById(R.id.activity_settings_price_rl).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((NumberPicker) dialog.findViewById(R.id.num_one)).setValue(0);
		((NumberPicker) dialog.findViewById(R.id.num_two)).setValue(35);
		Host.find(dialog.getWindow().getDecorView(), settings.getString(R.string.confirm)).performClick();
		// The first display may or may not have a space after the symbol, while a reopened screen
		// must show exactly "$ 0.35".
		assertTrue(text(settings, R.id.activity_settings_price).matches("\\$ ?0\\.35"));
		settings.findViewById(R.id.title_left).performClick();
		Host.idle(100);
		settings = (AppSettingsActivity) open(main, R.id.title_right);
		assertEquals("0.35", Config.perElectricityPrice);
		assertEquals("$ 0.35", text(settings, R.id.activity_settings_price));

		// The fraction's wheel dragged from 0.35 to 0.00: it moves back to 01.
		settings.findViewById(R.id.activity_settings_price_rl).performClick();
		Host.idle(100);
		dialog = ShadowDialog.getLatestDialog();
		NumberPicker fraction = (NumberPicker) dialog.findViewById(R.id.num_two);
		drag(fraction, 35);
		assertEquals(1, fraction.getValue());
		Host.find(dialog.getWindow().getDecorView(), settings.getString(R.string.confirm)).performClick();
		// The price is stored as text under price_for_electricity; the empty default makes a
		// missing save fail.
		assertEquals("0.01", SharedPreferencesUtil.getData(settings, "price_for_electricity", ""));
	}

	/** A finger drags the wheel down by that many rows, slowly, and lifts. */
	private static void drag(NumberPicker wheel, int rows) {
		float x = wheel.getWidth() / 2f, y = wheel.getHeight() / 2f + 20; // 20 px: past the touch slop
		int row = Math.round(wheel.getHeight() / 3f); // the wheel shows three rows
		long t = SystemClock.uptimeMillis();
		// The down is 20 px above the first move, so the drag is already past the touch slop when
		// moving starts.
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y - 20, 0));
		for (int i = 0; i <= rows; i++)
			wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 + 100 * i, MotionEvent.ACTION_MOVE, x, y + i * row, 0));
		// The up comes 950 ms after the last move at the same spot, so the release speed is near
		// zero and the wheel does not fling.
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000 + 100 * rows, MotionEvent.ACTION_UP, x, y + rows * row, 0));
		Host.idle(500);
	}

	@Test
	public void helpAboutAndShowOpenTheirScreens() {
		Activity settings = open(list(), R.id.title_right);
		// All three screens open from the same settings screen, which stays open between the
		// clicks.
		assertTrue(open(settings, R.id.activity_settings_help_rl) instanceof HelpAndFeedbackActivity);
		assertTrue(open(settings, R.id.activity_settings_about_rl) instanceof AboutActivity);
		assertTrue(open(settings, R.id.activity_settings_show_rl) instanceof ShowBuddyTheAppActivity);
	}

	@Test
	public void feedbackNeedsBothTextsAndANetworkAndBackKeepsThem() {
		// The feedback screen is started on its own, without going through settings.
		Host.phone(true);
		Intent intent = new Intent(Host.app(), HelpAndFeedbackActivity.class);
		HelpAndFeedbackActivity help = Host.start(HelpAndFeedbackActivity.class, intent);
		View send = help.findViewById(R.id.title_right);
		send.performClick();
		assertEquals(help.getString(R.string.help_hint2), toast());
		((EditText) help.findViewById(R.id.help_contact)).setText("ann@mail.example");
		send.performClick();
		// Each click with a text still missing gives a different hint, and none of them sends
		// anything.
		assertEquals(help.getString(R.string.help_hint3), toast());
		((EditText) help.findViewById(R.id.help_feed_back)).setText("Works well");
		send.performClick();
		assertEquals(help.getString(R.string.help_hint4), toast());
		Host.next();
		// The mail intent carries the support address as a mailto URI, the contact text as subject
		// and the feedback as body.
		Intent mail = Host.system.get(0);
		assertEquals("mailto:" + help.getString(R.string.email_support_msg), mail.getDataString());
		assertEquals("ann@mail.example", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Works well", mail.getStringExtra(Intent.EXTRA_TEXT));

		shadowOf((ConnectivityManager) help.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		send.performClick();
		// With no active network the click gives hint5, and Host.system still holds the one
		// earlier intent.
		assertEquals(help.getString(R.string.help_hint5), toast());
		Host.next();
		assertEquals(1, Host.system.size());

		help.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(help.isFinishing());
		Host.idle(100);
		// Both texts come back in a new instance after the old one finished, so they are kept
		// beyond the activity.
		help = Host.start(HelpAndFeedbackActivity.class, intent);
		assertEquals("ann@mail.example", text(help, R.id.help_contact));
		assertEquals("Works well", text(help, R.id.help_feed_back));
	}
}
