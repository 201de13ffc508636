/*
 * Binds a user's collected books to rows showing a cover and a name, with a delete button shown
 * only in edit mode. Rows are recycled through a holder stored as the view tag. Confirming a
 * removal posts a Handler message, with what left at 0, that carries the row position and the book
 * id. The list itself is left for the receiver to change.
 */
package com.pelnevo.bookcollege.adapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelnevo.bookcollege.R;
import com.pelnevo.bookcollege.config.MyApplication;
import com.pelnevo.bookcollege.model.BookModel;
import com.pelnevo.bookcollege.ui.DialogAlert;

import java.util.List;

public class CollectAdapter extends BaseAdapter {
	private boolean isShow;
	private List<BookModel> books;
	private Context context;
	private Handler mHandler;
	private LayoutInflater inflater;
	private DialogAlert dialog;

	public CollectAdapter(Context mContext, List<BookModel> books,
			boolean isShow, Handler mHandler) {
		this.context = mContext;
		this.books = books;
		this.isShow = isShow;
		this.mHandler = mHandler;
		inflater = LayoutInflater.from(mContext);
	}

	/**
	 * Returns the adapter's current list reference itself, so changes made through it show on the
	 * next redraw.
	 */
	public List<BookModel> getCollectBooks() {
		return this.books;
	}

	/**
	 * Swaps the list and the edit mode without notifying the list; the caller must call
	 * notifyDataSetChanged.
	 */
	public void updateCollectBooks(List<BookModel> data, boolean isShow) {
		this.books = data;
		this.isShow = isShow;
	}

	public void updateCollectBooks(boolean isShow) {
		this.isShow = isShow;
	}

	@Override
	public int getCount() {
		return books.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the boxed position rather than the BookModel.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final BookModel book = books.get(position);
		viewHolder holder = null;
		// Only a new row looks up its child views; a recycled row reuses the holder kept in its
		// tag.
		if (convertView == null) {
			holder = new viewHolder();
			convertView = inflater.inflate(R.layout.layout_collect_item, null);
			holder.iv_collect = (ImageView) convertView
					.findViewById(R.id.iv_collect);
			holder.tv_collect_book = (TextView) convertView
					.findViewById(R.id.tv_collect_book);
			holder.imgBtn_delete = (ImageButton) convertView
					.findViewById(R.id.imgBtn_delete);
			holder.tv_collect_book_download = (TextView) convertView
					.findViewById(R.id.tv_collect_book_download);
			convertView.setTag(holder);
		} else {
			holder = (viewHolder) convertView.getTag();
		}
		// The shared row layout has a download label that collected books never use, so it is
		// hidden on every bind.
		holder.tv_collect_book_download.setVisibility(View.GONE);
		// The cover is set on each bind because a recycled row would otherwise still show the
		// image of the book it held before.
		ImageLoader.getInstance().displayImage(book.getCover(), holder.iv_collect, MyApplication.bookImageOptions);

		if (isShow) {
			holder.imgBtn_delete.setVisibility(View.VISIBLE);
		} else {
			holder.imgBtn_delete.setVisibility(View.GONE);
		}

		holder.tv_collect_book.setText(book.getBookName());

		holder.imgBtn_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog = new DialogAlert(context, "提示", "是否移出收藏\n《"
						+ book.getBookName() + "》?", "确定", "取消",
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
								Message msg = new Message();
								Bundle b = new Bundle();
								b.putInt("Position", position);
								// The message has no what set, so the receiver sees 0 alongside
								// Position and BOOK_ID.
								b.putInt("BOOK_ID", book.getID());
								msg.setData(b);
								mHandler.sendMessage(msg);
							}
						}, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
			}
		});
		return convertView;
	}

	class viewHolder {
		private ImageView iv_collect;
		private TextView tv_collect_book;
		private TextView tv_collect_book_download;
		private ImageButton imgBtn_delete;
	}
}
