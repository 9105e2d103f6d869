package com.belrifen.meter.view.swipemenu;

import java.util.ArrayList;
import java.util.List;

/**
 * The items shown behind one row, from left to right.
 */
public class SwipeMenu {
	private List<SwipeMenuItem> items = new ArrayList<SwipeMenuItem>();

	SwipeMenu() {
	}

	public void addMenuItem(SwipeMenuItem item) {
		items.add(item);
	}

	List<SwipeMenuItem> getMenuItems() {
		return items;
	}
}
