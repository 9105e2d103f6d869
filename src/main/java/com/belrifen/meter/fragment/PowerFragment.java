/*
 * Shows the live power reading of the meter picked by Config.flagItem, as a counting number and an
 * animated dial, and offers on/off buttons for it. The fragment publishes its handler in
 * Config.powerHandler, so other code can post POWER_GET_DATA and POWER_UPDATE_DATA to it as well
 * as inits and the clicks. Both messages pick a count step from the meter's power and, unless
 * isUpdatePower is false, restart two self-reposting runnables: one counts the text toward the
 * power value, the other steps the dial up and snaps it to the exact value. Commands go out as
 * byte frames through Config.sendMsg, and after each data message the buttons are synced to the
 * meter's isOn flag.
 */
package com.belrifen.meter.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarato.meterplug.R;
import com.belrifen.meter.actions.Config;
import com.belrifen.meter.utils.StaticUtil;
import com.belrifen.meter.view.PowerPanelView;

/**
 * The handler is an anonymous inner class kept in a field, so it holds a reference to this
 * fragment while messages or runnables are queued on it.
 */
@SuppressLint("HandlerLeak")
public class PowerFragment extends Fragment implements View.OnClickListener {

    private ImageView titleLeftIv, titleRightIv, titleImageIv;
    private TextView titleNameTv, valueTv;
    private PowerPanelView panelView;
    private Button statusOnBt, statusOffBt;
    // 电量
    private float current;
    /**
     * Increment used by gradientRun, set from the power range: 1 up to 10, 10 up to 100, 50 up to
     * 500, 150 up to 1500, 450 above that.
     */
    private int step;
    /**
     * Whole-number dial position, stepped by gradientViewRun until it reaches the meter's power.
     */
    private int dialValue;
    // 是否需要更新电度,默认需要更新
    private boolean isUpdatePower = true;

    /**
     * Posted 3 seconds after a switch-off so data messages can restart the count-up animations
     * again.
     */
    Runnable updateRun = new Runnable() {

        @Override
        public void run() {
            isUpdatePower = true;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_power, container, false);
        initViews(view);
        initEvents();
        inits();
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fragment_title_left:
                // The exit animation is applied after finish() so it overrides the activity's
                // default close transition.
                getActivity().finish();
                StaticUtil.exitAnimation(getActivity());
                break;
            case R.id.power_status_on:
                // 点击开，发送关命令
                statusOnBt.setVisibility(View.GONE);
                statusOffBt.setVisibility(View.VISIBLE);
                // Power is forced to 0 right away, so the still-running gradientRun snaps the text
                // to zero instead of showing the old reading.
                eventSwitch(false);
                // 开启定时器，3秒后开启电表功能
                isUpdatePower = false;
                Config.meters.get(Config.flagItem).power = 0;
                // Removing first means only the latest tap's timer runs, so the flag turns true 3
                // seconds after the last tap rather than after the first.
                handler.removeCallbacks(updateRun);
                handler.postDelayed(updateRun, 3 * 1000L);
                // 重置表盘UI
                valueTv.setText("0.00");
                panelView.setdata(0);
                panelView.invalidate();
                // 重置
                current = 0;
                dialValue = 0;
                break;
            case R.id.power_status_off:
                // 点击关，发送开命令
                statusOnBt.setVisibility(View.VISIBLE);
                statusOffBt.setVisibility(View.GONE);
                eventSwitch(true);
                // Clearing this flag makes the POWER_UPDATE_DATA message below request fresh status
                // instead of reusing the cached state.
                Config.meters.get(Config.flagItem).isGetStatus = false;
                // 重新请求状态并刷新表盘
                handler.sendEmptyMessage(Config.POWER_UPDATE_DATA);
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the shared reference so Config no longer points at this destroyed fragment's
        // handler.
        Config.powerHandler = null;
        // Both runnables repost themselves, so without this they would keep touching the views
        // after the fragment is gone.
        handler.removeCallbacks(gradientRun);
        handler.removeCallbacks(gradientViewRun);
    }

