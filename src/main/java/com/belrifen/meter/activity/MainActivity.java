/*
 * Shows the saved meter plugs from the shared static list Config.meters, with a connected count
 * and an all-plugs switch, and leads to search, app settings, per-meter screens and firmware
 * upgrade. Its Handler is published as Config.mainHandler, so other components can post refresh,
 * item-click, long-click and upgrade messages to it. Item messages act on Config.flagItem as the
 * selected list index. While the screen is resumed, the updateList runnable requests a BLE sync
 * every 10 seconds until it is removed when leaving to search, on destroy or on exit.
 */
package com.belrifen.meter.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.quarato.meterplug.R;
import com.belrifen.meter.actions.Config;
import com.belrifen.meter.adapter.MainListAdapter;
import com.belrifen.meter.base.BaseActivity;
import com.belrifen.meter.view.ActionSheetDialog;
import com.belrifen.meter.view.CustomDialog;
import com.belrifen.meter.view.CustomToast;

import java.util.HashSet;

/**
 * 程序主界面
 * 
 */
@SuppressLint({"NewApi", "HandlerLeak"})
public class MainActivity extends BaseActivity {

	private static final String TAG=MainActivity.class.getSimpleName();
	// Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
	private static final int REQUEST_ACCESS_COARSE_LOCATION = 1;
	private ImageView titleLeftIv;//标签左边按钮
	private ImageView titleRightIv;//标签右边按钮
	private TextView titleNameTv;//标题名称
	private TextView countTv;//当前状态下连接设备数量
	private CustomDialog.Builder builder;
	private ToggleButton mainSwitchTb;// 超级开关
	private ListView listview;// 设备列表
	private RelativeLayout allPlugsRl;// 超级开关区域
	private MainListAdapter listAdapter;
	private RelativeLayout findDevicesRl;//搜索区域
	// Written only by onRequestPermissionsResult.
	public boolean isLocalpermission = false;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_right:// 程序设置
			startActivity(AppSettingsActivity.class);
			break;
		// The switch's new checked state is applied to every connected meter, then the rows are
		// redrawn to show their changed isOn flags.
		case R.id.main_switch:// 超级开关
			eventMainSwitch(mainSwitchTb.isChecked());
			listAdapter.notifyDataSetChanged();
			break;
		case R.id.main_find_devices:// 搜索设备
			// Searching is allowed only while fewer than 10 meters are saved. The periodic sync is
			// stopped first because eventFindDevices finishes this screen.
			if (Config.meters.size() < 10) {
				handler.removeCallbacks(updateList);
				eventFindDevices();
			} else {
				CustomToast.makeText(MainActivity.this, getResources().getString(R.string.main_hint2));
			}
			break;
		}
	}

	/**
	 * Android M 权限
	 */
	private void checkBluetoothPermission(){
		// Runtime grants exist only from API 23. Earlier versions grant at install time, so
		// nothing is requested there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int hasBluetoothPermission = ContextCompat.checkSelfPermission(this,
					Manifest.permission.ACCESS_COARSE_LOCATION);
			if (hasBluetoothPermission != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},REQUEST_ACCESS_COARSE_LOCATION);
			}
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (requestCode) {
			case REQUEST_ACCESS_COARSE_LOCATION: {
				// A grant needs a non-empty result whose first entry is this permission. An empty
				// array, as from a cancelled request, falls to the denial branch.
				if (grantResults.length > 0 && permissions[0].equals(Manifest.permission.ACCESS_COARSE_LOCATION) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					isLocalpermission = true;
				} else {
					//程序没有定位权限
					if(!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						//获取权限失败且点击了不再允许
						Toast.makeText(this, getString(R.string.permission_address), Toast.LENGTH_SHORT).show();
					}
					isLocalpermission = false;
				}
				break;
			}
			default:
				break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The permission is checked again on every resume, so a denied grant is asked for again
		// when the user returns to this screen.
		checkBluetoothPermission();
		// Removing before posting keeps a single sync loop: the first sync runs 2 s after resume,
		// and then updateList reposts itself every 10 s.
		handler.removeCallbacks(updateList);
		handler.postDelayed(updateList, 2000);

		// A "saveLanguage" broadcast makes this screen reapply its language and finish.
		IntentFilter mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("saveLanguage");
		// 注册广播
		registerReceiver(broadcastReceiver, mIntentFilter);
		Config.newmeters.clear();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		//关闭广播
		unregisterReceiver(broadcastReceiver);
		handler.removeCallbacks(updateList);
	}
	
	/**
	 * 获取当前界面xml文件
	 */
	@Override
	protected void getLayout() {
		setContentView(R.layout.activity_main);
	}

	@Override
	protected void initViews() {
		titleLeftIv = (ImageView) findViewById(R.id.title_left);
		titleRightIv = (ImageView) findViewById(R.id.title_right);
		titleNameTv = (TextView) findViewById(R.id.title_name);
		countTv = (TextView) findViewById(R.id.main_count);
		mainSwitchTb = (ToggleButton) findViewById(R.id.main_switch);
		allPlugsRl = (RelativeLayout) findViewById(R.id.main_allpulugs_rl);
		findDevicesRl = (RelativeLayout) findViewById(R.id.main_find_devices);
		listview = (ListView) findViewById(R.id.main_listview);
	}

	@Override
	protected void initEvents() {
		titleRightIv.setOnClickListener(this);
		findDevicesRl.setOnClickListener(this);
		mainSwitchTb.setOnClickListener(this);
	}

	@Override
	protected void inits() {
		titleNameTv.setBackgroundResource(R.drawable.ic_belrifen_logo);
		titleLeftIv.setVisibility(View.INVISIBLE);
		// Publishing the handler lets other components post UPDATA_LIST and item messages here, so
		// it has to be set before any of them send one.
		Config.mainHandler = handler;
		//删除列表中的重复项
		todeleteRepeat();
		//初始化语言的时候调用
		initLanguage();
		// The adapter holds Config.meters itself, so later changes to that list appear after
		// notifyDataSetChanged.
		initList();
		initMainData();
	}
	

	/**
	 * 初始化列表数据适配器。
	 */
	private void initList() {
		listAdapter = new MainListAdapter(this, Config.meters, handler);
		listview.setAdapter(listAdapter);
		listview.setDivider(null);
	}

	/**
	 * 使用set去重，并且放到数组
	 */
	private void todeleteRepeat() {
		// Duplicates are judged by Config.meter's equals and hashCode. HashSet keeps no order, so
		// the list order may change.
		HashSet<Config.meter> set = new HashSet<>(Config.meters);
		Config.meters.clear();
		Config.meters.addAll(set);
	}

	/**
	 * 搜索设备的事件
	 */
	private void eventFindDevices() {
		// The BLE thread is told to drop its sync work and the cover handler to start scanning.
		// Then the search screen opens as a repeat search and this activity finishes.
		Config.bleThread.getHandler().sendEmptyMessage(Config.BLE_SYNC_REMOVE);
		Message msg = new Message();
		msg.what = Config.BLE_SCAN_START;
		msg.arg1 = 0;
		Config.coverHandler.sendMessage(msg);
		Bundle bundle = new Bundle();
		bundle.putBoolean("IsFirstSearching", false);
		startActivity(SearchingActivity.class, bundle);
		defaultFinish();
	}

	/**
	 * 绑定数据
	 */
	private void initMainData() {
		// clickcount counts meters that are not connected. switchflag stays true unless some
		// connected meter is off, so disconnected meters never uncheck the switch.
		int clickcount = 0;
		int connectedcount = 0;
		Boolean switchflag = true;
		
		for (int i = 0; i < Config.meters.size(); i++) {
			if (!Config.meters.get(i).isOn && Config.meters.get(i).connectionState == Config.CONNECTED) {
				switchflag = false;
			}
			if (Config.meters.get(i).connectionState != Config.CONNECTED) {
				clickcount++;
			}
		}
		// This also holds for an empty list (0 >= 0), so the switch is disabled when nothing is
		// saved. Example: 3 meters with 1 connected and on gives clickcount 2, an enabled and
		// checked switch, and "(1/3)".
		if (clickcount >= Config.meters.size()) {// 全部是灰色的
			mainSwitchTb.setBackgroundResource(R.drawable.ic_main_switch_notclick);
			mainSwitchTb.setEnabled(false);
		} else {
			mainSwitchTb.setBackgroundResource(R.drawable.main_switch_select);
			mainSwitchTb.setEnabled(true);
		}
		mainSwitchTb.setChecked(switchflag);
		for (int i = 0; i < Config.meters.size(); i++) {
			if (Config.meters.get(i).connectionState == Config.CONNECTED) {
				connectedcount += 1;
			}
		}
		countTv.setText(String.format("(%d/%d)", connectedcount, Config.meters.size()));
		// The all-plugs row appears only with two or more meters.
		if (Config.meters.size() < 2) {
			allPlugsRl.setVisibility(View.GONE);
		} else {
			allPlugsRl.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 发送超级开关消息
	 * 
	 * @param isOn
	 */
	private void eventMainSwitch(Boolean isOn) {
		for (int i = 0; i < Config.meters.size(); i++) {
			// The list index i is passed with each frame, and isOn is updated locally at the same
			// time.
			if (Config.meters.get(i).connectionState == Config.CONNECTED) {// 只有连接上才能操作
				Config.meters.get(i).isOn = isOn;
				byte[] value = new byte[10];
				value[0] = (byte) 0x0f;
				value[1] = (byte) 0x06;
				value[2] = (byte) 0x03;
				value[3] = (byte) ((0x000000ff) & 0);
				value[4] = (byte) ((isOn ? 1 : 0));
				value[5] = (byte) ((0x000000ff) & 0);
				value[6] = (byte) ((0x000000ff) & 0);
				value[7] = (byte) ((0x000000ff) & 0);
				value[8] = (byte) (0XFF);
				value[9] = (byte) (0XFF);
				// Checksum: start at 1 and add bytes 2 through 6 (length is 7, so j stops at 6).
				// Those bytes are 3, 0, on, 0, 0, so the sum is 4 when off and 5 when on, and it
				// is stored in byte 7.
				int verification = 0x01;
				int length = value.length - 3;
				for (int j = 2; j < length; j++) {
					verification += value[j];
				}
				value[7] = (byte) (verification & 0x000000ff);
				Config.sendMsg(null, Config.WRITE_BLE_DATA, i, value);
			}
		}
	}

	// 处理控件消息
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Recomputes the switch state and count, then redraws the rows.
			case Config.UPDATA_LIST:// 刷新页面
				initMainData();
				listAdapter.notifyDataSetChanged();
				break;
			// A long press opens a two-item sheet acting on Config.flagItem. The settings item
			// works only for a connected meter.
			case Config.LONGCLICKMAINITEM:// 设备菜单：设置、删除
				new ActionSheetDialog(MainActivity.this).builder().setCanceledOnTouchOutside(true)
						.setCancelable(true)
						.addSheetItem(getResources().getString(R.string.setting), ActionSheetDialog.SheetItemColor.Red,
								new ActionSheetDialog.OnSheetItemClickListener() {

									@Override
									public void onClick(int which) {
										if (Config.meters.get(Config.flagItem).connectionState == Config.CONNECTED) {
											startActivity(DeviceSettingsActivity.class);
										} else {
											CustomToast.makeText(MainActivity.this, getResources().getString(R.string.main_hint1));
										}
									}
								})
						.addSheetItem(getResources().getString(R.string.delete), ActionSheetDialog.SheetItemColor.Red,
								new ActionSheetDialog.OnSheetItemClickListener() {

									@Override
									public void onClick(int which) {
										// Order: close the meter's GATT, tell the BLE thread to
										// stop syncing, remove the meter and save the list, then
										// restart syncing and refresh the screen.
										if(Config.meters.get(Config.flagItem).mBluetoothGatt != null){
											Config.meters.get(Config.flagItem).mBluetoothGatt.disconnect();
											Config.meters.get(Config.flagItem).mBluetoothGatt.close();
										}
										Config.bleThread.getHandler().sendEmptyMessage(Config.BLE_SYNC_REMOVE);
										Config.meters.remove(Config.flagItem);
										Config.writeList();//存到手机
										Config.bleThread.getHandler().sendEmptyMessage(Config.BLE_SYNC);
										initMainData();
										listAdapter.notifyDataSetChanged();
									}
								}).show();
				break;
			case Config.CLICKMAINITEM:// item点击事件
				// The per-meter tab screen opens only for a connected meter. Otherwise a hint is
				// shown.
				if (Config.meters.get(Config.flagItem).connectionState == Config.CONNECTED) {
					startActivity(MyFragmentActivity.class);					
				}else{
					CustomToast.makeText(MainActivity.this, getResources().getString(R.string.main_hint1));
				}
				break;
			case Config.CMD_HINT_UPGRADE://弹出是否更新
				hintUpgrade(msg.arg1);
				break;
			case Config.UPDATA_FIRMWARE_HINT:// 弹出对话框
				// flagItem holds the chosen meter index by the time FirmwareUpdateActivity is
				// started from the confirm button.
				Config.flagItem = msg.arg1;
				builder = new CustomDialog.Builder(MainActivity.this);
				builder.setMessage(R.string.setting_hint3);
				builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						startActivity(FirmwareUpdateActivity.class);
					}
				});
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
				break;
			case Config.BLUETOOTHSERVICE:
				CustomToast.makeText(MainActivity.this, getResources().getString(R.string.main_hint4));
				break;
			}
		}
	};

	// Reposting itself makes this a repeating 10 s sync request. removeCallbacks in onClick,
	// onDestroy and the exit dialog stops it.
	Runnable updateList = new Runnable() {
		@Override
		public void run() {
			Config.sendMsg(null, Config.BLE_SYNC, null);
			handler.postDelayed(this, 10000);
		}
	};

	/**
	 * 监听回退键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed by returning true, so the activity closes only through the dialog's
		// confirm button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			builder = new CustomDialog.Builder(MainActivity.this);
			builder.setMessage(R.string.firmware_update_hint4);
			builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Bluetooth is turned off only when the app itself turned it on.
					if (Config.isAppOpenBle) {
						Config.bluetoothAdapter.disable();// 蓝牙不打开
					}
					Config.isAppOpenBle = false;
					handler.removeCallbacks(updateList);
					Config.bluetoothService = null;
					Config.bluetoothAdapter = null;
					//释放设备连线
					for(int i=0;i<Config.meters.size();i++){
						// Each open GATT is closed and marked disconnected before the shared lists
						// are cleared.
						if(Config.meters.get(i).mBluetoothGatt != null){
							Config.meters.get(i).mBluetoothGatt.close();
							Config.meters.get(i).mBluetoothGatt = null;
							Config.meters.get(i).connectionState = Config.DISCONNECTED;
						}
					}
					handler.removeCallbacks(updateList);
					Config.meters.clear();
					Config.newmeters.clear();
					defaultFinish();
				}
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * 广播修改
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("saveLanguage")) {
				initLanguage();
				defaultFinish();
			}
		}
	};
	CustomDialog.Builder dlg = null;
	// The dialog is built only once. While dlg is non-null, later calls show nothing. tag indexes
	// Config.meters for the title.
	private void hintUpgrade(final int tag){
		
		if (dlg == null) {
			dlg = new CustomDialog.Builder(MainActivity.this);
			dlg.setTitle(Config.meters.get(tag).name + " " + getString(R.string.update))
					.setMessage(getString(R.string.firmware_update));

			// Confirming does not start the upgrade directly. It posts UPDATA_FIRMWARE_HINT with the
			// same index, which stores it in flagItem and asks for a second confirmation.
			dlg.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// 开始升级
							Message msg = new Message();
							msg.arg1 = tag;
							msg.what = Config.UPDATA_FIRMWARE_HINT;
							handler.sendMessage(msg);
							dialog.dismiss();
						}
					});
			dlg.setNegativeButton(getString(R.string.cancel), null);
			dlg.create().show();
		}
	}
}
