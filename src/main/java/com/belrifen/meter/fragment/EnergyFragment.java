/*
 * Shows a meter's energy readings as an hourly (24 h), weekly (7 day) or monthly (30 day) bar
 * chart, either as energy or as cost. Selecting a range sends a request through Config.sendMsg,
 * and the reply returns through the handler to analyEnergy. analyEnergy decodes the bytes into the
 * dayHour, weekDay and monthDay arrays and their totals. The radio buttons and the energy/cost
 * labels then redraw from these stored arrays. isOnclickEnergy and the two first-fetch flags are
 * shared by all of these paths and pick between fetching and reusing data, and between energy and
 * cost display.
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
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.quarato.meterplug.R;
import com.belrifen.meter.actions.Config;
import com.belrifen.meter.utils.StaticUtil;
import com.belrifen.meter.view.EnergyBarChartView;

import java.util.Arrays;
import java.util.Calendar;

@SuppressLint({ "HandlerLeak", "NewApi" })
public class EnergyFragment extends Fragment implements View.OnClickListener,CompoundButton.OnCheckedChangeListener{
	private static final String TAG = "EnergyFragment";
	/* 月数据  */
	private float[] monthDay=new float[30];
	/* 周数据 */
	private float[] weekDay=new float[7];
	/* 日数据 */ 
	private float[] dayHour=new float[24];
	/* title左边图标 */ 
	private ImageView titleLeftIv;
	/* title右边图标 */
	private ImageView titleRightIv;
	/* title标签名 */ 
	private TextView titleNameTv;
	/* title图标 */ 
	private ImageView titleImageIv;
	/* 日\周\月按钮组 */ 
	private RadioGroup groupRg;
	/* 日按钮 */ 
	private RadioButton dayRb;
	/* 周按钮 */ 
	private RadioButton weekRb;
	/* 月按钮 */ 
	private RadioButton monthRb;
	/* 能源字体 */ 
	private TextView energyTv;
	/* 能源字体下划线 */ 
	private View energyV;
	/* 费用字体 */ 
	private TextView costTv;
	/* 费用字体下划线 */ 
	private View costV;
	/* 符号 */ 
	private TextView symbolTv;
	/* 数值 */ 
	private TextView numTv;
	/* 千瓦时 */ 
	private TextView kwhTv;
	/* 图表view   */
	private EnergyBarChartView chartView;
	/* 数据日期   */
	private TextView dateTv;
	/* 电力单价   */
	private TextView priceTv;
	/* 单位电价   */
	private TextView unitPriceTv;
	/* 数据的总值   */
	private float totalMonth=0;
	// Sums of the raw readings in the matching array. They are divided by 1000 for kWh display and
	// for cost.
	private float totalDay;
	private float totalWeek;
	/* 是否第一次获取数据   */
	private Boolean isFirstGetEnergyDay=true;
	// A single flag covers both week and month, because week values are the last 7 entries of the
	// month reply.
	private Boolean isFirstGetEnergyMonth=true;
	/* 是否点击能源 */
	private Boolean isOnclickEnergy=true;
	// Horizontal scroller that holds chartView. Its width is compared with the chart's measured
	// width in scrollToBottom.
	private HorizontalScrollView scrollView;
	// Runs on the thread that created the fragment. inits() publishes this handler as
	// Config.energyHandler so device replies reach it.
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case Config.BLE_GET_ENERGY:
				// The reply bytes come in the bundle under "DATA"; analyEnergy stores them and may
				// update the text before the redraw.
				analyEnergy(msg.getData().getByteArray("DATA"));
				chartView.invalidate();
				break;
			}
		};
	};
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view =inflater.inflate(R.layout.fragment_energy, container,false);
		initViews(view);
		initEvents();
		// Must come after initViews and initEvents. inits() checks the day button, which fires
		// onCheckedChanged and so the first day request, using the views and listeners set up
		// here.
		inits();
		return view;
	}
	// Handles the back icon and the energy/cost switch. The switch re-renders whichever range is
	// checked from the stored arrays, without a new request.
	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		ViewGroup.LayoutParams layoutParams = chartView.getLayoutParams();
		Calendar cal = Calendar.getInstance();
		Calendar calnow = Calendar.getInstance();
		switch (v.getId()) {
		case R.id.fragment_title_left:
			getActivity().finish();
			// finish() runs first and the exit animation is applied after it.
			StaticUtil.exitAnimation(getActivity());
			break;
		case R.id.energy_energytext_tv:
			isOnclickEnergy=true;
			energyTv.setTextColor(getResources().getColor(R.color.red_button_normal));
			energyV.setVisibility(View.VISIBLE);
			costTv.setTextColor(getResources().getColor(R.color.redcolor40));
			costV.setVisibility(View.INVISIBLE);
			kwhTv.setVisibility(View.VISIBLE);
			symbolTv.setVisibility(View.INVISIBLE);
			priceTv.setVisibility(View.INVISIBLE);
			unitPriceTv.setVisibility(View.INVISIBLE);
			if(dayRb.isChecked()){
				// isKwh also sets the unit label. If any hour is at least 1000 the total is shown
				// divided by 1000, e.g. readings 200 and 1500 give 1700 and show "1.70" with the
				// kWh label.
				numTv.setText(isKwh(dayHour)?String.format("%.2f",totalDay/1000):String.format("%.2f",totalDay));
				// Widths are fixed so each range gets the same per-bucket space: 3600 / 24 = 150
				// per hour.
				layoutParams.width = 3600;  
				chartView.requestLayout();
				// Going back 23 hours makes the label cover 24 hourly buckets ending at the
				// current hour. At 14:xx on 03-10 it reads 03-09 15:00 to 03-10 14:00.
				cal.add(Calendar.HOUR_OF_DAY, -23);
				dateTv.setText(String.format("%02d-%02d %02d:00  "+getResources().getString(R.string.to)+"  %02d-%02d %02d:00",
						cal.get(Calendar.MONTH)+1,cal.get(Calendar.DAY_OF_MONTH),cal.get(Calendar.HOUR_OF_DAY),
						calnow.get(Calendar.MONTH)+1,calnow.get(Calendar.DAY_OF_MONTH),calnow.get(Calendar.HOUR_OF_DAY)));
				chartView.setCount(dayHour,false,isKwh(dayHour));
				chartView.setDate("day");
				chartView.invalidate();
			}else if(weekRb.isChecked()){
				numTv.setText(isKwh(weekDay)?String.format("%.2f",totalWeek/1000):String.format("%.2f",totalWeek));
				// Integer arithmetic: 3600/24 = 150, times 7 = 1050, keeping 150 per day bar.
				layoutParams.width = 3600/24*7;  
				chartView.requestLayout();
				cal.add(Calendar.DAY_OF_MONTH, -6);
				dateTv.setText(String.format("%02d-%02d  "+getResources().getString(R.string.to)+"  %02d-%02d",
						cal.get(Calendar.MONTH)+1,
						cal.get(Calendar.DAY_OF_MONTH),
						calnow.get(Calendar.MONTH)+1,
						calnow.get(Calendar.DAY_OF_MONTH)));
				chartView.setCount(weekDay,false,isKwh(weekDay));
				chartView.setDate("week");
				chartView.requestLayout();
				chartView.invalidate();
			}else if(monthRb.isChecked()){
				numTv.setText(isKwh(monthDay)?String.format("%.2f",totalMonth/1000):String.format("%.2f",totalMonth));
				// 150 per bar times 30 days gives 4500.
				layoutParams.width = 3600/24*30;
				chartView.requestLayout();
				// Going back 29 days gives a 30-day inclusive span, matching the 30 monthDay
				// entries.
				cal.add(Calendar.DAY_OF_MONTH, -29);
				dateTv.setText(String.format("%02d-%02d  "+getResources().getString(R.string.to)+"  %02d-%02d",
						cal.get(Calendar.MONTH)+1,
						cal.get(Calendar.DAY_OF_MONTH),
						calnow.get(Calendar.MONTH)+1,
						calnow.get(Calendar.DAY_OF_MONTH)));
				chartView.setCount(monthDay,false,isKwh(monthDay));
				chartView.setDate("month");
				chartView.invalidate();
			}
			break;

		case R.id.energy_costtext_tv:
			isOnclickEnergy=false;
			energyTv.setTextColor(getResources().getColor(R.color.redcolor40));
			energyV.setVisibility(View.INVISIBLE);
			costTv.setTextColor(getResources().getColor(R.color.red_button_normal));
			costV.setVisibility(View.VISIBLE);
			kwhTv.setVisibility(View.INVISIBLE);
			symbolTv.setVisibility(View.VISIBLE);
			priceTv.setVisibility(View.VISIBLE);
			unitPriceTv.setVisibility(View.VISIBLE);
			// The currency symbol depends on Config.flaglanguageItem. It is set before the
			// branches so the unit-price line below can reuse it.
			symbolTv.setText(StaticUtil.getSymbol(Config.flaglanguageItem));
			if(dayRb.isChecked()){
				// Cost always treats the total as Wh: total / 1000 × unit price. Float.parseFloat
				// throws NumberFormatException if the stored price string is not a number.
				numTv.setText(String.format("%.2f",totalDay/1000*Float.parseFloat(Config.perElectricityPrice)));
				layoutParams.width = 3600;  
				chartView.requestLayout();
				cal.add(Calendar.HOUR_OF_DAY, -23);
				dateTv.setText(String.format("%02d-%02d %02d:00  "+getResources().getString(R.string.to)+"  %02d-%02d %02d:00",
						cal.get(Calendar.MONTH)+1,cal.get(Calendar.DAY_OF_MONTH),cal.get(Calendar.HOUR_OF_DAY),
						calnow.get(Calendar.MONTH)+1,calnow.get(Calendar.DAY_OF_MONTH),calnow.get(Calendar.HOUR_OF_DAY)));
				chartView.setCount(dayHour,true,isKwh(dayHour));
				chartView.setDate("day");
				chartView.invalidate();
			}else if(weekRb.isChecked()){
				numTv.setText(String.format("%.2f",totalWeek/1000*Float.parseFloat(Config.perElectricityPrice)));
				layoutParams.width = 3600/24*7; 
				chartView.requestLayout();
				cal.add(Calendar.DAY_OF_MONTH, -6);
				dateTv.setText(String.format("%02d-%02d  "+getResources().getString(R.string.to)+"  %02d-%02d",
						cal.get(Calendar.MONTH)+1,cal.get(Calendar.DAY_OF_MONTH),
						calnow.get(Calendar.MONTH)+1,calnow.get(Calendar.DAY_OF_MONTH)));
				chartView.setCount(weekDay,true,isKwh(weekDay));
				chartView.setDate("week");
				chartView.requestLayout();
				chartView.invalidate();
			}else if(monthRb.isChecked()){
				numTv.setText(String.format("%.2f",totalMonth/1000*Float.parseFloat(Config.perElectricityPrice)));
				layoutParams.width = 3600/24*30;
				chartView.requestLayout();
				cal.add(Calendar.DAY_OF_MONTH, -29);
				dateTv.setText(String.format("%02d-%02d  "+getResources().getString(R.string.to)+"  %02d-%02d",
						cal.get(Calendar.MONTH)+1,cal.get(Calendar.DAY_OF_MONTH),
						calnow.get(Calendar.MONTH)+1,calnow.get(Calendar.DAY_OF_MONTH)));
				chartView.setCount(monthDay,true,isKwh(monthDay));
				chartView.setDate("month");
				chartView.invalidate();
			}
			// Shows the unit price prefixed by the symbol, e.g. "$0.15".
			unitPriceTv.setText(String.format("%s%.2f", symbolTv.getText(),Float.parseFloat(Config.perElectricityPrice)));
			break;
		}
	}
	
	// Called for both the button losing and the button gaining the check. Only the scroll reset
	// runs on uncheck; the rest runs for the newly checked range.
	@Override
	public void onCheckedChanged(CompoundButton v, boolean isChecked) {
		ViewGroup.LayoutParams layoutParams = chartView.getLayoutParams();
		Calendar cal = Calendar.getInstance();
		Calendar calnow = Calendar.getInstance();
		switch (v.getId()) {
		case R.id.energy_day_rb:
			// Scrolls to the right end, so the newest bars are visible after the width change.
			scrollToBottom(scrollView,chartView);
			if(isChecked){
				// Until a day reply has been parsed, each selection sends a new request. The
				// totals text is then left for analyEnergy to fill when the reply arrives.
				if(isFirstGetEnergyDay){
					this.getEnergy("day");
				}else{
					if(isOnclickEnergy){
						numTv.setText(isKwh(dayHour)?String.format("%.2f",totalDay/1000):String.format("%.2f",totalDay));
					}else{
						numTv.setText(String.format("%.2f",totalDay/1000*Float.parseFloat(Config.perElectricityPrice)));
					}
				}
				layoutParams.width = 3600;  
				chartView.requestLayout();
				cal.add(Calendar.HOUR_OF_DAY, -23);
				dateTv.setText(String.format("%02d-%02d %02d:00  "+getResources().getString(R.string.to)+"  %02d-%02d %02d:00",
						cal.get(Calendar.MONTH)+1,cal.get(Calendar.DAY_OF_MONTH),cal.get(Calendar.HOUR_OF_DAY),
						calnow.get(Calendar.MONTH)+1,calnow.get(Calendar.DAY_OF_MONTH),calnow.get(Calendar.HOUR_OF_DAY)));
				if(isOnclickEnergy){
					chartView.setCount(dayHour,false,isKwh(dayHour));
				}else{
					chartView.setCount(dayHour,true,isKwh(dayHour));
				}
				chartView.setDate("day");
				chartView.invalidate();
			}
			break;
		case R.id.energy_week_rb:
			scrollToBottom(scrollView,chartView);
			if(isChecked){
				// Week data is taken from the month reply, so the week button requests "month".
				if(isFirstGetEnergyMonth){
					this.getEnergy("month");
				}else{
					if(isOnclickEnergy){
						numTv.setText(isKwh(weekDay)?String.format("%.2f",totalWeek/1000):String.format("%.2f",totalWeek));
					}else{
						numTv.setText(String.format("%.2f",totalWeek/1000*Float.parseFloat(Config.perElectricityPrice)));
					}
				}
				layoutParams.width = 3600/24*7;  
				chartView.requestLayout();
				cal.add(Calendar.DAY_OF_MONTH, -6);
				dateTv.setText(String.format("%02d-%02d  "+getResources().getString(R.string.to)+"  %02d-%02d",
						cal.get(Calendar.MONTH)+1,
						cal.get(Calendar.DAY_OF_MONTH),
						calnow.get(Calendar.MONTH)+1,
						calnow.get(Calendar.DAY_OF_MONTH)));
				if(isOnclickEnergy){
					chartView.setCount(weekDay,false,isKwh(weekDay));
				}else{
					chartView.setCount(weekDay,true,isKwh(weekDay));
				}
				chartView.setDate("week");
				chartView.requestLayout();
				chartView.invalidate();
			}
			break;
		case R.id.energy_month_rb:
			scrollToBottom(scrollView,chartView);
			if(isChecked){
				if(isFirstGetEnergyMonth){
					this.getEnergy("month");
				}else{
					if(isOnclickEnergy){
						numTv.setText(isKwh(monthDay)?String.format("%.2f",totalMonth/1000):String.format("%.2f",totalMonth));
					}else{
						numTv.setText(String.format("%.2f",totalMonth/1000*Float.parseFloat(Config.perElectricityPrice)));
					}
				}
				layoutParams.width = 3600/24*30;
				chartView.requestLayout();
				cal.add(Calendar.DAY_OF_MONTH, -29);
				dateTv.setText(String.format("%02d-%02d  "+getResources().getString(R.string.to)+"  %02d-%02d",
						cal.get(Calendar.MONTH)+1,
						cal.get(Calendar.DAY_OF_MONTH),
						calnow.get(Calendar.MONTH)+1,
						calnow.get(Calendar.DAY_OF_MONTH)));
				if(isOnclickEnergy){
					chartView.setCount(monthDay,false,isKwh(monthDay));
				}else{
					chartView.setCount(monthDay,true,isKwh(monthDay));
				}
				chartView.setDate("month");
				chartView.invalidate();
			}
			break;
		}
	}
	/**
	 * 初始化标题和默认选中项
	 */
	private void inits() {
		// Config.flagItem indexes the selected meter in Config.meters; its name becomes the title.
		titleNameTv.setText(Config.meters.get(Config.flagItem).name);
		titleRightIv.setVisibility(View.INVISIBLE);
		// Stores this handler in Config.energyHandler. Replies are handled in handleMessage with
		// what BLE_GET_ENERGY.
		Config.energyHandler=handler;
		
		// The white icon is found by name as the meter's iconName plus "_white", in the drawable
		// resources.
		int resId = StaticUtil.getIdByName(getActivity(),"drawable",Config.meters.get(Config.flagItem).iconName+"_white");
		titleImageIv.setImageResource(resId);
		costTv.setTextColor(getResources().getColor(R.color.redcolor40));
		costV.setVisibility(View.INVISIBLE);
		// Checking the day button triggers onCheckedChanged, which starts the first data request.
		groupRg.check(R.id.energy_day_rb);
	}
	/**
	 * 给控件添加事件
	*/
	private void initEvents() {
		// The fragment itself is the listener for all of these, and onClick and onCheckedChanged
		// branch on the view id.
		titleLeftIv.setOnClickListener(this);
		energyTv.setOnClickListener(this);
		costTv.setOnClickListener(this);
		dayRb.setOnCheckedChangeListener(this);
		weekRb.setOnCheckedChangeListener(this);
		monthRb.setOnCheckedChangeListener(this);
	}
	/**
	 * 初始化控件
	 * @param view
	*/
	private void initViews(View view) {
		titleLeftIv=(ImageView) view.findViewById(R.id.fragment_title_left);
		titleRightIv=(ImageView) view.findViewById(R.id.fragment_title_right);
		titleNameTv=(TextView) view.findViewById(R.id.fragment_title_name);
		titleImageIv=(ImageView) view.findViewById(R.id.fragment_title_image);
		groupRg=(RadioGroup) view.findViewById(R.id.energy_date_rg);
		dayRb=(RadioButton) view.findViewById(R.id.energy_day_rb);
		weekRb=(RadioButton) view.findViewById(R.id.energy_week_rb);
		monthRb=(RadioButton) view.findViewById(R.id.energy_month_rb);
		energyTv=(TextView) view.findViewById(R.id.energy_energytext_tv);
		energyV=view.findViewById(R.id.energy_energytext_view);
		costTv=(TextView) view.findViewById(R.id.energy_costtext_tv);
		costV=view.findViewById(R.id.energy_costtext_view);
		symbolTv=(TextView) view.findViewById(R.id.energy_sign_tv);
		numTv=(TextView) view.findViewById(R.id.energy_num_tv);
		kwhTv=(TextView) view.findViewById(R.id.energy_kwh_tv);
		chartView=(EnergyBarChartView) view.findViewById(R.id.energy_chartview);
		dateTv=(TextView) view.findViewById(R.id.energy_date);
		priceTv=(TextView) view.findViewById(R.id.energy_price_tv);
		unitPriceTv=(TextView) view.findViewById(R.id.energy_unit_price_tv);
		scrollView=(HorizontalScrollView) view.findViewById(R.id.energy_chartview_Sv);
	}
	/**
	 * 获得电量数据
	 * @param dateType
	*/
	private void getEnergy(String dateType){
		// Builds a 9-byte request. Only bytes 2 and 6 differ between types, each raised by one for
		// "month"; any other type keeps the day values.
		byte[] datas = new byte[9];
		datas[0] = 0xf;
		datas[1] = 5;
		datas[2] = 0xa;
		datas[3] = datas[4]=datas[5] = 0;
		datas[6] = 0xb;
		datas[7] = datas[8] = -1;
		if(dateType.equals("month")){
			datas[2] = 0xa+1;
			datas[6] = 0xb+1;
		}else if(dateType.equals("day")){
			datas[2] = 0xa;
			datas[6] = 0xb;
		}
		// The request is passed with this fragment's handler and the selected meter index, and the
		// reply arrives later in handleMessage.
		Config.sendMsg(handler, Config.WRITE_BLE_DATA, Config.flagItem, datas);
	}
	/**
	 * 解析电量数据
	 * @param data
	*/
	private void analyEnergy(byte[] data) {
		// Byte 2 of the reply selects the layout: 10 holds 24 two-byte hourly values from offset
		// 4, 11 holds 30 four-byte daily values from offset 4. Any other value is ignored.
		switch (data[2]) {
		case 10:
			for( int i=0;i<24;i++){
				float Day=0;
				// A pair of 0xff bytes marks an hour with no reading, which is stored as 0.
				if((data[4+i*2]&0xff)==0xff&&(data[4+i*2+1]&0xff)==0xff){
					Day=0;
				}else{
					// Big-endian 16-bit value, e.g. bytes 0x01, 0x2C give 1×256 + 44 = 300.
					Day=((short)(data[4+i*2]&0xff)*256)+(short)(data[4+i*2+1]&0xff);
				}
				dayHour[i]=Day;
			}
			totalDay=0;
			for( int j=0;j<dayHour.length;j++){
				totalDay=totalDay+dayHour[j];
			}
			// The array is always stored, but the text and chart change only if the day range is
			// still selected, using the current energy/cost mode.
			if(dayRb.isChecked()){
				if(isOnclickEnergy){
					numTv.setText(isKwh(dayHour)?String.format("%.2f",totalDay/1000):String.format("%.2f",totalDay));
					chartView.setCount(dayHour,false,isKwh(dayHour));
				}else{
					numTv.setText(String.format("%.2f",totalDay/1000*Float.parseFloat(Config.perElectricityPrice)));
					chartView.setCount(dayHour,true,isKwh(dayHour));
				}
				chartView.invalidate();
			}
			// Cleared only here, so later day selections reuse dayHour instead of asking again.
			isFirstGetEnergyDay=false;
			break;
		case 11:
			for( int i=0;i<30;i++){
				float Month=0;
				// A day counts as empty when its first two bytes are both 0xff.
				if((data[4+i*4]&0xff)==0xff&&(data[5+i*4]&0xff)==0xff){
					Month=0;
				}else{
					// 四字节大端数值
					Month=((data[4+i*4]&0xff)*16777216)+((data[5+i*4]&0xff)*65536)+
							((data[6+i*4]&0xff)*256)+(data[7+i*4]&0xff);
				}
				monthDay[i]=Month;
			}
			totalMonth=0;
			for( int i=0;i<30;i++){
				totalMonth=totalMonth+monthDay[i];
			}
			// The week is the last 7 of the 30 days (indices 23–29), so it follows each month
			// reply and stays in step with it.
			weekDay=Arrays.copyOfRange(monthDay,23,30);
			totalWeek=0;
			for(float x:weekDay){
				totalWeek=totalWeek+x;
			}
				// One month reply serves both ranges, and only the one currently checked is
				// redrawn.
				if(weekRb.isChecked()){
					if(isOnclickEnergy){
						numTv.setText(isKwh(weekDay)?String.format("%.2f",totalWeek/1000):String.format("%.2f",totalWeek));
						chartView.setCount(weekDay,false,isKwh(weekDay));
					}else{
						numTv.setText(String.format("%.2f",totalWeek/1000*Float.parseFloat(Config.perElectricityPrice)));
						chartView.setCount(weekDay,true,isKwh(weekDay));
					}
					chartView.invalidate();
				}else if(monthRb.isChecked()){
					if(isOnclickEnergy){
						numTv.setText(isKwh(monthDay)?String.format("%.2f",totalMonth/1000):String.format("%.2f",totalMonth));
						chartView.setCount(monthDay,false,isKwh(monthDay));
					}else{
						numTv.setText(String.format("%.2f",totalMonth/1000*Float.parseFloat(Config.perElectricityPrice)));
						chartView.setCount(monthDay,true,isKwh(monthDay));
					}
					chartView.invalidate();
				}
			// After this, week and month selections reuse the stored arrays.
			isFirstGetEnergyMonth=false;
			break;
		}
	}
	/**
	 * 判断是kwh还是wh，并设置单位文字
	 */
	private boolean isKwh(float[] list){
		// Returns on the first value of 1000 or more. Before returning it sets kwhTv to the kWh or
		// Wh label, so each call also changes the visible unit.
		for(int i=0;i<list.length;i++){
			if(list[i]>=1000){
				kwhTv.setText(R.string.kwh);
				return true;
			}
		}
		kwhTv.setText(R.string.wh);
		return false;
	}
	// Posts the work so it runs after the pending layout pass, when the chart's new measured width
	// is known. It scrolls horizontally despite the name.
	public static void scrollToBottom(final View scroll, final View inner) {  
		  Handler mHandler = new Handler();
	        mHandler.post(new Runnable() {  
	            public void run() {  
	                if (scroll == null || inner == null) {  
	                    return;  
	                }  
	                // Offset to show the right edge, e.g. chart 4500 wide in a 1080-wide scroller
	                // gives scrollTo(3420, 0). It is clamped to 0 when the chart is narrower.
	                int offset = inner.getMeasuredWidth() - scroll.getWidth();  
	                if (offset < 0) {  
	                    offset = 0;  
	                }  
	                scroll.scrollTo(offset, 0);  
	            }  
	        });
    }  
}
