/*
 * Renders the user's orders, each row listing the order number, time, total price, a state label
 * and one nested row per book in the order. The state decides which action buttons show: unpaid
 * orders offer pay and cancel, paid orders offer none, and expired orders offer only delete. Every
 * action is reported to the Handler as a message whose what is 0 for cancel, 1 for pay and 2 for
 * delete, with the row position under the key "postion". The Handler's owner does the actual work.
 * Tapping a book opens its detail screen unless the order has expired.
 */
package com.pelnevo.bookcollege.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelnevo.bookcollege.R;
import com.pelnevo.bookcollege.activity.store.BookDetailActivity;
import com.pelnevo.bookcollege.config.MyApplication;
import com.pelnevo.bookcollege.model.BookModel;
import com.pelnevo.bookcollege.model.OrderModel;
import com.pelnevo.bookcollege.ui.DialogAlert_two_btn;
import com.pelnevo.bookcollege.ui.xwidget.LoadingView;
import com.pelnevo.bookcollege.ui.xwidget.XListView;

import java.util.List;

public class OrderAdapter extends BaseAdapter {
	private List<OrderModel> orders;
	private LayoutInflater inflater;
	private Context context;
	private Handler handler;
	private DialogAlert_two_btn dialog;
	/**
	 * These three views belong to the hosting screen; getView switches them between an empty-state
	 * layout and the list.
	 */
	private View readyToLoadLayout;
	private LoadingView myLoadingView;
	private XListView xlistView;

	public OrderAdapter(Context context, List<OrderModel> orders,
			Handler handler, View readyToLoadLayout, LoadingView myLoadingView,
			XListView xlistView) {
		this.context = context;
		this.orders = orders;
		this.handler = handler;
		this.readyToLoadLayout = readyToLoadLayout;
		this.myLoadingView = myLoadingView;
		this.xlistView = xlistView;
	}

	/**
	 * Swaps the list reference without notifying the list; the caller must call
	 * notifyDataSetChanged.
	 */
	public void updateOrderList(List<OrderModel> data) {
		this.orders = data;
	}

	public int getCount() {
		return orders.size();
	}

	public Object getItem(int position) {
		// Returns the boxed position rather than the OrderModel.
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final OrderModel order_model = orders.get(position);
		List<BookModel> listBook = order_model.getData();
		if (convertView == null) {
			// The inflater field is assigned here, the first time a row is created, and is later
			// reused to inflate the nested book rows.
			inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.activity_order_item, null);
		}

		// Each child view is stored as a tag keyed by its own id so the following lines can fetch
		// it by id; the tags are set again on every bind, recycled rows included.
		convertView.setTag(R.id.orderNo, convertView.findViewById(R.id.orderNo));
		convertView.setTag(R.id.orderState, convertView.findViewById(R.id.orderState));
		convertView.setTag(R.id.order_book_ly, convertView.findViewById(R.id.order_book_ly));
		convertView.setTag(R.id.orderTime, convertView.findViewById(R.id.orderTime));
		convertView.setTag(R.id.bottom_txt_price, convertView.findViewById(R.id.bottom_txt_price));
		convertView.setTag(R.id.order_item_btn, convertView.findViewById(R.id.order_item_btn));
		convertView.setTag(R.id.tuikuan_item_btn_pay, convertView.findViewById(R.id.tuikuan_item_btn_pay));
		convertView.setTag(R.id.tuikuan_item_btn_cancel, convertView.findViewById(R.id.tuikuan_item_btn_cancel));
		convertView.setTag(R.id.ordier_item_line, convertView.findViewById(R.id.ordier_item_line));

		((TextView) convertView.getTag(R.id.orderNo)).setText(order_model.getOrderNo());
		((TextView) convertView.getTag(R.id.orderTime)).setText(order_model.getTime());
		((TextView) convertView.getTag(R.id.bottom_txt_price)).setText("￥"+ order_model.getOrderPrice());
		((LinearLayout) convertView.getTag(R.id.order_book_ly)).removeAllViews();

