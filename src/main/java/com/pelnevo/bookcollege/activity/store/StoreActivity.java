/*
 * Shows the shop list in a paged grid loaded from the server. getStoreData either starts over at
 * page 1 (type 1: first load, retry tap or pull to refresh) or asks for the next page (type 2:
 * scrolling to the end). Its MyHandler parses the answer into the shared stores list and posts the
 * type to storeHandler, which switches between the loading, retry and grid views. loadingFlag
 * stays set for the whole request, which keeps onScroll from starting a second load and keeps
 * filmHandler's redraw loop running.
 */
package com.pelnevo.bookcollege.activity.store;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnevo.bookcollege.LoginActivity;
import com.pelnevo.bookcollege.R;
import com.pelnevo.bookcollege.activity.user.UserShoppingCartActivity;
import com.pelnevo.bookcollege.adapter.StoreAdapter;
import com.pelnevo.bookcollege.communication.AsyncHttpClientMgrNonModel;
import com.pelnevo.bookcollege.communication.JsonUtil;
import com.pelnevo.bookcollege.communication.MyHandler;
import com.pelnevo.bookcollege.communication.ServerAction;
import com.pelnevo.bookcollege.model.Store;
import com.pelnevo.bookcollege.sp.UserSP;
import com.pelnevo.bookcollege.ui.NewToast;
import com.pelnevo.bookcollege.ui.RefreshableView;
import com.pelnevo.bookcollege.ui.xwidget.FootLoadingView;
import com.pelnevo.bookcollege.ui.xwidget.LoadingView;
import com.pelnevo.bookcollege.ui.xwidget.XGridView1;
import com.pelnevo.bookcollege.util.PreferenceUtils;
import com.pelnevo.bookcollege.util.Tools;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商店列表
 */
public class StoreActivity extends Activity {
	private Context context = this;
	private TextView top_center;
	private ImageButton btn_top_search, btn_top_cart;
	private View readyToLoadLayout;// 待加载提示布局
	private ImageView readyToLoadImage;// 待加载提示图片
	private LoadingView myLoadingView;// 加载动画
	private RefreshableView book_store_refreshable_view;// 模拟下拉刷新
	private XGridView1 grid_store;
	private FootLoadingView footLoadingView = null;
	/**
	 * True from the start of getStoreData until storeHandler handles its result; while set,
	 * onScroll starts no page load and filmHandler keeps redrawing.
	 */
	private boolean loadingFlag = false;
	private StoreAdapter adapter;
	/**
	 * 1-based page number sent to the server: reset to 1 by a type 1 load, raised before a type 2
	 * load and lowered again if that load fails.
	 */
	private int pageIndex;
	/**
	 * Every store shown, across all loaded pages, plus the trailing placeholder once paging ends;
	 * the adapter is built over this list.
	 */
	private List<Store> stores = new ArrayList<Store>();
	/**
	 * Only the stores of the latest type 2 page, so a failed page can be taken back out of stores
	 * and the end-of-data check counts one page.
	 */
	private List<Store> pageStores = new ArrayList<Store>();

