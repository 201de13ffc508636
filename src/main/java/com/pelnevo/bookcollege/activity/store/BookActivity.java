/*
 * Shows a paged grid of books for one store and type, both passed in the launching intent, fetched
 * from the server's book list action. getBookData(1) clears the list and loads page 1;
 * getBookData(2) loads the next page when the scroll listener finds the grid's end. The request
 * handler parses each entry into books (and into pageBooks for a next page) and posts message 1 or
 * 2 to bookHandler, which builds or refreshes the grid and sets isNoMoreData from the page's size.
 * loadingFlag is set when a request starts and cleared in bookHandler; while set, the scroll
 * listener starts no further page and filmHandler keeps redrawing the grid. The back, search, cart
 * and sort controls leave the screen, open other screens or reload in the other order.
 */
package com.pelnevo.bookcollege.activity.store;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnevo.bookcollege.LoginActivity;
import com.pelnevo.bookcollege.R;
import com.pelnevo.bookcollege.activity.user.UserShoppingCartActivity;
import com.pelnevo.bookcollege.adapter.HotBookAdapter;
import com.pelnevo.bookcollege.communication.AsyncHttpClientMgrNonModel;
import com.pelnevo.bookcollege.communication.JsonUtil;
import com.pelnevo.bookcollege.communication.MyHandler;
import com.pelnevo.bookcollege.communication.ServerAction;
import com.pelnevo.bookcollege.model.BookModel;
import com.pelnevo.bookcollege.sp.UserSP;
import com.pelnevo.bookcollege.ui.NewToast;
import com.pelnevo.bookcollege.ui.xwidget.FootLoadingView;
import com.pelnevo.bookcollege.ui.xwidget.LoadingView;
import com.pelnevo.bookcollege.ui.xwidget.XGridView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 图书/漫画列表页面 
 * */
public class BookActivity extends Activity{
	private Context context = this;
	
	private XGridView book_list;
	private HotBookAdapter adapter;
	private FootLoadingView footLoadingView = null;
	/**
	 * True from the start of getBookData until bookHandler handles its message; it guards the
	 * scroll listener against a second page request and ends filmHandler's redraw loop once
	 * cleared.
	 */
	private boolean loadingFlag = false;
	
	/**
	 * books backs the adapter and holds every loaded page in order; pageBooks holds only the page
	 * fetched by the latest next-page load.
	 */
	private List<BookModel> books = new ArrayList<BookModel>();
	private List<BookModel> pageBooks = new ArrayList<BookModel>();
	/**
	 * Matches case 1 in filmHandler.
	 */
	private int MSG_INVALIDATE_GRIDVIEW = 1;
	
	private ImageButton layout_top_search,layout_top_shoppingcart,layout_top_sort;
	private ImageView top_left;
	private LoadingView myLoadingView;
	
	private View readyToLoadLayout;
	private String title;
	private TextView title_name;
	private String storeId,selectType,StoreName;
	
	
	/**
	 * 1-based page number sent to the server: reset to 1 by a type 1 load, raised by one for type
	 * 2, and lowered again when a type 2 load fails.
	 */
	private int pageIndex;
	/**
	 * When true the scroll listener never asks for another page; bookHandler sets it from the size
	 * of the latest result.
	 */
	private boolean isNoMoreData = false;
	
