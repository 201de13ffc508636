/*
 * Wraps a ListAdapter for XGridView and adds one footer row spanning the grid after the data.
 * getCount pads the last data row with filler cells and then adds a whole row of cells for the
 * footer, so the footer always opens a new row. translatePosition sorts each position past the
 * data into filler, footer or footer-row filler. getView passes data positions to the wrapped
 * adapter and builds the rest, sizing fillers to the height of the last data or footer cell it
 * returned. The footer cell is one reused FootFillerView, sized from the footer view held in its
 * tag.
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

public class FooterGridAdapter extends BaseAdapter {
	private static String TAG = "FooterGridAdapter";
	private ListAdapter mAdapter;
	private View footView;
	private XGridView mGridView;
	/**
	 * Last footer cell returned; footer-row fillers copy its height.
	 */
	private View mLastHeaderViewSeen;
	/**
	 * Last data view returned; fillers in the final data row copy its height.
	 */
	private View mLastViewSeen;
	/**
	 * Read by FootFillerView.onMeasure; when false, the footer cell measures as a plain
	 * FrameLayout.
	 */
	private boolean showFootView = true;
	private int gridViewColumns = 3;

	public FooterGridAdapter(ListAdapter adapter, View mFootView, XGridView gv) {
		mAdapter = adapter;
		footView = mFootView;
		mGridView = gv;
		// The column count is copied once here, and getCount and translatePosition use this copy.
		gridViewColumns = mGridView.numColumnsInt;
	}

	public void setShowFootView(boolean b) {
		showFootView = b;
	}

	@Override
	public boolean isEmpty() {
		// Only the data counts, so a grid with just the footer still reports empty.
		return (mAdapter == null || mAdapter.isEmpty());
	}

	public int getFootersCount() {
		return footView != null ? 1 : 0;
	}

	@Override
	public int getCount() {
		int result = 0;
		if (mAdapter != null) {
			// 数据项 + 底部整行，再补齐最后一行的空位
			result = (getFootersCount() * gridViewColumns)
					+ mAdapter.getCount();
			// With three columns and 7 items: 3 + 7 = 10, and 7 % 3 = 1 so 2 fillers are added,
			// giving 12; with no footer view the count is 9.
			if (mAdapter.getCount() % gridViewColumns != 0) {
				result += gridViewColumns - mAdapter.getCount() % gridViewColumns;
			}
		}
		return result;
	}

	@Override
	public Object getItem(int position) {
		// Filler and footer positions all return the footer view.
		Object result = footView;
		if (mAdapter != null) {
			int adapterCount = mAdapter.getCount();
			if (position < adapterCount) {
				result = mAdapter.getItem(position);
			}
		}
		return result;
	}

	@Override
	public long getItemId(int position) {
		long result = -1;
		if (mAdapter != null) {
			int adapterCount = mAdapter.getCount();
			if (position < adapterCount) {
				result = mAdapter.getItemId(position);
			}
		}
		return result;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (mAdapter != null) {
			int adapterCount = mAdapter.getCount();
			if (position < adapterCount) {
				View rv = mAdapter.getView(position, convertView, parent);
				mLastViewSeen = rv;
				return rv;
			}
		}
		int adapterPosition = this.translatePosition(position);
		Log.d(TAG, "getView, adapterPosition =" + adapterPosition);
		// The tag lets FootFillerView find the footer view it must measure.
		if (adapterPosition == POSITION_HEADER) {
			convertView = getFootFillerView(convertView, parent);
			convertView.setTag(footView);
			mLastHeaderViewSeen = convertView;
		} else if (adapterPosition == POSITION_HEADER_FILLER) {
			convertView = getFillerView(convertView, parent, mLastHeaderViewSeen);
		} else if (adapterPosition == POSITION_FILLER) {
			convertView = getFillerView(convertView, parent, mLastViewSeen);
		}
		convertView.setLayoutParams(new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		return convertView;
	}

	@Override
	public int getItemViewType(int position) {
		// Non-data cells report the header/footer type, which AbsListView leaves out of view
		// recycling, so footer and filler views are not handed back as convertView for data cells.
		int result = AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER;
		int numHeaders = 0;
		if (mAdapter != null && position >= numHeaders) {
			int adjPosition = position - numHeaders;
			int adapterCount = mAdapter.getCount();
			if (adjPosition < adapterCount) {
				result = mAdapter.getItemViewType(adjPosition);
			}
		}
		return result;
	}

	/**
	 * These markers are negative, so they cannot match a data position, which translatePosition
	 * returns unchanged.
	 */
	int POSITION_FILLER = -1;
	int POSITION_HEADER = -2;
	int POSITION_HEADER_FILLER = -3;

	public int translatePosition(int position) {
		int newPosition = position;
		int N = mAdapter.getCount();
		int positionFillCount = 0;
		if (mAdapter.getCount() % gridViewColumns != 0) {
			positionFillCount = gridViewColumns - (mAdapter.getCount() % gridViewColumns);
		}
		// With seven items and three columns, positions 7 and 8 are filler, 9 is the footer, and
		// 10 and 11 are footer-row filler.
		if (position >= N) {
			if (position >= N && position < N + positionFillCount) {
				newPosition = POSITION_FILLER;
			} else if (position == N + positionFillCount) {
				newPosition = POSITION_HEADER;
			} else if (position > N + positionFillCount && position < getCount()) {
				newPosition = POSITION_HEADER_FILLER;
			}
		}
		return newPosition;
	}

	private FillerView getFillerView(View convertView, ViewGroup parent, View lastViewSeen) {
		// convertView is ignored, and each filler is a new view.
		FillerView result = new FillerView(mGridView.getContext());
		result.setMeasureTarget(lastViewSeen);
		return result;
	}

	private FootFillerView headerFillerView;

	private FootFillerView getFootFillerView(View convertView, ViewGroup parent) {
		if (headerFillerView == null) {
			headerFillerView = new FootFillerView(mGridView.getContext());
		}
		return headerFillerView;
	}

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

		public void setMeasureTarget(View target) {
			mMeasureTarget = target;
		}

		/**
		 * Height is forced to the target's measured height so fillers match their row, while width
		 * follows the grid's spec.
		 */
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(
					widthMeasureSpec,
					MeasureSpec.makeMeasureSpec(
							mMeasureTarget.getMeasuredHeight(),
							MeasureSpec.EXACTLY));
		}
	}

	// 底部视图占满整行，宽度取 GridView 的宽度
	protected class FootFillerView extends FrameLayout {
		public FootFillerView(Context context) {
			super(context);
		}

		public FootFillerView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public FootFillerView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		@Override
		protected FrameLayout.LayoutParams generateDefaultLayoutParams() {
			// Used for the tagged footer view when it has no params of its own.
			return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			if (showFootView) {
				final View mView = (View) getTag();
				ViewGroup.LayoutParams lp = mView.getLayoutParams();
				if (lp == null) {
					lp = generateDefaultLayoutParams();
					mView.setLayoutParams(lp);
				}
				int childWidthSpec;
				int childHeightSpec;
				if (mView.getVisibility() == View.GONE) {
					// A hidden footer takes no height, so its row collapses.
					childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY);
					// The footer is measured at the full grid width, not the width of one column.
					childWidthSpec = MeasureSpec.makeMeasureSpec(mGridView.getWidth(), MeasureSpec.EXACTLY);
					childWidthSpec = getChildMeasureSpec(childWidthSpec, 0, lp.width);
					mView.measure(childWidthSpec, childHeightSpec);
				} else {
					// A visible footer gets its height from its own params, measured against an
					// unbounded height.
					childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
					childHeightSpec = getChildMeasureSpec(childHeightSpec, 0, lp.height);
					childWidthSpec = MeasureSpec.makeMeasureSpec(mGridView.getWidth(), MeasureSpec.EXACTLY);
					childWidthSpec = getChildMeasureSpec(childWidthSpec, 0, lp.width);
					mView.measure(childWidthSpec, childHeightSpec);
				}
				// The cell takes the width it is offered and the footer's measured height.
				int widthSize = MeasureSpec.getSize(widthMeasureSpec);
				int heightSize = mView.getMeasuredHeight();
				setMeasuredDimension(widthSize, heightSize);
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
	}

}
