/*
 * Wraps a ListAdapter shown in a multi-column XListView so the item count is rounded up to whole
 * rows and a footer row is appended. The extra positions are, in order, blank cells that finish
 * the last item row, one footer cell, and blank cells that finish the footer row;
 * translatePosition classifies them and getView builds them. Blank cells take their height from
 * the latest item or footer cell getView returned, which ties their measuring to the order in
 * which getView runs.
 */
package com.pelnevo.bookcollege.ui.xwidget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

public class FooterListAdapter extends BaseAdapter {
	private static String TAG = "FooterListAdapter";

	private ListAdapter mAdapter;
	private boolean showFootView = true;
	private View footView;
	/**
	 * Set in getView: the latest footer cell and the latest real item view, read later as height
	 * sources for blank cells.
	 */
	private View mLastHeaderViewSeen;
	private View mLastViewSeen;
	private XListView mListView;
	// 网格列数
	private int gridViewColumns = 5;

	/**
	 * 分组列数应当和ListView的列数一致，不然会乱
	 */
	public FooterListAdapter(ListAdapter adapter, View footView, XListView lv) {
		mAdapter = adapter;
		this.footView = footView;
		this.mListView = lv;
		// Replaces the field's default of 5; only this constructor sets it, so later column
		// changes on the list are not seen here.
		gridViewColumns = mListView.numColumnsInt;
	}

	public void setShowFootView(boolean show) {
		this.showFootView = show;
	}

	public boolean isEmpty() {
		return (mAdapter == null || mAdapter.isEmpty());
	}

	public int getFootersCount() {
		return footView != null ? 1 : 0;
	}

	/**
	 * For example, 12 items in 5 columns give 5 + 12 = 17, plus 5 - 12 % 5 = 3 padding cells, so
	 * 20 positions, or four rows of five; 10 items need no padding and give 15.
	 */
	public int getCount() {
		if (mAdapter != null) {
			int countPosition = getFootersCount() * gridViewColumns
					+ mAdapter.getCount();

			int res;
			if (mAdapter.getCount() % gridViewColumns == 0) {
				res = countPosition;
			} else {
				res = gridViewColumns - mAdapter.getCount() % gridViewColumns
						+ countPosition;
			}

			return res;
		} else {
			return 0;
		}
	}

	/**
	 * Padding and footer positions all report the footer view as their item.
	 */
	public Object getItem(int position) {
		if (mAdapter != null && position < mAdapter.getCount()) {
			return mAdapter.getItem(position);
		} else {
			return footView;
		}
	}

