package com.belrifen.meter.view.swipemenu;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * One button of a swipe menu: a background, a width in pixels and an icon resource.
 */
public class SwipeMenuItem {
	private Drawable background;
	private int width;
	private int icon;

	public SwipeMenuItem(Context context) {
		// the view is made by the list, with its own context
	}

	public void setBackground(Drawable background) {
		this.background = background;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}

	Drawable getBackground() {
		return background;
	}

	int getWidth() {
		return width;
	}

	int getIcon() {
		return icon;
	}
}
