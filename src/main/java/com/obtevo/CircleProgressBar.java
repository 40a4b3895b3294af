/*
 * Draws its own progress ring instead of the stock bar: a light grey full circle, then a blue arc
 * starting at the top that grows with progress divided by max.
 */
package com.obtevo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * 圆环下载进度条：按已完成的比例画出圆弧
 */
public class CircleProgressBar extends ProgressBar {
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF mOval = new RectF();

	/**
	 * setMaxProgress below simply forwards to setMax.
	 */
	public CircleProgressBar(Context context, AttributeSet attrs) {
		// The horizontal style is determinate, so setProgress takes effect.
		super(context, attrs, android.R.attr.progressBarStyleHorizontal);
		mPaint.setStyle(Paint.Style.STROKE);
	}

	public void setMaxProgress(int max) {
		setMax(max);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		// The stroke is a tenth of the width and the oval is inset by one stroke. Example: width
		// 100 gives stroke 10 and an oval from 10 to 90.
		float stroke = getWidth() / 10f;
		mPaint.setStrokeWidth(stroke);
		mOval.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
		mPaint.setColor(Color.LTGRAY);
		canvas.drawArc(mOval, 0, 360, false, mPaint);
		mPaint.setColor(Color.parseColor("#475de2"));
		// Starts at -90 degrees (twelve o'clock). Example: progress 25 of 100 sweeps 90 degrees. A
		// max of 0 draws no arc instead of dividing by zero.
		canvas.drawArc(mOval, -90, getMax() > 0 ? 360f * getProgress() / getMax() : 0, false, mPaint);
	}
}
