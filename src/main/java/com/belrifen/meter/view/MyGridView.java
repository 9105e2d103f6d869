/*
 * Grid view that, after the normal measure, gives each current child an equal share of the width
 * per column and of the height per row, so the children fill the measured area.
 */
package com.belrifen.meter.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;

public class MyGridView extends GridView {

	public MyGridView(Context context) {
		super(context);
	}
	@SuppressLint({ "NewApi", "DrawAllocation" })
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int childCount = getChildCount();
		if(childCount == 0){
			return;
		}
		// Rounds up, so 7 children in 3 columns give 3 rows.
		int columnNum = getNumColumns();
		// at least one row, even when there are fewer children than columns
		int rowCount = Math.max(1, (childCount + columnNum - 1) / columnNum);
		int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
		int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
		for (int i = 0; i < childCount; i++) {
			View view = getChildAt(i);
			// Sizes come from the incoming specs, so a 600x300 spec with 3 columns and 3 rows
			// makes each cell 200x100.
			view.setLayoutParams(new AbsListView.LayoutParams(measuredWidth / columnNum,measuredHeight / rowCount));
		}
	}
}
