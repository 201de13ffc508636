/*
 * Binds a list of Store objects to list rows, each showing the store's front image, name and
 * description. getView inflates a row only when no recycled view is supplied, and keeps the
 * looked-up child views in a holder stored as the row's tag for later reuse. Images are loaded
 * through the shared ImageLoader with the application's store image options. The constructor keeps
 * the caller's list reference, so edits to that list appear after the adapter is notified.
 */
package com.pelnevo.bookcollege.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelnevo.bookcollege.R;
import com.pelnevo.bookcollege.config.MyApplication;
import com.pelnevo.bookcollege.model.Store;

import java.util.ArrayList;
import java.util.List;

public class SearchStoreAdapter extends BaseAdapter {

	/**
	 * The empty list is replaced by the constructor argument, so it only matters if a subclass
	 * reads it before that.
	 */
	private List<Store> stores = new ArrayList<Store>();
	private Context context;
	private LayoutInflater inflater;

	public SearchStoreAdapter(Context context, List<Store> stores) {
		this.context = context;
		this.stores = stores;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return stores.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the index itself rather than the Store; callers needing the model must index the
		// list.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		viewHolder holder;
		// A recycled row already carries its holder in the tag, so the three findViewById lookups
		// run once per inflated row.
		if (convertView == null) {
			holder = new viewHolder();
			convertView = inflater.inflate(R.layout.layout_store_search_item,
					null);
			holder.cover = (ImageView) convertView.findViewById(R.id.cover);
			holder.tv_store_name = (TextView) convertView
					.findViewById(R.id.tv_store_name);
			holder.tv_store_descpriton = (TextView) convertView
					.findViewById(R.id.tv_store_descpriton);
			convertView.setTag(holder);
		} else {
			holder = (viewHolder) convertView.getTag();
		}
		// Image, name and description are rebound on every call because a reused row still shows
		// the previous store.
		ImageLoader.getInstance().displayImage(
				stores.get(position).getStoreFront(), holder.cover,
				MyApplication.storeImageOptions);
		holder.tv_store_name.setText(stores.get(position).getStoreName());
		holder.tv_store_descpriton.setText(stores.get(position)
				.getStoreDescription());
		return convertView;
	}

	/**
	 * Caches the three child views of one row so rebinding skips view lookups.
	 */
	class viewHolder {
		private ImageView cover;
		private TextView tv_store_name, tv_store_descpriton;
	}
}
