/*
 * Fills each search-result row with one book's cover, name, author, summary and price, reusing
 * inflated rows through a holder stored as the view's tag so child lookups happen once per row
 * view. The price area picks one of three displays from the book's old and new prices, and because
 * rows are recycled, every branch sets the old-price view's visibility itself.
 */
package com.pelnevo.bookcollege.activity.store;

import android.content.Context;
import android.graphics.Paint;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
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

import java.util.ArrayList;
import java.util.List;

public class SearchBookAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Replaced by the caller's list in the constructor; the adapter keeps that same list instance,
	 * so getCount follows later changes to it.
	 */
	private List<BookModel> books = new ArrayList<BookModel>();
	private LayoutInflater inflater;

	public SearchBookAdapter(Context context, List<BookModel> books) {
		this.context = context;
		this.books = books;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return books.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself rather than the BookModel, so callers that need the book
		// must look it up in their own list.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		viewHolder vhoder;
		// A null convertView means no recycled row is available, so a row is inflated and its
		// child views are found once and cached in the holder through setTag; otherwise the cached
		// holder is read back.
		if (convertView == null) {
			vhoder = new viewHolder();
			convertView = inflater.inflate(R.layout.layout_book_search_item,
					null);
			vhoder.cover = (ImageView) convertView
					.findViewById(R.id.cover);
			
			vhoder.tv_book_name = (TextView) convertView
					.findViewById(R.id.tv_book_name);
			vhoder.tv_book_author = (TextView) convertView
					.findViewById(R.id.tv_book_author);
			vhoder.tv_book_descpriton = (TextView) convertView
					.findViewById(R.id.tv_book_descpriton);
			vhoder.tv_old = (TextView) convertView
					.findViewById(R.id.tv_old);
			vhoder.tv_new = (TextView) convertView
					.findViewById(R.id.tv_new);
				
			convertView.setTag(vhoder);
		} else {
			vhoder = (viewHolder) convertView.getTag();
		}
		ImageLoader.getInstance().displayImage(
				books.get(position).getCover(), vhoder.cover,
				MyApplication.bookImageOptions);
		vhoder.tv_book_name.setText(books.get(position).getBookName());
		vhoder.tv_book_author.setText("作者:" + books.get(position).getBookAuthor());
		vhoder.tv_book_descpriton.setText(books.get(position)
				.getBookSummary());
		String priOld =  "￥" + books.get(position).getPricOld();
	    SpannableString sp = new SpannableString(priOld);
		sp.setSpan(new StrikethroughSpan(), 0, priOld.length(),
		        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		// A new price of 0 hides the old price and shows the free label alone, whatever the old
		// price is.
		if(books.get(position).getPriceNew() == 0){
			vhoder.tv_old.setVisibility(View.GONE);
			vhoder.tv_new.setText("免费");
		}else{
			// Equal prices show a single price, e.g. old 20 and new 20 leaves only ￥20 in the
			// new-price view.
			if(books.get(position).getPricOld() == books.get(position)
					.getPriceNew()){
				vhoder.tv_old.setVisibility(View.GONE);
				vhoder.tv_new.setText("￥" + books.get(position)
						.getPricOld());
			}else{
				// Visibility is set back explicitly because a recycled row may still have this
				// view GONE from an earlier free or equal-price book.
				vhoder.tv_old.setVisibility(View.VISIBLE);
				// setFlags replaces the paint's flags with strike-through plus anti-aliasing, so
				// e.g. old 30 and new 20 shows a crossed-out ￥30 beside ￥20.
				vhoder.tv_old.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG); 
				vhoder.tv_old.setText("￥" + books.get(position)
						.getPricOld());	
				vhoder.tv_new.setText("￥" + books.get(position)
						.getPriceNew());	
			}		
		}
		return convertView;
	}

	/**
	 * Holds a row's child views so getView skips findViewById on recycled rows.
	 */
	class viewHolder {
		private ImageView cover;
		private TextView tv_book_name, tv_book_author, tv_book_descpriton,tv_old,tv_new;
	}
}
