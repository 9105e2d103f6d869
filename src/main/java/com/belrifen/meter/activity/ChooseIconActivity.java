/*
 * Lets the user pick an icon for the meter at Config.meters.get(Config.flagItem) from two grid
 * pages in a ViewPager, with a row of dots marking the current page. currentResName starts as that
 * meter's iconName and is replaced by each onItemChoose callback from a grid fragment, which also
 * clears the marks on the other pages. Tapping back returns the chosen name as the "resName" extra
 * and saves it in preferences under the meter's address plus "name".
 */
package com.belrifen.meter.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quarato.meterplug.R;
import com.belrifen.meter.actions.ChooseIconImageInfo;
import com.belrifen.meter.actions.Config;
import com.belrifen.meter.adapter.ChooseIconViewPagerAdapter;
import com.belrifen.meter.fragment.ChooseIconGridViewFragment;
import com.belrifen.meter.utils.SharedPreferencesUtil;
import com.belrifen.meter.utils.StaticUtil;

import java.util.ArrayList;
import java.util.List;

/***
 *选择图标的activity
 */
public class ChooseIconActivity extends FragmentActivity implements View.OnClickListener, ChooseIconGridViewFragment.OnClickItemChoose, ViewPager.OnPageChangeListener {
    private ImageView titleLeftIv, titleRightIv;
    private TextView titleNameTv;
    private ViewPager viewPager;
    /**
     * One grid fragment per page in page order, so an index here is also the ViewPager position
     * and the dot index.
     */
    private List<Fragment> fragments;
    /**
     * Resource name of the icon currently chosen; must not be null, because initFragment calls
     * equals on it.
     */
    private String currentResName;
    private LinearLayout dotLy;//底部的小点
    /**
     * Holds the first fragments.size() children of dotLy; an enabled dot marks the shown page.
     */
    private ImageView[] dotIv;
    private int currentIndex;//当前viewpager下的index

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_icon);
        initViews();
        // inits must run before initFragment, which reads currentResName and fills the list inits
        // creates; initDots must come last because it sizes its array from that filled list.
        inits();
        initEvents();
        initFragment();
        initDots();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left://返回
                // Reuses the launching intent as the result, so the caller gets back its own
                // extras plus "resName".
                Intent intent = getIntent();
                intent.putExtra("resName", currentResName);
                setResult(RESULT_OK, intent);
                finish();
                StaticUtil.exitAnimation(this);
                // finish() does not stop this method, so the save still runs; the key is the
                // meter's address followed by "name".
                SharedPreferencesUtil.setData(ChooseIconActivity.this, Config.meters.get(Config.flagItem).address + "name", currentResName);
                break;

            default:
                break;
        }
    }

    private void initViews() {
        titleLeftIv = (ImageView) findViewById(R.id.title_left);
        titleRightIv = (ImageView) findViewById(R.id.title_right);
        titleNameTv = (TextView) findViewById(R.id.title_name);
        viewPager = (ViewPager) findViewById(R.id.choose_icon_viewpager);
        dotLy = (LinearLayout) findViewById(R.id.choose_icon_dot_ly);
    }

    private void inits() {
        titleNameTv.setText(R.string.choose_icon);
        titleLeftIv.setImageResource(R.drawable.title_back_select);
        // Seeds the choice with the meter's stored icon so that icon shows as chosen on first
        // display.
        currentResName = Config.meters.get(Config.flagItem).iconName;
        titleRightIv.setVisibility(View.INVISIBLE);
        fragments = new ArrayList<Fragment>();
    }

    protected void initEvents() {
        titleLeftIv.setOnClickListener(this);
        viewPager.setOnPageChangeListener(this);
    }

    /***
     *初始化Fragment,每页最多12个图标
     *
     *@return  void
     */
    private void initFragment() {
        ArrayList<ChooseIconImageInfo> imageInfos = null;//fragment中gridView需要的数据
        /**第一个GridViewFragment*/
        String[] imageNamesFirst = new String[]{"ic_appliance0", "ic_appliance1",
                "ic_appliance2", "ic_appliance3", "ic_appliance4", "ic_appliance5", "ic_appliance6", "ic_appliance7",
                "ic_appliance8", "ic_appliance9", "ic_appliance10", "ic_appliance11"};
        // Page one lists ic_appliance0 to ic_appliance11 (12 icons) and page two ic_appliance12 to
        // ic_appliance21 (10 icons), matching the limit of 12 per page.
        imageInfos = new ArrayList<ChooseIconImageInfo>();
        for (int i = 0; i < imageNamesFirst.length; i++) {
            ChooseIconImageInfo imageInfo = new ChooseIconImageInfo();
            imageInfo.resName = imageNamesFirst[i];
            // Only an entry whose name equals currentResName gets choosedFlag 1: for
            // "ic_appliance15" that is the fourth entry on page two, and a name in neither array
            // flags nothing.
            if (currentResName.equals(imageInfo.resName)) {
                imageInfo.choosedFlag = 1;
            }
            imageInfos.add(imageInfo);
        }
        ChooseIconGridViewFragment fragmentFirst = ChooseIconGridViewFragment.newInstance(imageInfos);
        // Registers this activity so taps in the grid reach onItemChoose.
        fragmentFirst.setOnClickItemChoose(this);
        fragments.add(fragmentFirst);

        /**第二个fragment*/
        String[] imageNamesSecond = new String[]{"ic_appliance12",
                "ic_appliance13", "ic_appliance14", "ic_appliance15", "ic_appliance16", "ic_appliance17", "ic_appliance18", "ic_appliance19",
                "ic_appliance20", "ic_appliance21"};
        // Assigns a new list rather than clearing the one already handed to the first fragment.
        imageInfos = new ArrayList<ChooseIconImageInfo>();
        for (int i = 0; i < imageNamesSecond.length; i++) {
            ChooseIconImageInfo imageInfo = new ChooseIconImageInfo();
            imageInfo.resName = imageNamesSecond[i];
            if (currentResName.equals(imageInfo.resName)) {
                imageInfo.choosedFlag = 1;
            }
            imageInfos.add(imageInfo);
        }
        ChooseIconGridViewFragment fragmentSecond = ChooseIconGridViewFragment.newInstance(imageInfos);
        fragmentSecond.setOnClickItemChoose(this);
        fragments.add(fragmentSecond);
        // The adapter serves pages in list order, so position 0 is the first grid.
        ChooseIconViewPagerAdapter adapter = new ChooseIconViewPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(adapter);
    }

    /***
     *初始化底部的小点
     *
     *@return  void
     */
    private void initDots() {
        dotIv = new ImageView[fragments.size()];
        for (int i = 0; i < fragments.size(); i++) {
            // Assumes dotLy has at least as many ImageView children as there are pages (two here);
            // a missing child leaves null and setEnabled throws.
            dotIv[i] = (ImageView) dotLy.getChildAt(i);
            dotIv[i].setEnabled(false);
        }
        // Page 0 starts highlighted, matching the ViewPager's initial position.
        currentIndex = 0;
        dotIv[currentIndex].setEnabled(true);
    }

    /***
     *当有Item被选中的时候调用
     *
     *@return  void
     */
    @Override
    public void onItemChoose(Fragment fragment, String resName) {
        currentResName = resName;
        //通知fragment清除item的choose状态
        for (int i = 0; i < fragments.size(); i++) {
            ChooseIconGridViewFragment gridViewFragment = (ChooseIconGridViewFragment) fragments.get(i);
            // Skips only the fragment that reported the tap; with a null fragment every page is
            // cleared.
            if (fragment != null && fragment.equals(fragments.get(i))) {
            } else {
                gridViewFragment.clearState();
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /***
     *当viewpager的页面发生改变时被调用
     *
     *@return  void
     */
    @Override
    public void onPageSelected(int position) {
        // Moving from page 0 to 1 enables dot 1, disables dot 0 and stores 1 as currentIndex.
        dotIv[position].setEnabled(true);
        dotIv[currentIndex].setEnabled(false);
        currentIndex = position;
    }
}
