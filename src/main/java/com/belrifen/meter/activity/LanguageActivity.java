/*
 * Lets the user pick a language from R.array.languageArray. The pending choice is held in
 * Config.flaglanguageItemNoSave and committed only on save. Back discards it by copying the saved
 * index over it. Save stores the index in Config.flaglanguageItem and in SharedPreferences under
 * "language", sends the "saveLanguage" broadcast and opens MainActivity.
 */
package com.belrifen.meter.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quarato.meterplug.R;
import com.belrifen.meter.actions.Config;
import com.belrifen.meter.adapter.LanguageListAdapter;
import com.belrifen.meter.base.BaseActivity;
import com.belrifen.meter.utils.SharedPreferencesUtil;

/**
 * 语言设置界面
 */
public class LanguageActivity extends BaseActivity {

	/** 标题左侧返回按钮 */
	private ImageView titleLeftIv;
	/** 标题右侧保存按钮 */
	private TextView titleRightTv;
	private ListView languageLv;
	private LanguageListAdapter languageListAdapter;

	/*---------------------------------------------------- 初始化 ----------------------------------------------------*/

	@Override
	protected void getLayout() {
		setContentView( R.layout.activity_language);
	}

	@Override
	protected void initViews() {
		titleLeftIv = (ImageView) findViewById(R.id.title_left);
		titleRightTv = (TextView) findViewById(R.id.title_right);
		languageLv = (ListView) findViewById(R.id.language_lv);
	}

	@Override
	protected void initEvents() {
		titleLeftIv.setOnClickListener(this);
		titleRightTv.setOnClickListener(this);
	}

	@Override
	protected void inits() {

		initList();
	}

	private void initList() {
		languageListAdapter = new LanguageListAdapter(this, getResources().getStringArray(R.array.languageArray));
		languageLv.setAdapter(languageListAdapter);
		languageLv.setDivider(null);
		languageLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A tap only changes the pending index. Redrawing the list makes the rows show the
				// new choice.
				Config.flaglanguageItemNoSave = position;
				languageListAdapter.notifyDataSetChanged();
			}
		});
	}

	/*---------------------------------------------------- 监听 ----------------------------------------------------*/
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left:
			// Copies the committed index back, so a discarded choice does not appear on the next
			// visit.
			Config.flaglanguageItemNoSave = Config.flaglanguageItem;
			defaultFinish();
			break;
		case R.id.title_right:
			Config.flaglanguageItem = Config.flaglanguageItemNoSave;
			SharedPreferencesUtil.setData(this, "language", Config.flaglanguageItem);
			// The same Intent is broadcast with the "saveLanguage" action and then, given
			// MainActivity as its class, used to open that screen.
			Intent intent = new Intent("saveLanguage");
			sendBroadcast(intent);
			intent.setClass(this, MainActivity.class);
			startActivity(intent);
			defaultFinish();
			break;
		default:
			break;
		}

	}

}
