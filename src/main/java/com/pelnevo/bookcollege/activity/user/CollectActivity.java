/*
 * Shows the user's collected books in a paged grid, loads further pages as the grid is scrolled to
 * its end, and lets books be removed while edit mode is on. getData sends a page request, and its
 * callback appends the parsed books to myBookList and posts the load type to dataHandler.
 * dataHandler then builds or refreshes the adapter and sets isNoMoreData from the page size. The
 * scroll listener asks for the next page only when the last item is fully shown and loadingFlag is
 * clear. A broadcast for collection or user updates leaves edit mode and reloads from page one;
 * the receiver lives from onCreate to onDestroy.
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
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnevo.bookcollege.R;
import com.pelnevo.bookcollege.activity.store.BookDetailActivity;
import com.pelnevo.bookcollege.adapter.CollectAdapter;
import com.pelnevo.bookcollege.communication.AsyncHttpClientMgr;
import com.pelnevo.bookcollege.communication.AsyncHttpClientMgrNonModel;
import com.pelnevo.bookcollege.communication.JsonUtil;
import com.pelnevo.bookcollege.communication.MyHandler;
import com.pelnevo.bookcollege.communication.ServerAction;
import com.pelnevo.bookcollege.config.BroadcastReceiverAction;
import com.pelnevo.bookcollege.model.BookModel;
import com.pelnevo.bookcollege.sp.UserSP;
import com.pelnevo.bookcollege.ui.DialogAlert_one_btn;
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

public class CollectActivity extends Activity {
	private Context context = this;

	private TextView top_center;
	private TextView top_right;
	private ImageView top_left;
	/**
	 * Visible only during a type 1 load; dataHandler stops and hides it on every result.
	 */
	private LoadingView loading_image_view;	

	private XGridView xgridview;
	/**
	 * Created once by the first type 1 result and reused as the grid footer on later reloads.
	 */
	private FootLoadingView footLoadingView;
	/**
	 * Created lazily on the first type 1 result around myBookList itself, so later list changes
	 * reach it through updateCollectBooks.
	 */
	private CollectAdapter adapter;
	private List<BookModel> myBookList = new ArrayList<BookModel>();		// 我的收藏书籍列表
	private List<BookModel> lastPageBooks = new ArrayList<BookModel>();		// 最近一页的收藏书籍

	private boolean loadingFlag = false;									// 数据是否正在加载
	/**
	 * Reset to 1 by a type 1 load, raised by one before each type 2 request and lowered again when
	 * that request fails.
	 */
	private int pageIndex;

	/**
	 * The what-code that keeps filmHandler's redraw loop running.
	 */
	private int MSG_INVALIDATE_GRIDVIEW = 1;
	private ReceiveBroadCast receiveBroadCast;								// 广播接收器
	/**
	 * While true, item clicks do not open the detail page, and the adapter is told to show its
	 * edit state.
	 */
	private boolean isEdit = false;											// 是否是编辑状态
	/**
	 * Set by dataHandler from the size of the latest result; while true, the scroll listener never
	 * requests another page.
	 */
	private boolean isNoMoreData = false;									// 没有多余的数据
	private DialogAlert_one_btn dialog_one;									// 显示信息
	private LinearLayout load_layout;										// 外层布局
	private ImageView nodata_image_view;									// 无网络图标

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_collect);		  
		initUI();
		initListener();
		UserSP userSP = new UserSP(context);
		// The first page is requested only when the stored user ID is non-empty. The receiver
		// below is registered either way, so a later broadcast still triggers a load.
		if (!userSP.getUserID().equals("")) {
			getData(1);
		}
		receiveBroadCast = new ReceiveBroadCast();
		IntentFilter filter = new IntentFilter();
		filter.addAction(BroadcastReceiverAction.ACTION_UPDATE_COLLECTION);
		filter.addAction(BroadcastReceiverAction.ACTION_UPDATE_USERUI);
		registerReceiver(receiveBroadCast, filter);
	}

	/**
	 * 开始加载动画
	 */
	public void startEmptyListViewLoadingAnim() {
		// Hides both the grid and load_layout, so only the spinner shows until dataHandler settles
		// which one to display.
		loading_image_view.startAnim();
		loading_image_view.setVisibility(View.VISIBLE);
		xgridview.setVisibility(View.GONE);
		load_layout.setVisibility(View.GONE);
	}

	/**
	 * 初始化界面
	 */
	private void initUI() {
		top_left = (ImageView) findViewById(R.id.top_left);
		top_center = (TextView) findViewById(R.id.top_center);
		top_right = (TextView) findViewById(R.id.top_right);
		loading_image_view = (LoadingView) findViewById(R.id.loading_image_view);
		xgridview = (XGridView) findViewById(R.id.grid_collect);
		load_layout = (LinearLayout) findViewById(R.id.load_layout);
		nodata_image_view = (ImageView) findViewById(R.id.image_to_load);
		top_center.setText("收藏");
	}

	/**
	 * 设置页面的监听
	 */
	private void initListener() {
		nodata_image_view.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {			
				// Edit mode is dropped before retrying so the reloaded grid is built in its normal
				// state.
				isEdit = false;
				getData(1);
			}
		});
		top_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		xgridview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// A long press enters edit mode directly. It sets top_right to the cancel text,
				// while the top_right toggle uses the finish text for the same state.
				isEdit = true;
				adapter.updateCollectBooks(true);
				xgridview.updateAdapterData();
				top_right.setText(getString(R.string.cancel));
				return false;
			}
		});

		xgridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				if (!isEdit) {					
					Intent intent = new Intent();
					// arg2 indexes myBookList, which is the list the adapter was built on.
					intent.putExtra("bookId", myBookList.get(arg2).getID());
					intent.putExtra("adShopId", myBookList.get(arg2).getADShopId());
					intent.setClass(context, BookDetailActivity.class);
					startActivity(intent);
				}
			}
		});

		top_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Switches between normal and edit mode; the adapter null check covers a tap made
				// before the first page has arrived.
				if (isEdit) {
					top_right.setText(getString(R.string.edit));
					if (adapter != null) {
						adapter.updateCollectBooks(false);
					}
					xgridview.updateAdapterData();
					isEdit = false;
				}
				else {
					top_right.setText(getString(R.string.finish));
					if (adapter != null) {
						adapter.updateCollectBooks(true);
					}
					xgridview.updateAdapterData();
					isEdit = true;
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		// While editing, back only leaves edit mode; a second press closes the page.
		if (isEdit) {
			top_right.setText(getString(R.string.edit));
			if (adapter != null) {
				adapter.updateCollectBooks(false);
			}
			xgridview.updateAdapterData();
			isEdit = false;
		}
		else {
			this.finish();
		}
	}

	/**
	 * 删除单个收藏书籍操作
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int Position = msg.getData().getInt("Position");
			int BookID = msg.getData().getInt("BOOK_ID");
			DeleteCollectionBook(Position, BookID);
		}
	};

	/**
	 * 获取数据控制
	 * @param type 1表示初始化 2表示滚动向下
	 */
	private void getData(int type) {
		// Set before the request so the scroll listener cannot start a second load. Only
		// dataHandler clears it, and every success or failure path ends there.
		loadingFlag = true;
		// A type 1 load restarts at page one with an empty list. A type 2 load asks for the next
		// page: after page 1, a scroll sends pageIndex 2.
		if (type == 1) {
			startEmptyListViewLoadingAnim();
			myBookList.clear();
			pageIndex = 1;
		}
		if (type == 2) {
			lastPageBooks.clear();
			pageIndex++;
		}
		MyHandler myhandler = new MyHandler() {
			@Override
			public void success(Message msg) {
				String info = msg.getData().getString("info");
				try {
					JSONObject joo = new JSONObject(info);
					// Any result other than 1, and any parse error, is routed to failed.
					if (joo.getInt("result") == 1) {
						JSONArray list = joo.getJSONArray("dataList");
						for (int i = 0; i < list.length(); i++) {
							JSONObject obj = list.getJSONObject(i);
							BookModel book = new BookModel();
							book.setID(obj.getInt("BookId"));
							book.setBookName(JsonUtil.getString(obj.getString("BookName")));
							book.setCover(JsonUtil.getString(obj.getString("FrontImage")));
							book.setADShopId(JsonUtil.getString(obj.getString("ADShopId")));
							book.setIsOverdue(JsonUtil.getString(obj.getString("IsOverdue")));
							myBookList.add(book);
							// Each book goes into myBookList either way; a type 2 load also
							// records it in lastPageBooks to measure the page just received.
							if (type == 2) {
								lastPageBooks.add(book);
							}
						}
						// Grid and visibility changes are left to dataHandler, keyed by the load
						// type.
						dataHandler.sendEmptyMessage(type);
					}				
					else {
						failed(msg);
					}
				}catch (JSONException e) {
					e.printStackTrace();
					failed(msg);
				}
			}

			@Override
			public void failed(Message msg) {
				// A failure is reported as type 1 whatever the request type, so the grid is
				// rebuilt from the books already held; a failed next page is asked for again.
				if (type == 2) {
					pageIndex--;
				}
				dataHandler.sendEmptyMessage(1);
			}
		};
		// The page size sent here is CollectionPageSize, while dataHandler compares results
		// against DefaultPageSize.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("uid", new UserSP(context).getUserID()));
		params.add(new BasicNameValuePair("pageIndex", pageIndex + ""));
		params.add(new BasicNameValuePair("pageSize", ServerAction.CollectionPageSize + ""));
		new AsyncHttpClientMgrNonModel(ServerAction.UserCollection, params, myhandler);
	}

	/**
	 * 删除全部收藏书籍操作
	 */
	@SuppressWarnings("unused")
	private void DeleteAllCollectionBook() {
		// On success it empties the list, puts the adapter back in non-edit mode, and shows the
		// no-data image in place of the grid. A non-1 result shows a dialog, and a failed request
		// changes nothing.
		MyHandler myhandler = new MyHandler() {
			@Override
			public void success(Message msg) {
				String info = msg.getData().getString("info");
				try {
					JSONObject joo = new JSONObject(info);
					if (joo.getInt("result") == 1) {
						top_right.setText(getString(R.string.edit));
						myBookList.clear();
						adapter.updateCollectBooks(myBookList, false);
						xgridview.updateAdapterData();
						xgridview.setVisibility(View.GONE);
						nodata_image_view.setVisibility(View.VISIBLE);					
					}
					else {
						dialog_one = new DialogAlert_one_btn(context, "提示", "移除全部书籍失败", "确定", new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								dialog_one.dismiss();
							}
						});
					}
				}catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void failed(Message msg) {
			}
		};
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("uid", new UserSP(context).getUserID()));
		new AsyncHttpClientMgr(((Activity) context).getParent(), ServerAction.DeleteCollectionBook, params, myhandler, true);
	}

	/**
	 *  删除收藏中的书籍操作
	 * @param postion 要删除的书籍位置
	 * @param bookid 要删除的书籍信息
	 */
	private void DeleteCollectionBook(final int postion, final int bookid) {
		// The book is removed locally only after the server returns result 1, and by position, so
		// postion must still index the same entry of myBookList.
		MyHandler myhandler = new MyHandler() {
			@Override
			public void success(Message msg) {
				String info = msg.getData().getString("info");
				try {
					JSONObject joo = new JSONObject(info);
					if (joo.getInt("result") == 1) {
						myBookList.remove(postion);
						adapter.updateCollectBooks(myBookList, isEdit);
						xgridview.updateAdapterData();
						// An empty list swaps the grid for load_layout and resets top_right to the
						// edit text. A non-empty one keeps the grid and the cancel text. In both
						// cases isEdit keeps its value.
						if (myBookList.size() == 0) {
							top_right.setText(getString(R.string.edit));
							xgridview.setVisibility(View.GONE);
							load_layout.setVisibility(View.VISIBLE);
							xgridview.getFooterView().setVisibility(View.GONE);
							top_right.setText(getString(R.string.edit));
						}
						else {
							xgridview.setVisibility(View.VISIBLE);
							load_layout.setVisibility(View.GONE);
							xgridview.getFooterView().setVisibility(View.GONE);
							top_right.setText(getString(R.string.cancel));
						}					
					}
					else {
						dialog_one = new DialogAlert_one_btn(context, "提示", "移除书籍失败", "确定", new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								dialog_one.dismiss();
							}
						});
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
		params.add(new BasicNameValuePair("uid", new UserSP(context).getUserID()));
		params.add(new BasicNameValuePair("bookId", bookid + ""));
		new AsyncHttpClientMgr(context, ServerAction.DeleteCollectionBook, params, myhandler, true);
	}

	/**
	 * 收藏数据加载控制器
	 */
	private Handler dataHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);		
			// Every result clears loadingFlag, which lets the next scroll load a page and ends
			// filmHandler's loop.
			loading_image_view.stopAnim();
			loading_image_view.setVisibility(View.GONE);
			loadingFlag = false;
			if (msg.what == 1) {
				// The adapter and footer are made once, but setAdapter and the scroll listener are
				// reapplied on each type 1 result.
				if (adapter == null) {
					adapter = new CollectAdapter(context, myBookList, false, handler);
				}
				if (footLoadingView == null) {
					footLoadingView = new FootLoadingView(context);
				}
				xgridview.setFootView(footLoadingView);
				xgridview.setAdapter(adapter);
				xgridview.setOnScrollListener(gridScrollListener);
				// Decided from the whole list. Say DefaultPageSize is 10: 0 books shows
				// load_layout, 7 books marks the end and updates the grid with false, and 10 books
				// keeps paging open with true.
				if (myBookList.size() == 0) {
					isNoMoreData = true;
					load_layout.setVisibility(View.VISIBLE);
					xgridview.setVisibility(View.GONE);
					return;
				}
				else if (myBookList.size() < ServerAction.DefaultPageSize) {
					isNoMoreData = true;
					load_layout.setVisibility(View.GONE);
					xgridview.setVisibility(View.VISIBLE);
					xgridview.updateAdapterData(false);
				}
				else {
					isNoMoreData = false;
					load_layout.setVisibility(View.GONE);
					xgridview.setVisibility(View.VISIBLE);
					xgridview.updateAdapterData(true);
				}
			}

			if (msg.what == 2) {
				// Decided from the last page only: with 10 as the size, a page of 10 keeps paging
				// open, while 3 marks the end. The adapter gets the current isEdit, so books added
				// while editing show in edit mode.
				if (lastPageBooks.size() < ServerAction.DefaultPageSize) {
					isNoMoreData = true;
					load_layout.setVisibility(View.GONE);
					xgridview.setVisibility(View.VISIBLE);
					if (isEdit) {
						adapter.updateCollectBooks(myBookList, true);
					}
					else {
						adapter.updateCollectBooks(myBookList, false);
					}
					xgridview.updateAdapterData(false);
				}
				else {
					isNoMoreData = false;
					load_layout.setVisibility(View.GONE);
					xgridview.setVisibility(View.VISIBLE);
					if (isEdit) {
						adapter.updateCollectBooks(myBookList, true);
					}
					else {
						adapter.updateCollectBooks(myBookList, false);
					}
					xgridview.updateAdapterData(true);
				}
			}
		}
	};

	/**
	 * While a load is running, it redraws the grid every 50 ms so the footer animation keeps
	 * moving; the loop stops at the first check after loadingFlag turns false.
	 */
	private Handler filmHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int what = msg.what;
			if (what == MSG_INVALIDATE_GRIDVIEW) {
				if (xgridview != null) {
					if (loadingFlag) {
						xgridview.invalidate();
						this.sendEmptyMessageDelayed(MSG_INVALIDATE_GRIDVIEW, 50);
					}
				}
			}
		}
	};

	public AbsListView.OnScrollListener gridScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView arg0, int arg1) {
		}
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// 设置显示底部刷新页面
			if (!isNoMoreData) {
				// The last adapter item is on screen; its bottom being within the grid's height
				// means it is fully shown, not cut off.
				if (firstVisibleItem + visibleItemCount == totalItemCount) {
					View lastItemView = view.getChildAt(view.getChildCount() - 1);  
					// gridView控件底部位置即是lastItem的底部位置
					if (lastItemView.getBottom() <= view.getHeight() && !loadingFlag) {
						if (xgridview.getFooterView() != null) {
							xgridview.getFooterView().setVisibility(View.VISIBLE);
							xgridview.getFooterView().startAnim();
							// Pending redraw messages are removed first so only one loop runs.
							filmHandler.removeMessages(MSG_INVALIDATE_GRIDVIEW);
							filmHandler.sendEmptyMessageDelayed(MSG_INVALIDATE_GRIDVIEW, 100);
						}
						getData(2);
					}
				}
			}
		}
	};

	/**
	 * 退出收藏页面时注销广播接收器
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with registerReceiver in onCreate.
		unregisterReceiver(receiveBroadCast);
	}

	/**
	 * 收藏或用户信息更新时重新加载列表
	 */
	public class ReceiveBroadCast extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Edit mode is dropped so the reloaded grid is built in its normal state.
			isEdit = false;
			getData(1);
		}
	}
}
