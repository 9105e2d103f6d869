/*
 * Draws a power gauge: a background disc, a colored wedge whose sweep shows the reading, a scaled
 * dial bitmap on top, and five scale labels placed around the dial. setdata maps a reading onto
 * four 70-degree segments, with labels that change above 1500, and setScale scales the bitmap to
 * the width. setdata does not invalidate. Drawing needs both calls first, because onDraw skips
 * drawing until setScale has run and then reads the labels without a null check.
 */
package com.belrifen.meter.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.quarato.meterplug.R;

@SuppressLint("HandlerLeak")
public class PowerPanelView extends View {

	private int w = 250;
	private int h = 250;

	private Bitmap panelbg = null;
	private float scale = 1.0f;
	private int radius = 580;
	int degree = 0;
	boolean moveflag = false;
	int ptx = 0;
	int pty = 0;
	int pointx = 0;
	int pointy = 0;

	/**
	 * Sweep of each of the four scale segments, 280 degrees in all.
	 */
	private int panelRadian = 70;
	/**
	 * Start angle of the wedge, in canvas degrees clockwise from 3 o'clock.
	 */
	private int radX = 134;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Bitmap bitmapOrg;
	private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Rect textBounds;
	private String firstValue, secondValue, thirdValue, fourthValue;

	public PowerPanelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		textPaint.setTextSize(36);
		textPaint.setColor(getResources().getColor(R.color.graytextcolor));
		bitmapOrg = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_power_panel_640);
		textBounds = new Rect();
	}

	public void setScale(int w, int h) {
		this.w = w;
		this.h = h;

		System.out.println("xxxxxxxxxxxx=" + w);
		System.out.println("hhhhhhhhhhhh=" + h);

		// Maps the bitmap onto the requested width. A 640 px bitmap at w 320 gives scale 0.5, and
		// radius is 9/20 of the scaled width: 144.
		scale = (float) w / bitmapOrg.getWidth();
		radius = w * 9 / 20;
		Matrix matrixbg = new Matrix();
		// The rotation uses degree at the moment of the call, and the stored bitmap is built once
		// here, so later setdata calls do not rotate it.
		matrixbg.postRotate(degree, scale, scale);
		matrixbg.postScale(scale, scale);
		panelbg = Bitmap.createBitmap(bitmapOrg, 0, 0, bitmapOrg.getWidth(), bitmapOrg.getHeight(), matrixbg, true);
		invalidate();
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		if (null == panelbg) {
			return;
		}
		// With the bitmap scaled exactly to w, the offset term is 0 and the center is half the
		// bitmap's width and height.
		ptx = panelbg.getWidth() / 2 - (panelbg.getWidth() - w) / 2;
		pty = panelbg.getHeight() / 2 - (panelbg.getWidth() - w) / 2;
		RectF rect = new RectF(ptx - radius, pty - radius, ptx + radius, pty + radius);
		mPaint.setColor(this.getResources().getColor(R.color.tick_view_background));
		canvas.drawArc(rect, 0, 360, true, mPaint);
		mPaint.setColor(this.getResources().getColor(R.color.red_button_normal));
		// Starts at 134 degrees and sweeps clockwise, so the full 280 degrees ends at 54 degrees
		// (414 - 360).
		canvas.drawArc(rect, radX, degree, true, mPaint);
		Matrix matrixbg = new Matrix();
		matrixbg.postRotate(degree, scale, scale);
		// Shifts the bitmap left and up by half of its extra width over w, which centers it
		// horizontally in the w-wide area.
		canvas.drawBitmap(panelbg, -(panelbg.getWidth() - w) / 2, -(panelbg.getWidth() - w) / 2, mPaint);
		String text = "0";
		textPaint.getTextBounds(text, 0, text.length(), textBounds);
		canvas.drawText("0", (int) (ptx + radius * Math.cos(3.979350694547071)
				+ textBounds.width() * 5),
				(int) (pty - radius * Math.sin(3.979350694547071)- h / 10), textPaint);
		// getTextBounds needs non-null labels, so setdata must be called before the first draw.
		textPaint.getTextBounds(firstValue, 0, firstValue.length(), textBounds);
		canvas.drawText(firstValue, (int) (ptx + radius * Math.cos(2.722713633111154)
				+ w / 6 - textBounds.width()),
				(int) (pty - radius * Math.sin(2.722713633111154)
						+ textBounds.height() * 2), textPaint);
		textPaint.getTextBounds(secondValue, 0, secondValue.length(), textBounds);
		// secondValue is centered straight above the dial center, then lowered by w/6.
		canvas.drawText(secondValue,
				(int) (ptx + radius * Math.cos(Math.PI / 2) - textBounds.width() / 2),
				(int) (pty - radius * Math.sin(Math.PI / 2) + w / 6), textPaint);
		textPaint.getTextBounds(thirdValue, 0, thirdValue.length(), textBounds);
		canvas.drawText(thirdValue,
				(int) (ptx + radius * Math.cos(Math.PI / 10) - w / 6 - textBounds.width() / 2),
				(int) (pty - radius * Math.sin(Math.PI / 10) + textBounds.height()), textPaint);
		textPaint.getTextBounds(fourthValue, 0, fourthValue.length(), textBounds);
		canvas.drawText(fourthValue,
				(int) (ptx + radius * Math.cos(-3 * Math.PI / 10d) - 1.5 * textBounds.width()),
				(int) (pty - radius * Math.sin(-3 * Math.PI / 10d) - h / 8), textPaint);
		super.onDraw(canvas);
	}

	public void setdata(int data) {
		// Example: 50 gives 70 + 70*40/90 = 101 degrees, and 1000 gives 210 + 35 = 245. A negative
		// reading matches no branch and keeps the previous degree.
		if (data <= 1500) {
			firstValue ="10";
			secondValue = "100";
			thirdValue = "500";
			fourthValue = "1500";

			if (data == 0) {
				degree = 0;
			}
			if (data > 0 && data <= 10) {
				// panelRadian/10 is the integer 7, so 10 gives 70 degrees and 5 gives 35.
				degree = (panelRadian / 10) * data;
			} else if (data > 10 && data <= 100) {
				degree = panelRadian + (panelRadian * (data - 10)) / 90;
			} else if (data > 100 && data <= 500) {
				degree = 2 * panelRadian + (panelRadian * (data - 100)) / 400;
			} else if (data > 500 && data <= 1500) {
				degree = 3 * panelRadian + (panelRadian * (data - 500)) / 1000;
			}
		} else if (data > 1500 && data < 4500) {
			firstValue = "30";
			secondValue = "300";
			thirdValue = "1500";
			fourthValue = "4500";
			// Above 1500 the labels triple and the sweep moves through the last segment from 210
			// degrees: 3000 gives 210 + 70*1500/3000 = 245.
			degree = 3 * panelRadian + (panelRadian * (data - 1500)) / 3000;
		} else {
			// At 4500 or above the wedge is fixed at full scale, 280 degrees.
			firstValue = "30";
			secondValue = "300";
			thirdValue = "1500";
			fourthValue = "4500";
			degree = 4 * panelRadian;
		}
	}

}