		// Shows the empty-state layout when the list is empty and the list otherwise, hiding the
		// loading view in both cases.
		if (orders.size() == 0) {
			readyToLoadLayout.setVisibility(View.VISIBLE);
			myLoadingView.setVisibility(View.GONE);
			xlistView.setVisibility(View.GONE);
		} else {
			readyToLoadLayout.setVisibility(View.GONE);
			myLoadingView.setVisibility(View.GONE);
			xlistView.setVisibility(View.VISIBLE);
		}
		// state值为0表示未支付的订单，1表示已支付的，2表示已失效的
		if (order_model.getState() == 0) {
			((TextView) convertView.getTag(R.id.orderState)).setText("未支付");

			((TextView) convertView.getTag(R.id.ordier_item_line)).setVisibility(View.VISIBLE);
			((RelativeLayout) convertView.getTag(R.id.order_item_btn)).setVisibility(View.VISIBLE);
			((Button) convertView.getTag(R.id.tuikuan_item_btn_pay)).setVisibility(View.VISIBLE);
			((Button) convertView.getTag(R.id.tuikuan_item_btn_cancel)).setVisibility(View.VISIBLE);
			((Button) convertView.getTag(R.id.tuikuan_item_btn_cancel)).setText("取消订单");
			((Button) convertView.getTag(R.id.tuikuan_item_btn_cancel)).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							// A new dialog replaces the dialog field on each tap; its confirm
							// button dismisses it and sends what 0 with this row's position.
							dialog = new DialogAlert_two_btn(context,"订单提示", "确定取消该订单么", "确定", "取消",
											new View.OnClickListener() {
												@Override
												public void onClick(View view) {
													dialog.dismiss();
													Message msg = new Message();
													msg.what = 0;
													Bundle b = new Bundle();
													// The key is spelled "postion", and the receiver
													// must read it under that spelling.
													b.putInt("postion", position);
													msg.setData(b);
													handler.sendMessage(msg);
												}
											},
											new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													dialog.dismiss();
												}
											});
						}
					});
		}

		// Paid orders hide the divider, the button bar and both buttons, so no action is offered.
		if (order_model.getState() == 1) {
			((TextView) convertView.getTag(R.id.orderState)).setText("已支付");

			((TextView) convertView.getTag(R.id.ordier_item_line)).setVisibility(View.GONE);
			((RelativeLayout) convertView.getTag(R.id.order_item_btn)).setVisibility(View.GONE);
			((Button) convertView.getTag(R.id.tuikuan_item_btn_pay)).setVisibility(View.GONE);
			((Button) convertView.getTag(R.id.tuikuan_item_btn_cancel)).setVisibility(View.GONE);
		}

		// Expired orders keep the bar but show only the cancel button, relabelled and rewired to
		// send a delete.
		if (order_model.getState() == 2) {
			((TextView) convertView.getTag(R.id.orderState)).setText("已失效");
			((TextView) convertView.getTag(R.id.ordier_item_line)).setVisibility(View.VISIBLE);
			((RelativeLayout) convertView.getTag(R.id.order_item_btn)).setVisibility(View.VISIBLE);
			((Button) convertView.getTag(R.id.tuikuan_item_btn_pay)).setVisibility(View.GONE);
			((Button) convertView.getTag(R.id.tuikuan_item_btn_cancel)).setVisibility(View.VISIBLE);
			((Button) convertView.getTag(R.id.tuikuan_item_btn_cancel)).setText("删除订单");
			((Button) convertView.getTag(R.id.tuikuan_item_btn_cancel)).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Same flow as cancel, but the confirm button sends what 2.
							dialog = new DialogAlert_two_btn(context,"订单提示", "确定删除该订单么", "确定", "取消",
											new View.OnClickListener() {
												@Override
												public void onClick(View view) {
													dialog.dismiss();
													Message msg = new Message();
													msg.what = 2;
													Bundle b = new Bundle();
													b.putInt("postion", position);
													msg.setData(b);
													handler.sendMessage(msg);
												}
											}, new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													dialog.dismiss();
												}
											});
						}
					});
		}

		((Button) convertView.getTag(R.id.tuikuan_item_btn_pay)).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The pay listener is set for every state, but the button is visible only
						// for unpaid orders; a tap sends what 1 without any confirmation dialog.
						Message msg = new Message();
						msg.what = 1;
						Bundle b = new Bundle();
						b.putInt("postion", position);
						msg.setData(b);
						handler.sendMessage(msg);
					}
				});

		// The book container was emptied earlier in this call, so a recycled row shows only this
		// order's books; a null book list leaves the container empty.
		if (listBook != null) {
			for (final BookModel book : listBook) {
				View book_view = inflater.inflate(R.layout.activity_order_book_item, null);
				LinearLayout bookly = (LinearLayout) book_view.findViewById(R.id.bookly);
				TextView bookName = (TextView) book_view.findViewById(R.id.bookName);
				TextView bookNote = (TextView) book_view.findViewById(R.id.bookAuthor);
				TextView bookOldPrice = (TextView) book_view.findViewById(R.id.bookOldPrice);
				TextView bookNewPrice = (TextView) book_view.findViewById(R.id.bookNewPrice);
				ImageView bookImg = (ImageView) book_view.findViewById(R.id.bookImg);
				// 中划线
				bookOldPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
				bookName.setText(book.getBookName());
				bookNote.setText(book.getBookSummary());

				// Equal prices hide the old price and show a single price; otherwise both prices
				// show, with the old one struck through.
				if (book.getPricOld() == book.getPriceNew()) {
					bookOldPrice.setVisibility(View.GONE);
					bookNewPrice.setText("￥" + book.getPricOld());
				} else {
					bookOldPrice.setVisibility(View.VISIBLE);
					// setFlags replaces the earlier flags, so this keeps the strike-through and adds
					// anti-aliasing.
					bookOldPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
					bookOldPrice.setText("￥" + book.getPricOld());
					bookNewPrice.setText("￥" + book.getPriceNew());
				}

				ImageLoader.getInstance().displayImage(book.getCover(),
						bookImg, MyApplication.bookImageOptions);

				bookly.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Books in an expired order ignore taps; other orders open
						// BookDetailActivity with the book id under "bookId".
						if (order_model.getState() == 2) {

						} else {

							Intent intent = new Intent();
							intent.putExtra("bookId", book.getID());
							intent.setClass(context, BookDetailActivity.class);
							context.startActivity(intent);
						}
					}
				});
				((LinearLayout) convertView.getTag(R.id.order_book_ly)).addView(book_view);
			}
			// Both branches return the same row; they differ only in whether book rows were added.
			return convertView;
		} else {
			return convertView;
		}
	}
}
