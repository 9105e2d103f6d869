/*
 * Shows four guide pages in a ViewPager, with a row of dots below them where the enabled dot marks
 * the current page. inits inflates the pages and sets the adapter, then initDots links page i to
 * child i of dotLy. onPageSelected moves the enabled state from the old dot to the new one and
 * keeps currentIndex in step.
 */
package com.belrifen.meter.activity;

import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quarato.meterplug.R;
import com.belrifen.meter.adapter.GuideAdapter;
import com.belrifen.meter.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 导航页
 */
public class GuideActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

	/** 视图 */
	private ViewPager viewPager;
	/** 适配器 */
	private GuideAdapter guideAdapter;
	/** 视图集合 */
	private List<View> view;
	/** 标志小点的布局 */
	private LinearLayout dotLy;
	/** 小点 */
	private ImageView[] dotIv;
	/** 当前位置 */
	private int currentIndex;

	/*---------------------------------------------------- 初始化 ----------------------------------------------------*/
	@Override
	protected void getLayout() {
		setContentView(R.layout.activity_guide);
	}

	@Override
	protected void initViews() {
		viewPager = (ViewPager) findViewById(R.id.guide_viewpager);
		dotLy = (LinearLayout) findViewById(R.id.guide_ly);
	}

	@Override
	protected void initEvents() {
		viewPager.setOnPageChangeListener(this);
	}

	@Override
	protected void inits() {
		LayoutInflater layoutInflater = this.getLayoutInflater();
		view = new ArrayList<View>();
		view.add(layoutInflater.inflate(R.layout.viewpager_guide1, null));
		view.add(layoutInflater.inflate(R.layout.viewpager_guide2, null));
		view.add(layoutInflater.inflate(R.layout.viewpager_guide3, null));
		view.add(layoutInflater.inflate(R.layout.viewpager_guide4, null));
		viewPager.setAdapter(new GuideAdapter(view, this));
		initDots();
	}

	/**
	 * 初始化引导页小点
	 */
	private void initDots() {
		// dotLy must hold at least as many ImageView children as there are pages, in page order.
		dotIv = new ImageView[view.size()];
		for (int i = 0; i < view.size(); i++) {
			dotIv[i] = (ImageView) dotLy.getChildAt(i);
			dotIv[i].setEnabled(false);
		}
		currentIndex = 0;
		// The pager starts on page 0, so only the first dot is enabled at the start.
		dotIv[currentIndex].setEnabled(true);
	}

	/*---------------------------------------------------- 切换页面 ----------------------------------------------------*/

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// currentIndex still holds the previous page here and is updated only after its dot is
		// disabled.
		dotIv[position].setEnabled(true);
		dotIv[currentIndex].setEnabled(false);
		currentIndex = position;
	}

	/*---------------------------------------------------- 监听 ----------------------------------------------------*/
	@Override
	public void onClick(View v) {
	}

}
