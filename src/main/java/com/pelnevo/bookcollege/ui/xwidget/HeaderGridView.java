/*
 * Adds full-width header rows to a GridView by wrapping its adapter. Each header counts as
 * numColumns cells: the header itself, then invisible fillers that complete the row. onMeasure
 * passes the measured column count to the adapter so those cell counts stay right. FullWidthLayout
 * stretches each header across the whole grid, not just one column.
 */
package com.pelnevo.bookcollege.ui.xwidget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * GridView that shows header views above its items, each header filling one whole row.
 * Headers must be added before setAdapter.
 */
public class HeaderGridView extends GridView {

	/**
	 * Each header is stored inside its FullWidthLayout container, not as the raw view passed in.
	 */
	private List<FrameLayout> mHeaderViews = new ArrayList<FrameLayout>();

	public HeaderGridView(Context context) {
		super(context);
	}

	public HeaderGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HeaderGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void addHeaderView(View v) {
		// A plain view would get one column's width; the wrapper widens it to the full row.
		FrameLayout container = new FullWidthLayout(getContext());
		container.addView(v);
		mHeaderViews.add(container);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// With no headers the adapter is used as is, so getAdapter() returns it unwrapped.
		if (mHeaderViews.isEmpty()) {
			super.setAdapter(adapter);
		} else {
			super.setAdapter(new HeaderAdapter(adapter));
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The column count is only known once GridView has measured.
		if (getAdapter() instanceof HeaderAdapter) {
			((HeaderAdapter) getAdapter()).setNumColumns(getNumColumns());
		}
	}

	/** A header cell that spans the grid's full inner width. */
	private class FullWidthLayout extends FrameLayout {

		FullWidthLayout(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Width is the grid's measured width minus its horizontal padding, never less than 0.
			int width = HeaderGridView.this.getMeasuredWidth() - HeaderGridView.this.getPaddingLeft() - HeaderGridView.this.getPaddingRight();
			// EXACTLY replaces the column width the grid offered, so the header spans the row.
			super.onMeasure(MeasureSpec.makeMeasureSpec(Math.max(0, width), MeasureSpec.EXACTLY), heightMeasureSpec);
		}
	}

	/**
	 * Puts numColumns cells per header in front of the wrapped adapter: the header in the first,
	 * invisible fillers of the same height in the rest. Header cells report id -1.
	 */
	private class HeaderAdapter extends BaseAdapter implements WrapperListAdapter {
		private final ListAdapter mAdapter;
		/**
		 * The count starts at 1 and is replaced once the grid reports a positive column count.
		 */
		private int mNumColumns = 1;

		HeaderAdapter(ListAdapter adapter) {
			mAdapter = adapter;
			setNumColumns(getNumColumns());
		}

		void setNumColumns(int numColumns) {
			// Counts of 0 or less are ignored. Notifying only on a change keeps onMeasure from
			// starting a data change on every pass.
			if (numColumns > 0 && numColumns != mNumColumns) {
				mNumColumns = numColumns;
				notifyDataSetChanged();
			}
		}

		private int headerCells() {
			// Example: 2 headers in 3 columns take 6 cells, so grid position 7 is wrapped item 1.
			return mHeaderViews.size() * mNumColumns;
		}

		public ListAdapter getWrappedAdapter() {
			return mAdapter;
		}

		public int getCount() {
			return headerCells() + (mAdapter == null ? 0 : mAdapter.getCount());
		}

		public Object getItem(int position) {
			return position < headerCells() ? null : mAdapter.getItem(position - headerCells());
		}

		public long getItemId(int position) {
			return position < headerCells() ? -1 : mAdapter.getItemId(position - headerCells());
		}

		@Override
		public boolean hasStableIds() {
			return mAdapter != null && mAdapter.hasStableIds();
		}

		@Override
		public boolean areAllItemsEnabled() {
			// Always false, because header and filler cells cannot be clicked.
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return position >= headerCells() && mAdapter.isEnabled(position - headerCells());
		}

		@Override
		public int getViewTypeCount() {
			// Header cells use ITEM_VIEW_TYPE_HEADER_OR_FOOTER, which is not counted among the
			// recycled types.
			return mAdapter == null ? 1 : mAdapter.getViewTypeCount();
		}

		@Override
		public int getItemViewType(int position) {
			return position < headerCells() ? AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER
					: mAdapter.getItemViewType(position - headerCells());
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (position >= headerCells()) {
				return mAdapter.getView(position - headerCells(), convertView, parent);
			}
			// Example: with 3 columns, position 4 belongs to header 1. Its remainder is 1, so it
			// gets a filler.
			FrameLayout header = mHeaderViews.get(position / mNumColumns);
			if (position % mNumColumns == 0) {
				return header;
			}
			View filler = new View(parent.getContext());
			filler.setVisibility(View.INVISIBLE);
			// The filler copies the header's current height, which is 0 until the header has been
			// laid out.
			filler.setMinimumHeight(header.getHeight());
			return filler;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			// The grid's observer is also registered with the wrapped adapter, so changes to its
			// data reach the grid.
			super.registerDataSetObserver(observer);
			if (mAdapter != null) {
				mAdapter.registerDataSetObserver(observer);
			}
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			super.unregisterDataSetObserver(observer);
			if (mAdapter != null) {
				mAdapter.unregisterDataSetObserver(observer);
			}
		}
	}
}
