/*
 * Wraps the caller's adapter in a FooterGridAdapter1 together with a FootLoadingView, then paints
 * that footer by hand on top of the grid's children. setAdapter builds the wrapper from whatever
 * footView is set at that moment, so setFootView has to come first for the wrapper to receive it.
 * Each dispatchDraw calls drawFootView, which finds visible positions whose item id is -1. For
 * each, it takes the view stored as that child's tag, measures it to the padded width and draws it
 * clipped to the child's bounds. numColumnsInt comes from the android:numColumns XML attribute,
 * with 5 as the fallback.
 */
package com.pelnevo.bookcollege.ui.xwidget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ListAdapter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class XGridView1 extends HeaderGridView {

	private static String TAG = "XGridView";

	private FooterGridAdapter1 mAdapter;

	private DataSetObserver mDataSetObserver = new DataSetObserver() {

		@Override
		public void onChanged() {
			reset();
		}

		@Override
		public void onInvalidated() {
			reset();
		}
	};
	/**
	 * Mirrors the last value passed to setClipToPadding.
	 */
	private boolean mClippingToPadding;
	private String numColumnsString;
	/**
	 * 代表数目的列数目
	 */
	public int numColumnsInt;

	/**
	 * 底部加载View
	 */
	public FootLoadingView footView;

	/**
	 * 原始的数据Adapter
	 */
	private ListAdapter adapter;

	public XGridView1(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Raw attribute text, null when the XML omits it; a value such as "auto_fit" fails to
		// parse and ends up as 5.
		numColumnsString = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "numColumns");
		initXGridView(context);
	}

	public XGridView1(Context context, AttributeSet attrs) {
		super(context, attrs);

		numColumnsString = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "numColumns");
		initXGridView(context);
	}

	public XGridView1(Context context) {
		super(context);
		// No attribute set is available here, so numColumnsString stays null and calcNumColumnsInt
		// yields 5.
		initXGridView(context);
	}

	/**
	 * 初始化方法
	 * 
	 * @param context
	 */
	public void initXGridView(Context context) {
		calcNumColumnsInt();
	}

	/**
	 * 计算出numColumnsInt的值
	 */
	public void calcNumColumnsInt() {
		// Examples: "3" gives 3; "0" gives 0 and then 5; null leaves the field at 0, which also
		// becomes 5. Only this field changes, not the grid's real column count.
		if (numColumnsString != null) {
			try {
				numColumnsInt = Integer.parseInt(numColumnsString);
			} catch (Exception e) {
				numColumnsInt = -1;
			}
		}
		if (numColumnsInt <= 0) {
			numColumnsInt = 5;
		}
	}

	@Override
	public void setNumColumns(int numColumns) {
		// Passes straight through and does not update numColumnsInt.
		super.setNumColumns(numColumns);
	}

	/**
	 * 设置底部加载View
	 * 
	 * @param view
	 */
	public void setFootView(FootLoadingView view) {
		// Stored only; it reaches the wrapper as a constructor argument when setAdapter next runs.
		this.footView = view;
	}

	/**
	 * 移除底部加载View
	 */
	public void removeFootView() {
		this.footView = null;
	}

	/**
	 * 底部加载View
	 * 
	 * @return
	 */
	public FootLoadingView getFooterView() {
		return footView;
	}

	/**
	 * 通过反射将View附加到本控件所在的窗口
	 */
	public void attachHeader(View child) {
		if (child == null)
			return;
		try {
			// Uses this view's private attach info so the child joins the same window, and passes
			// View.GONE as the visibility argument; any reflection failure is swallowed and the
			// call does nothing.
			Field field = View.class.getDeclaredField("mAttachInfo");
			field.setAccessible(true);
			Method viewFrameMethod = View.class.getDeclaredMethod("dispatchAttachedToWindow", Class.forName("android.view.View$AttachInfo"), int.class);
			viewFrameMethod.setAccessible(true);
			viewFrameMethod.invoke(child, field.get(this), View.GONE);
		} catch (Exception e) {
		}
	}

	/**
	 * 通过反射将View从窗口分离
	 */
	public void detachHeader(View child) {
		if (child == null)
			return;
		try {
			// Failures are swallowed, so a missing method leaves the child attached.
			Method viewFrameMethod = View.class.getDeclaredMethod("dispatchDetachedFromWindow");
			viewFrameMethod.setAccessible(true);
			viewFrameMethod.invoke(child);
		} catch (Exception e) {
		}
	}

	/**
	 * 返回底部加载View的高度
	 * 
	 * @return
	 */
	private int getFooterHeight() {
		// Measured height is 0 until the footer has been measured at least once.
		return this.footView != null ? this.footView.getMeasuredHeight() : 0;
	}

	/**
	 * 重置
	 */
	private void reset() {
	}

	@Override
	public void setClipToPadding(boolean clipToPadding) {
		super.setClipToPadding(clipToPadding);
		this.mClippingToPadding = clipToPadding;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// Keeps the unwrapped adapter and wraps it with the footer currently set, or null if none.
		this.adapter = adapter;
		this.mAdapter = new FooterGridAdapter1(adapter, this.footView, this);
		super.setAdapter(this.mAdapter);
	}

	/**
	 * Notifies the attached observers that the underlying data has been changed
	 * and any View reflecting the data set should refresh itself.
	 */
	public void updateAdapterData() {
		// Does nothing before setAdapter has created the wrapper.
		if (this.mAdapter != null) {
			this.mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Notifies the attached observers that the underlying data has been changed
	 * and any View reflecting the data set should refresh itself.
	 */
	public void updateAdapterData(boolean isShowFootView) {
		// Requires setAdapter to have run first, otherwise mAdapter is null and this throws
		// NullPointerException.
		this.mAdapter.setShowFootView(isShowFootView);
		this.mAdapter.notifyDataSetChanged();
	}

	public void drawFootView(Canvas canvas) {

		List<Integer> allHeadersIndexes = new ArrayList<Integer>();
		int aIndex = 0;
		// First determine the child indexes of the visible footer items (id -1).
		for (int x = getFirstVisiblePosition(); x <= getLastVisiblePosition(); x++) {
			final long headerId = getItemIdAtPosition(x);

			if (headerId == -1L) {
				allHeadersIndexes.add(aIndex);
			}
			aIndex++;
		}

		// Make sure we have something to draw.
		if (allHeadersIndexes.size() > 0) {

			for (int headerIndex = 0; headerIndex < allHeadersIndexes.size(); headerIndex++) {

				View headerViewLayout = null;
				View headerViewFrame = getChildAt(allHeadersIndexes.get(headerIndex));
				try {
					// The footer is read from the frame child's tag; a non-View tag or a null
					// child aborts drawing of every remaining footer.
					headerViewLayout = (View) headerViewFrame.getTag();
				} catch (Exception e) {
					return;
				}
				// 只绘制可见的底部View
				if (null == headerViewLayout || headerViewLayout.getVisibility() != View.VISIBLE) {
					continue;
				}

				FootLoadingView myFooter = (FootLoadingView) headerViewLayout;

				// Bounds of the frame item that holds the footer
				int headerTop = headerViewFrame.getTop();
				int headerBottom = headerViewFrame.getBottom();
				int headerWidth = headerViewFrame.getWidth();
				int headerHeight = headerViewFrame.getHeight();

				Log.d(TAG, "drawFootView, Draw footer");
				// Fixed at false, so each branch below takes the padded path.
				boolean mHeadersIgnorePadding = false;
				int childWidthSpec;
				if (mHeadersIgnorePadding) {
					childWidthSpec = MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY);
				} else {
					// Example: width 720 with 16 padding on each side gives an exact 688.
					childWidthSpec = MeasureSpec.makeMeasureSpec(getWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
				}

				// The footer chooses its own height
				int headerHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

				// Measure and layout the footer with the above specs.
				myFooter.measure(childWidthSpec, headerHeightSpec);
				if (mHeadersIgnorePadding) {
					myFooter.layout(getLeft(), 0, getRight(), headerWidth);
				} else {
					// Laid out at top 0 with the frame's height; vertical placement comes from the
					// canvas translate below.
					myFooter.layout(getLeft() + getPaddingLeft(), 0, getRight() - getPaddingRight(), headerHeight);
				}

				// Draw the footer clipped to its frame, with the canvas offset
				// to the frame's top.
				Rect mClippingRect = new Rect();
				if (mHeadersIgnorePadding) {
					mClippingRect.left = 0;
					mClippingRect.right = getWidth();
				} else {
					mClippingRect.left = getPaddingLeft();
					mClippingRect.right = getWidth() - getPaddingRight();
				}
				// The clip uses this view's coordinates: the frame's vertical span, inside the
				// horizontal padding.
				mClippingRect.bottom = headerBottom;
				mClippingRect.top = headerTop;

				// The save/restore pair keeps the clip and translate from leaking into later
				// drawing.
				canvas.save();
				canvas.clipRect(mClippingRect);
				if (mHeadersIgnorePadding) {
					canvas.translate(0, headerTop);
				} else {
					canvas.translate(getPaddingLeft(), headerTop);
				}
				// Calls invalidate, then draws straight onto this canvas rather than through the
				// child hierarchy.
				myFooter.invalidate();
				myFooter.draw(canvas);
				canvas.restore();
			}
		}

	}
	
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		Log.d(TAG, "draw");
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Log.d(TAG, "onDraw");
		
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Runs after the children are drawn, so the footer paints over the frame item.
		super.dispatchDraw(canvas);
		Log.d(TAG, "dispatchDraw");
		drawFootView(canvas);
	}
}
