/*
 * Lets the user edit one switching rule held in the shared Config.newRule and then send it as a
 * fixed 19-byte frame. Clicks route through onClick to the date picker, the time picker, the
 * weekday boxes and the done button, and each of these writes straight into Config.newRule. A
 * weekday mask of zero means a one-shot rule that shows and needs a date. Any other mask means a
 * repeating rule and hides the date. On done, sendData writes the rule into Config.rules, packs it
 * with a checksum, hands the frame to Config.sendMsg and closes the screen.
 */
package com.belrifen.meter.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.quarato.meterplug.R;
import com.belrifen.meter.actions.Config;
import com.belrifen.meter.base.BaseActivity;
import com.belrifen.meter.utils.StaticUtil;
import com.belrifen.meter.view.CustomDialog;
import com.belrifen.meter.view.CustomToast;

import java.util.Calendar;

/**
 * 编辑规则
 */
@SuppressLint({ "DefaultLocale", "NewApi", "HandlerLeak" })
public class EditRulesActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener,
		NumberPicker.OnScrollListener {

	private static final String TAG = "EditRulesActivity";

	private ImageView titleLeftIv;
	private ImageView titleRightIv;
	private TextView titleNameTv;
	private CheckBox statusCb;
	private TextView dateTv;
	private TextView timeTv;
	// Index order matches the bit order of Config.newRule.weekday: index 0 is Sunday and index 6
	// is Saturday, as wired in initViews.
	private CheckBox weekCb[] = new CheckBox[7];
	private TextView doneTv;

	// Read from the "ISEDIT" intent extra in inits; it decides whether sendData replaces the rule
	// at Config.flagruleItem or appends a new one.
	private boolean isEdit = false;

	// 选择日期组件
	private CustomDialog.Builder builder;
	// These pickers are fields rather than locals because onScrollStateChange reads them to fit
	// the day range to the chosen month and year.
	private NumberPicker yearNp;
	private NumberPicker monthNp;
	private NumberPicker dayNp;

	// All seven weekday boxes share one handler, because eventWeek rebuilds the whole mask from
	// every box rather than toggling one bit.
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left:
			defaultFinish();
			break;
		case R.id.edit_rules_date:
			eventDate();
			break;
		case R.id.edit_rules_time:
			eventTime();
			break;
		case R.id.edit_rules_repeat_sun:
		case R.id.edit_rules_repeat_mon:
		case R.id.edit_rules_repeat_tue:
		case R.id.edit_rules_repeat_wed:
		case R.id.edit_rules_repeat_thu:
		case R.id.edit_rules_repeat_fri:
		case R.id.edit_rules_repeat_sat:
			eventWeek();
			break;
		case R.id.edit_rules_done:
			eventDone();
			break;
		}
	}

	// Keeps the switch label and Config.newRule.isOpen in step; the flag is only sent when
	// sendData runs.
	@Override
	public void onCheckedChanged(CompoundButton v, boolean isChecked) {
		if (isChecked) {
			statusCb.setText(getResources().getString(R.string.on));
			Config.newRule.isOpen = true;
		} else {
			statusCb.setText(getResources().getString(R.string.off));
			Config.newRule.isOpen = false;
		}
	}

	// Each of the three scroll states runs the same code, so any movement on any of the three
	// pickers recomputes the day range from the current month and year.
	@Override
	public void onScrollStateChange(NumberPicker view, int scrollState) {
		switch (scrollState) {
		case NumberPicker.OnScrollListener.SCROLL_STATE_IDLE:
		case NumberPicker.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
		case NumberPicker.OnScrollListener.SCROLL_STATE_FLING:
			// Months 4, 6, 9 and 11 allow 30 days.
			if (monthNp.getValue() == 4 || monthNp.getValue() == 6
					|| monthNp.getValue() == 9 || monthNp.getValue() == 11) {
				// A day of 30 or 31 ends as 30 once the range shrinks to 1..30.
				if (dayNp.getValue() == 31 || dayNp.getValue() == 30) {
					dayNp.setValue(29);

					String[] dChs = new String[30];
					for (int i = 0; i < 30; i++) {
						dChs[i] = String.format("%02d", i + 1);
					}
					dayNp.setDisplayedValues(dChs);
					dayNp.setMinValue(1);
					dayNp.setMaxValue(30);

					dayNp.setValue(30);
				} else {// 30天
					String[] dChs = new String[30];
					for (int i = 0; i < 30; i++) {
						dChs[i] = String.format("%02d", i + 1);
					}
					// The labels go after the new range: the wheel looks up a label for each day in range.
					dayNp.setDisplayedValues(null);
					dayNp.setMinValue(1);
					dayNp.setMaxValue(30);
					dayNp.setDisplayedValues(dChs);
				}

			} else if (monthNp.getValue() == 1 || monthNp.getValue() == 3
					|| monthNp.getValue() == 5 || monthNp.getValue() == 7
					|| monthNp.getValue() == 8 || monthNp.getValue() == 10
					|| monthNp.getValue() == 12) {// 31天
				String[] dChs = new String[31];
				for (int i = 0; i < 31; i++) {
					dChs[i] = String.format("%02d", i + 1);
				}
				dayNp.setDisplayedValues(dChs);
				dayNp.setMinValue(1);
				dayNp.setMaxValue(31);
			} else if (monthNp.getValue() == 2) {// 2月
				// Gregorian leap rule: 2016, 2020 and 2024, the only leap years in the picker's
				// 2015–2024 range, allow 29 days.
				if (yearNp.getValue() % 4 == 0 && yearNp.getValue() % 100 != 0
						|| yearNp.getValue() % 400 == 0) {// 29天
					if (dayNp.getValue() == 30 || dayNp.getValue() == 31) {
						dayNp.setValue(28);

						String[] dChs = new String[29];
						for (int i = 0; i < 29; i++) {
							dChs[i] = String.format("%02d", i + 1);
						}
						dayNp.setDisplayedValues(dChs);
						dayNp.setMinValue(1);
						dayNp.setMaxValue(29);

						dayNp.setValue(29);
					} else {
						String[] dChs = new String[29];
						for (int i = 0; i < 29; i++) {
							dChs[i] = String.format("%02d", i + 1);
						}
						// The labels go after the new range: the wheel looks up a label for each day in range.
						dayNp.setDisplayedValues(null);
						dayNp.setMinValue(1);
						dayNp.setMaxValue(29);
						dayNp.setDisplayedValues(dChs);
					}
				} else {
					// In a common year such as 2023, a day of 29, 30 or 31 ends as 28.
					if (dayNp.getValue() == 29 || dayNp.getValue() == 30
							|| dayNp.getValue() == 31) {
						dayNp.setValue(27);

						String[] dChs = new String[28];
						for (int i = 0; i < 28; i++) {
							dChs[i] = String.format("%02d", i + 1);
						}
						dayNp.setDisplayedValues(dChs);
						dayNp.setMinValue(1);
						dayNp.setMaxValue(28);

						dayNp.setValue(28);
					} else {
						String[] dChs = new String[28];
						for (int i = 0; i < 28; i++) {
							dChs[i] = String.format("%02d", i + 1);
						}
						// The labels go after the new range: the wheel looks up a label for each day in range.
						dayNp.setDisplayedValues(null);
						dayNp.setMinValue(1);
						dayNp.setMaxValue(28);
						dayNp.setDisplayedValues(dChs);
					}
				}
			}
			break;
		}

	}

	// Builds a year/month/day dialog seeded from Config.newRule.date, and writes the date back
	// only on confirm; cancel leaves the rule unchanged.
	private void eventDate() {
		View v = getLayoutInflater().inflate(R.layout.dialog_choose_three_num,
				null);
		yearNp = (NumberPicker) v.findViewById(R.id.num_one);
		monthNp = (NumberPicker) v.findViewById(R.id.num_two);
		dayNp = (NumberPicker) v.findViewById(R.id.num_three);

		String[] yChs = new String[10];
		for (int i = 0; i < 10; i++) {
			yChs[i] = String.format("%04d", i + 2015);
		}
		yearNp.setDisplayedValues(yChs);
		yearNp.setMinValue(2015);
		yearNp.setMaxValue(2024);

		// date[0] holds years since 2000, so a stored 24 shows as 2024.
		yearNp.setValue(Config.newRule.date[0] + 2000);

		String[] mChs = new String[12];
		for (int i = 0; i < 12; i++) {
			mChs[i] = String.format("%02d", i + 1);
		}
		monthNp.setDisplayedValues(mChs);
		monthNp.setMinValue(1);
		monthNp.setMaxValue(12);

		monthNp.setValue(Config.newRule.date[1]);

		String[] dChs = new String[31];
		for (int i = 0; i < 31; i++) {
			dChs[i] = String.format("%02d", i + 1);
		}
		dayNp.setDisplayedValues(dChs);
		dayNp.setMinValue(1);
		dayNp.setMaxValue(31);

		// The day range starts at 1..31 whatever the month, and is only trimmed once a picker
		// reports a scroll state.
		dayNp.setValue(Config.newRule.date[2]);

		builder = new CustomDialog.Builder(this);
		builder.setContentView(v);

		builder.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Stores the year back as an offset, so 2024 becomes 24, which fits the
						// single byte sendData uses.
						Config.newRule.date[0] = yearNp.getValue() - 2000;
						Config.newRule.date[1] = monthNp.getValue();
						Config.newRule.date[2] = dayNp.getValue();

						String date = String.format("%04d/%02d/%02d",
								Config.newRule.date[0] + 2000,
								Config.newRule.date[1],
								Config.newRule.date[2]);
						dateTv.setText(date);
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();

		// The listeners are set after the dialog is shown and reach this activity's
		// onScrollStateChange.
		yearNp.setOnScrollListener(this);
		monthNp.setOnScrollListener(this);
		dayNp.setOnScrollListener(this);
	}

	// Same pattern as eventDate for hour 0–23 and minute 0–59, both shown zero-padded; the pickers
	// are locals because no listener needs them.
	private void eventTime() {
		View v = getLayoutInflater().inflate(R.layout.dialog_choose_two_num,
				null);
		final NumberPicker hourNp = (NumberPicker) v
				.findViewById(R.id.num_one);
		final NumberPicker minNp = (NumberPicker) v.findViewById(R.id.num_two);
		TextView signTv = (TextView) v.findViewById(R.id.num_sign);
		signTv.setText(":");

		String[] hChs = new String[24];
		for (int i = 0; i < 24; i++) {
			hChs[i] = String.format("%02d", i);
		}
		hourNp.setDisplayedValues(hChs);
		hourNp.setMinValue(0);
		hourNp.setMaxValue(23);

		hourNp.setValue(Config.newRule.time[0]);

		String[] mChs = new String[60];
		for (int i = 0; i < 60; i++) {
			mChs[i] = String.format("%02d", i);
		}
		minNp.setDisplayedValues(mChs);
		minNp.setMinValue(0);
		minNp.setMaxValue(59);

		minNp.setValue(Config.newRule.time[1]);

		builder = new CustomDialog.Builder(this);
		builder.setContentView(v);

		builder.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Config.newRule.time[0] = hourNp.getValue();
						Config.newRule.time[1] = minNp.getValue();

						String time = String.format("%02d:%02d",
								Config.newRule.time[0], Config.newRule.time[1]);
						timeTv.setText(time);
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	// Packs the boxes into a bitmask, bit i for weekCb[i]; with Monday and Wednesday checked,
	// weekday is 2 + 8 = 10.
	private void eventWeek() {
		Config.newRule.weekday = 0;
		for (int i = 0; i < 7; i++) {
			Config.newRule.weekday |= ((weekCb[i].isChecked() ? 1 : 0) << i);
		}
		System.out.printf("weekday=%d\n", Config.newRule.weekday);

		// An empty mask turns the rule back into a one-shot rule, so the stored date is shown
		// again for editing.
		if (Config.newRule.weekday == 0) {
			dateTv.setVisibility(View.VISIBLE);
			String date;
			date = String.format("%04d/%02d/%02d", Config.newRule.date[0] + 2000,
					Config.newRule.date[1], Config.newRule.date[2]);
			dateTv.setText(date);
		} else {
			dateTv.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 确定
	 */
	@SuppressWarnings("deprecation")
	private void eventDone() {
		// A one-shot rule is sent only if its date and time are later than now; otherwise a hint
		// toast is shown and the screen stays open. Repeating rules skip this check.
		if (Config.newRule.weekday == 0) {
			Calendar now = Calendar.getInstance();
			Calendar ruleTime = Calendar.getInstance();

			// Calendar months count from 0, so a stored month of 5 (May) is passed as 4; seconds
			// and milliseconds stay as getInstance set them.
			ruleTime.set(Config.newRule.date[0] + 2000,
					Config.newRule.date[1] - 1, Config.newRule.date[2],
					Config.newRule.time[0], Config.newRule.time[1]);

			if (ruleTime.after(now)) {
				sendData();
			} else {
				CustomToast.makeText(this, getResources().getString(R.string.editrules_hint1));
			}
		} else {
			sendData();
		}
	}

	@Override
	protected void getLayout() {
		setContentView(R.layout.activity_edit_rules);
	}

	@Override
	protected void initViews() {
		titleLeftIv = (ImageView) findViewById(R.id.title_left);
		titleRightIv = (ImageView) findViewById(R.id.title_right);
		titleNameTv = (TextView) findViewById(R.id.title_name);
		statusCb = (CheckBox) findViewById(R.id.edit_rules_turn_on_cb);
		dateTv = (TextView) findViewById(R.id.edit_rules_date);
		timeTv = (TextView) findViewById(R.id.edit_rules_time);
		weekCb[0] = (CheckBox) findViewById(R.id.edit_rules_repeat_sun);
		weekCb[1] = (CheckBox) findViewById(R.id.edit_rules_repeat_mon);
		weekCb[2] = (CheckBox) findViewById(R.id.edit_rules_repeat_tue);
		weekCb[3] = (CheckBox) findViewById(R.id.edit_rules_repeat_wed);
		weekCb[4] = (CheckBox) findViewById(R.id.edit_rules_repeat_thu);
		weekCb[5] = (CheckBox) findViewById(R.id.edit_rules_repeat_fri);
		weekCb[6] = (CheckBox) findViewById(R.id.edit_rules_repeat_sat);
		doneTv = (TextView) findViewById(R.id.edit_rules_done);
	}

	@Override
	protected void initEvents() {
		titleLeftIv.setOnClickListener(this);
		dateTv.setOnClickListener(this);
		timeTv.setOnClickListener(this);
		for (int i = 0; i < weekCb.length; i++) {
			weekCb[i].setOnClickListener(this);
		}
		doneTv.setOnClickListener(this);
		statusCb.setOnCheckedChangeListener(this);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void inits() {
		// Defaults to false, so without the extra the rule is treated as new and appended.
		isEdit = getIntent().getBooleanExtra("ISEDIT", false);

		titleNameTv.setText(R.string.edit_rules);
		titleRightIv.setVisibility(View.INVISIBLE);
		titleLeftIv.setImageResource(R.drawable.title_back_select);

		statusCb.setChecked(Config.newRule.isOpen);
		if (!statusCb.isChecked()) {
			statusCb.setText(getResources().getString(R.string.off));
		}

		// Rebuilds the screen from Config.newRule, using the same weekday-zero split as eventWeek.
		if (Config.newRule.weekday == 0) {
			dateTv.setVisibility(View.VISIBLE);
			String date;
			date = String.format("%04d/%02d/%02d", Config.newRule.date[0] + 2000,
					Config.newRule.date[1], Config.newRule.date[2]);
			dateTv.setText(date);
		} else {
			dateTv.setVisibility(View.INVISIBLE);
			for (int i = 0; i < 7; i++) {
				// Only sets boxes to checked, so boxes for clear bits keep their layout state.
				if ((Config.newRule.weekday & (1 << i)) != 0) {
					weekCb[i].setChecked(true);
				}
			}
		}

		String time = String.format("%02d:%02d", Config.newRule.time[0],
				Config.newRule.time[1]);
		timeTv.setText(time);
	}

	// Updates the local rule list first, then fills the variable bytes of the frame, sums it and
	// sends it, then closes the screen.
	private void sendData() {
		byte[] data = { 0x0F, 0x0F, 0x13, 0x00, 0x00, 0x00, 0x01, 0x00, 0x00,
				0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, -1, -1 };

		if (isEdit) {
			data[4] = 1;
			// The rule id is cast to a byte, so only its low 8 bits reach the frame.
			data[5] = (byte) Config.newRule.id;
			Config.rules.set(Config.flagruleItem, Config.newRule);
		} else {
			data[4] = 0;
			Config.rules.add(Config.newRule);
		}

		// Bytes 7–13 carry the rule: on/off, weekday mask, year offset, month, day, hour, minute.
		data[7] = (byte) (Config.newRule.isOpen ? 1 : 0);
		data[8] = (byte) (Config.newRule.weekday);
		data[9] = (byte) (Config.newRule.date[0]);
		data[10] = (byte) (Config.newRule.date[1]);
		data[11] = (byte) (Config.newRule.date[2]);
		data[12] = (byte) (Config.newRule.time[0]);
		data[13] = (byte) (Config.newRule.time[1]);

		// 校验和
		int sum = 0x01;
		// Starts at 1 and adds bytes 2–15 as signed Java bytes. A new, enabled, one-shot rule for
		// 2024/05/01 08:30 sums 1 + 0x13 + 1 + 1 + 24 + 5 + 1 + 8 + 30 = 90.
		for (int i = 2; i < 16; i++) {
			sum += data[i];
		}

		// Keeps only the low 8 bits, so 90 is stored as 0x5A and a sum of 300 would be stored as
		// 44.
		data[16] = (byte) (sum & 0xFF);

		// Config.flagItem is passed alongside the frame with the WRITE_BLE_DATA message code.
		Config.sendMsg(null, Config.WRITE_BLE_DATA, Config.flagItem, data);

		// Closes the screen straight after queuing the frame, without waiting for any reply.
		defaultFinish();
		StaticUtil.enterAnimation(this);
	}
}
