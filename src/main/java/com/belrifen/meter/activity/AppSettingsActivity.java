/*
 * Settings screen that shows the language name and the electricity price, and opens the language,
 * help, about and share screens. The price is edited in a dialog with two NumberPickers, a whole
 * part from 0 to 9 and hundredths from 00 to 99. It is saved to preferences as text such as
 * "1.05". A scroll listener on both pickers keeps the pair from resting at 0.00. The screen closes
 * itself when a "saveLanguage" broadcast arrives while its receiver is registered.
 */
package com.belrifen.meter.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.NumberPicker.OnScrollListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quarato.meterplug.R;
import com.belrifen.meter.actions.Config;
import com.belrifen.meter.base.BaseActivity;
import com.belrifen.meter.utils.SharedPreferencesUtil;
import com.belrifen.meter.utils.StaticUtil;
import com.belrifen.meter.view.CustomDialog;

/**
 * 应用设置页面
 * 
 *
 */
public class AppSettingsActivity extends BaseActivity implements
		OnScrollListener {
	
	private ImageView titleLeftIv;
	private ImageView titleRightIv;
	private TextView titleNameTv;

	private TextView languageTv;
	private RelativeLayout languageRl;
	
	private TextView priceTv;
	private RelativeLayout priceRl;
	
	private RelativeLayout helpRl;
	
	private RelativeLayout aboutRl;
	
	private RelativeLayout showRl;

	/**
	 * Finishes this screen on a "saveLanguage" broadcast. It is registered in onResume and
	 * unregistered in onDestroy.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("saveLanguage")) {
				defaultFinish();
			}
		}
	};
	
	private CustomDialog.Builder builder;
	private NumberPicker priceIntegerNp;
	private NumberPicker priceFractionNp;
	/**
	 * The current price, split in two. It is seeded by parsing in inits, replaced when the dialog
	 * is confirmed, and used to preset the pickers each time eventPrice runs.
	 */
	private int priceInteger;
	private int priceFraction;
	
	/**
	 * Currency text from StaticUtil.getSymbol for the saved language index, placed before the
	 * price.
	 */
	private String symbol;

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.title_left:
			defaultFinish();
			break;
		case R.id.activity_settings_language_rl:
			startActivity(LanguageActivity.class);
			break;
		case R.id.activity_settings_price_rl:
			eventPrice();
			break;
		case R.id.activity_settings_help_rl:
			startActivity(HelpAndFeedbackActivity.class);
			break;
		case R.id.activity_settings_about_rl:
			startActivity(AboutActivity.class);
			break;
		case R.id.activity_settings_show_rl:
			startActivity(ShowBuddyTheAppActivity.class);
			break;
		}
	}
	
	/**
	 * Runs the same way for idle, touch-scroll and fling. When both pickers read 0, it moves the
	 * fraction picker to 1, so 0.00 becomes 0.01. The locals shadow the fields, so the stored
	 * price is not changed here.
	 */
	@Override
	public void onScrollStateChange(NumberPicker view, int scrollState) {
		switch (scrollState) {
		case OnScrollListener.SCROLL_STATE_IDLE:
		case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
		case OnScrollListener.SCROLL_STATE_FLING:
			int priceInteger = priceIntegerNp.getValue();
			int priceFraction = priceFractionNp.getValue();
			if(priceInteger == 0 && priceFraction == 0) {
				priceFractionNp.setValue(1);
			}
			break;
		}
	}

	@Override
	protected void getLayout() {
		setContentView(R.layout.activity_app_settings);
	}

	@Override
	protected void initViews() {
		titleLeftIv = (ImageView) findViewById(R.id.title_left);
		titleRightIv = (ImageView) findViewById(R.id.title_right);
		titleNameTv = (TextView) findViewById(R.id.title_name);
		
		languageTv = (TextView) findViewById(R.id.activity_settings_language);
		languageRl = (RelativeLayout) findViewById(R.id.activity_settings_language_rl);
		
		priceTv = (TextView) findViewById(R.id.activity_settings_price);
		priceRl = (RelativeLayout) findViewById(R.id.activity_settings_price_rl);
		
		helpRl = (RelativeLayout) findViewById(R.id.activity_settings_help_rl);
		
		aboutRl = (RelativeLayout) findViewById(R.id.activity_settings_about_rl);
		
		showRl = (RelativeLayout) findViewById(R.id.activity_settings_show_rl);
	}

	@Override
	protected void initEvents() {
		titleLeftIv.setOnClickListener(this);
		languageRl.setOnClickListener(this);
		priceRl.setOnClickListener(this);
		helpRl.setOnClickListener(this);
		aboutRl.setOnClickListener(this);
		showRl.setOnClickListener(this);
	}

	@Override
	protected void inits() {
		initperElectricityPrice();
		
		titleNameTv.setText(R.string.app_settings);
		titleLeftIv.setImageResource(R.drawable.title_back_select);
		titleRightIv.setVisibility(View.INVISIBLE);
		
		// Config.flaglanguageItem indexes languageArray directly, so it must be within the array's
		// bounds.
		languageTv.setText(getResources().getStringArray(R.array.languageArray)[Config.flaglanguageItem]);
		symbol = StaticUtil.getSymbol(Config.flaglanguageItem);
		
		// perElectricityPrice must hold a dot with digits on both sides. For example, "0.15" gives
		// priceInteger 0 and priceFraction 15. Without a dot, index [1] throws.
		priceInteger = Integer.parseInt(Config.perElectricityPrice.split("\\.")[0]);
		// The digits after the dot are parsed as a whole number, so "1.05" gives 5.
		priceFraction = Integer.parseInt(Config.perElectricityPrice.split("\\.")[1]);
		priceTv.setText(symbol + " " + Config.perElectricityPrice);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("saveLanguage");
		registerReceiver(broadcastReceiver, intentFilter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(broadcastReceiver);
	}
	
	/**
	 * Inflates a fresh dialog view on each call and rebinds the picker fields to its pickers,
	 * which are preset to the current price.
	 */
	@SuppressLint("NewApi")
	private void eventPrice() {
		View choiceView = getLayoutInflater().inflate(
				R.layout.dialog_choose_two_num, null);

		priceIntegerNp = (NumberPicker) choiceView.findViewById(R.id.num_one);
		priceFractionNp = (NumberPicker) choiceView.findViewById(R.id.num_two);

		String menu_one[] = new String[10];
		for (int i = 0; i < menu_one.length; i++) {
			menu_one[i] = String.format("%d", i);
		}
		// Displayed values are set before the range. With ten labels, the range 0 to 9 maps each
		// value to its own label.
		priceIntegerNp.setDisplayedValues(menu_one);
		priceIntegerNp.setMinValue(0);
		priceIntegerNp.setMaxValue(menu_one.length - 1);
		priceIntegerNp.setValue(priceInteger);

		String menu_two[] = new String[100];
		for (int i = 0; i < menu_two.length; i++) {
			// %02d pads to two digits, so 5 shows as 05 and the second picker reads as hundredths.
			menu_two[i] = String.format("%02d", i);
		}
		priceFractionNp.setDisplayedValues(menu_two);
		priceFractionNp.setMinValue(0);
		priceFractionNp.setMaxValue(menu_two.length - 1);
		priceFractionNp.setValue(priceFraction);

		builder = new CustomDialog.Builder(this);
		builder.setContentView(choiceView);
		// On confirm, reads both pickers and stores the price in the same "I.FF" form under
		// "price_for_electricity"; for example, 1 and 5 give "1.05". The view text set here has no
		// space after the symbol, unlike the text set in inits.
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				priceInteger = priceIntegerNp.getValue();
				priceFraction = priceFractionNp.getValue();
				priceTv.setText(symbol + priceInteger + "." + String.format("%02d", priceFraction));
				SharedPreferencesUtil.setData(AppSettingsActivity.this, "price_for_electricity", priceInteger + "." + String.format("%02d", priceFraction));
			}
		});

		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.create().show();
		// The listeners are attached after show, on the pickers this call created.
		// onScrollStateChange reads those pickers through the fields.
		priceIntegerNp.setOnScrollListener(this);
		priceFractionNp.setOnScrollListener(this);
	}

}
