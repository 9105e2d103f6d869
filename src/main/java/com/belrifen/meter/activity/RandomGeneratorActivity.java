/*
 * Edits the random on/off schedule of the meter at Config.meters.get(Config.flagItem) and sends it
 * over Bluetooth. Every control writes straight into that shared meter entry: the toggle flips
 * isBurglar, the two picker dialogs set startTime and endTime as [hour, minute], and the weekday
 * boxes rebuild the weekday bit mask. inits loads the screen from the entry, and initEvents and
 * inits both use views that initViews looks up, so those lookups must come first. The done button
 * checks the times, then eventDone checks the weekdays, packs the entry into a frame in setData
 * and closes the screen.
 */
package com.belrifen.meter.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quarato.meterplug.R;
import com.belrifen.meter.actions.Config;
import com.belrifen.meter.base.BaseActivity;
import com.belrifen.meter.view.CustomDialog;
import com.belrifen.meter.view.CustomToast;
import com.belrifen.meter.view.toggleButton.ToggleButton;

import java.util.Calendar;

@SuppressWarnings({ "deprecation", "unused", "ResultOfMethodCallIgnored" })
@SuppressLint({ "DefaultLocale", "NewApi", "HandlerLeak" })
public class RandomGeneratorActivity extends BaseActivity {

	private ImageView titleLeftIv;
	private ImageView titleRightIv;
	private TextView titleNameTv;
	private ToggleButton randomTb;
	private RelativeLayout startTimeRl;
	private TextView startTimeTv;
	private RelativeLayout endTimeRl;
	private TextView endTimeTv;
	// Index i is bit i of the weekday mask, Sunday at 0 through Saturday at 6, which matches
	// Calendar.DAY_OF_WEEK minus one.
	private CheckBox[] weekCb = new CheckBox[7];
	private LinearLayout repeatLy, doneLy;

	// These hold the pickers of the dialog built most recently; the confirm callbacks read these
	// fields rather than locals, so each new dialog replaces them.
	private NumberPicker hourNp;
	private NumberPicker minuteNp;
	private CustomDialog.Builder builder;
	private TextView dialogSignTv;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left:// back
			defaultFinish();
			break;
		case R.id.random_start_time_rl:// start
			eventStartTime();
			break;
		case R.id.random_end_time_rl:// end
			eventEndTime();
			break;
		// Every weekday box goes to eventWeek, which reads all seven boxes again, so the mask
		// follows the boxes after each tap.
		case R.id.random_repeat_sun:
		case R.id.random_repeat_mon:
		case R.id.random_repeat_tue:
		case R.id.random_repeat_wed:
		case R.id.random_repeat_thu:
		case R.id.random_repeat_fri:
		case R.id.random_repeat_sat:// week
			eventWeek();
			break;
		// With the schedule on, times are compared as minutes of the day. If end is at or after
		// start, the gap must be at least 60 minutes: 22:00 to 22:30 gives 1350 - 1320 = 30 and
		// shows random_hint4. If end is earlier, as in 23:00 to 01:00 (60 < 1380), the case goes
		// to eventDone with no gap check. With the schedule off no time is checked.
		case R.id.random_done_ly:// done
			//假如开启防盗模式,
			if (Config.meters.get(Config.flagItem).isBurglar) {
				//判断结束时间是否比开始时间大
				if ((Config.meters.get(Config.flagItem).endTime[0] * 60 + Config.meters.get(Config.flagItem).endTime[1])
						>= (Config.meters.get(Config.flagItem).startTime[0] * 60 + Config.meters.get(Config.flagItem).startTime[1])) {
					//判断结束时间和开始时间的间隔是否至少1小时
					if (((Config.meters.get(Config.flagItem).endTime[0] * 60 + Config.meters.get(Config.flagItem).endTime[1])
							- (Config.meters.get(Config.flagItem).startTime[0] * 60 + Config.meters.get(Config.flagItem).startTime[1])) >= 60) {
						eventDone();
					} else {//小于
						CustomToast.makeText(RandomGeneratorActivity.this,
								getResources().getString(R.string.random_hint4));
					}
				} else {
					eventDone();
				}
			} else {
				eventDone();
			}
			break;

