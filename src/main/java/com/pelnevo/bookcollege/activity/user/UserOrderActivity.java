/*
 * Shows the signed-in user's orders as a paged list and lets the user cancel, pay for or delete an
 * order. onCreate calls getData(1), which posts an asynchronous request. Its MyHandler callback
 * parses the JSON into OrderModel and BookModel objects, then messages orderHandler to build the
 * list, the footer and the empty or has-more state. Scrolling to the bottom calls getData(2) for
 * the next page. myHandler, passed to OrderAdapter, turns position-tagged messages into cancel,
 * pay or delete requests. The shared fields myOrderList, pageIndex, loadingFlag and isNoMoreData
 * tie these steps together.
 */
package com.pelnevo.bookcollege.activity.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnevo.bookcollege.R;
import com.pelnevo.bookcollege.activity.pay.PayActivity;
import com.pelnevo.bookcollege.adapter.OrderAdapter;
import com.pelnevo.bookcollege.communication.AsyncHttpClientMgr;
import com.pelnevo.bookcollege.communication.AsyncHttpClientMgrNonModel;
import com.pelnevo.bookcollege.communication.JsonUtil;
import com.pelnevo.bookcollege.communication.MyHandler;
import com.pelnevo.bookcollege.communication.ServerAction;
import com.pelnevo.bookcollege.model.BookModel;
import com.pelnevo.bookcollege.model.OrderModel;
import com.pelnevo.bookcollege.sp.UserSP;
import com.pelnevo.bookcollege.ui.NewToast;
import com.pelnevo.bookcollege.ui.xwidget.FootLoadingView;
import com.pelnevo.bookcollege.ui.xwidget.LoadingView;
import com.pelnevo.bookcollege.ui.xwidget.XListView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserOrderActivity extends Activity{

	private Context context=this;
	private ImageView top_left;
	private TextView top_center;
	private Button top_right;
	private View readyToLoadLayout;
	private ImageView readyToLoadImage;
	private LoadingView myLoadingView;
	private XListView orderListView;
	/**
	 * Holds every order loaded so far across pages, in arrival order; the "postion" values handled
	 * by myHandler index into it, so a delete shifts every later position down by one.
	 */
	private List<OrderModel> myOrderList=new ArrayList<OrderModel>();
	/**
	 * Holds only the orders from the latest type-2 page; its size, not the total, decides whether
	 * another page may exist.
	 */
	private List<OrderModel> lastPageOrders=new ArrayList<OrderModel>();
	private OrderAdapter myOrderAdapter=null;
	/**
	 * Set in getData and cleared in orderHandler; while true, the scroll listener starts no load
	 * and filmHandler keeps redrawing.
	 */
	private boolean loadingFlag=false;
	private FootLoadingView footLoadingView=null;
	private int MSG_INVALIDATE_GRIDVIEW=1;
	private int pageIndex;
	/**
	 * Set when a page comes back shorter than DefaultPageSize, which makes the scroll listener
	 * return at once.
	 */
	private boolean isNoMoreData=false;
	/**
	 * Request code matched in onActivityResult to recognise the return from PayActivity.
	 */
	private static int payCode=1;
	
	/**
	 * Each message carries an index under the Bundle key "postion"; what 0 cancels, 1 pays and 2
	 * deletes the order at that index in myOrderList.
	 */
	private Handler myHandler=new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what==0) {
				CancelOrder(myOrderList.get(msg.getData().getInt("postion")).getOrderID()+"", msg.getData().getInt("postion"));
			}
			if (msg.what==1) {
				OrderModel model=myOrderList.get(msg.getData().getInt("postion"));
				// Joins each book name inside 《》, so books A and B give "《A》《B》"; an order with no
				// books gives an empty subject.
				String subject="";
				for (BookModel book:model.getData()) {
					subject+="《"+book.getBookName()+"》";
				}
				Intent toPayActivity=new Intent(context,PayActivity.class);
				toPayActivity.putExtra("subject", subject);
				toPayActivity.putExtra("body", "");
				toPayActivity.putExtra("price", model.getOrderPrice());
				Log.e("@@@", "orderID:"+model.getOrderID());
				toPayActivity.putExtra("orderID", model.getOrderID()+"");
				// The reply reaches onActivityResult, where resultCode 1 reloads page one.
				startActivityForResult(toPayActivity, payCode);
			}
			if (msg.what==2) {
				DeleteOrder(myOrderList.get(msg.getData().getInt("postion")).getOrderID()+"", msg.getData().getInt("postion"));
			}
		}
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order);
		myOrderList=new ArrayList<OrderModel>();
		// initUI must run before initListener and getData, since both use the views it looks up.
		initUI();
		initListener();
		getData(1);
	}

	private void initUI() {
		top_left=(ImageView) findViewById(R.id.top_left);
		top_center=(TextView)findViewById(R.id.top_center);
		top_center.setText(this.getString(R.string.user_order));
		top_right=(Button)findViewById(R.id.top_right);
		top_right.setVisibility(View.GONE);
		readyToLoadLayout=findViewById(R.id.load_layout);
		readyToLoadImage=(ImageView)findViewById(R.id.image_to_load);
		myLoadingView=(LoadingView)findViewById(R.id.loading_image_view);
		orderListView=(XListView)findViewById(R.id.order_list);
		// Starts on the retry layout with the list hidden; getData(1) swaps this for the loading
		// animation straight away.
		readyToLoadLayout.setVisibility(View.VISIBLE);
		myLoadingView.setVisibility(View.GONE);
		orderListView.setVisibility(View.GONE);
	}

	private void initListener() {
		top_left.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		readyToLoadImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Tapping the retry image reloads from page one.
				getData(1);
			}
		});
	}
	

	
	/**
	 * Hides both the retry layout and the list so that only the animation is visible during a
	 * type-1 load.
	 */
	public void startEmptyListViewLoadingAnim(){
		readyToLoadLayout.setVisibility(View.GONE);
		orderListView.setVisibility(View.GONE);
		myLoadingView.setVisibility(View.VISIBLE);
		myLoadingView.startAnim();
	}
	
	/**
	 * Type 1 clears the list, resets pageIndex to 1 and shows the full-screen loading view. Type 2
	 * advances pageIndex for the next page, and a failed one steps it back. loadingFlag stays true
	 * until orderHandler runs, and the scroll listener will not start another load while it is set.
	 */
	private void getData(final int type){
		loadingFlag=true;
		if (type==1) {
			startEmptyListViewLoadingAnim();
			myOrderList.clear();
			pageIndex=1;
		}
		if (type==2) {
			lastPageOrders.clear();
			pageIndex++;
		}
		
		MyHandler myhandler=new MyHandler() {
			
			@Override
			public void success(Message msg) {
				String info=msg.getData().getString("info");
				try {
					JSONObject object=new JSONObject(info);
					// Any result other than 1 is passed to failed, which for a next-page load
					// steps pageIndex back.
					if (object.getInt("result")==1) {
						JSONArray list=object.getJSONArray("dataList");
						for (int i = 0; i < list.length(); i++) {
							JSONObject obj=list.getJSONObject(i);
							OrderModel order=new OrderModel();
							order.setOrderID(obj.getInt("OrderId"));
							order.setStoreName(JsonUtil.getString(obj.getString("ShopName")));
							order.setOrderNo("订单编号:"+JsonUtil.getString(obj.getString("OrderNo")));
							// An empty OrderTime is shown as "-".
							order.setTime("下单时间:"+JsonUtil.getString(obj.getString("OrderTime").equals("")?"-":obj.getString("OrderTime")));
							order.setState(obj.getInt("Status"));
							order.setOrderPrice(obj.getDouble("SumPrice"));
							order.setStoreID(obj.getInt("ShopId"));
							JSONArray booklist=obj.getJSONArray("Details");
							List<BookModel> books=new ArrayList<BookModel>();
							for (int j = 0; j < booklist.length(); j++) {
								JSONObject bookObj=booklist.getJSONObject(j);
								BookModel book=new BookModel();
								book.setID(bookObj.getInt("BookId"));
								book.setBookName(JsonUtil.getString(bookObj.getString("BookName")));
								book.setCover(JsonUtil.getString(bookObj.getString("FrontImage")));
								book.setPricOld(bookObj.getDouble("OldPrice"));
								// A Price of 0 falls back to OldPrice, so OldPrice 30 with Price 0
								// gives a new price of 30.
								if (bookObj.getDouble("Price")==0) {
									book.setPriceNew(bookObj.getDouble("OldPrice"));
								}else {
									book.setPriceNew(bookObj.getDouble("Price"));
								}
								book.setBookSummary(JsonUtil.getString(bookObj.getString("Memo")));
								books.add(book);
							}
							order.setData(books);
							// Type 1 cleared the list first, so its page replaces the old content,
							// while type 2 appends. A JSONException part way through leaves the
							// orders parsed so far in the list.
							myOrderList.add(order);
							if (type==2) {
								lastPageOrders.add(order);
							}
						}
						// The message's what equals type, which selects the branch in
						// orderHandler.
						orderHandler.sendEmptyMessage(type);
					}else {
						failed(msg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					failed(msg);
				}
			}
			
			@Override
			public void failed(Message msg) {
				// A network failure always takes the what 1 path, whatever the type, so the layout
				// is rebuilt from whatever myOrderList already holds; a failed next page is asked
				// for again.
				if (type==2) {
					pageIndex--;
				}
				orderHandler.sendEmptyMessage(1);
				NewToast.makeText(context, R.drawable.warning, context.getResources().getString(R.string.network_error),Toast.LENGTH_SHORT).show();
			}
		};
		List<NameValuePair> params=new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("uid", new UserSP(context).getUserID()));
		// pageIndex has already been reset or advanced above, so this sends the page being
		// requested.
		params.add(new BasicNameValuePair("pageIndex", pageIndex + ""));
		params.add(new BasicNameValuePair("pageSize", ServerAction.DefaultPageSize + ""));
		new AsyncHttpClientMgrNonModel(ServerAction.GetUserOrderList, params, myhandler);
	}
	
	/**
	 * A successful cancel sets the local order's state to 2 and refreshes the list without
	 * reloading. Other results show the server's msg, and a failed request shows nothing.
	 */
	private void CancelOrder(final String orderId,final int postion){
		MyHandler handler=new MyHandler() {
			
			@Override
			public void success(Message msg) {
				String info=msg.getData().getString("info");
				try {
					JSONObject object=new JSONObject(info);
					if (object.getInt("result")==1) {
						// postion is captured when the request is sent and is used unchanged when
						// the reply arrives.
						myOrderList.get(postion).setState(2);
						myOrderAdapter.updateOrderList(myOrderList);
						orderListView.updateAdapterData();
						orderListView.postInvalidate();
						NewToast.makeText(context, R.drawable.ok, "取消订单成功",Toast.LENGTH_SHORT).show();
					}else {
						NewToast.makeText(context, R.drawable.warning, object.getString("msg"),Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void failed(Message msg) {
			}
		};
		List<NameValuePair> params=new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("orderId", orderId));
		new AsyncHttpClientMgr(context, ServerAction.CancelOrder, params, handler, true);
	}
	
	/**
	 * A successful delete removes the entry from myOrderList and then chooses between the retry
	 * layout and the list based on what remains. A failed request shows nothing.
	 */
	private void DeleteOrder(final String orderId,final int postion){
		MyHandler handler=new MyHandler() {
			
			@Override
			public void success(Message msg) {
				String info=msg.getData().getString("info");
				try {
					JSONObject object=new JSONObject(info);
					if (object.getInt("result")==1) {
						myOrderList.remove(postion);
						myOrderAdapter.updateOrderList(myOrderList);
						orderListView.updateAdapterData();
						orderListView.postInvalidate();
						if (myOrderList.size()==0) {
							readyToLoadLayout.setVisibility(View.VISIBLE);
							orderListView.setVisibility(View.GONE);
						}else {
							readyToLoadLayout.setVisibility(View.GONE);
							orderListView.setVisibility(View.VISIBLE);
						}
						NewToast.makeText(context, R.drawable.ok, "删除订单成功",Toast.LENGTH_SHORT).show();
					}else {
						NewToast.makeText(context, R.drawable.warning, object.getString("msg"),Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void failed(Message msg) {
			}
		};
		List<NameValuePair> params=new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("orderId", orderId));
		new AsyncHttpClientMgr(context, ServerAction.DeleteOrder, params, handler, true);
	}

	
	
	/**
	 * Runs after every load, whether it succeeded or failed. It always stops the loading view and
	 * clears loadingFlag before handling either message type.
	 */
	private Handler orderHandler=new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			myLoadingView.stopAnim();
			myLoadingView.setVisibility(View.GONE);
			loadingFlag=false;
			
			if (msg.what==1) {
				// The adapter and footer are created once and reused. Later what-1 messages set
				// the same adapter and scroll listener on the list again.
				if (myOrderAdapter==null) {
					myOrderAdapter=new OrderAdapter(context, myOrderList, myHandler, readyToLoadLayout, myLoadingView, orderListView);
				}
				if (footLoadingView==null) {
					footLoadingView=new FootLoadingView(context);
				}
				orderListView.setFootView(footLoadingView);
				orderListView.setAdapter(myOrderAdapter);
				orderListView.setOnScrollListener(gridScrollListener);
				// With a page size of 10, for example, 7 orders give isNoMoreData true, while 10
				// leave it false, so one more page is requested and may come back empty.
				if (myOrderList.size()==0) {
					isNoMoreData=true;
					readyToLoadLayout.setVisibility(View.VISIBLE);
					orderListView.setVisibility(View.GONE);
				}else if (myOrderList.size()<ServerAction.DefaultPageSize) {
					isNoMoreData=true;
					readyToLoadLayout.setVisibility(View.GONE);
					orderListView.setVisibility(View.VISIBLE);
					orderListView.updateAdapterData(false);
				}else{
					isNoMoreData=false;
					readyToLoadLayout.setVisibility(View.GONE);
					orderListView.setVisibility(View.VISIBLE);
					orderListView.updateAdapterData(true);
				}
			}
			
			if (msg.what==2) {
				// An empty next page also sets isNoMoreData, which ends further scroll loads.
				if (lastPageOrders.size()<ServerAction.DefaultPageSize) {
					isNoMoreData=true;
					readyToLoadLayout.setVisibility(View.GONE);
					orderListView.setVisibility(View.VISIBLE);
					// myOrderAdapter exists here because a type-2 load only starts from the scroll
					// listener, which is attached in the what-1 branch after the adapter is built.
					myOrderAdapter.updateOrderList(myOrderList);
					orderListView.updateAdapterData(false);
				}else {
					isNoMoreData=false;
					readyToLoadLayout.setVisibility(View.GONE);
					orderListView.setVisibility(View.VISIBLE);
					myOrderAdapter.updateOrderList(myOrderList);
					orderListView.updateAdapterData(true);
				}
			}
		}	
	};
	
	
	/**
	 * While loadingFlag is true, this redraws the list every 50 ms after a 100 ms start delay set
	 * by the scroll listener. The loop stops on the first tick after orderHandler clears the flag.
	 */
	private Handler filmHandler=new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:if (orderListView!=null && loadingFlag) {
				orderListView.invalidate();
			this.sendEmptyMessageDelayed(MSG_INVALIDATE_GRIDVIEW, 50);
			}
				break;
			default:
				break;
			}
		}
	};
	
	public AbsListView.OnScrollListener gridScrollListener = new AbsListView.OnScrollListener() {
		public void onScrollStateChanged(AbsListView view, 
										int scrollState) {		
		}
		
		public void onScroll(AbsListView view,
							int firstVisibleItem, int visibleItemCount,
							int totalItemCount) {
			if (isNoMoreData) {
				return;
			}
			int lastItemIndex = firstVisibleItem + visibleItemCount;
			// The sum equals totalItemCount only when the last adapter row is on screen.
			if (lastItemIndex == totalItemCount) {
				View lastItem = view.getChildAt(view.getChildCount() - 1);
				
				// The last child's bottom fits within the list's height only when the list is
				// scrolled fully to the end. loadingFlag keeps a second request from starting
				// while one is in flight.
				if (lastItem.getBottom() <= view.getHeight() && !loadingFlag) {
					if (orderListView.getFooterView()!=null) {
					orderListView.getFooterView().setVisibility(View.VISIBLE);
					orderListView.getFooterView().startAnim();
					filmHandler.removeMessages(MSG_INVALIDATE_GRIDVIEW);
					filmHandler.sendEmptyMessageDelayed(MSG_INVALIDATE_GRIDVIEW, 100);
					}
					// getData(2) advances pageIndex itself.
					getData(2);
				}
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A successful payment reloads from page one, which clears the list so that updated order
		// states are fetched again.
		if (requestCode==payCode && resultCode==1) {
			getData(1);
		}
	}
}
