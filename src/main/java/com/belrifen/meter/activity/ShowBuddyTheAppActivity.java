/*
 * Shows a fixed screen titled show_buddy_the_app whose only control is the back icon, which closes
 * it.
 */
package com.belrifen.meter.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarato.meterplug.R;
import com.belrifen.meter.base.BaseActivity;

public class ShowBuddyTheAppActivity extends BaseActivity {
	
	private ImageView titleLeftIv;
	private ImageView titleRightIv;
	private TextView titleNameTv;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left:
			defaultFinish();
			break;

		default:
			break;
		}
	}

	@Override
	protected void getLayout() {
		setContentView(R.layout.activity_show_buddy_the_app);
	}

	@Override
	protected void initViews() {
		titleLeftIv = (ImageView) findViewById(R.id.title_left);
		titleRightIv = (ImageView) findViewById(R.id.title_right);
		titleNameTv = (TextView) findViewById(R.id.title_name);
	}

	@Override
	protected void initEvents() {
		titleLeftIv.setOnClickListener(this);
	}

	/**
	 * The right title icon is made invisible rather than gone, so it still takes up its space in
	 * the title layout.
	 */
	@Override
	protected void inits() {
		titleNameTv.setText(R.string.show_buddy_the_app);
		titleLeftIv.setImageResource(R.drawable.title_back_select);
		titleRightIv.setVisibility(View.INVISIBLE);
	}

}
