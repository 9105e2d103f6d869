/*
 * Shows and drives the countdown timer of the meter at Config.flagItem. Requests are built as byte
 * frames and handed to Config.sendMsg. Replies come back through the public handler, which inits
 * and onHiddenChanged register as Config.timerHandler. analyTimer loads the state fields from a
 * reply; while the timer runs, the handler counts leftSeconds down locally once a second and asks
 * the device again when it reaches zero. showTimer renders those fields and is called after each
 * change, so labels, dial and buttons stay in step.
 */
package com.belrifen.meter.fragment;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;

import com.quarato.meterplug.R;
import com.belrifen.meter.actions.Config;
import com.belrifen.meter.utils.StaticUtil;
import com.belrifen.meter.view.CustomDialog;
import com.belrifen.meter.view.CustomToast;
import com.belrifen.meter.view.TickView;

/**
 * 倒计时：查询(0x09)、显示剩余时间、设置并开始或停止(0x08)
 */
@SuppressLint({ "HandlerLeak", "DefaultLocale" })
public class TimerFragment extends Fragment implements View.OnClickListener {

	private ImageView titleLeftIv, titleRightIv, titleImageIv;
	private TextView titleNameTv, timeTv, setTimeTv;
	private TickView tickView;
	private RadioButton actionOnRb, actionOffRb;
	private Button startBt;
	/** 是否在倒计时、结束时开(1)或关(0)、设置的时分、剩余秒数 */
	private boolean isRunning = false;
	// action is 1 for on and 0 for off; setHour is 0-23 and setMinute 0-59, as limited by the
	// pickers and the one-byte reply fields.
	private int action = 1;
	private int setHour = 0, setMinute = 0;
	private int leftSeconds = 0;

	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// BleThread 不判断 timerHandler 是否为空，界面销毁后仍会收到消息
			if (getActivity() == null || timeTv == null) {
				return;
			}
			// Messages arrive on the main thread, so the state fields are read and written from
			// one thread only.
			switch (msg.what) {
			case Config.BLE_GET_TIMER:
				analyTimer(msg.getData().getByteArray("DATA"));
				break;
			case Config.TIMER_UPDATE_DATA:
				// A tick only counts while running, so a stray tick after a stop or a zero reply
				// does nothing.
				if (isRunning && leftSeconds > 0) {
					leftSeconds--;
					// Each tick schedules the next one, 1000 ms later. At zero, the local count
					// stops and the device is queried for its real state.
					if (leftSeconds > 0) {
						handler.sendEmptyMessageDelayed(Config.TIMER_UPDATE_DATA, 1000);
					} else {
						isRunning = false;
						getTimer();
					}
					showTimer();
				}
				break;
			// Start/stop messages just trigger a fresh query, so the screen shows what the device
			// reports rather than what was asked for.
			case Config.TIMER_START_OR_STOP:
				getTimer();
				break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_timer, container, false);
		initViews(view);
		initEvents();
		inits();
		return view;
	}

	private void initViews(View view) {
		titleLeftIv = (ImageView) view.findViewById(R.id.fragment_title_left);
		titleRightIv = (ImageView) view.findViewById(R.id.fragment_title_right);
		titleNameTv = (TextView) view.findViewById(R.id.fragment_title_name);
		titleImageIv = (ImageView) view.findViewById(R.id.fragment_title_image);
		tickView = (TickView) view.findViewById(R.id.timer_tickview);
		timeTv = (TextView) view.findViewById(R.id.timer_time);
		setTimeTv = (TextView) view.findViewById(R.id.timer_set_time);
		actionOnRb = (RadioButton) view.findViewById(R.id.timer_action_on);
		actionOffRb = (RadioButton) view.findViewById(R.id.timer_action_off);
		startBt = (Button) view.findViewById(R.id.timer_start);
	}

	private void initEvents() {
		titleLeftIv.setOnClickListener(this);
		setTimeTv.setOnClickListener(this);
		tickView.setOnClickListener(this);
		actionOnRb.setOnClickListener(this);
		actionOffRb.setOnClickListener(this);
		startBt.setOnClickListener(this);
	}

	// Config.flagItem must be a valid index into Config.meters, or the first line throws.
	private void inits() {
		titleNameTv.setText(Config.meters.get(Config.flagItem).name);
		titleRightIv.setVisibility(View.INVISIBLE);
		int id = StaticUtil.getIdByName(getActivity(), "drawable", Config.meters.get(Config.flagItem).iconName + "_white");
		titleImageIv.setImageResource(id);
		// Registered before getTimer so that the reply to the first query reaches this handler.
		Config.timerHandler = handler;
		ViewGroup.LayoutParams param = tickView.getLayoutParams();
		tickView.setScale(param.width, param.height);
		showTimer();
		getTimer();
	}

	// When shown again, the handler is re-registered and the state is re-read, since the device
	// may have changed while the fragment was hidden.
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			Config.timerHandler = handler;
			getTimer();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only the local tick is cancelled; other message types still arrive and are filtered by
		// the guard in handleMessage.
		handler.removeMessages(Config.TIMER_UPDATE_DATA);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fragment_title_left:
			getActivity().finish();
			StaticUtil.exitAnimation(getActivity());
			break;
		case R.id.timer_set_time:
		case R.id.timer_tickview:
			// The duration and the end action are locked while running; the start button is the
			// only way to stop.
			if (!isRunning) {
				eventTime();
			}
			break;
		case R.id.timer_action_on:
		case R.id.timer_action_off:
			if (!isRunning) {
				action = (v.getId() == R.id.timer_action_on) ? 1 : 0;
			}
			// Runs even when the change was refused, so the radio buttons go back to the current
			// action.
			showTimer();
			break;
		case R.id.timer_start:
			if (isRunning) {
				setTimer(false);
			} else if (setHour == 0 && setMinute == 0) {
				CustomToast.makeText(getActivity(), getString(R.string.timer_set_hint));
			} else {
				setTimer(true);
			}
			break;
		}
	}

	/** 0x09 回复：[4]运行 [5]动作 [6][7]设置时分 [8..10]剩余时分秒 */
	private void analyTimer(byte[] data) {
		// Shorter replies are ignored, so the screen keeps its previous state.
		if (data == null || data.length < 11) {
			return;
		}
		isRunning = data[4] == 1;
		action = data[5] == 1 ? 1 : 0;
		setHour = data[6] & 0xff;
		setMinute = data[7] & 0xff;
		// Hours, minutes and seconds are unsigned bytes. For example, 1, 2, 3 gives 1*3600 + 2*60
		// + 3 = 3723 seconds, shown as 01:02:03.
		leftSeconds = (data[8] & 0xff) * 3600 + (data[9] & 0xff) * 60 + (data[10] & 0xff);
		// A running flag with nothing left counts as stopped, so no tick is started.
		if (leftSeconds == 0) {
			isRunning = false;
		}
		// Pending ticks are removed first, so replies that arrive while counting don't start a
		// second one-second chain.
		handler.removeMessages(Config.TIMER_UPDATE_DATA);
		if (isRunning) {
			handler.sendEmptyMessageDelayed(Config.TIMER_UPDATE_DATA, 1000);
		}
		showTimer();
	}

	private void showTimer() {
		// The full set duration in seconds, used as the dial's maximum. For example, 1 h 30 min
		// gives (60 + 30) * 60 = 5400.
		int total = (setHour * 60 + setMinute) * 60;
		if (isRunning) {
			timeTv.setText(String.format("%02d:%02d:%02d", leftSeconds / 3600, leftSeconds / 60 % 60, leftSeconds % 60));
			tickView.setdata(leftSeconds, total);
			startBt.setText(R.string.timer_stop);
		} else {
			// When stopped, the big label shows the set duration with zero seconds, and the dial
			// is emptied.
			timeTv.setText(String.format("%02d:%02d:00", setHour, setMinute));
			tickView.setdata(0, 0);
			startBt.setText(R.string.timer_start);
		}
		setTimeTv.setText(String.format("%02d:%02d", setHour, setMinute));
		actionOnRb.setChecked(action == 1);
		actionOffRb.setChecked(action == 0);
		actionOnRb.setEnabled(!isRunning);
		actionOffRb.setEnabled(!isRunning);
	}

	/** 选择倒计时的时和分 */
	private void eventTime() {
		View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_choose_two_num, null);
		final NumberPicker hourNp = (NumberPicker) v.findViewById(R.id.num_one);
		final NumberPicker minNp = (NumberPicker) v.findViewById(R.id.num_two);
		TextView signTv = (TextView) v.findViewById(R.id.num_sign);
		signTv.setText(":");

		// Fixed two-digit labels, so the pickers show 00-23 and 00-59.
		String[] hChs = new String[24];
		for (int i = 0; i < 24; i++) {
			hChs[i] = String.format("%02d", i);
		}
		hourNp.setDisplayedValues(hChs);
		hourNp.setMinValue(0);
		hourNp.setMaxValue(23);
		hourNp.setValue(setHour);

		String[] mChs = new String[60];
		for (int i = 0; i < 60; i++) {
			mChs[i] = String.format("%02d", i);
		}
		minNp.setDisplayedValues(mChs);
		minNp.setMinValue(0);
		minNp.setMaxValue(59);
		minNp.setValue(setMinute);

		CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
		builder.setContentView(v);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The chosen values only update the screen; nothing is sent until start is
				// pressed.
				setHour = hourNp.getValue();
				setMinute = minNp.getValue();
				showTimer();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/** 查询倒计时 0x09 */
	private void getTimer() {
		// The frame is fixed, with nothing to fill in for a query.
		byte[] bytes = { 15, 5, 9, 0x00, 0x00, 0x00, 10, -1, -1 };
		Config.sendMsg(handler, Config.WRITE_BLE_DATA, Config.flagItem, bytes);
	}

	/** 开始或停止倒计时 0x08：[4]开始 [5]结束时开/关 [6]时 [7]分，[8]校验 */
	private void setTimer(boolean start) {
		// Stopping sends the current action and duration too, with only the start flag set to 0.
		byte[] bytes = { 15, 7, 8, 0, (byte) (start ? 1 : 0), (byte) action, (byte) setHour, (byte) setMinute, 0, -1, -1 };
		// Checksum: 1 plus bytes 2 through 7, wrapping as a byte. For start, on, 1 h 30 min: 1 + 8
		// + 0 + 1 + 1 + 1 + 30 = 42.
		byte cc = 1;
		for (int i = 2; i < bytes.length - 3; i++) {
			cc = (byte) (cc + bytes[i]);
		}
		// Written into the zero placeholder at index 8, which the loop does not include.
		bytes[8] = cc;
		Config.sendMsg(handler, Config.WRITE_BLE_DATA, Config.flagItem, bytes);
	}
}