    private void inits() {
        // Because the messages queued here run only after this method returns, the isUpdatePower
        // value chosen below is what both of them read.
        current = 0f;
        dialValue = 0;
        // 标题显示插座名称
        titleNameTv.setText(Config.meters.get(Config.flagItem).name);
        // 隐藏右边“ ”
        titleRightIv.setVisibility(View.INVISIBLE);
        // 赋值Handler，方便通信
        Config.powerHandler = handler;
        // 根据插座图标名称，给相关的图片
        int id = StaticUtil.getIdByName(getActivity(), "drawable", Config.meters.get(Config.flagItem).iconName + "_white");
        titleImageIv.setImageResource(id);
        // Layout params are read instead of measured size, since the view has not been measured
        // yet inside onCreateView.
        ViewGroup.LayoutParams param = panelView.getLayoutParams();
        panelView.setScale(param.width, param.height);
        // Handler messages run in queue order, so POWER_GET_DATA runs before the POWER_UPDATE_DATA
        // posted at the end of this method.
        handler.sendEmptyMessage(Config.POWER_GET_DATA);
        // 监听插座开关
        if (Config.meters.get(Config.flagItem).isOn) {
            statusOnBt.setVisibility(View.VISIBLE);
            statusOffBt.setVisibility(View.GONE);
        } else {
            statusOnBt.setVisibility(View.GONE);
            statusOffBt.setVisibility(View.VISIBLE);
            // 如果是去控制关，则不需要更新电度
            isUpdatePower = false;
            Config.meters.get(Config.flagItem).power = 0;
            // No removeCallbacks here, as this runs once per view creation before any other post
            // of updateRun.
            handler.postDelayed(updateRun, 3 * 1000L);
            // 重置表盘UI
            valueTv.setText("0.00");
            panelView.setdata(0);
            panelView.invalidate();
        }
        // 重新请求状态并刷新表盘
        handler.sendEmptyMessage(Config.POWER_UPDATE_DATA);
    }

    private void initEvents() {
        titleLeftIv.setOnClickListener(this);
        statusOnBt.setOnClickListener(this);
        statusOffBt.setOnClickListener(this);
    }

    private void initViews(View view) {
        titleLeftIv = (ImageView) view.findViewById(R.id.fragment_title_left);
        titleRightIv = (ImageView) view.findViewById(R.id.fragment_title_right);
        titleNameTv = (TextView) view.findViewById(R.id.fragment_title_name);
        titleImageIv = (ImageView) view.findViewById(R.id.fragment_title_image);
        panelView = (PowerPanelView) view.findViewById(R.id.power_panelview);
        valueTv = (TextView) view.findViewById(R.id.power_value);
        statusOnBt = (Button) view.findViewById(R.id.power_status_on);
        statusOffBt = (Button) view.findViewById(R.id.power_status_off);
    }

