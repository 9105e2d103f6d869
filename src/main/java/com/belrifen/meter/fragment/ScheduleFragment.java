/*
 * Lists the timer rules stored on the selected meter, fetches them over BLE page by page, and lets
 * the user add, edit or delete them. When the fragment resumes or is shown again, the shared
 * Config.rules list is cleared. A delayed runnable then sends the first page request and arms a 20
 * s timeout. Each BLE_GET_RULE reply is parsed into Config.rules, and the next page is requested
 * while fewer rules are held than the device's total. Item clicks, long presses and swipes all set
 * Config.flagruleItem first, and a delete relies on the RULE_REMOVE reply to drop that entry. All
 * replies and status signals arrive as messages on one handler, which is also published as
 * Config.schedulleHandler.
 */
package com.belrifen.meter.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarato.meterplug.R;
import com.belrifen.meter.actions.Config;
import com.belrifen.meter.activity.EditRulesActivity;
import com.belrifen.meter.adapter.RuleListAdapter;
import com.belrifen.meter.utils.StaticUtil;
import com.belrifen.meter.view.ActionSheetDialog;
import com.belrifen.meter.view.CustomToast;
import com.belrifen.meter.view.ProgressDialog;
import com.belrifen.meter.view.swipemenu.SwipeMenu;
import com.belrifen.meter.view.swipemenu.SwipeMenuCreator;
import com.belrifen.meter.view.swipemenu.SwipeMenuItem;
import com.belrifen.meter.view.swipemenu.SwipeMenuListView;

import java.util.Calendar;

/**
 * The handler field is an anonymous inner Handler subclass that refers to the fragment, and this
 * annotation silences the lint warning about it.
 */
