/*
 * Hosts four tabs (power, energy, timer and schedule) as fragments in one container, switched from
 * a bottom bar of icons and labels. Each fragment is created and added on its first selection and
 * is afterwards only hidden and shown, so the same instance is kept between tab switches. Before
 * the first tab appears, the electricity price saved in preferences is copied into
 * Config.perElectricityPrice.
 */
package com.belrifen.meter.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quarato.meterplug.R;
import com.belrifen.meter.actions.Config;
import com.belrifen.meter.fragment.EnergyFragment;
import com.belrifen.meter.fragment.PowerFragment;
import com.belrifen.meter.fragment.ScheduleFragment;
import com.belrifen.meter.fragment.TimerFragment;
import com.belrifen.meter.utils.SharedPreferencesUtil;
import com.belrifen.meter.utils.StaticUtil;

public class MyFragmentActivity extends FragmentActivity implements View.OnClickListener{

	private LinearLayout powerLy,energyLy,timerLy,schedulleLy;
	private ImageView powerIv,energyIv,timerIv,schedulleIv;
	private TextView powerTv,energyTv,timerTv,schedulleTv;
	
	private FragmentManager manager;
	
	private PowerFragment powerFragment;
	private EnergyFragment energyFragment;
	private TimerFragment timerFragment;
	private ScheduleFragment schedulleFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment);
		initViews();
		initEvents();
		inits();
		// The manager has to be set before setChoiceItem, which starts a transaction on it. The
		// power tab, index 0, is shown first.
		manager = getSupportFragmentManager();
		setChoiceItem(0);
	}
	
	private void inits() {
		// Read as a string, with "1.00" used when nothing was saved.
		Config.perElectricityPrice = (String)SharedPreferencesUtil.getData(this, "price_for_electricity", "1.00");
	}

	private void initViews() {
		powerLy = (LinearLayout)findViewById(R.id.activity_fragment_power);
		energyLy = (LinearLayout)findViewById(R.id.activity_fragment_energy);
		timerLy = (LinearLayout)findViewById(R.id.activity_fragment_timer);
		schedulleLy = (LinearLayout)findViewById(R.id.activity_fragment_schedulle);
		powerIv = (ImageView)findViewById(R.id.activity_fragment_power_iv);
		energyIv = (ImageView)findViewById(R.id.activity_fragment_energy_iv);
		timerIv = (ImageView)findViewById(R.id.activity_fragment_timer_iv);
		schedulleIv = (ImageView)findViewById(R.id.activity_fragment_schedulle_iv);
		powerTv = (TextView)findViewById(R.id.activity_fragment_power_tv);
		energyTv = (TextView)findViewById(R.id.activity_fragment_energy_tv);
		timerTv = (TextView)findViewById(R.id.activity_fragment_timer_tv);
		schedulleTv = (TextView)findViewById(R.id.activity_fragment_schedulle_tv);
	}
	
	private void initEvents() {
		powerLy.setOnClickListener(this);
		energyLy.setOnClickListener(this);
		timerLy.setOnClickListener(this);
		schedulleLy.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Each bar item maps to a tab index from 0 to 3 for setChoiceItem.
		switch(v.getId()){
		case R.id.activity_fragment_power:
			setChoiceItem(0);
			break;
		case R.id.activity_fragment_energy:
			setChoiceItem(1);
			break;
		case R.id.activity_fragment_timer:
			setChoiceItem(2);
			break;
		case R.id.activity_fragment_schedulle:
			setChoiceItem(3);
			break;
		}
	}

	/**
	 * Resets every tab to its normal look and hides every fragment already created. Then it
	 * highlights the chosen tab and adds its fragment the first time or shows it again, and a
	 * single commit applies all of it. An index outside 0 to 3 leaves no tab highlighted and all
	 * fragments hidden.
	 */
	private void setChoiceItem(int index){
		FragmentTransaction transaction = manager.beginTransaction();
		clearChoice();
		hideFragment(transaction);
		switch(index){
		case 0:
			powerIv.setImageResource(R.drawable.ic_power_pressed);
			powerTv.setTextColor(getResources().getColor(R.color.red_button_normal));
			if(powerFragment == null){
				powerFragment = new PowerFragment();
				transaction.add(R.id.activity_fragment_content, powerFragment);
			}else{
				transaction.show(powerFragment);
				// Showing the existing power fragment does not recreate it, so it is told through
				// Config.powerHandler to refresh its data.
				Config.powerHandler.sendEmptyMessage(Config.POWER_UPDATE_DATA);
			}
			break;
		case 1:
			energyIv.setImageResource(R.drawable.ic_energy_pressed);
			energyTv.setTextColor(getResources().getColor(R.color.red_button_normal));
			if(energyFragment == null){
				energyFragment = new EnergyFragment();
				transaction.add(R.id.activity_fragment_content, energyFragment);
			}else{
				transaction.show(energyFragment);
			}
			break;
		case 2:
			timerIv.setImageResource(R.drawable.ic_timer_pressed);
			timerTv.setTextColor(getResources().getColor(R.color.red_button_normal));
			if(timerFragment == null){
				timerFragment = new TimerFragment();
				transaction.add(R.id.activity_fragment_content, timerFragment);
			}else{
				transaction.show(timerFragment);
			}
			break;
		case 3:
			schedulleIv.setImageResource(R.drawable.ic_schedulle_pressed);
			schedulleTv.setTextColor(getResources().getColor(R.color.red_button_normal));
			if(schedulleFragment == null){
				schedulleFragment = new ScheduleFragment();
				transaction.add(R.id.activity_fragment_content, schedulleFragment);
			}else{
				transaction.show(schedulleFragment);
			}
			break;
		}
		transaction.commit();
	}
	
	private void clearChoice(){
		powerIv.setImageResource(R.drawable.ic_power_normal);
		powerTv.setTextColor(getResources().getColor(R.color.graytextcolor));
		energyIv.setImageResource(R.drawable.ic_energy_normal);
		energyTv.setTextColor(getResources().getColor(R.color.graytextcolor));
		timerIv.setImageResource(R.drawable.ic_timer_normal);
		timerTv.setTextColor(getResources().getColor(R.color.graytextcolor));
		schedulleIv.setImageResource(R.drawable.ic_schedulle_normal);
		schedulleTv.setTextColor(getResources().getColor(R.color.graytextcolor));
	}
	
	private void hideFragment(FragmentTransaction transaction){
		// The null checks skip tabs never opened, whose fragments do not exist yet.
		if(powerFragment != null){
			transaction.hide(powerFragment);
		}
		if(energyFragment != null){
			transaction.hide(energyFragment);
		}
		if(timerFragment != null){
			transaction.hide(timerFragment);
		}
		if(schedulleFragment != null){
			transaction.hide(schedulleFragment);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes this screen and plays the exit animation instead of the default back
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
			StaticUtil.exitAnimation(this);//动画退场
			return true;
		}else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
