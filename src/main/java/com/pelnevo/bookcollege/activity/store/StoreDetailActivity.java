/*
 * Shows one bookstore's detail screen. It reads the store ID from the launching intent, asks the
 * server for that store's details, and fills the header, book counts, an image carousel and a
 * hot-book grid from the JSON reply. GetShopDetail shows the loading layout and sends the ShopId
 * parameter through AsyncHttpClientMgrNonModel. Its MyHandler callbacks then either fill the
 * screen or show the retry layout, whose image starts the request again. StoreName, imgPath and
 * StoreDescription are set only by a reply with result 1, and the click listeners pass them on to
 * the pages they open. The carousel's views list is shared by the pager adapter, the page-change
 * listener and the dot indicator.
 */
package com.pelnevo.bookcollege.activity.store;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelnevo.bookcollege.LoginActivity;
import com.pelnevo.bookcollege.R;
import com.pelnevo.bookcollege.activity.user.UserShoppingCartActivity;
import com.pelnevo.bookcollege.adapter.HotBookAdapter;
import com.pelnevo.bookcollege.communication.AsyncHttpClientMgrNonModel;
import com.pelnevo.bookcollege.communication.JsonUtil;
import com.pelnevo.bookcollege.communication.MyHandler;
import com.pelnevo.bookcollege.communication.ServerAction;
import com.pelnevo.bookcollege.config.MyApplication;
import com.pelnevo.bookcollege.model.BookModel;
import com.pelnevo.bookcollege.sp.UserSP;
import com.pelnevo.bookcollege.ui.MyGridView;
import com.pelnevo.bookcollege.ui.NewToast;
import com.pelnevo.bookcollege.ui.xwidget.LoadingView;
import com.pelnevo.bookcollege.util.DensityUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 书店细节
 */
public class StoreDetailActivity extends Activity
{
	/**
	 * The anonymous listeners and the handler use this as their Context for building intents and
	 * creating views.
	 */
	private Context context = this;
	private HotBookAdapter adapter;
	private LoadingView loading_image_view;
	private ImageView image_to_load;
	private TextView title_name;
	private ImageView line1;
	private ImageView line2;
	private LinearLayout ly_all;

	private ViewPager pager_hot_book;
	private LinearLayout llyt_dot;
	/**
	 * Holds the carousel page images built from one reply. MyPageAdapter gets this same list
	 * object, and onPageSelected and changeDot use its size to map a page to a dot.
	 */
	private List<View> views = new ArrayList<View>();
	private String StoreId;// 商铺ID
	private String StoreName;// 商铺名
	private String StoreDescription;// 商铺描述
	private String imgPath;// 商铺图片地址
	private LinearLayout no_hot_book_layout;// 无热门书籍布局
	private LinearLayout loading_image_view_ly;// 加载中布局
	private LinearLayout readyToLoadLayout;
	private View readyToLoadLayout2;

	private ImageView store_detail_cover;// 商铺封面图片
	private TextView bookstore_top_bookname;// 商铺名
	private TextView bookstore_top_book_detail;// 商铺详细描述
	private LinearLayout all_book_ll;// 全部书籍栏布局
	private TextView all_book_count_tv;// 全部书籍数量
	private LinearLayout new_book_ll;// 最新书籍栏布局
	private TextView new_book_count_tv;// 最新书籍数量
	private LinearLayout sale_book_ll;// 特价书籍栏布局
	private TextView sale_book_count_tv;// 特价书籍数量

	private MyGridView grid_store_detail;// 热门书籍

	/**
	 * Backs HotBookAdapter, so a grid position is also an index into this list.
	 */
	private List<BookModel> store_books = new ArrayList<BookModel>();

