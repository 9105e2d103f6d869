/*
 * One page of the icon picker. A 4-column grid shows the ChooseIconImageInfo list passed in
 * newInstance's arguments. A tap marks exactly that icon as chosen and reports its resource name,
 * together with this fragment, to the registered OnClickItemChoose; clearState unmarks every icon
 * on the page. The chosen mark lives in each info's choosedFlag, which the adapter reads when it
 * redraws.
 */
package com.belrifen.meter.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.belrifen.meter.actions.ChooseIconImageInfo;
import com.belrifen.meter.adapter.ChooseIconGridViewAdapter;
import com.belrifen.meter.view.MyGridView;

import java.util.ArrayList;

/**
 * 选择图标的一页：一个图标网格，点击时打勾并通知 OnClickItemChoose
 */
public class ChooseIconGridViewFragment extends Fragment implements AdapterView.OnItemClickListener {

	private static final String IMAGE_INFOS = "imageInfos";

	public interface OnClickItemChoose {
		/**
		 * The fragment is passed along so the listener can tell which page the choice came from.
		 */
		void onItemChoose(Fragment fragment, String resName);
	}

	private OnClickItemChoose onClickItemChoose;
	private ArrayList<ChooseIconImageInfo> imageInfos;
	private ChooseIconGridViewAdapter adapter;

	/**
	 * The list goes into the arguments rather than a field, so the fragment can read it again
	 * after the system recreates it.
	 */
	public static ChooseIconGridViewFragment newInstance(ArrayList<ChooseIconImageInfo> imageInfos) {
		ChooseIconGridViewFragment fragment = new ChooseIconGridViewFragment();
		Bundle args = new Bundle();
		args.putParcelableArrayList(IMAGE_INFOS, imageInfos);
		fragment.setArguments(args);
		return fragment;
	}

	public void setOnClickItemChoose(OnClickItemChoose onClickItemChoose) {
		this.onClickItemChoose = onClickItemChoose;
	}

	/** 图标数据就是参数里的列表，打勾状态也记在里面 */
	private ArrayList<ChooseIconImageInfo> getImageInfos() {
		if (imageInfos == null) {
			imageInfos = getArguments().getParcelableArrayList(IMAGE_INFOS);
		}
		return imageInfos;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		MyGridView gridView = new MyGridView(getActivity());
		gridView.setNumColumns(4);
		gridView.setGravity(Gravity.CENTER);
		gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		adapter = new ChooseIconGridViewAdapter(getActivity(), getImageInfos());
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(this);
		return gridView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Sets choosedFlag to 1 only at the tapped position and 0 everywhere else, so at most one
		// icon per page is marked. The listener is told after the grid is refreshed.
		for (int i = 0; i < getImageInfos().size(); i++) {
			getImageInfos().get(i).choosedFlag = (i == position) ? 1 : 0;
		}
		adapter.notifyDataSetChanged();
		if (onClickItemChoose != null) {
			onClickItemChoose.onItemChoose(this, getImageInfos().get(position).resName);
		}
	}

	/** 清除本页所有图标的打勾状态 */
	public void clearState() {
		for (int i = 0; i < getImageInfos().size(); i++) {
			getImageInfos().get(i).choosedFlag = 0;
		}
		// adapter exists only after onCreateView. Before that, the flags are still cleared but
		// there is nothing to redraw.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
}
