/*
 * Shows a searching screen with an animated pointer, scatters one plug icon per found meter after
 * 3.5 seconds, and moves on to MainActivity after 5 seconds. onResume starts the animation and
 * queues three delayed jobs on handler; onPause removes all three, and the back paths remove the
 * icon and switch jobs, so leaving early cancels the switch. Shared state lives in Config: meters
 * and newmeters supply the icon counts, isFirstSearch records the launch mode, and the Bluetooth
 * fields are reset when the first search is left with back.
 */
package com.belrifen.meter.activity;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quarato.meterplug.R;
import com.belrifen.meter.actions.Config;
import com.belrifen.meter.base.BaseActivity;
import com.belrifen.meter.utils.DensityUtil;
import com.belrifen.meter.utils.StaticUtil;

@SuppressLint("HandlerLeak")
public class SearchingActivity extends BaseActivity {
	private static final String TAG = "SearchingActivity";
	private static final int START_SEARCH_DELAY_MILLIS = 3500;//延迟3500ms后在界面上显示搜索到的插座
	private static final int SPLASH_DELAY_MILLIS_START_BLETHREAD = 5000;
	private static final int GO_MAINACTIVITY = 1;

	private ImageView titleLeftIv;
	private ImageView titleRightIv;
	private TextView titleNameTv;
	private RelativeLayout titleParentRl;
	private RelativeLayout searchingRl;
	private ImageView searchingPointerIv;
	private float mDensity;

