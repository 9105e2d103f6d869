/*
 * Pages through a prepared list of guide views. The last page's start button records that the
 * guide was seen and opens the search screen. instantiateItem hands back the view itself as the
 * page key, so isViewFromObject can match by identity.
 */
package com.belrifen.meter.adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.quarato.meterplug.R;
import com.belrifen.meter.activity.SearchingActivity;
import com.belrifen.meter.utils.SharedPreferencesUtil;
import com.belrifen.meter.utils.StaticUtil;

import java.util.List;

/**
 * 引导页适配器，最后一页的按钮进入搜索界面
 */
public class GuideAdapter extends PagerAdapter {

	private List<View> views;
	private Activity activity;

	/**
	 * The list must not be empty: the start button is looked up on the last view, and an empty
	 * list fails at views.get(-1). A last page without a guide_start view simply gets no button.
	 */
	public GuideAdapter(List<View> views, Activity activity) {
		this.views = views;
		this.activity = activity;
		View startBt = views.get(views.size() - 1).findViewById(R.id.guide_start);
		if (startBt != null) {
			startBt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					goHome();
				}
			});
		}
	}

	/** 记录已进入过，跳到搜索界面 */
	private void goHome() {
		// Stores false under "isFirstEnter" before leaving. The transition is set after
		// startActivity and finish so that it applies to this switch.
		SharedPreferencesUtil.setData(activity, "isFirstEnter", false);
		activity.startActivity(new Intent(activity, SearchingActivity.class));
		activity.finish();
		StaticUtil.enterAnimation(activity);
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Pages are prebuilt, so the same view object is added back each time the pager asks for
		// the position.
		container.addView(views.get(position), 0);
		return views.get(position);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView(views.get(position));
	}
}
