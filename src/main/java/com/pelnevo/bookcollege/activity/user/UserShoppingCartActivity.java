/*
 * Shows the user's shopping cart as books grouped by store, lets the user tick books, totals the
 * ticked prices, and places an order before opening the payment screen. getData clears the shared
 * static list and refills it from the GetUserCart reply. It then posts to shoppingCartHandler,
 * which builds a fresh adapter over that list, and to adapterHandler, which recomputes the
 * select-all box, the total and the count. The adapter is handed adapterHandler so it can ask for
 * the same recomputation. bookCount, set by that recomputation, gates the pay button, whose click
 * builds the order JSON and calls AddOrder.
 */
package com.pelnevo.bookcollege.activity.user;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnevo.bookcollege.R;
import com.pelnevo.bookcollege.activity.pay.PayActivity;
import com.pelnevo.bookcollege.adapter.ShoppingCartAdapter;
import com.pelnevo.bookcollege.communication.AsyncHttpClientMgr;
import com.pelnevo.bookcollege.communication.AsyncHttpClientMgrNonModel;
import com.pelnevo.bookcollege.communication.JsonUtil;
import com.pelnevo.bookcollege.communication.MyHandler;
import com.pelnevo.bookcollege.communication.ServerAction;
import com.pelnevo.bookcollege.config.BroadcastReceiverAction;
import com.pelnevo.bookcollege.model.BookModel;
import com.pelnevo.bookcollege.model.OrderModel;
import com.pelnevo.bookcollege.sp.UserSP;
import com.pelnevo.bookcollege.ui.NewToast;
import com.pelnevo.bookcollege.ui.xwidget.LoadingView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserShoppingCartActivity extends Activity {
	private TextView top_center;		//标题
	private Button top_right;			//右上角按钮

	private ListView shopping_cart_list;		//购物车listView	
	private ShoppingCartAdapter adapter;
	private RelativeLayout shoppingcart_ly_bottom;		
	private ImageView top_left, nodata_image_view;
	private CheckBox allChexBox;
	private Context context = this;
	/**
	 * Static, so it outlives any one activity instance; the adapter is built over this same list
	 * object, which getData clears and refills in place rather than replacing.
	 */
	public static List<OrderModel> myOrderList = new ArrayList<OrderModel>(); //包含图书
	private LinearLayout ly_allChexBox, load_layout;
	private TextView txt_price; //计算总价格
	private Button btn_pay;

	private String subject;

	/**
	 * Count of ticked books as of the last adapterHandler run; the pay click refuses to order
	 * while it is 0.
	 */
	private int bookCount = 0;
	/**
	 * Request code passed to startActivityForResult for PayActivity and matched again in
	 * onActivityResult.
	 */
	private static int payCode = 1;

	private ReceiveBroadCast receiveBroadCast;
	private LoadingView myLoadingView;

	/**
	 * Recomputes the footer from the adapter's orders. Example: store A has books at 12.5 (ticked)
	 * and 30 (unticked), store B has one ticked book at 8; that gives a total of 20.5 and a count
	 * of 2. The select-all box follows each store's own check flag, not the book flags, so it is
	 * cleared as soon as any store is unticked.
	 */
	private Handler adapterHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (myOrderList.size() != 0) {
				List<OrderModel> data = adapter.getOrders();
				boolean allStoreCheck = true;
				double allPrice = 0;
				// The field keeps its value between messages, so it must be zeroed before counting
				// again.
				bookCount = 0;
				for (OrderModel order : data) {
					if (order.isCheck() == false) {
						allStoreCheck = false;
					}
					for (BookModel book : order.getData()) {
						if (book.isCheck() == true) {
							bookCount++;
							allPrice = allPrice + book.getPriceNew();
						}
					}
				}
				allChexBox.setChecked(allStoreCheck);
				txt_price.setText("￥" + allPrice);
				btn_pay.setText("结算(" + bookCount + ")");
				
				load_layout.setVisibility(View.GONE);
				shoppingcart_ly_bottom.setVisibility(View.VISIBLE);
				shopping_cart_list.setVisibility(View.VISIBLE);
			} else {
				// With no stores left, the footer falls back to zero values and the empty panel
				// replaces the list.
				load_layout.setVisibility(View.VISIBLE);
				allChexBox.setChecked(false);
				txt_price.setText("￥" + 0.0);
				btn_pay.setText("结算(" + 0 + ")");
				shoppingcart_ly_bottom.setVisibility(View.GONE);
				shopping_cart_list.setVisibility(View.GONE);
			}
			

		}

	};
	/**
	 * Runs after every load, on success or failure, and builds a new adapter each time. The
	 * adapter is given the panels and loading view so it can switch them itself; here the loading
	 * animation is stopped, and the list or the empty panel is shown depending on whether the list
	 * has any stores.
	 */
	private Handler shoppingCartHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			adapter = new ShoppingCartAdapter(context, adapterHandler,
					myOrderList,load_layout,myLoadingView,shoppingcart_ly_bottom);
			shopping_cart_list.setAdapter(adapter);
			
			myLoadingView.clearAnimation();
			myLoadingView.setVisibility(View.GONE);
			if (myOrderList.size() == 0) {
				load_layout.setVisibility(View.VISIBLE);
				shoppingcart_ly_bottom.setVisibility(View.GONE);	
				shopping_cart_list.setVisibility(View.GONE);
			}else{
				load_layout.setVisibility(View.GONE);
				shoppingcart_ly_bottom.setVisibility(View.VISIBLE);
				shopping_cart_list.setVisibility(View.VISIBLE);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shopping_cart);
		initUI();
		initListener();
		// The receiver stays registered from onCreate until onDestroy, and each
		// ACTION_UPDATE_SHOPPING_CART broadcast reloads the cart.
		receiveBroadCast = new ReceiveBroadCast();
		IntentFilter filter = new IntentFilter();
		filter.addAction(BroadcastReceiverAction.ACTION_UPDATE_SHOPPING_CART);
		registerReceiver(receiveBroadCast, filter);
	};

	private void initUI() {
		load_layout = (LinearLayout) findViewById(R.id.load_layout);
		top_center = (TextView) findViewById(R.id.top_center);
		top_center.setText("购物车");
		top_right = (Button) findViewById(R.id.top_right);
		top_right.setVisibility(View.GONE);

		shoppingcart_ly_bottom = (RelativeLayout) findViewById(R.id.shoppingcart_ly_bottom);
		top_left = (ImageView) findViewById(R.id.top_left);
		shopping_cart_list = (ListView) findViewById(R.id.shopping_cart_list);
		ly_allChexBox = (LinearLayout) findViewById(R.id.ly_allChexBox);
		allChexBox = (CheckBox) findViewById(R.id.allChexBox);
		btn_pay = (Button) findViewById(R.id.btn_pay);
		txt_price = (TextView) findViewById(R.id.txt_price);
		nodata_image_view = (ImageView) findViewById(R.id.image_to_load);
		myLoadingView = (LoadingView) findViewById(R.id.loading_image_view);
		
		myLoadingView.setVisibility(View.GONE);
		// The list stays hidden until the first load has decided between showing rows and showing
		// the empty panel.
		shopping_cart_list.setVisibility(View.GONE);;
	}

	private void initListener() {
		top_left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				UserShoppingCartActivity.this.finish();
			}
		});
		// Tapping the empty-cart image retries the load.
		nodata_image_view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				getData();
			}
		});
		btn_pay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Reset on each click so book titles from an earlier attempt do not pile up in the
				// payment subject.
				subject = "";
				if (bookCount == 0) {
					NewToast.makeText(context, "请选择要购买的书籍!", Gravity.BOTTOM, Toast.LENGTH_SHORT)
							.show();
					return;
				}

				// Each ticked book becomes an object {"Bookid": id, "ADShopid": storeId}, and its
				// title is appended to the subject. For example, ticked books A and B give the
				// subject "《A》《B》" and an array of two objects.
				JSONArray orderlist = new JSONArray();
				for (OrderModel order : myOrderList) {
					for (BookModel book : order.getData()) {
						if (book.isCheck()) {
							subject = subject + "《" + book.getBookName() + "》";
							JSONObject obj = new JSONObject();
							try {
								obj.put("Bookid", book.getID());
								obj.put("ADShopid", book.getADShopId());
							} catch (JSONException e) {
								e.printStackTrace();
							}
							orderlist.put(obj);
						}

					}
				}
				AddOrder(orderlist.toString());
			}
		});
		// The whole row acts as the toggle: it flips the box itself and pushes the new state to
		// every store and book. The null check covers taps made before the first load has built an
		// adapter.
		ly_allChexBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (allChexBox.isChecked()) {
					allChexBox.setChecked(false);
					if (adapter != null) {
						List<OrderModel> listModel = adapter.getOrders();
						for (OrderModel model : listModel) {
							model.setCheck(false);
							List<BookModel> listBook = model.getData();
							for (BookModel book : listBook) {
								book.setCheck(false);
							}
						}
						adapter.notifyDataSetChanged();
					}
				} else {
					allChexBox.setChecked(true);
					if (adapter != null) {
						List<OrderModel> listModel = adapter.getOrders();
						for (OrderModel model : listModel) {
							model.setCheck(true);
							List<BookModel> listBook = model.getData();
							for (BookModel book : listBook) {
								book.setCheck(true);
							}
						}
						adapter.notifyDataSetChanged();
					}
				}

			}
		});
	}

	/**
	 * Public entry that hides the list, footer and empty panel, leaving only the animated loading
	 * view until shoppingCartHandler hides it.
	 */
	public void startEmptyListViewLoadingAnim(){
		shopping_cart_list.setVisibility(View.GONE);
		shoppingcart_ly_bottom.setVisibility(View.GONE);
		load_layout.setVisibility(View.GONE);
		myLoadingView.setVisibility(View.VISIBLE);
		myLoadingView.startAnim();
	}
	
	
	/**
	 * Fetches the cart for the current user and rebuilds myOrderList from the reply. It is called
	 * on every resume, on a cart-update broadcast and on a retry tap.
	 */
	private void getData() {
		startEmptyListViewLoadingAnim();
		// Cleared before the request so that a failure shows the empty panel; success clears it
		// again before appending, so overlapping reloads don't duplicate every store.
		myOrderList.clear();
		MyHandler myhandler = new MyHandler() {

			@Override
			public void success(Message msg) {
				String info = msg.getData().getString("info");
				try {
					JSONObject object = new JSONObject(info);
					// Any result other than 1 is handled like a network failure.
					if (object.getInt("result") == 1) {
						JSONArray list = object.getJSONArray("dataList");
						myOrderList.clear();
						for (int i = 0; i < list.length(); i++) {
							JSONObject obj = list.getJSONObject(i);
							OrderModel order = new OrderModel();
							order.setOrderID(obj.getInt("ShopId"));
							order.setStoreName(JsonUtil.getString(obj.getString("ShopName")));
							JSONArray booklist = obj.getJSONArray("BookList");
							List<BookModel> books = new ArrayList<BookModel>();
							for (int j = 0; j < booklist.length(); j++) {
								JSONObject bookObj = booklist.getJSONObject(j);
								BookModel book = new BookModel();
								book.setID(bookObj.getInt("BookId"));
								book.setBookAuthor(JsonUtil.getString(bookObj.getString("Another")));
								book.setBookName(JsonUtil.getString(bookObj.getString("BookName")));
								book.setCover(JsonUtil.getString(bookObj.getString("FrontImage")));
								book.setPricOld(bookObj.getDouble("OldPrice"));
								// A Price of 0.0 means there is no new price, so the old one is
								// charged. For example, OldPrice 25 with Price 0 gives priceNew
								// 25, while Price 18 gives 18.
								if (bookObj.getDouble("Price") == 0.0) {
									book.setPriceNew(bookObj.getDouble("OldPrice"));
								} else {
									book.setPriceNew(bookObj.getDouble("Price"));
								}
								// The store's ShopId is copied onto each book as a string so the
								// order JSON can name the store per book.
								book.setADShopId(obj.getInt("ShopId")+"");
								book.setCollect(bookObj.getString("IsUserCollect"));
								books.add(book);
							}
							order.setData(books);
							myOrderList.add(order);
						}
						// Both handlers were created on the main thread and run these messages in
						// order, so the new adapter exists before adapterHandler reads
						// adapter.getOrders().
						shoppingCartHandler.sendEmptyMessage(0);
						adapterHandler.sendEmptyMessage(0);
					} else {
						failed(msg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					failed(msg);
				}
			}

			@Override
			public void failed(Message msg) {
				NewToast.makeText(context, R.drawable.warning,
						context.getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
				shoppingCartHandler.sendEmptyMessage(0);
			}
		};
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("uid", new UserSP(context).getUserID()));
		new AsyncHttpClientMgrNonModel(ServerAction.GetUserCart, params,
				myhandler);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiveBroadCast);
	}

	/**
	 * details holds the whole JSON array of book/store pairs. It is sent as "details".
	 */
	private void AddOrder(String details) {
		// On result 1, the returned order ids are joined and passed to PayActivity together with
		// the book-title subject, the server's SumPrice and PayNo. Any other result shows the
		// server's msg as a toast.
		MyHandler handler = new MyHandler() {

			@Override
			public void success(Message msg) {
				String info = msg.getData().getString("info");
				try {
					JSONObject object = new JSONObject(info);

					if (object.getInt("result") == 1) {
						JSONArray jsonArray = object.getJSONArray("OrderIdArray");
						String PayNo = object.getString("PayNo");
						String orderIdString = "";
						for (int i = 0; i < jsonArray.length(); i++) {
							// A comma follows every id except the last. For example, [101, 102,
							// 103] becomes "101,102,103".
							if (i != jsonArray.length() - 1) {
								orderIdString = orderIdString
										+ jsonArray.get(i).toString() + ",";
							} else {
								orderIdString = orderIdString
										+ jsonArray.get(i).toString();
							}
						}
						// The amount charged is the server's SumPrice, not the total shown in the
						// footer.
						double SumPrice = object.getDouble("SumPrice");
						Intent pay = new Intent(context, PayActivity.class);
						pay.putExtra("subject", subject);
						pay.putExtra("body", "");
						pay.putExtra("price", SumPrice);
						pay.putExtra("orderID", orderIdString);
						pay.putExtra("PayNo", PayNo);
						startActivityForResult(pay, payCode);
					} else {
						NewToast.makeText(context, R.drawable.warning,
								object.getString("msg"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void failed(Message msg) {

			}
		};
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("uid", new UserSP(context)
				.getUserID()));
		params.add(new BasicNameValuePair("details", details));

		new AsyncHttpClientMgr(context, ServerAction.AddOrder, params, handler,
				true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == payCode) {

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The cart is reloaded every time the activity returns to the foreground, including the
		// return from PayActivity.
		getData();
	}

	/**
	 * Inner and non-static so that onReceive can call this activity's getData directly.
	 */
	public class ReceiveBroadCast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			getData();
		}

	}
}
