/*
 * While spinning, each draw moves the arc 10 degrees and schedules the next 20 ms later, until
 * stopSpinning clears the flag.
 */
package com.todddavies.components.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for the third-party ProgressWheel view: its text in the middle and, while spinning, an
 * orange arc turning around it.
 */
public class ProgressWheel extends TextView {
	private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mBounds = new RectF();
	private boolean mIsSpinning = false;
	private int mAngle = 0;

	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		mBarPaint.setColor(Color.rgb(255, 140, 0));
		mBarPaint.setStyle(Paint.Style.STROKE);
		mBarPaint.setStrokeWidth(12);
	}

	public void setTextTypeface(String assetPath) {
		setTypeface(Typeface.createFromAsset(getContext().getAssets(), assetPath));
	}

	public void spin() {
		mIsSpinning = true;
		invalidate();
	}

	public void stopSpinning() {
		mIsSpinning = false;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mIsSpinning) {
			mBounds.set(12, 12, getWidth() - 12, getHeight() - 12);
			canvas.drawArc(mBounds, mAngle, 90, false, mBarPaint);
			mAngle = (mAngle + 10) % 360;
			postInvalidateDelayed(20);
		}
	}
}
