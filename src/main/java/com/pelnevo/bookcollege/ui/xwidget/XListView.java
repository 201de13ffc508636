/*
 * Wraps the caller's adapter in a FooterListAdapter together with a FootLoadingView, then paints
 * that footer by hand on top of the list's children. setAdapter passes whatever footView is set at
 * that moment, so setFootView must be called first. After each dispatchDraw, drawFootView finds
 * visible positions whose item id is -1. For each, it takes the view stored as that row's tag,
 * measures it to the padded width, and draws it clipped and translated into the row. numColumnsInt
 * is parsed from the android:numColumns XML attribute, falling back to 5, and is kept only as a
 * field.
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
import android.widget.ListView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class XListView extends ListView {

	private static String TAG = "XGridView";

	private FooterListAdapter mAdapter;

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

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Null when the XML omits the attribute; non-numeric text ends up as 5.
		numColumnsString = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "numColumns");
		initXGridView(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);

		numColumnsString = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "numColumns");
		initXGridView(context);
	}

	public XListView(Context context) {
		super(context);
		// Without an attribute set, numColumnsString stays null and calcNumColumnsInt yields 5.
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
		// Examples: "2" gives 2; "-4" gives -4 and then 5; null leaves 0, which becomes 5.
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

	/**
	 * 设置底部加载View
	 * 
	 * @param view
	 */
	public void setFootView(FootLoadingView view) {
		// Stored only; it is passed to the wrapper the next time setAdapter runs.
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
			// Gives the child this view's private attach info with View.GONE as its visibility;
			// any reflection failure is silently ignored.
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
			// Failures are swallowed, leaving the child as it was.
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
	@SuppressWarnings("unused")
	private int getFooterHeight() {
		// Returns 0 with no footer, or before the footer has been measured.
		return this.footView != null ? this.footView.getMeasuredHeight() : 0;
	}

	/**
	 * Notifies the attached observers that the underlying data has been changed
	 * and any View reflecting the data set should refresh itself.
	 */
	public void updateAdapterData(boolean isShowFootView) {
		// Requires a prior setAdapter, otherwise mAdapter is null and this throws
		// NullPointerException.
		this.mAdapter.setShowFootView(isShowFootView);
		this.mAdapter.notifyDataSetChanged();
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
		// Unlike the grid variant, the unwrapped adapter is not kept; the wrapper receives the
		// footer current at this moment.
		this.mAdapter = new FooterListAdapter(adapter, this.footView, this);
		super.setAdapter(this.mAdapter);
	}

	/**
	 * Notifies the  observers that the underlying data has been changed
	 * and any View reflecting the data set should refresh itself.
	 */
	public void updateAdapterData() {
		// Safe to call before setAdapter; it then does nothing.
		if (this.mAdapter != null) {
			this.mAdapter.notifyDataSetChanged();
		}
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
				View headerViewFrame = null;
				headerViewFrame = getChildAt(allHeadersIndexes.get(headerIndex));
				try {
					// A null row or a non-View tag stops drawing of all remaining footers.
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
				int headerTop;
				int headerBottom;
				int headerWidth;
				int headerHeight;

				headerTop = headerViewFrame.getTop();
				headerBottom = headerViewFrame.getBottom();
				headerWidth = headerViewFrame.getWidth();
				headerHeight = headerViewFrame.getHeight();

				Log.d(TAG, "drawFootView, Draw footer");
				// Fixed at false, so the padded branches always run.
				boolean mHeadersIgnorePadding = false;
				int childWidthSpec;
				if (mHeadersIgnorePadding) {
					childWidthSpec = MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY);
				} else {
					// Example: list width 480 with padding 8 on each side gives an exact 464.
					childWidthSpec = MeasureSpec.makeMeasureSpec(getWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
				}

				// The footer chooses its own height
				int headerHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

				// Measure and layout the footer with the above specs.
				myFooter.measure(childWidthSpec, headerHeightSpec);
				if (mHeadersIgnorePadding) {
					myFooter.layout(getLeft(), 0, getRight(), headerWidth);
				} else {
					// Top is 0 and the height is the row's; placement on screen comes from the
					// translate below.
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
				// The clip spans the row's top to bottom in list coordinates, within the
				// horizontal padding.
				mClippingRect.bottom = headerBottom;
				mClippingRect.top = headerTop;

				// The save/restore pair undoes the clip and translate before other drawing
				// continues.
				canvas.save();
				canvas.clipRect(mClippingRect);
				if (mHeadersIgnorePadding) {
					canvas.translate(0, headerTop);
				} else {
					canvas.translate(getPaddingLeft(), headerTop);
				}
				myFooter.invalidate();
				// Drawn directly onto the list's canvas, not as a child in the view tree.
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
		// Drawing after the children puts the footer above the row that holds it.
		super.dispatchDraw(canvas);
		Log.d(TAG, "dispatchDraw");
		drawFootView(canvas);
	}
}
