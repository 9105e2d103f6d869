/*
 * Lists the entries of the languageArray string resource and puts a tick on the row whose index
 * equals Config.flaglanguageItemNoSave. Count, items and row text are re-read from resources on
 * every call, not taken from the constructor's array argument.
 */
package com.belrifen.meter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarato.meterplug.R;
import com.belrifen.meter.actions.Config;

public class LanguageListAdapter extends BaseAdapter {

	private Context context;
	private ViewHolder holder;
	
	public LanguageListAdapter(Context	context, String[]	language){
		this.context = context;
	}
	@Override
	public int getCount() {
		return context.getResources().getStringArray(R.array.languageArray).length;
	}

	@Override
	public Object getItem(int position) {
		return context.getResources().getStringArray(R.array.languageArray)[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are inflated only when no recycled view is given; the name and tick views are then
		// cached in the tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_language, null);

			holder = new ViewHolder();

			holder.nameTv	=	(TextView) convertView.findViewById(R.id.item_language_name_tv);
			holder.tickIv		=	(ImageView) convertView.findViewById(R.id.item_language_tick_iv);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.nameTv.setText(context.getResources().getStringArray(R.array.languageArray)[position]);
		// Hiding the tick first clears any tick left on a recycled row, so only the row at the
		// matching index shows one.
		holder.tickIv.setVisibility(View.INVISIBLE);
		
		if(Config.flaglanguageItemNoSave	==	position)
			holder.tickIv.setVisibility(View.VISIBLE);
		
	
		return convertView;
	}
	
	private class ViewHolder {
		private TextView nameTv;
		private ImageView	tickIv;
	}

}