	/**
	 * "0" or "1", flipped by the sort button and sent only when selectType is "0".
	 */
	private String orderbyType = "0";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_book);
		
		// getExtras() returns null for an intent without extras, so the launcher must supply all
		// four values; selectType is later used without a null check.
		title = this.getIntent().getExtras().getString("title");
		selectType = this.getIntent().getExtras().getString("selectType");
		storeId = this.getIntent().getExtras().getString("storeID");
		StoreName = this.getIntent().getExtras().getString("StoreName");
		
		initView();
		initListener();
		getBookData(1);
		
	}
	
	private void initView(){
		readyToLoadLayout = this.findViewById(R.id.load_layout);
		book_list = (XGridView)this.findViewById(R.id.grid_book);
		myLoadingView = (LoadingView)this.findViewById(R.id.loading_image_view);
		layout_top_search = (ImageButton)this.findViewById(R.id.btn_top_search);
		// Starts with the tap-to-retry layout shown and both the loading view and grid hidden,
		// until startEmptyGridViewLoadingAnim runs.
		readyToLoadLayout.setVisibility(View.VISIBLE);
		myLoadingView.setVisibility(View.GONE);
		book_list.setVisibility(View.GONE);
		
		title_name = (TextView)this.findViewById(R.id.top_center);
		title_name.setText(title);
		layout_top_shoppingcart = (ImageButton)this.findViewById(R.id.btn_top_cart);
		top_left = (ImageView)this.findViewById(R.id.top_left);
		
		layout_top_sort = (ImageButton)this.findViewById(R.id.btn_top_new);
		layout_top_sort.setImageResource(R.drawable.btn_sort_nav_new);
		// The sort button exists only for type "0", the only type for which getBookData sends
		// orderbyType.
		if(selectType.equals("0")){
			layout_top_sort.setVisibility(View.VISIBLE);
		}
		else{
			layout_top_sort.setVisibility(View.GONE);
		}
		
	}
	private void initListener(){
		top_left.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		readyToLoadLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A retry always reloads from page 1, dropping any pages already shown.
				getBookData(1);
			}
		});
		
		book_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				Intent intent = new Intent();
				// The tapped position indexes books directly, the same list the adapter was built
				// over.
				intent.putExtra("bookId", books.get(position).getID());
				intent.putExtra("StoreName", StoreName);
				intent.putExtra("adShopId", storeId);
				intent.setClass(context, BookDetailActivity.class);
				startActivity(intent);
				
			}
		});
		layout_top_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// selectType must be an integer string here, or parseInt throws
				// NumberFormatException.
				intent.putExtra("search_type", Integer.parseInt(selectType));
				intent.putExtra("shopId", storeId);
				intent.putExtra("StoreName", StoreName);
				intent.setClass(context, SearchBookActivity.class);
				startActivity(intent);
			}
		});
		
		layout_top_shoppingcart.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// An empty stored user ID means nobody is logged in, so the cart tap opens the
				// login screen instead.
				if(!(new UserSP(context).getUserID().equals(""))){
					Intent shopCartIntent = new Intent(context,UserShoppingCartActivity.class);
					startActivity(shopCartIntent);
				}
				else{
					Intent intent = new Intent();
					intent.setClass(context, LoginActivity.class);
					startActivity(intent);
				}
			}
		});
		layout_top_sort.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// For example, orderbyType "0" becomes "1" with the hot icon, a second tap returns
				// it to "0" with the new icon; each tap reloads page 1 in the new order.
				if(orderbyType.equals("0")){
					orderbyType = "1";
					layout_top_sort.setImageResource(R.drawable.btn_sort_nav_hot);
				}
				else{
					orderbyType = "0";
					layout_top_sort.setImageResource(R.drawable.btn_sort_nav_new);
				}
				getBookData(1);
			}
		});
	}
	
	/**
	 * Hides both the retry layout and the grid so only the spinning loader shows while page 1
	 * loads.
	 */
	public void startEmptyGridViewLoadingAnim() {
		readyToLoadLayout.setVisibility(View.GONE);
		book_list.setVisibility(View.GONE);
		myLoadingView.setVisibility(View.VISIBLE);
		myLoadingView.startAnim();
	}
	
	/**
	 * Message 1 arrives after a page 1 success or after any failure; message 2 only after a
	 * next-page success. Both stop the loader and clear loadingFlag first.
	 */
	private Handler bookHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			myLoadingView.stopAnim();
			myLoadingView.setVisibility(View.GONE);
			loadingFlag = false;
			if(msg.what == 1){
				
				// The adapter is made once over the books list object; later loads refill that
				// same list instead of replacing it.
				if(adapter==null){
					adapter = new HotBookAdapter(context, books);
				}
				if(footLoadingView == null){
					footLoadingView = new FootLoadingView(context);
				}
				book_list.setFootView(footLoadingView);
				book_list.setAdapter(adapter);
				book_list.setOnScrollListener(gridScrollListener);
				
				// An empty result sets isNoMoreData so scrolling fetches nothing, and brings back
				// the tap-to-retry layout.
				if(books.size() == 0){
					isNoMoreData = true;
					readyToLoadLayout.setVisibility(View.VISIBLE);
					book_list.setVisibility(View.GONE);
				}
				else{
					// With a page size of 10, 7 books means the last page was reached and
					// updateAdapterData gets false; exactly 10 means more may follow and it gets
					// true.
					if(books.size() < ServerAction.DefaultPageSize){
						//没有更多数据
						isNoMoreData = true;
						readyToLoadLayout.setVisibility(View.GONE);
						book_list.setVisibility(View.VISIBLE);
						book_list.updateAdapterData(false);
					}
					else{
						isNoMoreData = false;
						readyToLoadLayout.setVisibility(View.GONE);
						book_list.setVisibility(View.VISIBLE);
						book_list.updateAdapterData(true);
					}
				}
			}
			
			// Message 2 follows a next-page load; books already holds every page, pageBooks only the
			// newest.
			if(msg.what == 2){
				// With a page size of 10, a next page of 4 books ends paging, while a full page of
				// 10 keeps it going; books, with every page, is pushed into the adapter either
				// way.
				if(pageBooks.size() < ServerAction.DefaultPageSize){
					isNoMoreData = true;
					readyToLoadLayout.setVisibility(View.GONE);
					book_list.setVisibility(View.VISIBLE);
					adapter.updateHotBooks(books);
					book_list.updateAdapterData(false);
				}
				else{
					isNoMoreData = false;
					readyToLoadLayout.setVisibility(View.GONE);
					book_list.setVisibility(View.VISIBLE);
					adapter.updateHotBooks(books);
					book_list.updateAdapterData(true);
				}
			}
		}
	};
	/**
	 * Type 1 shows the loader, empties books and restarts at page 1; type 2 keeps books, empties
	 * pageBooks and moves to the next page. Both then send the same request built from the current
	 * pageIndex.
	 */
	private void getBookData(final int type){
		loadingFlag = true;
		if(type == 1){
			startEmptyGridViewLoadingAnim();
			books.clear();
			pageIndex = 1;
		}
		if(type == 2){
			pageBooks.clear();
			pageIndex ++;
		}
		
		MyHandler myhandler = new MyHandler() {
			
			@Override
			public void success(Message msg) {
				// For type 2, books is not cleared, so parsed entries are appended after the
				// earlier pages.
				if(type == 1){
					books.clear();
				}
				if(type == 2){
					pageBooks.clear();
				}
				String info = msg.getData().getString("info");
				try {
					JSONObject object = new JSONObject(info);
					int result = object.getInt("result");
					if(result == 1){
						JSONArray list = object.getJSONArray("dataList");
						for(int i=0;i<list.length();i++){
							JSONObject obj = list.getJSONObject(i);
							BookModel book = new BookModel();
							book.setID(obj.getInt("BookId"));
							book.setCover(JsonUtil.getString(obj.getString("FrontImage")));
							book.setBookName(JsonUtil.getString(obj.getString("BookName")));
							book.setBookAuthor(JsonUtil.getString(obj.getString("Another")));
							book.setBookSummary(JsonUtil.getString(obj.getString("Memo")));
							book.setPricOld(obj.getDouble("OldPrice"));
							// A price of 0 means no separate new price: with Price 0 and OldPrice
							// 25.5, the new price shown is 25.5.
							if(obj.getDouble("Price")==0){
								book.setPriceNew(obj.getDouble("OldPrice"));
							}
							else{
								book.setPriceNew(obj.getDouble("Price"));
							}
							
							books.add(book);
							// pageBooks holds only the page just fetched; its size, not that of the
							// whole list, decides in bookHandler whether more pages exist.
							if(type == 2){
								pageBooks.add(book);
							}
						}
						// The request type doubles as the message code, so bookHandler can tell a
						// first load from a next page.
						bookHandler.sendEmptyMessage(type);
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// A result other than 1 or a malformed answer counts as a failed request.
				failed(msg);
			}
			
			@Override
			public void failed(Message msg) {
				// Always posts message 1 whatever the request type, so the grid is rebuilt from
				// the current books list; with nothing loaded it shows the tap-to-retry layout.
				// A failed next page, with any of its books parsed before the failure, is asked
				// for again on the next scroll to the end.
				if(type == 2){
					books.removeAll(pageBooks);
					pageIndex --;
				}
				bookHandler.sendEmptyMessage(1);
				NewToast.makeText(context, R.drawable.warning, "获取数据失败,点击重试", Toast.LENGTH_SHORT).show();
			}
		};
		
		// pageIndex and pageSize go as decimal text; desc is always "0".
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("shopId", storeId));
		params.add(new BasicNameValuePair("type", selectType));
		params.add(new BasicNameValuePair("pageIndex", pageIndex+""));
		params.add(new BasicNameValuePair("desc", "0"));
		params.add(new BasicNameValuePair("pageSize", ServerAction.DefaultPageSize+""));
		if(selectType.equals("0")){
			params.add(new BasicNameValuePair("orderbyType", orderbyType));
		}
		// Only the constructor is called; it receives the action, the parameters and myhandler,
		// whose success or failed then runs with the reply.
		new AsyncHttpClientMgrNonModel(ServerAction.GetBookList,
				params, myhandler);
	}
	
	public AbsListView.OnScrollListener gridScrollListener = new AbsListView.OnScrollListener() { 
        @Override 
        public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) { 
        	if(!isNoMoreData){
        		// Paging starts only when the last item is visible and the last child's bottom
        		// meets the grid's bottom: scrolled fully to the end, or rows that don't fill it.
        		int lastItem = firstVisibleItem + visibleItemCount;
                if (lastItem == totalItemCount) {
                	View last = view.getChildAt(view.getChildCount() - 1);
	                if(last.getBottom() <= view.getHeight()){
	                	// onScroll fires many times at the end of the grid; loadingFlag lets only
	                	// the first call start a request.
	                	if(!loadingFlag){
	                		if (book_list.getFooterView() != null) {
			                	book_list.getFooterView().setVisibility(View.VISIBLE);
								book_list.getFooterView().startAnim();
								// Removing any queued redraw before posting keeps a single redraw
								// loop running.
								filmHandler.removeMessages(MSG_INVALIDATE_GRIDVIEW);
								filmHandler.sendEmptyMessageDelayed(MSG_INVALIDATE_GRIDVIEW, 100);
			                }
	                		getBookData(2);
	                	}
	                }
                }
        	}
        } 
        
        @Override 
        public void onScrollStateChanged(AbsListView view, int scrollState) { 
        	
        } 
  }; 
  /**
   * Invalidates the grid every 50 ms while loadingFlag stays set, so the footer animation keeps
   * being redrawn; the loop ends on the first tick after loading finishes.
   */
  private Handler filmHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				if (book_list != null && loadingFlag) {
					book_list.invalidate();
					filmHandler.sendEmptyMessageDelayed(MSG_INVALIDATE_GRIDVIEW, 50);
				}
				break;
			}
		}
	};
}
