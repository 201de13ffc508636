/*
 * FrameLayout that places its children side by side in one row, each overlapping the previous one
 * by mIndent pixels, with drawing order optionally set by a listener. Every constructor enables
 * custom drawing order so that getChildDrawingOrder is consulted; without a listener the platform
 * order is kept.
 */
package com.pelnevo.bookcollege.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class IndentLayout extends FrameLayout implements ChildDrawingOrderLayout {
	private ChildDrawingOrderLayout.OnChildDrawingOrderListener mOnChildDrawingOrderListener;
	private int mIndent;

	public IndentLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setChildrenDrawingOrderEnabled(true);
	}

	public IndentLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setChildrenDrawingOrderEnabled(true);
	}

	public IndentLayout(Context context) {
		super(context);
		setChildrenDrawingOrderEnabled(true);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		int count = getChildCount();
		if (count > 1) {
			int offset = getChildAt(0).getMeasuredWidth();
			for (int i = 1; i < count; i++) {
				View child = getChildAt(i);
				// With widths 100, 80, 80 and indent 20: child 1 goes to x 80 and offset becomes
				// 160, then child 2 goes to x 140; child 0 keeps its frame position.
				child.setX(offset - mIndent);
				offset += child.getMeasuredWidth() - mIndent;
			}
		}
	}

	@Override
	protected int getChildDrawingOrder(int childCount, int i) {
		return mOnChildDrawingOrderListener != null
				? mOnChildDrawingOrderListener.getChildDrawingOrder(childCount, i)
				: super.getChildDrawingOrder(childCount, i);
	}

	@Override
	public void setOnChildDrawingOrderListener(
			ChildDrawingOrderLayout.OnChildDrawingOrderListener onChildDrawingOrderListener) {
		mOnChildDrawingOrderListener = onChildDrawingOrderListener;
	}

	/**
	 * Read at the next onLayout; this call does not request one.
	 */
	public void setIndent(int indent) {
		mIndent = indent;
	}
}