	private int MSG_INVALIDATE_GRIDVIEW = 1;
	/**
	 * Set once a load brings fewer stores than a page; onScroll then stops asking for more until
	 * storeHandler clears it after a full page.
	 */
	private boolean isNoMoreData = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store);
		initUI();
		initListener();
		getStoreData(1, true);
	}

	private void initUI() {
		findViewById(R.id.top_left).setVisibility(View.GONE);
		findViewById(R.id.btn_top_new).setVisibility(View.GONE);
		top_center = (TextView) findViewById(R.id.top_center);
		top_center.setText(context.getResources().getString(R.string.app_name));
		btn_top_search = (ImageButton) findViewById(R.id.btn_top_search);
		btn_top_cart = (ImageButton) findViewById(R.id.btn_top_cart);
		readyToLoadLayout = findViewById(R.id.load_layout);
		readyToLoadImage = (ImageView) findViewById(R.id.image_to_load);
		grid_store = (XGridView1) findViewById(R.id.grid_store);
		myLoadingView = (LoadingView) findViewById(R.id.loading_image_view);
		// Starts in the tap-to-retry state; the getStoreData call in onCreate switches to the
		// loading animation right away.
		readyToLoadLayout.setVisibility(View.VISIBLE);
		myLoadingView.setVisibility(View.GONE);
		grid_store.setVisibility(View.GONE);

		TextView tvTextView = new TextView(context);
		tvTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
		// This one-pixel header is added before storeHandler first sets the adapter.
		grid_store.addHeaderView(tvTextView);
		book_store_refreshable_view = (RefreshableView) findViewById(R.id.book_store_refreshable_view);
	}

	private void initListener() {
		book_store_refreshable_view.setOnRefreshListener(new RefreshableView.PullToRefreshListener() {

			@Override
			public void onRefresh() {
				grid_store.getFooterView().setVisibility(View.GONE);
				myLoadingView.setVisibility(View.GONE);
				// The refresh goes through mHandler, whose case 1 calls getStoreData(1, false), so
				// the pull-refresh state is shown instead of the full-screen loading animation.
				mHandler.sendEmptyMessage(1);
			}
		}, 0);
		btn_top_search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, SearchStoreActivity.class);
				startActivity(intent);
			}
		});
		btn_top_cart.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// --------跳转购物车----
				if (new UserSP(context).getUserID().equals("")) {
					// An empty user id from UserSP leads to the login screen rather than the cart.
					startActivity(new Intent(context, LoginActivity.class));
				} else {
					Intent intent = new Intent(context, UserShoppingCartActivity.class);
					startActivity(intent);
				}

			}
		});

		readyToLoadImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A tap on the retry image starts over from page 1 with the full-screen loading
				// animation.
				getStoreData(1, true);
			}
		});

	}

	/**
	 * type 1 reloads from page 1, showing the full-screen animation when isShow is true and the
	 * pull-refresh state otherwise; type 2 appends the next page, and isShow is then not read.
	 */
	private void getStoreData(final int type, boolean isShow) {
		loadingFlag = true;
		if (type == 1) {
			if (isShow) {
				startEmptyGridViewLoadingAnim();
			} else {
				startPullRefreshLoading();
			}
			stores.clear();
			pageIndex = 1;
		}
		// pageStores is cleared per page while stores keeps accumulating across pages.
		if (type == 2) {
			pageStores.clear();
			pageIndex++;
		}

		MyHandler myhandler = new MyHandler() {

			@Override
			public void success(Message msg) {
				// Runs on every successful answer, before the result code is checked: the first
				// one shows the guide image and clears is_first_in_store, later ones show it again
				// only while is_open_user is true.
				boolean isFirst = PreferenceUtils.getPrefBoolean(context, "is_first_in_store", true);
				 if (isFirst) {
				 	Tools.setGuidImage((Activity) context, R.id.store_ll, R.drawable.store1, "StoreActivity");
				 	PreferenceUtils.setPrefBoolean(context, "is_first_in_store", false);
				 } else {
				 	boolean isOpen = PreferenceUtils.getPrefBoolean(context, "is_open_user", false);
					if (isOpen) {
						Tools.setGuidImage((Activity) context, R.id.store_ll, R.drawable.store1, "StoreActivity");
					}
				 }
				String info = msg.getData().getString("info");
				try {
					if (book_store_refreshable_view != null) {
						// The pull-to-refresh header is closed before parsing, so it closes even
						// when the answer turns out bad.
						book_store_refreshable_view.finishRefreshing();
					}
					JSONObject object = new JSONObject(info);
					if (object.getInt("result") == 1) {
						JSONArray list = object.getJSONArray("dataList");
						for (int i = 0; i < list.length(); i++) {
							JSONObject obj = list.getJSONObject(i);
							Store store = new Store();
							store.setStoreId(obj.getInt("ShopId"));
							store.setStoreFront(JsonUtil.getString(obj.getString("Logo")));
							store.setStoreName(JsonUtil.getString(obj.getString("ShopName")));
							store.setStoreDescription(JsonUtil.getString(obj.getString("ShopDesc")));
							// Each store is appended right away, so stores parsed before a JSON
							// error are already in the list when failed runs.
							stores.add(store);
							if (type == 2) {
								pageStores.add(store);
							}
						}
						// The load type becomes the message code, so storeHandler takes branch 1
						// or 2 to match it.
						storeHandler.sendEmptyMessage(type);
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
				// Always sends 1, even for a type 2 load, so the grid is rebuilt from stores;
				// after a failed type 1 load that parsed no store the tap-to-retry layout returns.
				// A failed next page, with any of its stores parsed before the failure, is asked
				// for again on the next scroll to the end.
				if (type == 2) {
					stores.removeAll(pageStores);
					pageIndex--;
				}
				storeHandler.sendEmptyMessage(1);
				if (book_store_refreshable_view != null) {
					book_store_refreshable_view.finishRefreshing();
				}
				NewToast.makeText(context, R.drawable.warning, "获取数据失败,点击重试", Toast.LENGTH_SHORT).show();
			}
		};

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// pageIndex was set above, so a type 1 request asks for page 1 and a type 2 request for
		// the page after the last one loaded.
		params.add(new BasicNameValuePair("pageIndex", String.valueOf(pageIndex)));
		params.add(new BasicNameValuePair("pageSize", String.valueOf(ServerAction.DefaultPageSize)));
		new AsyncHttpClientMgrNonModel(ServerAction.GetShopList, params, myhandler);
	}

	/**
	 * Ends every load: stops the animation, clears loadingFlag and picks the view to show; what 1
	 * rebuilds the grid from stores, what 2 refreshes it after a page was appended.
	 */
	private Handler storeHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			myLoadingView.stopAnim();
			myLoadingView.setVisibility(View.GONE);
			loadingFlag = false;
			if (msg.what == 1) {
				if (adapter == null) {
					// The adapter is made once over the stores list, which getStoreData clears and
					// refills in place rather than replacing.
					adapter = new StoreAdapter(context, stores);
				}
				if (footLoadingView == null) {
					footLoadingView = new FootLoadingView(context);
				}
				grid_store.setFootView(footLoadingView);
				grid_store.setAdapter(adapter);
				grid_store.setOnScrollListener(gridScrollListener);
				// An empty list, such as a first load whose answer held no store, brings back the
				// tap-to-retry layout and hides the grid.
				if (stores.size() == 0) {
					isNoMoreData = true;
					readyToLoadLayout.setVisibility(View.VISIBLE);
					book_store_refreshable_view.setVisibility(View.GONE);
					grid_store.setVisibility(View.GONE);
				} else {
					// A first load shorter than a page ends paging: if the page size were 10, 7
					// stores get an eighth placeholder entry with id -1 and no next page is
					// requested.
					if (stores.size() < ServerAction.DefaultPageSize) {
						isNoMoreData = true;
						Store store = new Store();
						store.setStoreId(-1);
						store.setStoreFront("");
						store.setStoreName("等待入住");
						store.setStoreDescription("欢迎您的入住");
						stores.add(store);
						adapter.updateStoreList(stores);
						readyToLoadLayout.setVisibility(View.GONE);
						book_store_refreshable_view.setVisibility(View.VISIBLE);
						grid_store.setVisibility(View.VISIBLE);
						grid_store.updateAdapterData(false);
					} else {
						// A full first page means another page may exist, so scrolling to the end
						// will ask for it.
						isNoMoreData = false;
						readyToLoadLayout.setVisibility(View.GONE);
						book_store_refreshable_view.setVisibility(View.VISIBLE);
						grid_store.setVisibility(View.VISIBLE);
						grid_store.updateAdapterData(true);
					}
				}

			}

			if (msg.what == 2) {
				// Checks pageStores, not stores, because stores holds every loaded page plus any
				// placeholder, while pageStores holds only this page's entries.
				if (pageStores.size() < ServerAction.DefaultPageSize) {
					// If a full page is followed by an empty one, pageStores holds 0 entries, so
					// the empty page still ends paging and the placeholder follows the last full
					// page.
					isNoMoreData = true;
					Store store = new Store();
					store.setStoreId(-1);
					store.setStoreFront("");
					store.setStoreName("等待入住");
					store.setStoreDescription("欢迎您的入住");
					stores.add(store);
					readyToLoadLayout.setVisibility(View.GONE);
					book_store_refreshable_view.setVisibility(View.VISIBLE);
					grid_store.setVisibility(View.VISIBLE);
					adapter.updateStoreList(stores);
					grid_store.updateAdapterData(false);
				} else {
					isNoMoreData = false;
					readyToLoadLayout.setVisibility(View.GONE);
					book_store_refreshable_view.setVisibility(View.VISIBLE);
					grid_store.setVisibility(View.VISIBLE);
					adapter.updateStoreList(stores);
					grid_store.updateAdapterData(true);
				}
			}

		}

	};

	/**
	 * Redraws the grid every 50 ms for as long as loadingFlag stays set; the first message is
	 * posted 100 ms after onScroll shows the footer, and the loop stops at the first message
	 * handled after loadingFlag turns false.
	 */
	private Handler filmHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			int what = msg.what;
			if (what == (MSG_INVALIDATE_GRIDVIEW) && grid_store != null && loadingFlag) {
				grid_store.invalidate();
				this.sendEmptyMessageDelayed(MSG_INVALIDATE_GRIDVIEW, 50);
			}
		}
	};

	/**
	 * Turns a pull-to-refresh into a type 1 load without the full-screen animation; other message
	 * codes are ignored.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				getStoreData(1, false);
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Hides the retry layout, the refresh container and the grid so only the loading animation
	 * shows during a first load or a retry.
	 */
	public void startEmptyGridViewLoadingAnim() {
		readyToLoadLayout.setVisibility(View.GONE);
		book_store_refreshable_view.setVisibility(View.GONE);
		grid_store.setVisibility(View.GONE);
		myLoadingView.setVisibility(View.VISIBLE);
		myLoadingView.startAnim();
	}

	/**
	 * Keeps the refresh container visible while the grid stays hidden and the full-screen
	 * animation is stopped.
	 */
	public void startPullRefreshLoading() {
		readyToLoadLayout.setVisibility(View.GONE);
		book_store_refreshable_view.setVisibility(View.VISIBLE);
		grid_store.setVisibility(View.GONE);
		myLoadingView.setVisibility(View.GONE);
		myLoadingView.stopAnim();
	}

	public AbsListView.OnScrollListener gridScrollListener = new AbsListView.OnScrollListener() {
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Together with the loadingFlag check below, this keeps the repeated onScroll calls
			// from asking for a page past the end or for a second page while one is loading.
			if (!(isNoMoreData)) {
				int lastItem = firstVisibleItem + visibleItemCount;
				// Loads the next page only when the last child's bottom meets the list's bottom
				// (in the grid's own coordinates, so also when the rows don't fill the grid) and
				// no request is in flight.
				if (lastItem == totalItemCount) {
					View lastItemView = view.getChildAt(view.getChildCount() - 1);
					if (lastItemView.getBottom() <= view.getHeight() && !loadingFlag) {
						if (grid_store.getFooterView() != null) {
							grid_store.getFooterView().setVisibility(View.VISIBLE);
							grid_store.getFooterView().startAnim();
							// Pending redraw messages are dropped first, so only one redraw loop
							// runs at a time.
							filmHandler.removeMessages(MSG_INVALIDATE_GRIDVIEW);
							filmHandler.sendEmptyMessageDelayed(MSG_INVALIDATE_GRIDVIEW, 100);
						}
						getStoreData(2, true);
					}
				}
			}
		}
	};

}
