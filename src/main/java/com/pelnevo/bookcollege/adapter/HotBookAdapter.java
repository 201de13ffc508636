/*
 * Adapts a list of BookModel to grid cells with cover, name and prices. Views are inflated once
 * per recycled cell and cached in a ViewHolder kept in the tag. updateHotBooks swaps the list
 * without notifying, so the caller must refresh.
 */
package com.pelnevo.bookcollege.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelnevo.bookcollege.R;
import com.pelnevo.bookcollege.config.MyApplication;
import com.pelnevo.bookcollege.model.BookModel;

import java.util.List;

/**
 * 书籍网格：封面、书名、原价/现价
 */
public class HotBookAdapter extends BaseAdapter {
	/**
	 * Held by reference, not copied, and must be non-null because getCount reads its size.
	 */
	private List<BookModel> books;
	private LayoutInflater inflater;

	public HotBookAdapter(Context context, List<BookModel> books) {
		this.books = books;
		inflater = LayoutInflater.from(context);
	}

	/**
	 * 不通知刷新，由调用者刷新
	 */
	public void updateHotBooks(List<BookModel> books) {
		this.books = books;
	}

	@Override
	public int getCount() {
		return books.size();
	}

	@Override
	public Object getItem(int position) {
		return books.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.layout_hot_item, null);
			holder.cover = (ImageView) convertView.findViewById(R.id.cover);
			holder.tv_book_name = (TextView) convertView.findViewById(R.id.tv_book_name);
			holder.tv_old = (TextView) convertView.findViewById(R.id.tv_old);
			holder.tv_new = (TextView) convertView.findViewById(R.id.tv_new);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		BookModel book = books.get(position);
		ImageLoader.getInstance().displayImage(book.getCover(), holder.cover,
				MyApplication.bookImageOptions);
		holder.tv_book_name.setText(book.getBookName());
		// Three cases, using exact double comparison. If priceNew is 0, the cell shows "免费". If
		// the old price equals the new one, only one price is shown. Otherwise both are shown, for
		// example old 30 and new 20 give a struck-through "￥30.0" and "￥20.0".
		if (book.getPriceNew() == 0) {
			// Each branch sets tv_old's visibility explicitly, because a recycled cell may still
			// show the old price from an earlier book.
			holder.tv_old.setVisibility(View.GONE);
			holder.tv_new.setText("免费");
		} else if (book.getPricOld() == book.getPriceNew()) {
			holder.tv_old.setVisibility(View.GONE);
			holder.tv_new.setText("￥" + book.getPricOld());
		} else {
			holder.tv_old.setVisibility(View.VISIBLE);
			// setFlags replaces the paint's flags with strike-through plus anti-aliasing.
			holder.tv_old.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
			holder.tv_old.setText("￥" + book.getPricOld());
			holder.tv_new.setText("￥" + book.getPriceNew());
		}
		return convertView;
	}

	class ViewHolder {
		private ImageView cover;
		private TextView tv_book_name, tv_old, tv_new;
	}
}