    public Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Internal code sent at the end of both data cases so the buttons follow isOn
                // after every refresh.
                case 1000:
                    // 监听插座开关
                    if (Config.meters.get(Config.flagItem).isOn) {
                        statusOnBt.setVisibility(View.VISIBLE);
                        statusOffBt.setVisibility(View.GONE);
                    } else {
                        statusOnBt.setVisibility(View.GONE);
                        statusOffBt.setVisibility(View.VISIBLE);
                    }
                    break;
                // Unlike POWER_UPDATE_DATA this does not reset current or dialValue, so the
                // animations carry on from where they are toward the new power value.
                case Config.POWER_GET_DATA:
                    // 初始化数据
                    handler.removeCallbacks(gradientRun);
                    handler.removeCallbacks(gradientViewRun);
                    // 参数扫描范围
                    if (Config.meters.get(Config.flagItem).power <= 10) {
                        step = 1;
                    } else if (Config.meters.get(Config.flagItem).power > 10
                            && Config.meters.get(Config.flagItem).power <= 100) {
                        step = 10;
                    } else if (Config.meters.get(Config.flagItem).power > 100
                            && Config.meters.get(Config.flagItem).power <= 500) {
                        step = 50;
                    } else if (Config.meters.get(Config.flagItem).power > 500
                            && Config.meters.get(Config.flagItem).power <= 1500) {
                        step = 150;
                    } else if (Config.meters.get(Config.flagItem).power > 1500) {
                        step = 450;
                    }
                    // 判断是否需要开启扫描
                    if (isUpdatePower) {
                        handler.post(gradientRun);
                        handler.post(gradientViewRun);
                    }
                    handler.sendEmptyMessage(1000);
                    break;
                case Config.POWER_UPDATE_DATA:
                    // When isGetStatus is false a status request frame is sent first; the reading
                    // shown below still uses the power value held at this moment.
                    if (!Config.meters.get(Config.flagItem).isGetStatus) {
                        GetStatus(Config.flagItem);
                    }
                    // 初始化数据
                    current = 0;
                    dialValue = 0;
                    // 参数扫描范围
                    if (Config.meters.get(Config.flagItem).power <= 10) {
                        step = 1;
                    } else if (Config.meters.get(Config.flagItem).power > 10
                            && Config.meters.get(Config.flagItem).power <= 100) {
                        step = 10;
                    } else if (Config.meters.get(Config.flagItem).power > 100
                            && Config.meters.get(Config.flagItem).power <= 500) {
                        step = 50;
                    } else if (Config.meters.get(Config.flagItem).power > 500
                            && Config.meters.get(Config.flagItem).power <= 1500) {
                        step = 150;
                    } else if (Config.meters.get(Config.flagItem).power > 1500) {
                        step = 450;
                    }
                    panelView.setdata(0);
                    panelView.invalidate();
                    // 判断是否需要开启扫描
                    if (isUpdatePower) {
                        handler.removeCallbacks(gradientRun);
                        handler.removeCallbacks(gradientViewRun);
                        handler.post(gradientRun);
                        handler.post(gradientViewRun);
                    }
                    handler.sendEmptyMessage(1000);
                    break;
            }
        }

    };

    // 表盘文字渐变
    Runnable gradientRun = new Runnable() {
        @Override
        public void run() {
            // Each run compares current plus step with the power value rounded to two decimals.
            // Example with power 230.5 and step 50: 50, 100, 150, 200, then 250 ≥ 230.5 so the
            // text snaps to 230.50.
            float temp = current;
            if (temp + step < (Float.valueOf(StaticUtil.dot(String.format("%.2f", Config.meters.get(Config.flagItem).power))))) {
                current += step;
                valueTv.setText(String.format("%.1f", current));
                // Both branches repost every 100 ms, so the text keeps following later power
                // changes; only removeCallbacks stops this loop.
                handler.postDelayed(this, 100);
            } else if (temp + step >= (Float.valueOf(StaticUtil.dot(String.format("%.2f", Config.meters.get(Config.flagItem).power))))) {
                current = (Float.valueOf(StaticUtil.dot(String.format("%.2f", Config.meters.get(Config.flagItem).power))));
                valueTv.setText(String.format("%.2f", current));
                handler.postDelayed(this, 100);
            }
        }
    };

    // 表盘渐变
    Runnable gradientViewRun = new Runnable() {
        @Override
        public void run() {
            // Increments mirror the step ranges but are chosen from the power value here. Example
            // with power 230.5: 0, 50 … 250, then 250 ≥ 230.5 so the else branch sets the dial to
            // 230.
            if (dialValue < Config.meters.get(Config.flagItem).power) {
                if (0 < Config.meters.get(Config.flagItem).power && Config.meters.get(Config.flagItem).power <= 10) {
                    dialValue++;
                    panelView.setdata(dialValue);
                    panelView.invalidate();
                    handler.postDelayed(this, 50);
                } else if (10 < Config.meters.get(Config.flagItem).power && Config.meters.get(Config.flagItem).power <= 100) {
                    dialValue += 10;
                    panelView.setdata(dialValue);
                    panelView.invalidate();
                    handler.postDelayed(this, 50);
                } else if (100 < Config.meters.get(Config.flagItem).power && Config.meters.get(Config.flagItem).power <= 500) {
                    dialValue += 50;
                    panelView.setdata(dialValue);
                    panelView.invalidate();
                    handler.postDelayed(this, 50);
                } else if (500 < Config.meters.get(Config.flagItem).power && Config.meters.get(Config.flagItem).power <= 1500) {
                    panelView.setdata(dialValue);
                    dialValue += 150;
                    panelView.setdata(dialValue);
                    panelView.invalidate();
                    handler.postDelayed(this, 50);
                } else if (1500 < Config.meters.get(Config.flagItem).power) {
                    dialValue += 450;
                    panelView.setdata(dialValue);
                    panelView.invalidate();
                    handler.postDelayed(this, 50);
                }
            } else {
                panelView.setdata((int) Config.meters.get(Config.flagItem).power);
                panelView.invalidate();
            }
        }
    };

    // 请求插座状态
    private void GetStatus(int position) {
        // Fixed request frame for the meter at position, sent through this fragment's handler.
        byte[] bytes = {15, 5, 4, 0x00, 0x00, 0x00, 5, -1, -1};
        Config.sendMsg(handler, Config.WRITE_BLE_DATA, position, bytes);
    }

    private void eventSwitch(boolean on) {
        // The checksum starts at 1 and adds bytes 2 to 6, wrapping as a byte. Example: on gives 1
        // + 3 + 0 + 1 + 0 + 0 = 5, off gives 4.
        byte sum = 1;
        byte[] bytes = {15, 6, 3, 0, (byte) (on ? 1
                : 0), 0, 0, 0, -1, -1};
        for (int i = 2; i < (bytes.length - 3); i += 1) {
            sum = (byte) (sum + bytes[i]);
        }
        // The sum goes into the slot just before the two trailing -1 bytes.
        bytes[7] = sum;
        Config.sendMsg(handler, Config.WRITE_BLE_DATA, Config.flagItem, bytes);
    }

}
