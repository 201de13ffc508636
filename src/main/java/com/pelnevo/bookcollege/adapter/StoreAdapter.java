/*
 * Renders a list of stores where an entry with store id -1 is a placeholder: it shows a fixed
 * label and the add-image drawable and, when tapped, only a toast. Any other entry shows its name
 * and front image and, when tapped, opens StoreDetailActivity with the id passed as the string
 * extra "StoreId". getView inflates a new view on every call and never uses convertView.
 * updateStoreList swaps the list reference without notifying, so callers must call
 * notifyDataSetChanged afterwards.
 */
package com.pelnevo.bookcollege.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelnevo.bookcollege.R;
import com.pelnevo.bookcollege.activity.store.StoreDetailActivity;
import com.pelnevo.bookcollege.config.MyApplication;
import com.pelnevo.bookcollege.model.Store;
import com.pelnevo.bookcollege.ui.NewToast;

import java.util.ArrayList;
import java.util.List;

public class StoreAdapter extends BaseAdapter {
	/** 数据 */
	private List<Store> stores = new ArrayList<Store>();
	private Context context;
	private LayoutInflater inflater;

	/**
	 * 构造器
	 * 
	 * @param context
	 *            ：容器
	 */
	public StoreAdapter(Context context, List<Store> stores) {
		this.context = context;
		this.stores = stores;
		inflater = LayoutInflater.from(context);
	}

	/**
	 * Returns the list the adapter currently reads, not a copy.
	 */
	public List<Store> getStores() {
		return stores;
	}

	@Override
	public int getCount() {
		return this.stores.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Replaces the reference only; the view does not redraw until notifyDataSetChanged is called.
	 */
	public void updateStoreList(List<Store> data) {
		stores = data;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view;
		// A store id of -1 selects the placeholder layout instead of loading an image.
		if (stores.get(position).getStoreId() == -1) {
			view = inflater.inflate(R.layout.layout_store_item, null);
			((TextView) view.findViewById(R.id.tv_store_name)).setText("等待入住");
			((ImageView) view.findViewById(R.id.iv_store))
					.setBackgroundResource(R.drawable.store_shop_addimage);
		} else {
			view = inflater.inflate(R.layout.layout_store_item, null);
			((TextView) view.findViewById(R.id.tv_store_name)).setText(stores
					.get(position).getStoreName());
			ImageLoader.getInstance().displayImage(
					stores.get(position).getStoreFront(),
					(ImageView) view.findViewById(R.id.iv_store),
					MyApplication.storeImageOptions);
		}
		view.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The store is looked up again at tap time, so after updateStoreList the tap uses
				// whatever list is current at that position.
				if (stores.get(position).getStoreId() != -1) {
					// go storeDetaiActivity
					Intent intent = new Intent(context,
							StoreDetailActivity.class);
					// The numeric id is turned into a string by concatenation, e.g. 42 becomes
					// "42".
					intent.putExtra("StoreId", stores.get(position)
							.getStoreId() + "");
					context.startActivity(intent);
				} else {
					NewToast.makeText(context, "等待您的入住!", Toast.LENGTH_SHORT)
							.show();
				}

			}
		});
		return view;

	}

}
