/*
 * Draws a bar chart of up to thirty energy readings, with labels below the axis and value captions
 * above each bar. setDate picks the period ("day", "week" or "month"), which sets the bar count,
 * builds the axis labels from the current time, and invalidates. setCount supplies the readings
 * and whether the captions show cost instead, but it does not invalidate. onDraw scales every bar
 * so that the tallest reaches two thirds of the height above the axis.
 */
package com.belrifen.meter.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.quarato.meterplug.R;
import com.belrifen.meter.actions.Config;

import java.util.Calendar;

public class EnergyBarChartView extends View {
	private int screenHeight;
	private int screenWidth;
	private int chartWidth;
	private int count;
	private double fraction = 1.0;
	/**
	 * Pixels kept under the x axis for the labels.
	 */
	private int xBottomMargin = 40;
	private int textMarginBottom = 10;
	/**
	 * Splits the canvas width into chartWidth units, which only the two horizontal lines use; the
	 * bars use fixed 150 px steps.
	 */
	private int containerCount = 18;

	private String xChar[] = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "" };

	/**
	 * setCount replaces this with the caller's array, and onDraw reads only indexes below count.
	 */
	private float powerCount[] = new float[30];
	private float powerCountText[] = new float[30];
	private boolean flagCost;
	private Paint paint = new Paint();
	private Paint grayPaint;
	private Paint blackPaint;
	private Paint bluePaint;

	private Rect textBounds;

	public EnergyBarChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setAntiAlias(true);
		paint.setColor(getResources().getColor(R.color.redcolor40));
		paint.setTextSize(26);
		paint.setStrokeWidth(2);

		grayPaint = new Paint();
		grayPaint.setAntiAlias(true);
		grayPaint.setColor(getResources().getColor(R.color.chart_middleline));
		grayPaint.setStrokeWidth(1);

		blackPaint = new Paint();
		blackPaint.setAntiAlias(true);
		blackPaint.setColor(Color.BLACK);
		blackPaint.setTextSize(36);

		bluePaint = new Paint();
		bluePaint.setAntiAlias(true);
		bluePaint.setColor(getResources().getColor(R.color.red_button_normal));
		bluePaint.setTextSize(26);
		textBounds = new Rect();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		fraction = 1;// 重新初始化
		screenHeight = canvas.getHeight();
		screenWidth = canvas.getWidth();
		// On a 1080 px canvas chartWidth is 60, and both lines run to 30 + count*120 +
		// (count-1)*60 + 30, which is 1260 px for count 7. The middle line sits halfway up the
		// space above the axis.
		chartWidth = screenWidth / containerCount;
		/**
		 * 刻度线y
		 */
		canvas.drawLine(0, (screenHeight - xBottomMargin - 0) / 2, chartWidth / 2 + (count * (chartWidth * 2)) + (count - 1) * chartWidth
				+ chartWidth / 2, (screenHeight - xBottomMargin - 0) / 2, grayPaint);
		/**
		 * 画x轴
		 */
		canvas.drawLine(0, screenHeight - xBottomMargin, chartWidth / 2 + (count * (chartWidth * 2)) + (count - 1) * chartWidth + chartWidth / 2,
				screenHeight - xBottomMargin, paint);
		float max = getMax(powerCount);
		// Example: a height of 400 and a max of 12 give fraction 360/18 = 20, so the tallest bar
		// is 240 px, two thirds of the 360 px above the axis. If all readings are 0, no bar or
		// caption passes the 0.009 check.
		fraction = (screenHeight - xBottomMargin) / (max * 1.5);
		for (int i = 0; i < count; i++) {
			/**
			 * 柱状
			 */
			if (powerCount[i] > 0.009) {
				// Bar i spans x from 25+150i to 125+150i, so its center is 75+150i, where the
				// label and caption are also centered.
				canvas.drawRect(i * 150 + 25, (float) (screenHeight - fraction * powerCount[i] - xBottomMargin),
						(i * 150 + 25 + 100), screenHeight - xBottomMargin, paint);
			}
			/**
			 * x轴
			 */
			blackPaint.getTextBounds(xChar[i], 0, xChar[i].length(), textBounds);
			// The label baseline sits below the axis by the text height plus textMarginBottom.
			canvas.drawText(xChar[i], 75 - textBounds.width() / 2 + i * 150, screenHeight - xBottomMargin
					+ textBounds.height() + textMarginBottom, blackPaint);
			/**
			 * y轴
			 */
			bluePaint.getTextBounds(String.format("%.2f", flagCost ? powerCountText[i] : powerCount[i]), 0,
					String.format("%.2f", flagCost ? powerCountText[i] : powerCount[i]).length(), textBounds);

			if (powerCount[i] > 0.009)
				canvas.drawText(String.format("%.2f", flagCost ? powerCountText[i] : powerCount[i]), 75
						- textBounds.width() / 2 + i * 150,
						(float) (screenHeight - fraction * powerCount[i] - textMarginBottom - xBottomMargin), bluePaint);
		}
	}

	public void setDate(String type) {
		Calendar cal = Calendar.getInstance();
		// Any other type string keeps the previous count and labels, but the view still
		// invalidates.
		if (type.equals("day")) {
			// Starting 23 hours back makes the last label the current hour: at 14:xx the labels
			// run from 15:00 through 14:00.
			cal.add(Calendar.HOUR_OF_DAY, -23);
			count = 24;
			for (int i = 0; i < count; i++) {
				xChar[i] = String.format("%02d:00", cal.get(Calendar.HOUR_OF_DAY));
				cal.add(Calendar.HOUR_OF_DAY, 1);
			}
		} else if (type.equals("week")) {
			cal.add(Calendar.DATE, -6);
			count = 7;
			for (int i = 0; i < count; i++) {
				// DAY_OF_WEEK counts from 1, so subtracting one gives a zero-based index into the
				// resource array.
				xChar[i] = getResources().getStringArray(R.array.weekArray)[cal.get(Calendar.DAY_OF_WEEK) - 1];
				cal.add(Calendar.DATE, 1);
			}
		} else if (type.equals("month")) {
			cal.add(Calendar.DATE, -29);
			count = 30;
			for (int i = 0; i < count; i++) {
				xChar[i] = String.format("%02d", cal.get(Calendar.DATE));
				cal.add(Calendar.DATE, 1);
			}
		}
		invalidate();
	}

	/**
	 * When flag is true only the captions change to cost, and the bars still use the raw readings.
	 * Nothing is redrawn here, so a later invalidate, for example through setDate, is needed.
	 */
	public void setCount(float[] date, boolean flag, boolean isKwh) {
		if (!flag) {
			flagCost = false;
			powerCount = date;
		} else {
			flagCost = true;
			for (int i = 0; i < date.length; i++) {
				powerCount = date;
				// Cost is the reading times the configured price divided by 1000, so a reading of
				// 2500 at a price of 0.6 gives 1.5.
				powerCountText[i] = date[i] * Float.parseFloat(Config.perElectricityPrice) / 1000;
			}
		}
	}

	/**
	 * Returns 0 for an empty array, otherwise the largest element, which can be negative.
	 */
	public static float getMax(float[] array) {
		float max = 0;
		if (array.length > 0) {
			max = array[0];
			for (int i = 0; i < array.length; i++) {
				if (array[i] > max)
					max = array[i];
			}
		}
		return max;
	}
}
