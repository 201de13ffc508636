/*
 * Draws a grey full ring, an orange arc whose sweep in degrees is the progress, and centred white
 * text. Each setter stores its value and redraws the view.
 */
package com.pelnevo.bookcollege.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆环进度条，进度为0-360度，中间显示文字
 */
public class WheelProgressbar extends View {

	/**
	 * The sweep is in degrees and is not clamped. Values above 360 look like a full ring, and
	 * negative values sweep the other way.
	 */
	private int progress = 0;
	private String text = "";
	private Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF bounds = new RectF();

	public WheelProgressbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		rimPaint.setStyle(Paint.Style.STROKE);
		rimPaint.setStrokeWidth(3 * density);
		rimPaint.setColor(0xFFCCCCCC);
		barPaint.setStyle(Paint.Style.STROKE);
		barPaint.setStrokeWidth(3 * density);
		barPaint.setColor(0xFFFF6600);
		textPaint.setColor(0xFFFFFFFF);
		textPaint.setTextSize(11 * density);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setText(String text) {
		this.text = text;
		invalidate();
	}

	public void setProgress(int progress) {
		this.progress = progress;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The arc bounds are inset by half the stroke width so the stroke is not cut off at the
		// view's edges.
		float half = rimPaint.getStrokeWidth() / 2;
		// Example: in a 120×100 view the ring is 100 across, offset 10 from the left, then inset
		// on each side by half the 3 dp stroke.
		float size = Math.min(getWidth(), getHeight());
		float left = (getWidth() - size) / 2 + half;
		float top = (getHeight() - size) / 2 + half;
		bounds.set(left, top, left + size - 2 * half, top + size - 2 * half);
		canvas.drawArc(bounds, 0, 360, false, rimPaint);
		// -90 starts the bar at twelve o'clock. A positive sweep runs clockwise.
		canvas.drawArc(bounds, -90, progress, false, barPaint);
		// Subtracting half of ascent plus descent centres the glyphs vertically on the middle of
		// the view.
		canvas.drawText(text, getWidth() / 2f, getHeight() / 2f - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
	}
}
