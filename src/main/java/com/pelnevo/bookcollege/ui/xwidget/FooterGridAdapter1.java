/*
 * Wraps a ListAdapter for a grid: after the wrapped items it pads the last partial row with blank
 * cells, then adds a footer row made of one footer cell and blank cells that fill out that row.
 * getCount sizes the grid, translatePosition maps each extra position to a slot kind, and getView
 * builds that slot's view. Blank cells copy the measured height of the latest real item or footer
 * cell, so those must be built before their blanks.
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

public class FooterGridAdapter1 extends BaseAdapter {
	private static String TAG = "FooterGridAdapter";

	private ListAdapter mAdapter;
	private boolean showFootView = true;
	private View footView;
	/**
	 * Latest footer cell and latest real item view from getView; footer-filler cells copy the
	 * first one's height, padding cells copy the second one's.
	 */
	private View mLastHeaderViewSeen;
	private View mLastViewSeen;
	private XGridView1 mGridView;
	// 网格列数
	private int gridViewColumns = 3;

	/**
	 * 分组列数应当和GridView的列数一致，不然会乱
	 */
	public FooterGridAdapter1(ListAdapter adapter, View footView, XGridView1 gv) {
		mAdapter = adapter;
		this.footView = footView;
		this.mGridView = gv;
		// Read once here, so the padding math keeps the column count the grid had when this
		// adapter was built.
		gridViewColumns = mGridView.numColumnsInt;
	}
	
	public void setShowFootView(boolean show){
		this.showFootView = show;
	}

	public boolean isEmpty() {
		return (mAdapter == null || mAdapter.isEmpty());
	}

	public int getFootersCount() {
		return footView != null ? 1 : 0;
	}

	/**
	 * Adds one full row for the footer and pads the items to a whole row: 7 items in 3 columns
	 * give 3 + 7 = 10, plus 3 - 7 % 3 = 2, so 12; without a footer view the result is 7 + 2 = 9.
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

	public Object getItem(int position) {
		if (mAdapter != null && position < mAdapter.getCount()) {
			return mAdapter.getItem(position);
		} else {
			return footView;
		}
	}

	public long getItemId(int position) {
		if (mAdapter != null && position < mAdapter.getCount()) {
			return mAdapter.getItemId(position);
		}
		// -1 marks padding and footer positions, so callers can tell them apart from real items by
		// id.
		return -1;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (mAdapter != null && position < mAdapter.getCount()) {
			convertView = mAdapter.getView(position, convertView, parent);
			mLastViewSeen = convertView;
		} else {
			// mAdapter.getCount()会少掉最后一行剩余位置不满的部分
			int adapterPosition = translatePosition(position);
			Log.d(TAG, "getView, adapterPosition =" + adapterPosition);

			// Footer-filler cells read mLastHeaderViewSeen, which is set only when the footer slot
			// itself is built, so that slot must be built first.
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

	/**
	 * numHeaders stays 0, so adjPosition equals position; every position past the wrapped items
	 * gets ITEM_VIEW_TYPE_HEADER_OR_FOOTER, a type AbsListView keeps out of its recycler.
	 */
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

	/**
	 * Negative markers returned by translatePosition, distinct from any real adapter position.
	 */
	int POSITION_FILLER = -1;
	int POSITION_HEADER = -2;
	int POSITION_HEADER_FILLER = -3;

	/**
	 * With 7 items in 3 columns positionFillCount is 2, so 7 and 8 give POSITION_FILLER, 9 gives
	 * POSITION_HEADER, 10 and 11 (below getCount of 12) give POSITION_HEADER_FILLER, and positions
	 * below 7 come back unchanged.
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

	private FillerView getFillerView(View convertView, ViewGroup parent,
			View lastViewSeen) {

		FillerView fillerView = new FillerView(mGridView.getContext());
		fillerView.setMeasureTarget(lastViewSeen);
		return fillerView;
	}

	private FootFillerView headerFillerView;

	/**
	 * One footer cell is created on first use and returned for every footer slot.
	 */
	private FootFillerView getFootFillerView(View convertView, ViewGroup parent) {

		if (headerFillerView == null) {
			headerFillerView = new FootFillerView(mGridView.getContext());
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
			// Forces an exact height equal to the target's measured height, so the target must be
			// non-null and already measured.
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
			// The footer is not a child of this frame; it is reached through the tag set in
			// getView and measured here only to size the cell.
			if (showFootView) {
				View v = (View) getTag();
				ViewGroup.LayoutParams params = v.getLayoutParams();
				if (params == null) {
					params = generateDefaultLayoutParams();
					v.setLayoutParams(params);
				}
				if (v.getVisibility() != GONE) {
					// Natural height at the full grid width rather than one column's width,
					// filtered through the footer's own layout params.
					int heightSpec = getChildMeasureSpec(
							MeasureSpec.makeMeasureSpec(0,
									MeasureSpec.UNSPECIFIED), 0, params.height);
					int widthSpec = getChildMeasureSpec(MeasureSpec
							.makeMeasureSpec(mGridView.getWidth(),
									MeasureSpec.EXACTLY), 0, params.width);
					v.measure(widthSpec, heightSpec);
				} else {
					// A hidden footer takes no height, so its row collapses.
					int heightSpec = MeasureSpec.makeMeasureSpec(0,
							MeasureSpec.EXACTLY);
					int widthSpec = getChildMeasureSpec(MeasureSpec
							.makeMeasureSpec(mGridView.getWidth(),
									MeasureSpec.EXACTLY), 0, params.width);
					v.measure(widthSpec, heightSpec);
				}
				// The cell keeps the width it was offered but takes the footer's height, which
				// sets the height of the footer row.
				setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
						v.getMeasuredHeight());
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}

	}
}
