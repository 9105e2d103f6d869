/*
 * Draws a circular timer dial: a background disc, a colored wedge from 12 o'clock sweeping
 * clockwise by degree, a scaled dial bitmap, and an icon bitmap on top. setScale scales both
 * bitmaps to the width and must run before anything draws. setdata converts a value within a range
 * to degrees and invalidates. Each draw also stores the rim point at the current angle in pointx
 * and pointy.
 */
package com.belrifen.meter.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.quarato.meterplug.R;

@SuppressLint("DrawAllocation")
public class TickView extends View {

	private int w = 300;
	private int h = 300;

	private Bitmap timerbg = null;
	private Bitmap timericon = null;
	private float scale = 1.0f;
	private int radius = 580;
	int degree = 0;
	boolean moveflag = false;
	int ptx = 0;
	int pty = 0;
	int pointx = 0;
	int pointy = 0;

	/**
	 * Copy of degree as last set by setdata.
	 */
	private int olddegree = 0;
	/**
	 * Largest angle setdata allows for the current range: one step short of a full turn.
	 */
	private int rangedegree = 345;

	public interface onAngleListener {
		public void onAngle(float angle);
	}

	private onAngleListener onAngleListener;

	public TickView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	Handler mHandler = new Handler();
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Field initializers run after the super constructor, so getResources is available here and
	 * both bitmaps are decoded once per instance.
	 */
	private Bitmap bitmapOrg = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_timerbg);
	private Bitmap bitmapIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_timer_remove_icon);

	public void setScale(int w, int h) {
		this.w = w;
		this.h = h;

		mPaint.setAntiAlias(true);
		mPaint.setColor(getResources().getColor(R.color.red_button_normal));
		mPaint.setStyle(Paint.Style.FILL);
		// Same mapping as the power panel: a scale of target width over bitmap width, and a radius
		// of 9/20 of the scaled width.
		scale = (float) w / bitmapOrg.getWidth();
		radius = w * 9 / 20;

		System.out.printf("getwidth=%d %d\n", bitmapOrg.getWidth(), bitmapOrg.getHeight());
		Matrix matrixbg = new Matrix();
		// Rotation uses degree at call time, and both bitmaps share this matrix.
		matrixbg.postRotate(degree, scale, scale);
		matrixbg.postScale(scale, scale);
		timerbg = Bitmap.createBitmap(bitmapOrg, 0, 0, bitmapOrg.getWidth(), bitmapOrg.getHeight(), matrixbg, false);

		timericon = Bitmap.createBitmap(bitmapIcon, 0, 0, bitmapIcon.getWidth(), bitmapIcon.getHeight(), matrixbg,
				false);

		System.out.printf("2222222222 getwidth=%d %d\n", timerbg.getWidth(), timerbg.getHeight());
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (null == timerbg) {
			return;
		}

		// With the bitmap scaled exactly to w, this is half the bitmap's width and height.
		ptx = timerbg.getWidth() / 2 - (timerbg.getWidth() - w) / 2;
		pty = timerbg.getHeight() / 2 - (timerbg.getWidth() - w) / 2;

		RectF rect = new RectF(ptx - radius, pty - radius, ptx + radius, pty + radius);
		mPaint.setColor(this.getResources().getColor(R.color.tick_view_background));
		canvas.drawArc(rect, 0, 360, true, mPaint);

		mPaint.setColor(this.getResources().getColor(R.color.red_button_normal));
		// A start angle of -90 puts the wedge's start at 12 o'clock.
		canvas.drawArc(rect, -90, degree, true, mPaint);

		Matrix matrixbg = new Matrix();
		matrixbg.postRotate(degree, scale, scale);
		matrixbg.postScale(scale, scale);
		canvas.drawBitmap(timerbg, -(timerbg.getWidth() - w) / 2, -(timerbg.getWidth() - w) / 2, mPaint);

		// The icon is rebuilt on every draw with the current degree, so unlike the dial bitmap it
		// follows setdata changes.
		timericon = Bitmap.createBitmap(bitmapIcon, 0, 0, bitmapIcon.getWidth(), bitmapIcon.getHeight(), matrixbg,
				false);

		// A rotated bitmap's bounds are larger than the source, so this centering offset changes
		// with the angle.
		canvas.drawBitmap(timericon, -(timericon.getWidth() - w) / 2, -(timericon.getWidth() - w) / 2, mPaint);
		GetXY(ptx, pty, degree);
		super.onDraw(canvas);
	}

	private void GetXY(int ptx, int pty, int degree) {
		// Turns clockwise-from-top degrees into a standard angle, and subtracts the sine because
		// screen y grows downward. A degree of 90 gives (ptx + radius, pty), the 3 o'clock point.
		int deg = 90 - degree;
		pointx = (int) (ptx + radius * Math.cos(deg * Math.PI / 180d));
		pointy = (int) (pty - radius * Math.sin(deg * Math.PI / 180d));
	}

	public void setdata(int data, int range) {
		if (data == 0 || range == 0) {
			rangedegree = 0;
			olddegree = 0;
			degree = 0;
		} else {
			// Example: data 15 in range 60 gives 90 degrees and rangedegree 354 (59*360/60). A
			// zero data or range resets all three angles instead, which also avoids dividing by
			// zero.
			degree = (data * 360) / range;
			olddegree = degree;
			rangedegree = ((range - 1) * 360) / range;
			System.out.printf("rangedegree=%d\n", rangedegree);
		}
		invalidate();
	}

	public void setOnAngleListener(onAngleListener onAngleListener) {
		this.onAngleListener = onAngleListener;
	}
}
