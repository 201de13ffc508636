/*
 * A GridView that wraps whatever adapter it is given in a FooterGridAdapter together with its
 * footer view, then paints that footer itself after the children are drawn. The column count is
 * parsed from the numColumns XML attribute and exposed in numColumnsInt. During dispatchDraw it
 * walks the visible cells and picks those with item id -1 whose tag is a visible view. It draws
 * that view across the padded grid width, clipped to the cell's top and bottom. setFootView must
 * run before setAdapter for the footer to reach the wrapper.
 */
package com.pelnevo.bookcollege.ui.xwidget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class XGridView extends GridView {
	private static String TAG = "XGridView";

	private FooterGridAdapter mAdapter;

	public FootLoadingView footView;
	private boolean mClippingToPadding;

	private String numColumnsString;
	public int numColumnsInt;

	public XGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Read as raw text from the android namespace; the one-argument constructor skips this, so
		// numColumnsInt falls back to 5 there.
		numColumnsString = attrs.getAttributeValue(
				"http://schemas.android.com/apk/res/android", "numColumns");
		initXGridView(context);
	}

	public XGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		numColumnsString = attrs.getAttributeValue(
				"http://schemas.android.com/apk/res/android", "numColumns");
		initXGridView(context);
	}

	public XGridView(Context context) {
		super(context);
		initXGridView(context);
	}

	public void initXGridView(Context context) {
		calcNumColumnsInt();
	}

	/**
	 * "3" gives 3; text that does not parse becomes -1, and that or any value of zero or less,
	 * including the unset default 0, is replaced by 5. setNumColumns does not update this value.
	 */
	public void calcNumColumnsInt() {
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
		super.setNumColumns(numColumns);
	}
	

	public void setFootView(FootLoadingView view) {
		footView = view;
	}
	
	public void removeFootView() {
		footView = null;
	}

	public FootLoadingView getFooterView() {
		return footView;
	}

	/**
	 * Uses reflection to call View's non-public dispatchAttachedToWindow on the header with this
	 * grid's attach info and GONE visibility; any reflective failure is swallowed and the header
	 * stays unattached.
	 */
	public void attachHeader(View header) {
		if (header != null) {
			try {
				Field attachInfoField = View.class
						.getDeclaredField("mAttachInfo");
				attachInfoField.setAccessible(true);

				Method method = View.class.getDeclaredMethod(
						"dispatchAttachedToWindow",
						Class.forName("android.view.View$AttachInfo"),
						int.class);
				method.setAccessible(true);
				method.invoke(header, attachInfoField.get(this),
						View.GONE);
			} catch (Exception e) {
				// Empty
			}
		}
	}

	/**
	 * Reflective counterpart of attachHeader; failures are swallowed the same way.
	 */
	public void detachHeader(View header) {
		if (header != null) {
			try {
				Method method = View.class
						.getDeclaredMethod("dispatchDetachedFromWindow");
				method.setAccessible(true);
				method.invoke(header);
			} catch (Exception e) {
				// Empty
			}
		}
	}

	private int getFooterHeight() {
		return footView != null ? footView.getMeasuredHeight() : 0;
	}

	private void reset() {
    }

	public void setClipToPadding(boolean clipToPadding) {
		super.setClipToPadding(clipToPadding);
		mClippingToPadding = clipToPadding;
	}

	public void setAdapter(ListAdapter adapter) {
		// The footer reference is captured at this point, so a later setFootView or removeFootView
		// changes only this grid's field, not the reference the adapter already holds.
		mAdapter = new FooterGridAdapter(adapter, footView, this);
		super.setAdapter(mAdapter);
	}

	public void updateAdapterData() {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	public void updateAdapterData(boolean isShowFootView) {
		// Unlike the no-argument form this has no null check, so setAdapter must have been called
		// first.
		mAdapter.setShowFootView(isShowFootView);
		mAdapter.notifyDataSetChanged();
	}

	public void drawFootView(Canvas canvas) {
		// draw footer
		List<Integer> positions = new ArrayList<Integer>();
		int firstVisPos = getFirstVisiblePosition();
		// j counts from the first visible position, matching the child indexes getChildAt expects.
		for (int i = firstVisPos, j = 0; i <= getLastVisiblePosition(); i++, j++) {
			if (getItemIdAtPosition(i) == -1L) {
				positions.add(j);
			}
		}

		for (int i = 0; i < positions.size(); i++) {
			int pos = positions.get(i);
			View item = getChildAt(pos);

			View tag = null;
			try {
				// A tag that is not a View ends the whole pass, skipping any later footer cells.
				tag = (View) item.getTag();
			} catch (Exception e) {
				return;
			}

			if (tag != null && tag.getVisibility() == View.VISIBLE) {
				FootLoadingView footer = (FootLoadingView) tag;
				int tl = item.getTop();
				int bl = item.getBottom();
				int width = item.getWidth();
				int height = item.getHeight();
				Log.d(TAG, "drawFootView, Draw footer");

				Rect clipping = new Rect();

				// Fixed false, so only the padded branches below run: a 720 px grid with 16 px
				// padding on each side measures the footer at exactly 688 px wide.
				boolean mHeadersIgnorePadding = false;

				int childWidthSpec;
				if (mHeadersIgnorePadding) {
					childWidthSpec = MeasureSpec.makeMeasureSpec(getWidth(),
							MeasureSpec.EXACTLY);
				} else {
					childWidthSpec = MeasureSpec.makeMeasureSpec(getWidth()
							- getPaddingLeft() - getPaddingRight(),
							MeasureSpec.EXACTLY);
				}
				int childHeightSpec;
				childHeightSpec = MeasureSpec.makeMeasureSpec(0,
						MeasureSpec.UNSPECIFIED);

				// Measured and laid out here because the footer is not a child of this grid, so no
				// layout pass sizes it otherwise.
				footer.measure(childWidthSpec, childHeightSpec);

				if (mHeadersIgnorePadding) {
					footer.layout(getLeft(), 0, getRight(), width);
				} else {
					footer.layout(getLeft() + getPaddingLeft(), 0, getRight()
							- getPaddingRight(), height);
				}

				if (mHeadersIgnorePadding) {
					clipping.left = 0;
					clipping.right = this.getWidth();
				} else {
					clipping.left = this.getPaddingLeft();
					clipping.right = this.getWidth() - this.getPaddingRight();
				}
				// The clip keeps drawing inside the cell's top and bottom and the padded width,
				// and the translate moves the canvas origin to the cell's top edge inside the left
				// padding.
				clipping.bottom = bl;
				clipping.top = tl;

				canvas.save();
				canvas.clipRect(clipping);

				if (mHeadersIgnorePadding) {
					canvas.translate(0, tl);
				} else {
					canvas.translate(this.getPaddingLeft(), tl);
				}

				footer.invalidate();
				footer.draw(canvas);
				canvas.restore();
			} else {
				continue;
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
		// Children are drawn first so the footer paints over its cell.
		super.dispatchDraw(canvas);
		Log.d(TAG, "dispatchDraw");

		drawFootView(canvas);

	}

	private DataSetObserver mDataSetObserver = new DataSetObserver() {

		@Override
		public void onChanged() {
			XGridView.this.reset();
		}

		@Override
		public void onInvalidated() {
			XGridView.this.reset();
		}
	};
}
