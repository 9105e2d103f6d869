/*
 * Base for the app's screens. onCreate applies the saved language first, then calls the four
 * subclass hooks in a fixed order: layout, views, events, other setup. initDeviceList and
 * initperElectricityPrice load saved data into the shared Config fields for subclasses that need
 * it, and the startActivity overloads wrap intent creation.
 */
package com.belrifen.meter.base;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.belrifen.meter.actions.Config;
import com.belrifen.meter.utils.SharedPreferencesUtil;
import com.belrifen.meter.utils.StaticUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * 所有界面的基类：先应用保存的语言，再依次调用 getLayout、initViews、initEvents、inits
 */
public abstract class BaseActivity extends Activity implements View.OnClickListener {

	/** Config.writeList 写入 "list" 的文件名 */
	private static final String LIST_FILE_NAME = "meter_list";

	/**
	 * The language is applied before getLayout so the layout inflates with strings from the chosen
	 * locale; switching the order would show the previous locale until restart.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initLanguage();
		getLayout();
		initViews();
		initEvents();
		inits();
	}

	protected abstract void getLayout();

	protected abstract void initViews();

	protected abstract void initEvents();

	protected abstract void inits();

	/** 关闭界面并播放退场动画 */
	public void defaultFinish() {
		finish();
		StaticUtil.exitAnimation(this);
	}

	public void startActivity(Class<?> cls) {
		startActivity(cls, null);
	}

	public void startActivity(Class<?> cls, Bundle bundle) {
		Intent intent = new Intent(this, cls);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		startActivity(intent);
	}

	/** 打开网址、拨号或发邮件 */
	public void startActivity(String action, String uri) {
		// When no app can handle the intent, the exception is only logged and nothing opens.
		try {
			startActivity(new Intent(action, Uri.parse(uri)));
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	/** 读取保存的语言（languageArray 的下标：0 简体中文，1 English），并应用到资源 */
	public void initLanguage() {
		// With nothing saved, 1 is used, so the app starts in English. The same index is copied
		// into flaglanguageItemNoSave.
		Config.flaglanguageItem = (Integer) SharedPreferencesUtil.getData(this, "language", 1);
		Config.flaglanguageItemNoSave = Config.flaglanguageItem;
		Resources resources = getResources();
		Configuration config = new Configuration(resources.getConfiguration());
		config.setLocale(Config.flaglanguageItem == 0 ? Locale.SIMPLIFIED_CHINESE : Locale.ENGLISH);
		resources.updateConfiguration(config, resources.getDisplayMetrics());
	}

	/** 读取保存的设备列表 [{"addr":..,"name":..}]，加入 Config.meters（跳过已有的地址） */
	public void initDeviceList() {
		// The preferences handle is stored in Config so Config.writeList can later write the
		// "list" key in this same file.
		Config.sharedPreferences = getSharedPreferences(LIST_FILE_NAME, Context.MODE_PRIVATE);
		try {
			// A missing key parses as "[]" and adds nothing. A malformed entry stops the loop at
			// that point, and the meters added before it stay.
			JSONArray array = new JSONArray(Config.sharedPreferences.getString("list", "[]"));
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				String address = object.optString("addr", "");
				// Linear search by address. For [{"addr":"A"},{"addr":"A"}], the first entry is
				// added, so the second finds A in Config.meters and is skipped.
				boolean isHave = false;
				for (int j = 0; j < Config.meters.size(); j++) {
					if (Config.meters.get(j).address.equals(address)) {
						isHave = true;
						break;
					}
				}
				// Entries with no or empty "addr" are dropped.
				if (!isHave && !address.equals("")) {
					Config.meter meter = new Config.meter();
					meter.address = address;
					// Without a "name" key, the meter keeps the default name set when it is
					// created.
					meter.name = object.optString("name", meter.name);
					Config.meters.add(meter);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** 电价，AppSettingsActivity 以字符串保存 */
	public void initperElectricityPrice() {
		// The price stays a string, with "1.00" when nothing is saved.
		Config.perElectricityPrice = (String) SharedPreferencesUtil.getData(this, "price_for_electricity", "1.00");
	}
}
