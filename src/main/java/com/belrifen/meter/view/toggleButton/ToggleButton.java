/*
 * All the state is the one boolean toggleOn. The click listener, setToggleOn and setToggleOff
 * change it and call invalidate, and onDraw reads it to pick the track colour and the knob's side.
 * The track is a rounded rectangle with a radius of half its height, so its ends are semicircles.
 * The knob is a white circle a little smaller than those ends.
 */
package com.belrifen.meter.view.toggleButton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A switch drawn in code: a rounded track with a round knob, left when off and right when on. A
 * tap flips it and tells the OnToggleChanged listener; setToggleOn/Off only set it.
 */
public class ToggleButton extends View {

	public interface OnToggleChanged {
		void onToggle(boolean on);
	}

	private static final int ON_COLOR = Color.rgb(0x4C, 0xD9, 0x64);
	private static final int OFF_COLOR = Color.rgb(0xE0, 0xE0, 0xE0);

	private boolean toggleOn;
	private OnToggleChanged listener;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF rect = new RectF();

	public ToggleButton(Context context) {
		this(context, null);
	}

	public ToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.FILL);
		// The flip runs through View's own click handling, so both a tap and performClick change
		// the state and notify the listener.
		setClickable(true);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleOn = !toggleOn;
				invalidate();
				if (listener != null)
					listener.onToggle(toggleOn);
			}
		});
	}

	public void setToggleOn() {
		toggleOn = true;
		invalidate();
	}

	public void setToggleOff() {
		toggleOn = false;
		invalidate();
	}

	public void setOnToggleChanged(OnToggleChanged listener) {
		this.listener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 50 x 30 dp unless the layout says otherwise
		float density = getResources().getDisplayMetrics().density;
		// Example: at density 2 with no padding the wanted width is 100 px; an AT_MOST spec of 80
		// gives 80, and an EXACTLY spec gives the spec's size.
		int w = resolveSize((int) (50 * density) + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
		int h = resolveSize((int) (30 * density) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
		setMeasuredDimension(w, h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float left = getPaddingLeft();
		float top = getPaddingTop();
		float right = getWidth() - getPaddingRight();
		float bottom = getHeight() - getPaddingBottom();
		float h = bottom - top;
		// Padding that leaves no room means nothing is drawn.
		if (right - left <= 0 || h <= 0)
			return;
		float radius = h / 2;
		rect.set(left, top, right, bottom);
		paint.setColor(toggleOn ? ON_COLOR : OFF_COLOR);
		canvas.drawRoundRect(rect, radius, radius, paint);

		// Example: a 60 px track gives radius 30, border 4 and a knob of radius 26; at 30 px or
		// less the border stays at 2.
		float border = Math.max(2, h / 15);
		float knobRadius = radius - border;
		// The knob's centre sits one radius in from the left end when off, and from the right end
		// when on.
		float cx = toggleOn ? right - radius : left + radius;
		paint.setColor(Color.WHITE);
		canvas.drawCircle(cx, top + radius, knobRadius, paint);
	}
}