		default:
			break;
		}
	}

	// Published as Config.randomGeneratorHandler by inits; handleMessage adds nothing to the
	// default Handler handling.
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

	// Opens a dialog with hour and minute pickers preset from startTime. The pickers show
	// two-digit labels (7 shows as 07) over 0..23 and 0..59, so stored values stay in those
	// ranges. Confirm writes the picked values into startTime and refreshes its label; cancel only
	// closes the dialog and leaves the entry unchanged.
	private void eventStartTime() {
		View view = getLayoutInflater().inflate(R.layout.dialog_choose_two_num,
				null);
		hourNp = (NumberPicker) view.findViewById(R.id.num_one);
		minuteNp = (NumberPicker) view.findViewById(R.id.num_two);
		dialogSignTv = (TextView) view.findViewById(R.id.num_sign);
		dialogSignTv.setText(":");
		String[] values = new String[24];
		for (int i = 0; i < values.length; i++) {
			values[i] = String.format("%02d", i);
		}
		hourNp.setDisplayedValues(values);
		hourNp.setMinValue(0);
		hourNp.setMaxValue(23);
		hourNp.setValue(Config.meters.get(Config.flagItem).startTime[0]);
		values = new String[60];
		for (int i = 0; i < values.length; i++) {
			values[i] = String.format("%02d", i);
		}
		minuteNp.setDisplayedValues(values);
		minuteNp.setMinValue(0);
		minuteNp.setMaxValue(59);
		minuteNp.setValue(Config.meters.get(Config.flagItem).startTime[1]);

		builder = new CustomDialog.Builder(this);
		builder.setContentView(view);
		builder.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Config.meters.get(Config.flagItem).startTime[0] = hourNp
								.getValue();
						Config.meters.get(Config.flagItem).startTime[1] = minuteNp
								.getValue();
						startTimeTv.setText(String.format("%02d:%02d",
								Config.meters.get(Config.flagItem).startTime[0],
								Config.meters.get(Config.flagItem).startTime[1]));
					}
				});

		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		builder.create().show();
	}

	// Same dialog as eventStartTime, but preset from and written to endTime and its label.
	private void eventEndTime() {
		View view = getLayoutInflater().inflate(R.layout.dialog_choose_two_num,
				null);
		hourNp = (NumberPicker) view.findViewById(R.id.num_one);
		minuteNp = (NumberPicker) view.findViewById(R.id.num_two);
		dialogSignTv = (TextView) view.findViewById(R.id.num_sign);
		dialogSignTv.setText(":");
		String[] values = new String[24];
		for (int i = 0; i < values.length; i++) {
			values[i] = String.format("%02d", i);
		}
		hourNp.setDisplayedValues(values);
		hourNp.setMinValue(0);
		hourNp.setMaxValue(23);
		hourNp.setValue(Config.meters.get(Config.flagItem).endTime[0]);
		values = new String[60];
		for (int i = 0; i < values.length; i++) {
			values[i] = String.format("%02d", i);
		}
		minuteNp.setDisplayedValues(values);
		minuteNp.setMinValue(0);
		minuteNp.setMaxValue(59);
		minuteNp.setValue(Config.meters.get(Config.flagItem).endTime[1]);

		builder = new CustomDialog.Builder(this);
		builder.setContentView(view);
		builder.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Config.meters.get(Config.flagItem).endTime[0] = hourNp
								.getValue();
						Config.meters.get(Config.flagItem).endTime[1] = minuteNp
								.getValue();
						endTimeTv.setText(String.format("%02d:%02d",
								Config.meters.get(Config.flagItem).endTime[0],
								Config.meters.get(Config.flagItem).endTime[1]));
					}
				});

		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		builder.create().show();
	}

	// Resets the mask, then sets bit i for each checked box weekCb[i]; with Sunday and Wednesday
	// checked it becomes 1 | 8 = 9.
	private void eventWeek() {
		Config.meters.get(Config.flagItem).weekday = 0;
		for (int i = 0; i < 7; i++) {
			Config.meters.get(Config.flagItem).weekday |= ((weekCb[i]
					.isChecked() ? 1 : 0) << i);
		}
	}

	// With the schedule on, at least one weekday must be checked, or the toast OperationFailed
	// appears and the screen stays; with it off the boxes are ignored. On success the frame is
	// sent before the screen closes.
	private void eventDone() {
		boolean isSelect = false;
		for (int i = 0; i < 7; i++) {
			if (weekCb[i].isChecked()) {
				isSelect = true;
				break;
			}
		}

		if (!Config.meters.get(Config.flagItem).isBurglar) {
			isSelect = true;
		}

		if (isSelect) {
			setData();
			defaultFinish();
		} else {
			CustomToast.makeText(this, getResources().getString(
					R.string.OperationFailed));
		}
	}

	@Override
	protected void getLayout() {
		setContentView(R.layout.activity_random_generator);
	}

	@Override
	protected void initViews() {
		titleLeftIv = (ImageView) findViewById(R.id.title_left);
		titleRightIv = (ImageView) findViewById(R.id.title_right);
		titleNameTv = (TextView) findViewById(R.id.title_name);
		randomTb = (ToggleButton) findViewById(R.id.eandom_switch);
		startTimeRl = (RelativeLayout) findViewById(R.id.random_start_time_rl);
		startTimeTv = (TextView) findViewById(R.id.random_start_time);
		endTimeRl = (RelativeLayout) findViewById(R.id.random_end_time_rl);
		endTimeTv = (TextView) findViewById(R.id.random_end_time);
		weekCb[0] = (CheckBox) findViewById(R.id.random_repeat_sun);
		weekCb[1] = (CheckBox) findViewById(R.id.random_repeat_mon);
		weekCb[2] = (CheckBox) findViewById(R.id.random_repeat_tue);
		weekCb[3] = (CheckBox) findViewById(R.id.random_repeat_wed);
		weekCb[4] = (CheckBox) findViewById(R.id.random_repeat_thu);
		weekCb[5] = (CheckBox) findViewById(R.id.random_repeat_fri);
		weekCb[6] = (CheckBox) findViewById(R.id.random_repeat_sat);
		repeatLy = (LinearLayout) findViewById(R.id.random_repeat_ly);
		doneLy = (LinearLayout) findViewById(R.id.random_done_ly);
	}

	@Override
	protected void initEvents() {
		titleLeftIv.setOnClickListener(this);
		startTimeRl.setOnClickListener(this);
		endTimeRl.setOnClickListener(this);
		for (int i = 0; i < weekCb.length; i++) {
			weekCb[i].setOnClickListener(this);
		}
		doneLy.setOnClickListener(this);

		// The listener ignores its on argument and flips isBurglar instead, so it relies on inits
		// having set the toggle to match isBurglar. Turning on shows the time and weekday rows and
		// refreshes both labels from the stored times; turning off only hides the rows and keeps
		// times and mask.
		randomTb.setOnToggleChanged(new ToggleButton.OnToggleChanged() {

			@Override
			public void onToggle(boolean on) {
				Config.meters.get(Config.flagItem).isBurglar = Config.meters.get(Config.flagItem).isBurglar ? false
						: true;

				if (Config.meters.get(Config.flagItem).isBurglar) {
					startTimeRl.setVisibility(View.VISIBLE);
					endTimeRl.setVisibility(View.VISIBLE);
					repeatLy.setVisibility(View.VISIBLE);
					startTimeTv
							.setText(String.format("%02d:%02d",
									Config.meters.get(Config.flagItem).startTime[0],
									Config.meters.get(Config.flagItem).startTime[1]));
					endTimeTv
							.setText(String.format("%02d:%02d",
									Config.meters.get(Config.flagItem).endTime[0],
									Config.meters.get(Config.flagItem).endTime[1]));
				} else {
					startTimeRl.setVisibility(View.GONE);
					endTimeRl.setVisibility(View.GONE);
					repeatLy.setVisibility(View.GONE);
				}
			}
		});
	}

	@Override
	protected void inits() {
		titleNameTv.setText(R.string.random_generator);
		titleRightIv.setVisibility(View.INVISIBLE);
		titleLeftIv.setImageResource(R.drawable.title_back_select);
		Config.randomGeneratorHandler = handler;
		//判断是否开启防盗模式
		if (Config.meters.get(Config.flagItem).isBurglar) {
			randomTb.setToggleOn();
			// Bit i of weekday checks weekCb[i]; a mask of 9 checks Sunday and Wednesday.
			for (int i = 0; i < 7; i++) {
				//逐个判断闹钟开启的星期
				if (((Config.meters.get(Config.flagItem).weekday & 1 << i) != 0)) {
					weekCb[i].setChecked(true);
				}
			}
			startTimeTv
					.setText(String.format("%02d:%02d",
							Config.meters.get(Config.flagItem).startTime[0],
							Config.meters.get(Config.flagItem).startTime[1]));
			endTimeTv
					.setText(String.format("%02d:%02d",
							Config.meters.get(Config.flagItem).endTime[0],
							Config.meters.get(Config.flagItem).endTime[1]));
		} else {
			// With the schedule off, both times reset to 00:00 and the mask becomes today only:
			// DAY_OF_WEEK counts from 1 for Sunday, so on a Tuesday (3) weekCb[2] is checked and
			// the mask is 1 << 2 = 4. The time labels are not filled here; turning the toggle on
			// fills them with 00:00.
			randomTb.setToggleOff();
			startTimeRl.setVisibility(View.GONE);
			endTimeRl.setVisibility(View.GONE);
			repeatLy.setVisibility(View.GONE);
			Config.meters.get(Config.flagItem).startTime[0] = 0;
			Config.meters.get(Config.flagItem).startTime[1] = 0;
			Config.meters.get(Config.flagItem).endTime[0] = 0;
			Config.meters.get(Config.flagItem).endTime[1] = 0;
			Calendar rightNow = Calendar.getInstance();
			int day = rightNow.get(Calendar.DAY_OF_WEEK);
			weekCb[day - 1].setChecked(true);
			Config.meters.get(Config.flagItem).weekday = (((weekCb[day - 1]
					.isChecked() ? 1 : 0) << (day - 1)));
		}
	}

	// Packs the schedule into a 15-byte frame and sends it as message WRITE_BLE_DATA for flagItem. The
	// weekday mask (at most 127), hours (0..23) and minutes (0..59) each fit in one byte.
	private void setData() {
		// Bytes 4..9 are filled below and byte 12 receives the checksum; the other bytes stay as
		// given.
		byte[] data = { 15, 11, 21, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0xFF,
				(byte) 0xFF };
		data[4] = (byte) (Config.meters.get(Config.flagItem).isBurglar ? 1 : 0);
		data[5] = (byte) Config.meters.get(Config.flagItem).weekday;
		data[6] = (byte) Config.meters.get(Config.flagItem).startTime[0];
		data[7] = (byte) Config.meters.get(Config.flagItem).startTime[1];
		data[8] = (byte) Config.meters.get(Config.flagItem).endTime[0];
		data[9] = (byte) Config.meters.get(Config.flagItem).endTime[1];

		// checksum over bytes 2..11, starting from 1
		int sum = 1;
		// Every summed byte lies in 0..127, so Java's signed bytes add as plain values, and bytes
		// 3, 10 and 11 are 0. Example: on, mask 9, 22:00 to 23:30 gives 1+21+1+9+22+0+23+30 = 107.
		// The largest case, 1+21+1+127+23+59+23+59 = 314, keeps only its low byte, 314 & 0xFF =
		// 58.
		for (int i = 2; i < 12; i++) {
			sum += data[i];
		}
		data[12] = (byte) (sum & 0xFF);
		Config.sendMsg(null, Config.WRITE_BLE_DATA, Config.flagItem, data);
	}

}