	/**
	 * Wrapped ids pass through; every extra position shares the id -1.
	 */
	public long getItemId(int position) {
		if (mAdapter != null && position < mAdapter.getCount()) {
			return mAdapter.getItemId(position);
		}
		return -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.d(TAG, "getView, mAdapter.getCount() = " + mAdapter.getCount());
		Log.d(TAG, "getView, position = " + position);
		Log.d(TAG, "getView, convertView = " + convertView);
		
		// Wrapped positions go straight to the wrapped adapter, which may reuse convertView; the
		// latest such view is kept as a height source.
		if (mAdapter != null && position < mAdapter.getCount()) {
			convertView = mAdapter.getView(position, convertView, parent);
			mLastViewSeen = convertView;
		} else {
			// mAdapter.getCount()会少掉最后一行剩余位置不满的部分
			int adapterPosition = translatePosition(position);
			Log.d(TAG, "getView, adapterPosition =" + adapterPosition);

			// The footer slot comes before its fillers in position order and records itself in
			// mLastHeaderViewSeen for them.
			if (adapterPosition == POSITION_HEADER) {
				convertView = getFootFillerView(convertView, parent);
				convertView.setTag(footView);
				mLastHeaderViewSeen = convertView;
			} else if (adapterPosition == POSITION_HEADER_FILLER) {
				convertView = getFillerView(convertView, parent,
						mLastHeaderViewSeen);
			} else if (adapterPosition == POSITION_FILLER) {
				convertView = getFillerView(convertView, parent, mLastViewSeen);
			}
			convertView.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.WRAP_CONTENT,
					AbsListView.LayoutParams.WRAP_CONTENT));
		}

		return convertView;
	}

	@Override
	public int getItemViewType(int position) {
		int numHeaders = 0;

		if (mAdapter != null && position >= numHeaders) {
			int adjPosition = position - numHeaders;

			int adapterCount = mAdapter.getCount();
			if (adjPosition < adapterCount) {
				return mAdapter.getItemViewType(adjPosition);
			}
		}
		return AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER;
	}

	int POSITION_FILLER = -1;
	int POSITION_HEADER = -2;
	int POSITION_HEADER_FILLER = -3;

	/**
	 * With 12 items in 5 columns the fill count is 3: 12 to 14 are POSITION_FILLER, 15 is
	 * POSITION_HEADER and 16 to 19 are POSITION_HEADER_FILLER; with 10 items the footer falls
	 * straight on position 10.
	 */
	public int translatePosition(int position) {
		// 把position定位到正确的行
		int newPosition = position;
		// 最后一行位置不满，设一个假的View进去占位
		final int N = mAdapter.getCount();

		// 计算最后一行需要占几个位
		int positionFillCount = 0;
		if (mAdapter.getCount() % gridViewColumns == 0) {
			positionFillCount = 0;
		} else {
			positionFillCount = gridViewColumns - mAdapter.getCount()
					% gridViewColumns;
		}

		if (position >= N) {
			// 填满剩下的位
			if (position >= N && position < N + positionFillCount) {
				newPosition = POSITION_FILLER;
			}
			// 只给脚部占一个位
			else if (position == N + positionFillCount) {
				newPosition = POSITION_HEADER;
			}
			// 为了填满脚部占的位
			else if (position > N + positionFillCount
					&& position < this.getCount()) {
				newPosition = POSITION_HEADER_FILLER;
			}
		}
		return newPosition;
	}

	/**
	 * A fresh filler per call, bound to the view whose measured height it copies.
	 */
	private FillerView getFillerView(View convertView, ViewGroup parent,
			View lastViewSeen) {

		FillerView fillerView = new FillerView(mListView.getContext());
		fillerView.setMeasureTarget(lastViewSeen);
		return fillerView;
	}

	private FootFillerView headerFillerView;

	/**
	 * The footer cell is built lazily once, then shared by every footer slot.
	 */
	private FootFillerView getFootFillerView(View convertView, ViewGroup parent) {

		if (headerFillerView == null) {
			headerFillerView = new FootFillerView(mListView.getContext());
		}
		return headerFillerView;
	}

	// 占位用的View，高度与目标View一致
	protected class FillerView extends View {
		private View mMeasureTarget;

		public FillerView(Context context) {
			super(context);
		}

		public FillerView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public FillerView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		public void setMeasureTarget(View lastViewSeen) {
			mMeasureTarget = lastViewSeen;
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Height is exactly the target's measured height; the width spec from the list passes
			// through unchanged.
			super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
					mMeasureTarget.getMeasuredHeight(), MeasureSpec.EXACTLY));
		}

	}

	protected class FootFillerView extends FrameLayout {

		public FootFillerView(Context context, AttributeSet attrs,
				int defStyle) {
			super(context, attrs, defStyle);
		}

		public FootFillerView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public FootFillerView(Context context) {
			super(context);
		}

		@Override
		protected LayoutParams generateDefaultLayoutParams() {
			return new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Measures the footer view kept in the tag, which is not a child of this frame, to
			// decide this cell's height.
			if (showFootView) {
				View v = (View) getTag();
				ViewGroup.LayoutParams params = v.getLayoutParams();
				if (params == null) {
					params = generateDefaultLayoutParams();
					v.setLayoutParams(params);
				}
				if (v.getVisibility() != GONE) {
					int heightSpec = getChildMeasureSpec(
							MeasureSpec.makeMeasureSpec(0,
									MeasureSpec.UNSPECIFIED), 0, params.height);
					// Width is the whole list width, so the footer is measured as if spanning
					// every column; height is left to the footer.
					int widthSpec = getChildMeasureSpec(MeasureSpec
							.makeMeasureSpec(mListView.getWidth(),
									MeasureSpec.EXACTLY), 0, params.width);
					v.measure(widthSpec, heightSpec);
				} else {
					// A hidden footer takes no height, so its row collapses.
					int heightSpec = MeasureSpec.makeMeasureSpec(0,
							MeasureSpec.EXACTLY);
					int widthSpec = getChildMeasureSpec(MeasureSpec
							.makeMeasureSpec(mListView.getWidth(),
									MeasureSpec.EXACTLY), 0, params.width);
					v.measure(widthSpec, heightSpec);
				}
				// The cell takes the width it was offered and the footer's measured height.
				setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
						v.getMeasuredHeight());
			} else {
				// With the footer switched off, FrameLayout's own measuring runs and the tag is
				// not consulted.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}

	}
}