	private Bitmap bitmap;
	private ViewGroup.LayoutParams layoutParams;
	private int searchnum;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left:
			startActivity(MainActivity.class);
			defaultFinish();
			// updateList is not removed here; onPause, which follows finishing, removes it with
			// the others.
			handler.removeCallbacks(drawIconsRun);
			handler.removeMessages(GO_MAINACTIVITY);
			break;
		default:
			break;
		}
	}

	/**
	 * Only GO_MAINACTIVITY is handled. updateList was posted after it with the same 5 s delay, so
	 * it is still queued behind this message, and removing it leaves the BLE_SYNC sent here as the
	 * only one.
	 */
	public Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			switch(msg.what){
				case GO_MAINACTIVITY: 
					startActivity(MainActivity.class);
					defaultFinish();
					StaticUtil.enterAnimation(SearchingActivity.this);
					handler.removeCallbacks(drawIconsRun);
					handler.removeCallbacks(updateList);
					Config.sendMsg(null, Config.BLE_SYNC, null);
				break;
			}
		}
	};
	
	Runnable drawIconsRun = new Runnable() {
		@Override
		public void run() {
			drawPlugIcons();
		}
		
	};
	/**
	 * Read from the IsFirstSearching extra, true when absent; on the first search the back icon is
	 * hidden and the back key finishes without opening MainActivity.
	 */
	private Boolean isFirstSearching;
	
	@Override
	protected void getLayout() {
		setContentView(R.layout.activity_searching);
	}

	@Override
	protected void initViews() {
		mDensity = getResources().getDisplayMetrics().density;
		titleLeftIv = (ImageView) findViewById(R.id.title_left);
		titleRightIv = (ImageView) findViewById(R.id.title_right);
		titleNameTv = (TextView) findViewById(R.id.title_name);
		titleParentRl = (RelativeLayout) findViewById(R.id.title_parent);
		searchingRl = (RelativeLayout) findViewById(R.id.searchingRl);
		searchingPointerIv = (ImageView) findViewById(R.id.scearching_pointer);
	}

	@Override
	protected void initEvents() {
		titleLeftIv.setOnClickListener(this);
	}

	@Override
	protected void inits() {
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		titleNameTv.setText(R.string.searching);
		titleRightIv.setVisibility(View.INVISIBLE);
		titleLeftIv.setImageResource(R.drawable.title_back_select);
		initLanguage();
		//判断是否是首界面
		isFirstSearching = getIntent().getBooleanExtra("IsFirstSearching", true);
		if (isFirstSearching) {
			titleLeftIv.setVisibility(View.INVISIBLE);
			Config.isFirstSearch = true;
			// The count is taken once here. drawPlugIcons draws this many icons even if more
			// meters arrive before it runs.
			searchnum=Config.meters.size();//首界面搜索到的插座个数		
		}else {
			Config.isFirstSearch = false;
		}
		
		imgRotate();
		handler.postDelayed(drawIconsRun,START_SEARCH_DELAY_MILLIS);//3.5秒之后显示搜索结果
		// Timeline from each resume: icons at 3.5 s, then at 5 s the switch to MainActivity with
		// message BLE_SYNC (onPause drops what is still pending).
		handler.sendEmptyMessageDelayed(GO_MAINACTIVITY, SPLASH_DELAY_MILLIS_START_BLETHREAD);//5秒之后跳转到mainActivity
		handler.postDelayed(updateList, SPLASH_DELAY_MILLIS_START_BLETHREAD);	
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		handler.removeCallbacks(drawIconsRun);
		handler.removeMessages(GO_MAINACTIVITY);
		handler.removeCallbacks(updateList);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Config.newmeters.clear();
	}
	
	/**
	 * Copies ic_search at scale 1 into the pointer view and attaches the searching animation with
	 * a linear interpolator, so the animation runs at constant speed.
	 */
	private void imgRotate() {
		bitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_search);
		layoutParams = searchingRl.getLayoutParams();

		Matrix matrix = new Matrix();
		matrix.setScale(1, 1);
		Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0,
				bitmap.getWidth(), bitmap.getHeight(), matrix, false);
		searchingPointerIv.setImageBitmap(newBitmap);

		Animation searchingAnimation = AnimationUtils.loadAnimation(this,
				R.anim.searching);
		searchingPointerIv.setAnimation(searchingAnimation);
		LinearInterpolator lin = new LinearInterpolator();
		searchingAnimation.setInterpolator(lin);
	}
	
	/**
	 * On the first search the icon count is searchnum taken at resume; otherwise it is the size of
	 * Config.newmeters at the moment this runs.
	 */
	private void drawPlugIcons() {
		if (isFirstSearching) {
			Log.e(TAG, "Config.meters.size====="+ Config.meters.size());
			Log.e(TAG, "searchnum====="+ searchnum);
			for(int i = 0; i < searchnum; i ++){//首界面上更新界面
				addPlugIcon();
			}
			Log.e(TAG, "this is first update---- ");
			Log.e(TAG, "Config.newmeters.size()="+Config.newmeters.size());
		}else{
			for(int i = 0; i < Config.newmeters.size(); i ++){
				addPlugIcon();
		  }
			Log.e(TAG, "this is no first update---- ");
			Log.e(TAG, "Config.newmeters.size()="+Config.newmeters.size());
		}
	}
	
	/**
	 * Each icon is a square whose sides are DensityUtil.px2dip of 300, placed at a random margin.
	 * For an area 1000 wide and an icon 150 wide, leftMargin falls in [10, 850), so the icon's
	 * right edge stays inside the area.
	 */
	private void addPlugIcon(){
		ImageView iv = new ImageView(this);
		iv.setImageResource(R.drawable.ic_scanplug);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				DensityUtil.px2dip(
						getApplicationContext(), 300), DensityUtil.px2dip(
								getApplicationContext(), 300));
		// Math.random() is in [0, 1), so the icon falls at least 10 px inside the search area.
		params.leftMargin = (int) ((Math.random() * (searchingRl.getWidth() - params.width - 10))+10);
		params.topMargin = (int) ((Math.random() * (searchingRl.getHeight() - params.height - 10))+10);
		
		
		searchingRl.addView(iv, params);
		Log.e("parmas", "width=" +params.leftMargin);
		Log.e("parmas", "height=" +params.topMargin);
	}
	
	/**
	 * Sends BLE_SYNC through Config.sendMsg; onResume queues it for the same moment as
	 * GO_MAINACTIVITY.
	 */
	Runnable updateList = new Runnable() {
		@Override
		public void run() {
			Config.sendMsg(null, Config.BLE_SYNC, null);
		}
	};

	/**
	 * Back is consumed by returning true. On the first search it disables the adapter only when
	 * Config.isAppOpenBle is set, drops the service and the found meters, and finishes without
	 * MainActivity; otherwise it returns to MainActivity. Other keys get the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {// 如果点击的是后退键
			if (isFirstSearching) {
				if (Config.isAppOpenBle) {
					Config.bluetoothAdapter.disable();
				}
				Config.isAppOpenBle = false;
				Config.bluetoothService = null;
				defaultFinish();
				Config.meters.clear();
			}else {
				startActivity(MainActivity.class);
				defaultFinish();
			}
			handler.removeCallbacks(drawIconsRun);
			handler.removeMessages(GO_MAINACTIVITY);
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}


}
