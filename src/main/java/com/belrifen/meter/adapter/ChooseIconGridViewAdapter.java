/*
 * Shows a grid of selectable icons from a list of ChooseIconImageInfo, drawing each cell's
 * drawable from its resource name and overlaying a tick on chosen cells. getView inflates a cell
 * only when no recycled view is passed, and caches its two image views in a ViewHolder stored as
 * the view's tag.
 */
package com.belrifen.meter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.quarato.meterplug.R;
import com.belrifen.meter.actions.ChooseIconImageInfo;
import com.belrifen.meter.utils.StaticUtil;

import java.util.List;

public class ChooseIconGridViewAdapter extends BaseAdapter {

	private Context context;
	private List<ChooseIconImageInfo> imageInfo;
	private ViewHolder holder;
	
	public ChooseIconGridViewAdapter(Context	context,  List<ChooseIconImageInfo> imageInfo){
		this.context = context;
		this.imageInfo = imageInfo;
	}
	@Override
	public int getCount() {
		return imageInfo.size();
	}

	@Override
	public Object getItem(int position) {
		return imageInfo.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A null convertView means no recycled cell is available, so the layout is inflated and
		// its views are looked up once.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_choose_icon_gridview, null);

			holder = new ViewHolder();

			holder.iconIv	=	(ImageView) convertView.findViewById(R.id.choose_icon_item_icon_icon);
			holder.tickIv = (ImageView) convertView.findViewById(R.id.choose_icon_item_icon_tick);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// The drawable id is resolved by name on each bind, so resName must name an existing
		// drawable.
		holder.iconIv.setImageResource(StaticUtil.getIdByName(context, "drawable", imageInfo.get(position).resName));
		
		// Only a flag of exactly 1 shows the tick; any other value hides it explicitly, since a
		// recycled cell may still show one.
		if(imageInfo.get(position).choosedFlag	==	1){
			holder.tickIv.setVisibility(View.VISIBLE);
		}else{
			holder.tickIv.setVisibility(View.INVISIBLE);
		}
		
	
		return convertView;
	}
	
	private class ViewHolder {
		private ImageView	iconIv;
		private ImageView	tickIv;
	}

}
