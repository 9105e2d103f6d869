/*
 * Draws a progress ring: a full circle in one color, then a white arc that starts at 12 o'clock
 * and sweeps clockwise in proportion to a percentage. setScale supplies the size used for drawing,
 * because onDraw reads those stored values rather than the measured size. Both setters invalidate.
 */
package com.belrifen.meter.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.quarato.meterplug.R;

public class FirmwareUpdateView extends View{
	private int viewWidth;
	private int viewHeight;
	private int strokeWidth = 5;
	
	private int angle;// 角度数
	private Paint paintCircle = new Paint();
	private Paint paintArc;


	public FirmwareUpdateView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paintCircle.setAntiAlias(true);// 设置画笔的锯齿效果
		paintCircle.setColor(getResources().getColor(R.color.white90));
		paintCircle.setStrokeWidth(strokeWidth);
		paintCircle.setStyle(Paint.Style.STROKE);

		paintArc = new Paint();
		paintArc.setAntiAlias(true);// 设置画笔的锯齿效果
		paintArc.setColor(Color.WHITE);
		paintArc.setStrokeWidth(strokeWidth);
		paintArc.setStyle(Paint.Style.STROKE);
	}

	public void setScale(int w, int h) {
		this.viewWidth = w;
		this.viewHeight = h;
		invalidate();
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// The radius is half the width minus the stroke, so a 200-wide view gives radius 95 around
		// (100, 100).
		canvas.drawCircle(viewWidth / 2, viewHeight / 2, viewWidth / 2 - strokeWidth, paintCircle);
		// The arc's bounds are inset by the stroke width on every side.
		RectF rectF = new RectF(strokeWidth, strokeWidth, viewWidth - strokeWidth, viewHeight - strokeWidth);// 扇形的外切矩形
		canvas.drawArc(rectF, -90 , angle, false, paintArc);
	}

	/**
	 * 设置角度
	 * 
	 * @param angle
	 */
	public void setAngle(int angle) {
		// Multiplies before dividing in integers, so 25 gives 90 degrees and 33 gives 118
		// (11880/100). Values above 100 sweep past a full turn.
		this.angle = angle *360/ 100;
		invalidate();
	}

}