@SuppressLint("HandlerLeak")
public class ScheduleFragment extends Fragment implements View.OnClickListener {
    private final static String TAG = "SchedulleFragment";
    private ImageView titleLeftIv, titleRightIv;
    private TextView titleNameTv;
    private ImageView titleImageIv;
    private SwipeMenuListView ruleLv;
    private RuleListAdapter ruleListAdapter;
    private int GetSchedulleTime;
    /**
     * Rule count the device reports in byte 4 of the latest reply; paging stops once Config.rules
     * holds this many.
     */
    private int total;
    /**
     * Page index sent in the next request frame; getRule increments it after each send, and it
     * goes back to 0 whenever loading restarts.
     */
    private int page;
    /**
     * isSucceed and isRemoveSucceed are set by incoming messages and consumed, then cleared, by
     * RULE_START and message 1.
     */
    private boolean flag, isSucceed, isRemoveSucceed;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_schedule, container,
                false);

        // initViews must run first, because the later init steps read the view fields it assigns.
        initViews(view);
        initEvents();
        inits();
        initList();
        initswipeMenuCreator();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ProgressDialog.show(getActivity());
        // Every resume restarts loading from page 0 with an empty list, and the first request goes
        // out 500 ms later through getSchedulle.
        GetSchedulleTime = 0;
        total=0;
        page=0;
        Config.rules.clear();
        handler.postDelayed(getSchedulle, 500);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels the pending timeout and a not-yet-run first request, so neither fires while the
        // fragment is paused.
        handler.removeMessages(327);
        handler.removeCallbacks(getSchedulle);
    }

    private void initList() {
        // The adapter is given the Config.rules list itself, so clear, add and remove calls on
        // that list appear after notifyDataSetChanged; it also receives the handler.
        ruleListAdapter = new RuleListAdapter(getActivity(), Config.rules, handler);
        ruleLv.setAdapter(ruleListAdapter);
        ruleLv.setDivider(null);
        ruleLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // Records the tapped row so analyEditRule and the delete path know which entry of
                // Config.rules to act on.
                Config.flagruleItem = position;
                analyEditRule();
            }
        });
        ruleLv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                Config.flagruleItem = position;
                new ActionSheetDialog(getActivity()).builder().setCanceledOnTouchOutside(true).setCancelable(true)
                        .addSheetItem(getResources().getString(R.string.setting), ActionSheetDialog.SheetItemColor.Blue,
                                new ActionSheetDialog.OnSheetItemClickListener() {
                                    @Override
                                    public void onClick(int which) {
                                        analyEditRule();
                                    }
                                })
                        .addSheetItem(getResources().getString(R.string.delete), ActionSheetDialog.SheetItemColor.Blue,
                                new ActionSheetDialog.OnSheetItemClickListener() {
                                    @Override
                                    public void onClick(int which) {
                                        analyDelRule();
                                        // Message 1 fires 500 ms later and shows a disconnect
                                        // toast unless RULE_REMOVE has set isRemoveSucceed by then.
                                        handler.sendEmptyMessageDelayed(1, 500);
                                    }
                                }).show();
                return true;
            }
        });
    }

    private void initswipeMenuCreator() {
        // step 1. create a MenuCreator
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            // Builds the single red delete button for each row; its width is one fifth of
            // Config.widthPixels, so 1080 gives 216.
            @Override
            public void create(SwipeMenu menu) {
                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        getActivity());
                // set item background
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
                        0x3F, 0x25)));
                // set item width
                deleteItem.setWidth((int) (Config.widthPixels / 5.0F));
                // set a icon
                deleteItem.setIcon(R.drawable.ic_delete);
                // add to menu
                menu.addMenuItem(deleteItem);
            }
        };
        // set creator
        ruleLv.setMenuCreator(creator);
        ruleLv.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(int position, SwipeMenu menu, int index) {
                switch (index) {
                    // Index 0 is the only menu item, the delete button, and it follows the same
                    // path as the long-press delete, including the 500 ms check by message 1.
                    case 0:
                        // delete
                        Config.flagruleItem = position;
                        analyDelRule();
                        handler.sendEmptyMessageDelayed(1, 500);
                        break;
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fragment_title_left:
                getActivity().finish();
                StaticUtil.exitAnimation(getActivity());
                break;
            case R.id.fragment_title_right:
                // Refuses to add once 12 or more rules are held: a size of 11 passes, a size of 12
                // shows the hint.
                if (Config.rules.size() > 11) {
                    CustomToast.makeText(getActivity(), getResources().getString(R.string.schedulle_hint1));
                    return;
                }
                Config.newRule = new Config.rule();
                // The new rule defaults to this time tomorrow; the year is stored as an offset
                // from 2000, and the month is shifted by one because Calendar months start at 0.
                Calendar mCalendar = Calendar.getInstance();
                mCalendar.add(Calendar.DAY_OF_MONTH, 1);
                Config.newRule.date[0] = mCalendar.get(Calendar.YEAR) - 2000;
                Config.newRule.date[1] = mCalendar.get(Calendar.MONTH) + 1;
                Config.newRule.date[2] = mCalendar.get(Calendar.DAY_OF_MONTH);
                Config.newRule.time[0] = mCalendar.get(Calendar.HOUR_OF_DAY);
                Config.newRule.time[1] = mCalendar.get(Calendar.MINUTE);
                // Opens the editor without the ISEDIT extra that analyEditRule sets.
                startActivity(new Intent(getActivity(), EditRulesActivity.class));
                StaticUtil.enterAnimation(getActivity());
                break;
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(false);
        // Hiding stops the timeout and the pending first request; showing again resets and reloads
        // exactly as onResume does.
        if (hidden) {
            handler.removeMessages(327);
            handler.removeCallbacks(getSchedulle);
        } else {
            Config.rules.clear();
            ProgressDialog.show(getActivity());
            GetSchedulleTime = 0;
            total=0;
            page=0;
            handler.postDelayed(getSchedulle, 500);
        }
    }

    private void inits() {
        // Title and icon come from the meter at Config.flagItem, and the icon drawable is looked
        // up by the name iconName plus "_white".
        titleNameTv.setText(Config.meters.get(Config.flagItem).name);
        // Publishes this fragment's handler so code that only holds Config can post messages to
        // it.
        Config.schedulleHandler=handler;
        int resId = StaticUtil.getIdByName(getActivity(), "drawable", Config.meters.get(Config.flagItem).iconName
                + "_white");
        titleImageIv.setImageResource(resId);
    }

    // Requests the rules and arms a 20 s timeout (message 327)
    Runnable getSchedulle = new Runnable() {
        @Override
        public void run() {
            getRule();
            handler.sendEmptyMessageDelayed(327,20000);
        }
    };

    private void initEvents() {
        titleLeftIv.setOnClickListener(this);
        titleRightIv.setOnClickListener(this);
    }

    private void initViews(View view) {
        titleLeftIv = (ImageView) view.findViewById(R.id.fragment_title_left);
        titleRightIv = (ImageView) view.findViewById(R.id.fragment_title_right);
        titleNameTv = (TextView) view.findViewById(R.id.fragment_title_name);
        titleImageIv = (ImageView) view.findViewById(R.id.fragment_title_image);
        ruleLv = (SwipeMenuListView) view.findViewById(R.id.schedulle_listview);
    }

    private void analyRule(byte[] data) {
        int i;
        System.out.print("ABC获得数据" + System.currentTimeMillis() + "————");
        for (i = 0; i < data.length; i++)
            System.out.printf("%x ", data[i]);
        System.out.printf("\n");
        // Masks each byte with 0xff so values read unsigned; for example, byte -16 becomes 240.
        short sdata[] = new short[data.length];
        for (i = 0; i < data.length; i++) {
            sdata[i] = (short) (data[i] & 0xff);
        }
        // A reply shorter than the five header bytes is ignored, so total and the list stay
        // unchanged and no further page is requested.
        if (sdata.length < 5) {
            return;
        }
        // Byte 1 is read as the frame length and byte 4 as the device's total rule count.
        int length = sdata[1];
        total = sdata[4];
        // each rule record is 12 bytes
        int lines = (length - 4) / 12;
        // The record count derived from the length byte is capped by what the array really holds;
        // length 28 gives (28-4)/12 = 2, and a 29-byte array allows (29-5)/12 = 2.
        int available = (sdata.length - 5) / 12;
        if (lines > available) {
            lines = available;
        }
        for (i = 0; i < lines; i++) {
            Config.rule rule = new Config.rule();
            // Record i starts at offset 5 + 12*i, and its first nine bytes give id, enable flag,
            // on/off flag, weekday, three date bytes and two time bytes; each flag is true only
            // for the value 1.
            rule.id = sdata[i * 12 + 5];
            rule.isEnable = sdata[i * 12 + 6] == 1;
            rule.isOpen = sdata[i * 12 + 7] == 1;
            rule.weekday = sdata[i * 12 + 8];
            rule.date[0] = sdata[i * 12 + 9];
            rule.date[1] = sdata[i * 12 + 10];
            rule.date[2] = sdata[i * 12 + 11];
            rule.time[0] = sdata[i * 12 + 12];
            rule.time[1] = sdata[i * 12 + 13];
            // A rule for which contains already returns true is not added again, so a repeated
            // page adds nothing.
            if (!Config.rules.contains(rule))
                Config.rules.add(rule);
        }
        System.out.printf("totle=%d size=%d\n", total, Config.rules.size());
        // While fewer rules are held than the total, the next page is requested at once; with
        // total 5 and 2 held, page 1 is sent. Once the count is reached, the list is redrawn.
        if (Config.rules.size()<total) {
            getRule();
        } else
            ruleListAdapter.notifyDataSetChanged();
    }

    private void analyDelRule() {
        // Byte 5 carries the id of the rule at Config.flagruleItem. That index must still be valid
        // when the RULE_REMOVE reply removes the entry.
        byte[] senddata = {(byte) 0x0F, (byte) 0x10, (byte) 0x13, (byte) 0x00, (byte) 0x02,
                (byte) Config.rules.get(Config.flagruleItem).id, (byte) 0x00, (byte) 0x0, (byte) 0x00, (byte) 0x0,
                (byte) 0x00, (byte) 0x0, (byte) 0x00, (byte) 0x0, (byte) 0x00, (byte) 0x0,
                (byte) 0x00, (byte) 0x0, (byte) 0xff, (byte) 0xff};
        // The checksum starts at 1, adds bytes 2 through 16, keeps the low byte and writes it to
        // byte 17; for rule id 3 that is 1 + 0x13 + 0x02 + 3 = 0x19.
        int checksum = 0x01;
        for (int i = 2; i < senddata.length - 3; i++) {
            checksum += senddata[i];
        }
        checksum = checksum & 0xFF;
        senddata[senddata.length - 3] = (byte) checksum;
        Config.sendMsg(handler, Config.WRITE_BLE_DATA, Config.flagItem, senddata);
    }

    private void getRule() {
        // Byte 4 carries the current page number.
        byte[] senddata = {(byte) 0x0F, (byte) 0x06, (byte) 0x14, (byte) 0x00, (byte) page,
                (byte) 0x00, (byte) 0x00, (byte) 0x09, (byte) 0xff, (byte) 0xff};
        // The checksum adds 1 to bytes 2 through 6 and replaces byte 7, the 0x09 placeholder; page
        // 0 gives 1 + 0x14 = 0x15, and page 1 gives 0x16.
        int checksum = 0x01;
        for (int i = 2; i < senddata.length - 3; i++) {
            checksum += senddata[i];
        }
        checksum = checksum & 0xFF;
        senddata[senddata.length - 3] = (byte) checksum;
        Config.sendMsg(handler, Config.WRITE_BLE_DATA, Config.flagItem, senddata);
        int i;
        // page advances after the send, so the next call, made from analyRule, asks for the
        // following page.
        page++;
        System.out.print("ABC查询到" + System.currentTimeMillis() + "————");
        for (i = 0; i < senddata.length; i++)
            System.out.printf("%x ", senddata[i]);
        System.out.printf("\n");
    }

    private void analyEditRule() {
        final Intent intent = new Intent();
        intent.setClass(getActivity(), EditRulesActivity.class);
        intent.putExtra("ISEDIT", true);
        // Config.newRule is set to the list's own entry object, not a copy, before the editor
        // starts with ISEDIT true.
        Config.newRule = Config.rules.get(Config.flagruleItem);
        startActivity(intent);
        StaticUtil.enterAnimation(getActivity());
    }

    public Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // This is the timeout armed by getSchedulle: if no BLE_GET_RULE reply arrives
                // within 20 s, the progress dialog is dismissed and the disconnect toast shown.
                case 327:
                    ProgressDialog.dismiss(getActivity());
                    CustomToast.makeText(getActivity(), getResources().getString(R.string.disconnect_msg));
                    break;
                case Config.BLE_GET_RULE:
                    // A reply cancels the pending timeout before its bytes are parsed.
                    handler.removeMessages(327);
                    byte[] data = msg.getData().getByteArray("DATA");
                    analyRule(data);
                    ProgressDialog.dismiss(getActivity());
                    break;
                case Config.RULE_START:
                    // The SETSUCCEEDRULE message sets isSucceed. RULE_START then forwards to the adapter's
                    // handler only if that flag was set, and clears it.
                    if (isSucceed) {
                        isSucceed = false;
                        Config.ruleListAdapterHandler.sendEmptyMessage(Config.RULE_START);
                    } else {
                        if (isAdded())
                            CustomToast.makeText(getActivity(), getResources().getString(R.string.disconnect_msg));
                    }
                    ruleListAdapter.notifyDataSetChanged();
                    break;
                case Config.RULE_REMOVE:
                    // Marks success for the 500 ms check in message 1 and drops the entry at
                    // Config.flagruleItem, the row chosen before the delete frame was sent.
                    isRemoveSucceed = true;
                    Config.rules.remove(Config.flagruleItem);
                    ruleListAdapter.notifyDataSetChanged();
                    break;
                case Config.SETSUCCEEDRULE:
                    isSucceed = true;
                    break;
                case 1:
                    // Clearing the flag here resets it for the next delete.
                    if (isRemoveSucceed) {
                        isRemoveSucceed = false;
                    } else {
                        CustomToast.makeText(getActivity(), getResources().getString(R.string.disconnect_msg));
                    }
                    break;
            }
        }
    };
}
