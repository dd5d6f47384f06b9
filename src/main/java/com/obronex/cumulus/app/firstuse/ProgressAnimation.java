/*
 * Pulsing circle drawn as a filled disc inside a ring of the same color. Each onDraw draws at the
 * current progress, and advance then moves progress by 0.9 between 100 and 65 percent, reversing
 * at either bound. advance also asks for the next draw 20 ms later, so the loop continues as long
 * as the view keeps being drawn.
 */
package com.obronex.cumulus.app.firstuse;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.obronex.devi.smartapp.R;

public class ProgressAnimation extends View {

	private int arcRadius, centerX, centerY;
	private int strokeWidth = 15;
	private int strokeOffset;
	private int color = getResources().getColor(R.color.setup_secondary);
	private Paint strokePaint = new Paint();
	private Paint fillPaint = new Paint();
	private float step = 0.9f;
	private int delay = 20;
	private float progress = 100;
	private boolean growing = true;
	private int minProgress = 65;

	public ProgressAnimation(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int devicewidth = getResources().getDisplayMetrics().widthPixels;
		int size = (int) (devicewidth * .5);

		// Square is divideable by 8
		int w = size & 0xFFF8;
		size = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
		setMeasuredDimension(size, size);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// For a 536-pixel view, arcRadius is 521 and strokeOffset is (int)(521*0.15) = 78.
		arcRadius = Math.min(w, h) - strokeWidth;
		strokeOffset = (int) (arcRadius * .15);
		centerX = w / 2;
		centerY = h / 2;
		initPaints();
		invalidate();
	}

	private void initPaints() {
		strokePaint.setColor(color);
		strokePaint.setAntiAlias(true);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(strokeWidth);

		fillPaint.setColor(color);
		fillPaint.setAntiAlias(true);
		fillPaint.setStyle(Paint.Style.FILL);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Draw parent
		super.onDraw(canvas);

		// arcRadius/2 is integer division. With arcRadius 521 the ring radius is 260 at progress
		// 100 and 260*0.65 = 169 at progress 65, and the disc is 78 smaller, at 91.
		float r = (arcRadius / 2) * (progress / 100);
		float fillRadius = r - strokeOffset;

		canvas.drawCircle(centerX, centerY, fillRadius, fillPaint);
		canvas.drawCircle(centerX, centerY, r, strokePaint);
		advance();
	}

	private void advance() {
		if (growing) {
			progress -= step;
		} else {
			progress += step;
		}
		// Progress can pass a bound by part of a step before the direction flips; for example, the
		// way down stops at 64.9.
		if (progress >= 100 || progress <= minProgress) {
			growing = !growing;
		}
		postInvalidateDelayed(delay);
	}
}
