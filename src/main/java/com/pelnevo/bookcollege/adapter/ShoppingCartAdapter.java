/*
 * Shows a shopping cart grouped by store: each OrderModel is one row with a store checkbox, name,
 * subtotal and a nested list of book rows built by initBook. Check state lives in the models, not
 * the views: tapping the store header sets every book in that order, tapping a book toggles it and
 * recomputes the order's flag from all its books. Each of these paths ends in
 * notifyDataSetChanged, which redraws the rows and sends an empty message 0 to the caller's
 * handler. Delete and move-to-favorites go through delBook, which asks for confirmation, posts to
 * the server and, on result 1, removes the book and, if it was the last one, the order.
 */
package com.pelnevo.bookcollege.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelnevo.bookcollege.R;
import com.pelnevo.bookcollege.communication.AsyncHttpClientMgr;
import com.pelnevo.bookcollege.communication.MyHandler;
import com.pelnevo.bookcollege.communication.ServerAction;
import com.pelnevo.bookcollege.config.MyApplication;
import com.pelnevo.bookcollege.model.BookModel;
import com.pelnevo.bookcollege.model.OrderModel;
import com.pelnevo.bookcollege.sp.UserSP;
import com.pelnevo.bookcollege.ui.DialogAlert_two_btn;
import com.pelnevo.bookcollege.ui.NewToast;
import com.pelnevo.bookcollege.ui.xwidget.LoadingView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ShoppingCartAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private Handler handler;
	private List<OrderModel> orders;
	private View readyToLoadLayout;
	private LoadingView myLoadingView;
	private RelativeLayout shoppingcart_ly_bottom;
	/**
	 * Held in a field so the confirm and cancel listeners can dismiss it; each delBook call
	 * replaces it with a new dialog.
	 */
	private DialogAlert_two_btn dialog;

	public ShoppingCartAdapter(Context context, Handler handler,
			List<OrderModel> orders, View readyToLoadLayout,
			LoadingView myLoadingView, RelativeLayout shoppingcart_ly_bottom) {
		this.context = context;
		this.handler = handler;
		this.orders = orders;
		this.readyToLoadLayout = readyToLoadLayout;
		this.myLoadingView = myLoadingView;
		this.shoppingcart_ly_bottom = shoppingcart_ly_bottom;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return orders.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// The model is fetched before the recycling check because a reused row must be rebound to
		// this position's order.
		final OrderModel order_model = orders.get(position);
		final List<BookModel> listBook = order_model.getData();

		// Child views are stored in tags keyed by their own ids, so a recycled row skips
		// findViewById.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.activity_shopping_cart_item,
					null);

			// 优化布局
			convertView.setTag(R.id.storeChexBox,
					convertView.findViewById(R.id.storeChexBox));
			convertView.setTag(R.id.StoreNameTxt,
					convertView.findViewById(R.id.StoreNameTxt));
			convertView.setTag(R.id.StorePriceTxt,
					convertView.findViewById(R.id.StorePriceTxt));
			convertView.setTag(R.id.order_book_ly,
					convertView.findViewById(R.id.order_book_ly));
			convertView.setTag(R.id.shopping_cart_item__top_ly,
					convertView.findViewById(R.id.shopping_cart_item__top_ly));
		}

		final CheckBox storeCheck = (CheckBox) convertView
				.getTag(R.id.storeChexBox);
		TextView StoreNameTxt = (TextView) convertView
				.getTag(R.id.StoreNameTxt);
		TextView StorePriceTxt = (TextView) convertView
				.getTag(R.id.StorePriceTxt);
		LinearLayout book_ly = (LinearLayout) convertView
				.getTag(R.id.order_book_ly);
		RelativeLayout shopping_cart_item__top_ly = (RelativeLayout) convertView
				.getTag(R.id.shopping_cart_item__top_ly);

		// The listener is set again on every bind so it captures this position's order and book
		// list, not the ones of a previous row.
		shopping_cart_item__top_ly.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 如果当前处于选中状态，则执行全不选择
				if (storeCheck.isChecked()) {
					order_model.setCheck(false);
					for (BookModel model : listBook) {
						model.setCheck(false);
					}
				} else {
					// 如果当前处于非选中状态，则执行全选择
					order_model.setCheck(true);
					for (BookModel model : listBook) {
						model.setCheck(true);
					}
				}
				// 重新刷新
				notifyDataSetChanged();
			}
		});

		// The checkbox is driven only by the model flag, keeping recycled rows from showing a
		// stale state.
		if (order_model.isCheck()) {
			storeCheck.setChecked(true);

		} else {
			storeCheck.setChecked(false);

		}

		StoreNameTxt.setText(order_model.getStoreName());

		// 书店的总价格
		float stroePrice = 0;
		// Only checked books count toward the subtotal. Example: checked books at 12.5 and 7.5
		// plus an unchecked one at 20 give "￥20.0".
		for (BookModel model : listBook) {
			if (model.isCheck()) {
				stroePrice += model.getPriceNew();
			}
		}
		StorePriceTxt.setText("￥" + stroePrice);

		// 初始化书
		initBook(listBook, book_ly, position);

		return convertView;
	}

	/**
	 * 初始化书ITEM控件
	 */
	private void initBook(final List<BookModel> listBook,
			LinearLayout book_ly, final int postion) {
		// The container is emptied first because a recycled row may still hold another order's
		// book views; book views are inflated fresh on every bind.
		book_ly.removeAllViews();

		// A null book list leaves the container empty.
		if (listBook != null) {
			for (final BookModel book : listBook) {
				View book_view = inflater.inflate(
						R.layout.activity_shoppingcart_book_item, null);

				LinearLayout bookly = (LinearLayout) book_view
						.findViewById(R.id.bookly);
				final TextView bookName = (TextView) book_view
						.findViewById(R.id.bookName);
				final TextView bookAuthor = (TextView) book_view
						.findViewById(R.id.bookAuthor);
				final TextView bookOldPrice = (TextView) book_view
						.findViewById(R.id.bookOldPrice);
				final TextView bookNewPrice = (TextView) book_view
						.findViewById(R.id.bookNewPrice);
				final ImageView bookImg = (ImageView) book_view
						.findViewById(R.id.bookImg);
				final Button btn_favorite_remove = (Button) book_view
						.findViewById(R.id.btn_favorite_remove);
				final Button btn_delete = (Button) book_view
						.findViewById(R.id.btn_delete);
				final CheckBox shopCartChexBox = (CheckBox) book_view
						.findViewById(R.id.shopCartChexBox);

				if (book.isCheck()) {
					shopCartChexBox.setChecked(true);
				} else {
					shopCartChexBox.setChecked(false);
				}

				bookOldPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);

				bookName.setText(book.getBookName());
				bookAuthor.setText(book.getBookAuthor());

				// With equal prices the old price is hidden and a single price shown; otherwise
				// the old price is shown struck through next to the new one.
				if (book.getPricOld() == book.getPriceNew()) {
					bookOldPrice.setVisibility(View.GONE);
					bookNewPrice.setText("￥" + book.getPricOld());
				} else {
					bookOldPrice.setVisibility(View.VISIBLE);
					bookOldPrice.getPaint().setFlags(
							Paint.STRIKE_THRU_TEXT_FLAG
									| Paint.ANTI_ALIAS_FLAG);
					bookOldPrice.setText("￥" + book.getPricOld());
					bookNewPrice.setText("￥" + book.getPriceNew());
				}

				ImageLoader.getInstance().displayImage(book.getCover(),
						bookImg, MyApplication.bookImageOptions);

				// 相应事件
				bookly.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// The checkbox and the model are flipped together so the next redraw,
						// which reads the model, keeps the change.
						if (shopCartChexBox.isChecked()) {
							shopCartChexBox.setChecked(false);
							book.setCheck(false);
						} else {
							shopCartChexBox.setChecked(true);
							book.setCheck(true);
						}

						// The order counts as checked only if every book in it is checked; one
						// unchecked book clears the store flag.
						boolean allCheck = true;

						for (BookModel book : listBook) {
							if (!book.isCheck()) {
								allCheck = false;
							}
						}

						// Uses the position captured when this row was bound.
						OrderModel order = orders.get(postion);

						order.setCheck(allCheck);

						notifyDataSetChanged();
					}
				});

				btn_favorite_remove.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// When isCollect returns "1", a warning toast is shown and no request is
						// sent.
						if (book.isCollect().equals("1")) {
							NewToast.makeText(context,
									R.drawable.warning,
									"该书已收藏过了", Toast.LENGTH_SHORT)
									.show();
						} else {
							delBook(2, listBook, book, postion);
						}
					}
				});

				btn_delete.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						delBook(1, listBook, book, postion);
					}
				});

				book_ly.addView(book_view);
			}
		}
	}

	/*
	 * 
	 * 1购物车删除 2移入收藏
	 */
	private void delBook(final int type, final List<BookModel> listBook,
			final BookModel book, final int postion) {

		// Type 1 asks to delete from the cart and type 2 to move to favorites; any other value
		// shows a dialog with empty text whose confirm button sends nothing.
		String str = "";
		if (type == 1) {
			str = "是否删除\n《" + book.getBookName() + "》?";
		}
		if (type == 2) {
			str = "是否将\n《" + book.getBookName() + "》\n移入收藏?";
		}

		dialog = new DialogAlert_two_btn(context, "购物车提示", str, "确定", "取消",
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();

						// The server reply arrives as a JSON string under "info"; only result 1
						// changes local data, so other results and failures leave the cart as it
						// was.
						MyHandler handler = new MyHandler() {

							@Override
							public void success(Message msg) {
								String info = msg.getData().getString("info");
								try {
									JSONObject json = new JSONObject(info);
									int result = json.getInt("result");
									if (result == 1) {

										// The book is removed first; if that empties the order,
										// the order leaves the list, and the order's flag is then
										// recomputed from its remaining books (true when none
										// remain).
										listBook.remove(book);
										OrderModel model = orders.get(postion);

										if (model.getData().size() == 0) {
											orders.remove(model);
										}

										boolean allStoreCheck = true;
										for (BookModel b : model.getData()) {
											if (!b.isCheck()) {
												allStoreCheck = false;
											}
										}

										model.setCheck(allStoreCheck);

										notifyDataSetChanged();
									}
								} catch (JSONException e) {
									// Malformed replies are only printed and change nothing.
									e.printStackTrace();
								}
							}

							@Override
							public void failed(Message msg) {
							}
						};

						if (type == 1) {
							// The delete request sends the book id and the user id read from
							// UserSP.
							List<NameValuePair> DeleteUserCart = new ArrayList<NameValuePair>();
							DeleteUserCart.add(new BasicNameValuePair("bookId",
									book.getID() + ""));
							DeleteUserCart.add(new BasicNameValuePair("uid",
									new UserSP(context).getUserID()));
							new AsyncHttpClientMgr(context,
									ServerAction.DeleteUserCart,
									DeleteUserCart, handler, true);
						}

						if (type == 2) {
							// Moving to favorites sends the same two fields plus the book's
							// adShopId.
							List<NameValuePair> RemoveBookToCollect = new ArrayList<NameValuePair>();
							RemoveBookToCollect.add(new BasicNameValuePair(
									"bookId", book.getID() + ""));
							RemoveBookToCollect.add(new BasicNameValuePair(
									"uid", new UserSP(context).getUserID()));
							RemoveBookToCollect.add(new BasicNameValuePair(
									"adShopId", book.getADShopId()));
							new AsyncHttpClientMgr(context,
									ServerAction.RemoveBookToCollect,
									RemoveBookToCollect, handler, true);
						}

					}
				}, new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
	}

	/**
	 * Returns the live list that the click handlers and delBook mutate, not a copy.
	 */
	public List<OrderModel> getOrders() {
		return orders;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		// Runs after every refresh, including those from header, book and delete actions, so the
		// caller's handler receives message 0 each time check state or contents change.
		handler.sendEmptyMessage(0);
	}

}