	private LinearLayout store_detail_rl;
	private ImageButton layout_top_search;
	private ImageButton layout_top_shoppingcart;
	private FrameLayout bookstore_detail_center;
	private ImageButton btn_top_new;
	private ImageView top_left;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store_detail);

		// The launching intent must carry extras. Without them getExtras() returns null and this
		// line throws.
		StoreId = getIntent().getExtras().getString("StoreId");// 传入的商铺ID

		// initView must run before initListener, because the listeners attach to the views it
		// looks up. The request is started last, once both are ready.
		initView();
		initListener();
		GetShopDetail();

	}

	private void initView()
	{
		title_name = (TextView) findViewById(R.id.top_center);
		title_name.setText("店铺详情");

		image_to_load = (ImageView) findViewById(R.id.image_to_load);
		loading_image_view = (LoadingView) findViewById(R.id.loading_image_view);
		ly_all = (LinearLayout) findViewById(R.id.ly_all);

		store_detail_cover = (ImageView) findViewById(R.id.store_detail_cover);// 商铺封面图片

		bookstore_top_bookname = (TextView) findViewById(R.id.bookstore_top_bookname);// 商铺名
		bookstore_top_book_detail = (TextView) findViewById(R.id.bookstore_top_book_detail);// 商铺详细描述

		all_book_ll = (LinearLayout) findViewById(R.id.all_book_ll);// 全部书籍栏布局
		all_book_count_tv = (TextView) findViewById(R.id.all_book_count_tv);// 全部书籍数量

		new_book_ll = (LinearLayout) findViewById(R.id.new_book_ll);// 最新书籍栏布局
		new_book_count_tv = (TextView) findViewById(R.id.new_book_count_tv);// 最新书籍数量

		sale_book_ll = (LinearLayout) findViewById(R.id.sale_book_ll);// 特价书籍栏布局
		sale_book_count_tv = (TextView) findViewById(R.id.sale_book_count_tv);// 特价书籍数量
		no_hot_book_layout = (LinearLayout) findViewById(R.id.no_hot_book_layout);// 无热门书籍/加载失败时的布局
		// Uses the same id as no_hot_book_layout, so both fields refer to one view. Showing the
		// retry layout therefore also shows the no-hot-book layout.
		readyToLoadLayout = (LinearLayout) findViewById(R.id.no_hot_book_layout);
		readyToLoadLayout2 = (LinearLayout) findViewById(R.id.no_hot_book_layout2);
		grid_store_detail = (MyGridView) findViewById(R.id.book_store_detail_gridview);// 热门书籍

		// top部分
		layout_top_search = (ImageButton) findViewById(R.id.btn_top_search);
		store_detail_rl = (LinearLayout) findViewById(R.id.store_detail_rl);
		layout_top_shoppingcart = (ImageButton) findViewById(R.id.btn_top_cart);
		bookstore_detail_center = (FrameLayout) findViewById(R.id.bookstore_detail_center);
		line1 = (ImageView) findViewById(R.id.line1);
		line2 = (ImageView) findViewById(R.id.line2);
		top_left = (ImageView) findViewById(R.id.top_left);
		btn_top_new = (ImageButton) findViewById(R.id.btn_top_new);
		btn_top_new.setVisibility(View.GONE);

		loading_image_view_ly = (LinearLayout) findViewById(R.id.loading_image_view_ly);

		pager_hot_book = (ViewPager) findViewById(R.id.pager_hot_book);
		llyt_dot = (LinearLayout) findViewById(R.id.llyt_dot);

	}

	private void initListener()
	{

		// 返回
		top_left.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		// This image is the retry target shown by failed(). Tapping it repeats the whole request,
		// loading animation included.
		image_to_load.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				GetShopDetail();
			}
		});

		// 热门书籍点击事件
		grid_store_detail.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Intent intent = new Intent();
				// The position comes from the grid, whose adapter is built from store_books, so it
				// picks the matching book.
				intent.putExtra("bookId", store_books.get(position).getID());
				intent.putExtra("adShopId", StoreId);
				intent.putExtra("StoreName", StoreName);
				intent.setClass(context, BookDetailActivity.class);
				startActivity(intent);

			}
		});

		// 店铺介绍栏目栏点击事件
		store_detail_rl.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent();
				intent.putExtra("name", StoreName);
				intent.putExtra("img", imgPath);
				intent.putExtra("content", StoreDescription);
				intent.setClass(context, StoreDetailRecommandActivity.class);
				startActivity(intent);
			}
		});

		// 全部书籍点击事件
		all_book_ll.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent();
				intent.putExtra("title", "全部书籍");
				intent.putExtra("storeID", StoreId);
				intent.putExtra("selectType", "0");
				intent.putExtra("StoreName", StoreName);
				intent.setClass(context, BookActivity.class);
				startActivity(intent);
			}
		});

		// 最新书籍点击事件
		new_book_ll.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent();
				intent.putExtra("title", "最新书籍");
				intent.putExtra("storeID", StoreId);
				intent.putExtra("selectType", "1");
				intent.putExtra("StoreName", StoreName);
				intent.setClass(context, BookActivity.class);
				startActivity(intent);
			}
		});

		// 特价书籍
		sale_book_ll.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent();
				intent.putExtra("title", "优惠书籍");
				intent.putExtra("storeID", StoreId);
				intent.putExtra("selectType", "2");
				intent.putExtra("StoreName", StoreName);
				intent.setClass(context, BookActivity.class);
				startActivity(intent);
			}
		});

		// 商品搜索
		layout_top_search.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent();
				intent.putExtra("shopId", StoreId);
				intent.setClass(context, SearchBookActivity.class);
				startActivity(intent);

			}
		});

		// 购物车
		layout_top_shoppingcart.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				UserSP sp = new UserSP(context);
				// An empty user ID is handled as not logged in and opens the login screen. Any
				// other value opens the cart.
				if (sp.getUserID().equals(""))
				{
					Intent intent = new Intent();
					intent.setClass(context, LoginActivity.class);
					startActivity(intent);
				}

				else
				{
					Intent intent = new Intent(context, UserShoppingCartActivity.class);
					startActivity(intent);
				}

			}
		});

		pager_hot_book.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{

			@Override
			public void onPageSelected(int arg0)
			{
				// Maps the selected page to its dot. The listener only fires once an adapter
				// exists, and an adapter is set only when the carousel has at least one view.
				changeDot(arg0 % views.size());
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2)
			{
			}

			@Override
			public void onPageScrollStateChanged(int arg0)
			{
			}
		});

	}

	/**
	 * Called at the start of each request. It hides the content and both retry layouts, then shows
	 * and animates the loading view.
	 */
	public void startEmptyGridViewLoadingAnim()
	{
		ly_all.setVisibility(View.GONE);
		loading_image_view_ly.setVisibility(View.VISIBLE);
		readyToLoadLayout2.setVisibility(View.GONE);
		readyToLoadLayout.setVisibility(View.GONE);
		loading_image_view.setVisibility(View.VISIBLE);
		loading_image_view.startAnim();
	}

	/**
	 * 获取商铺详情 ，通过StoreId
	 */
	private void GetShopDetail()
	{
		startEmptyGridViewLoadingAnim();
		// success reads the server reply from the message data under the key "info". failed is
		// also called by success itself when result is not 1.
		MyHandler myhandler = new MyHandler()
		{
			@Override
			public void success(Message msg)
			{

				// The content is shown and loading stopped before parsing. If a JSONException is
				// thrown, the content layout stays visible and only a stack trace is printed.
				ly_all.setVisibility(View.VISIBLE);
				loading_image_view_ly.setVisibility(View.GONE);
				readyToLoadLayout.setVisibility(View.GONE);
				readyToLoadLayout2.setVisibility(View.GONE);
				loading_image_view.stopAnim();
				loading_image_view.setVisibility(View.GONE);
				// Emptied so that the carousel pages are rebuilt from this reply alone.
				views.clear();
				String info = msg.getData().getString("info");

				try
				{
					JSONObject object = new JSONObject(info);// 最外层 result、data
					int result = object.getInt("result");

					// Only a result of 1 fills the screen. Any other value is handled as a failed
					// request, with the retry layout.
					if (result == 1)
					{

						JSONObject data = object.getJSONObject("data");

						// getString throws JSONException when a key is missing, which ends parsing
						// and jumps to the catch block.
						String ShopName = JsonUtil.getString(data.getString("ShopName"));
						String Logo = JsonUtil.getString(data.getString("Logo"));
						String ShopDesc = JsonUtil.getString(data.getString("ShopDesc"));
						String AllCount = JsonUtil.getString(data.getString("AllCount"));
						String NewCount = JsonUtil.getString(data.getString("NewCount"));
						String DiscountCount = JsonUtil.getString(data.getString("DiscountCount"));

						// Kept in fields for the click listeners, which forward them to the pages
						// they start.
						imgPath = Logo;
						StoreName = ShopName;
						StoreDescription = ShopDesc;

						JSONArray ADBooks = data.getJSONArray("ADBooks");// 轮播图

						JSONArray HotBooks = data.getJSONArray("HotBooks");// 热门书籍

						// 轮播图-----------------------------------------------------------
						if (ADBooks.length() != 0)
						{
							bookstore_detail_center.setVisibility(View.VISIBLE);

							for (int i = 0; i < ADBooks.length(); i++)
							{

								// For each ad this builds a full-size page image, a matching dot,
								// and a click listener that opens the ad's book.
								ImageView iv = new ImageView(context);
								iv.setScaleType(ImageView.ScaleType.FIT_XY);

								ImageLoader.getInstance().displayImage(JsonUtil.getString(ADBooks.getJSONObject(i).getString("FrontImage")), iv, MyApplication.recommandImageOptions);
								views.add(iv);

								// 小圆点
								ImageView imageView = new ImageView(context);
								LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
								// Gives each dot a 5dp margin on both sides, converted to pixels
								// for the device density.
								lp.leftMargin = DensityUtils.dip2px(context, 5);
								lp.rightMargin = DensityUtils.dip2px(context, 5);

								imageView.setLayoutParams(lp);
								imageView.setBackgroundResource(R.drawable.bg_dot);

								// Only the first dot is enabled, which matches page 0 being shown
								// when the adapter is first set.
								if (i == 0)
								{
									Log.d("@@@", " 0");
									imageView.setEnabled(true);
								}
								else
								{
									Log.d("@@@", " other:" + i);
									imageView.setEnabled(false);
								}
								llyt_dot.addView(imageView);

								// Declared final so the anonymous listener can capture it. Each
								// page then opens its own book rather than the last one in the
								// loop.
								final int bookId = ADBooks.getJSONObject(i).getInt("BookId");

								iv.setOnClickListener(new View.OnClickListener()
								{
									@Override
									public void onClick(View v)
									{
										Intent intent = new Intent();
										intent.putExtra("bookId", bookId);
										intent.putExtra("adShopId", StoreId);
										intent.putExtra("StoreName", StoreName);
										intent.setClass(context, BookDetailActivity.class);
										startActivity(intent);
									}
								});

							}

							// The adapter gets the same list object as views, so both names refer
							// to these pages.
							pager_hot_book.setAdapter(new MyPageAdapter(views));

						}
						else
						{
							line1.setVisibility(View.GONE);
							line2.setVisibility(View.GONE);
							bookstore_detail_center.setVisibility(View.GONE);
						}

						// 热门书籍-----------------------
						if (HotBooks.length() != 0)
						{
							no_hot_book_layout.setVisibility(View.GONE);
							grid_store_detail.setVisibility(View.VISIBLE);

							for (int i = 0; i < HotBooks.length(); i++)
							{

								JSONObject hot = HotBooks.getJSONObject(i);

								BookModel book = new BookModel();

								book.setID(hot.getInt("BookId"));
								book.setCover(JsonUtil.getString(hot.getString("FrontImage")));
								book.setBookName(JsonUtil.getString(hot.getString("BookName")));
								book.setBookSummary(JsonUtil.getString(hot.getString("Memo")));

								// 原价
								book.setPricOld(hot.getDouble("OldPrice"));

								// 优惠价格，为0时取原价
								if (hot.getDouble("Price") == 0)
								{
									book.setPriceNew(hot.getDouble("OldPrice"));
								}
								else
								{
									book.setPriceNew(hot.getDouble("Price"));
								}

								store_books.add(book);

							}

							// A new adapter is built on store_books each time a reply has hot
							// books.
							adapter = new HotBookAdapter(context, store_books);
							grid_store_detail.setAdapter(adapter);
						}
						else
						{
							grid_store_detail.setVisibility(View.GONE);
							no_hot_book_layout.setVisibility(View.VISIBLE);

						}

						// The header and counts are filled after both lists. They are skipped if
						// parsing throws earlier.
						ImageLoader.getInstance().displayImage(Logo, store_detail_cover, MyApplication.storeImageOptions); // 封面
						bookstore_top_bookname.setText(ShopName);// 商铺名
						bookstore_top_book_detail.setText(ShopDesc);// 商铺详细描述
						all_book_count_tv.setText(AllCount);// 全部书籍数量
						new_book_count_tv.setText(NewCount);// 最新书籍数量
						sale_book_count_tv.setText(DiscountCount);// 特价书籍数量

					}
					else
					{
						// Any result other than 1 is passed to failed with the same message, which
						// shows the retry layout.
						failed(msg);
					}

				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}

			}

			@Override
			public void failed(Message msg)
			{
				// Hides the content and the loading view and shows the retry layouts. Tapping
				// image_to_load then calls GetShopDetail again.
				ly_all.setVisibility(View.GONE);
				readyToLoadLayout.setVisibility(View.VISIBLE);
				readyToLoadLayout2.setVisibility(View.VISIBLE);
				loading_image_view.stopAnim();
				loading_image_view.setVisibility(View.GONE);

				NewToast.makeText(context, R.drawable.warning, "获取数据失败,点击重试", Toast.LENGTH_SHORT).show();
			}
		};

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The store ID is the request's only parameter.
		params.add(new BasicNameValuePair("ShopId", StoreId));
		new AsyncHttpClientMgrNonModel(ServerAction.GetShopDetail, params, myhandler);
	}

	/**
	 * Pages are the prebuilt ImageViews. instantiateItem returns the view itself, so
	 * isViewFromObject can compare by identity.
	 */
	private class MyPageAdapter extends PagerAdapter
	{
		public List<View> listViews = null;

		public MyPageAdapter(List<View> listViews)
		{// 构造方法，参数是页卡
			this.listViews = listViews;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			// Detaches the page's view when the pager drops it. instantiateItem attaches it again
			// the next time that page is needed.
			container.removeView(listViews.get(position));
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1)
		{
			return arg0 == arg1;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			try
			{

				// The pager only asks for positions below getCount, so the modulo leaves the
				// position unchanged. The parent check avoids adding a view that is still
				// attached, which Android rejects with an exception.
				if (views.get(position % views.size()).getParent() == null)
				{
					container.addView(views.get(position % views.size()));
				}
				Log.d("@@@", "position:" + position);

			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			return listViews.get(position);
		}

		@Override
		public int getCount()
		{
			return listViews.size();
		}
	}

	/**
	 * Enables the dot at current and disables all others. It relies on llyt_dot holding dots in
	 * the same order as views. Example: with 3 views and current 1, dot 1 is enabled and dots 0
	 * and 2 are disabled. A negative value changes nothing.
	 */
	private void changeDot(int current)
	{
		if (current >= 0)
		{
			for (int i = 0; i < views.size(); i++)
			{
				if (i == current % views.size())
				{
					Log.d("home", "equal to i");
					llyt_dot.getChildAt(i).setEnabled(true);
				}
				else
				{
					llyt_dot.getChildAt(i).setEnabled(false);
				}
			}
		}
	}
}
