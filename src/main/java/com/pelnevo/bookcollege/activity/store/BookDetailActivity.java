/*
 * Shows one store book fetched from the server and lets the user collect it, share it, add it to
 * the cart, buy it, download the full or trial edition and open it for reading. onCreate runs
 * initData, initUI and initListener, then GetBookDetail fills plain fields that initView,
 * checkDownload and every click handler read afterwards. The full and trial downloads each keep a
 * status field that moves through start, pause, continue and finish as the user clicks; every
 * change goes to ServiceManager and is mirrored in DownloadDB, so a later visit can restore the
 * buttons. Progress, completion and failure arrive as broadcasts in MyReceiver, which is
 * registered in initData and unregistered in onDestroy.
 */
package com.pelnevo.bookcollege.activity.store;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelnevo.bookcollege.LoginActivity;
import com.pelnevo.bookcollege.R;
import com.pelnevo.bookcollege.activity.pay.PayActivity;
import com.pelnevo.bookcollege.activity.user.UserShoppingCartActivity;
import com.pelnevo.bookcollege.adapter.BookCommentAdapter;
import com.pelnevo.bookcollege.communication.AsyncHttpClientMgr;
import com.pelnevo.bookcollege.communication.AsyncHttpClientMgrNonModel;
import com.pelnevo.bookcollege.communication.MyHandler;
import com.pelnevo.bookcollege.communication.ServerAction;
import com.pelnevo.bookcollege.config.BroadcastReceiverAction;
import com.pelnevo.bookcollege.config.MyApplication;
import com.pelnevo.bookcollege.database.DownloadDB;
import com.pelnevo.bookcollege.dreambook.DreambookActivity;
import com.pelnevo.bookcollege.model.DownloadModel;
import com.pelnevo.bookcollege.model.UserCommentInfo;
import com.pelnevo.bookcollege.offline.ServiceManager;
import com.pelnevo.bookcollege.offline.StorageUtils;
import com.pelnevo.bookcollege.sp.UserSP;
import com.pelnevo.bookcollege.ui.MyListView;
import com.pelnevo.bookcollege.ui.NewToast;
import com.pelnevo.bookcollege.ui.WheelProgressbar;
import com.pelnevo.bookcollege.ui.xwidget.LoadingView;
import com.pelnevo.bookcollege.util.FileUtil;
import com.pelnevo.bookcollege.util.PreferenceUtils;
import com.pelnevo.bookcollege.util.SDCardUtil;
import com.pelnevo.bookcollege.util.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All book data sits in plain fields shared by the handlers below. Every MyHandler here reads the
 * JSON text stored under the "info" key of the message data, and most of them act only when its
 * "result" value is 1.
 */
public class BookDetailActivity extends Activity {
	
	private Context context = this;
	private BookCommentAdapter adapter;
	/**
	 * Cleared and refilled on every detail load and comment refresh; the adapter built in initView
	 * is given this same list again after a refresh.
	 */
	private List<UserCommentInfo> comments = new ArrayList<UserCommentInfo>();
	private ImageView book_top_left,comment_btn,store_arrow_img,book_detail_cover;
	private ImageView collect_img,share_img,buy_img;
	private ImageView layout_top_search,book_top_sort,layout_top_shoppingcart;
	private TextView book_collect_tv,book_share_tv,book_add_tv,book_recommand,book_comment_count,title_name;
	private TextView read_btn,book_detail_comment_count,book_recommand_expand_tv;
	private TextView bookdetail_bookname,bookdetail_author,bookdetail_collect_count,bookdetail_zhuanfa_count,bookdetail_price,bookdetail_buyed;
	private TextView book_detail_content;
	private TextView book_recommand_content,buy_btn;
	private String bookName,ShelvesTime,FrontImage,Memo,Another,FilePath,bookFrom,ProbationFilePath,uid;
	/**
	 * The server flags IsUserBuy, IsUserCollect and CartStatus are compared with 1, and any other
	 * value counts as no. IsUserBuy is also set to 1 locally after a successful payment and for
	 * free books.
	 */
	private int bookId,CollectCount,ShareCount,IsUserBuy,IsUserCollect,IsUserRead,ADShopId,CommentTotalCount,CartStatus;
	private LinearLayout bookdetail_all;
	private View load_layout;
	private ImageView image_to_load;
	private LoadingView loading_image_view;
	private MyListView comment_list;
	private LinearLayout comment_load_layout;
	private LinearLayout collect_layout,add_layout,share_layout;
	/**
	 * One LayoutParams instance, weight 1, that changeLayout assigns to all three bottom action
	 * layouts, so changing it later changes all three.
	 */
	private LinearLayout.LayoutParams lp_linearlayout;
	//下载
	private boolean isBuyDownload = false;
	/**
	 * In the code below, 0 means not started, 1 running (set on start and continue), 2 paused and
	 * 3 finished; failure puts it back to 0. The Sale field tracks FilePath and the Free field
	 * tracks ProbationFilePath, and both click handlers and checkDownload branch on these values.
	 */
	private int SaledownloadStatus = 0,FreedownloadStatus = 0; // downlaod_no:0;get_ready:1;downlaoding:2;downloaded:3;waiting:4
	private DownloadDB downloadDB;
	private LinearLayout book_detail_comment;
	//下载界面
	private RelativeLayout book_detail_mask;
	private WheelProgressbar bookdetail_progress;
	private FrameLayout book_detail_cover_fl;
	//service
	private ServiceManager serviceManager;
	private String tag = "BookDetailActivity";
	private MyReceiver myReceiver;
	/**
	 * Gates the comment screen: it becomes true when the book is bought or free, when a trial
	 * record already has a last-read time, or when the trial is opened.
	 */
	private boolean isTrytoRead = false;
	/**
	 * Request codes that onActivityResult uses to tell which started activity returned.
	 */
	public static int LoginCode = 1;
	public static int CommentCode = 3;
	private static int CartCode = 4;
	private static int payCode = 5;
	/**
	 * Price wins whenever it is non-zero; OldPrice is shown and charged only when Price is 0, and
	 * a book with both at 0 is handled as free.
	 */
	private double Price,OldPrice;
	
	/**
	 * Receives the outcome of ShareDialog as msg.what: 0 failed, 1 succeeded, 2 cancelled; other
	 * values are ignored.
	 */
	private Handler shareHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				//分享失败
				NewToast.makeText(context, R.drawable.warning, context.getResources().getString(R.string.share_failed), Toast.LENGTH_SHORT).show();
				break;
			// A success raises the local share count at once rather than reloading, then reports
			// the share to the server in the background.
			case 1:
				//分享成功
				ShareCount++;
				bookdetail_zhuanfa_count.setText(ShareCount+context.getResources().getString(R.string.zhuanfa));
				NewToast.makeText(context, R.drawable.warning, context.getResources().getString(R.string.share_success), Toast.LENGTH_SHORT).show();
				ShareBook(bookId);
				break;
			case 2:
				//分享取消
				NewToast.makeText(context, R.drawable.warning, context.getResources().getString(R.string.share_canceled), Toast.LENGTH_SHORT).show();
				break;

			default:
				break;
			}
		};
	};
	
	/**
	 * The order matters: initUI must bind the views before GetBookDetail touches them, and
	 * initData must turn an empty uid into "0" first.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_book_detail);
		PreferenceUtils.getPrefBoolean(context, "is_first_in_bookdetail", true);
		// uid is read once here; it is re-read only after a login result or a retry tap, so a
		// login done elsewhere is not seen until then.
		uid = new UserSP(context).getUserID();
		initData();
		initUI();
		initListener();
		// Starts the loading animation and fires the detail request; all views are filled only
		// when the response arrives.
		GetBookDetail();
	}
	
	private void initData(){
		// An empty user id becomes "0" so Integer.valueOf(uid) later never sees an empty string;
		// the click handlers still treat "0" as logged out.
		if (uid.equals("")) {
			uid = "0";
		}
		
		// The starting Intent must carry extras, otherwise getExtras() returns null; a missing
		// "bookId" key reads as 0.
		bookId = this.getIntent().getExtras().getInt("bookId");
		serviceManager = ServiceManager.getInstance(context);
		myReceiver = new MyReceiver();	
		IntentFilter filter1 = new IntentFilter();
		filter1.addAction("com.pelnevo.bookcollege.download.receiver");
		filter1.addAction(BroadcastReceiverAction.ACTION_UPDATE_SHOPPING_CART);
		// Listens for both download progress broadcasts and cart updates; onDestroy unregisters
		// this receiver.
		context.registerReceiver(myReceiver, filter1);
	}

	// 获取数据
	private void GetBookDetail(){
		// Hides content and error layout and shows the spinner until success or failed reverses
		// it.
		startEmptyGridViewLoadingAnim();
		MyHandler myhandler = new MyHandler() {
			
			@Override
			public void success(Message msg) {
				//加载完毕，停止动画
				Log.d(tag, "success");
				// The guide image is shown on the first visit, and also later whenever the
				// "is_open_user" preference is true.
				boolean is_first_in = PreferenceUtils.getPrefBoolean(context, "is_first_in_bookdetail", true);
				if (is_first_in) {
					Tools.setGuidImage((Activity)context, R.id.bookdetail_rl, R.drawable.store2, "BookDetailActivity");
					PreferenceUtils.setPrefBoolean(context, "is_first_in_bookdetail", false);
				} else {
					boolean isOpen=PreferenceUtils.getPrefBoolean(context, "is_open_user",false);
					if(isOpen){
						Tools.setGuidImage((Activity)context, R.id.bookdetail_rl, R.drawable.store2, "BookDetailActivity");
					}
				}
				// The spinner is stopped and content shown before parsing, so a JSON error below
				// leaves the page visible with whatever fields were set.
				bookdetail_all.setVisibility(View.VISIBLE);
				load_layout.setVisibility(View.GONE);
				loading_image_view.stopAnim();
				loading_image_view.setVisibility(View.GONE);
				
				String info = msg.getData().getString("info");
				try {
					JSONObject object = new JSONObject(info);
					// Any result other than 1 is handled like a network failure: content hidden,
					// retry layout shown and a data error toast.
					int result = object.getInt("result");
					if (result == 1) {
						Log.d(tag, "GetBookDetail:" + info);
						JSONObject json = object.getJSONObject("data");
						bookName = json.getString("BookName");
						ShelvesTime = json.getString("ShelvesTime");
						FrontImage = json.getString("FrontImage");
						Price = json.getDouble("Price");
						OldPrice = json.getDouble("OldPrice");
						Memo = json.getString("Memo");
						Another = json.getString("Another");
						CollectCount = json.getInt("CollectCount");
						ShareCount = json.getInt("ShareCount");
						IsUserBuy = json.getInt("IsUserBuy");
						IsUserCollect = json.getInt("IsUserCollect");
						IsUserRead = json.getInt("IsUserRead");
						ADShopId = json.getInt("ADShopId");
						FilePath = json.getString("FilePath");
						CartStatus = json.getInt("IsInUserCart");
						bookFrom = json.getString("ShopName");
						ProbationFilePath = json.getString("ProbationFilePath");
						CommentTotalCount = json.getInt("CommentTotalCount");
						// getJSONArray throws if "CommentList" is absent, which ends the parse in
						// the catch block before the views are filled.
						JSONArray array = json.getJSONArray("CommentList");
						comments.clear();
						if (array != null && array.length() > 0) {
							for (int i = 0; i < array.length(); i++) {
								UserCommentInfo commentInfo = new UserCommentInfo();
								JSONObject jsonObject = array.getJSONObject(i);
								commentInfo.setUsername(jsonObject.getString("Realname"));
								commentInfo.setHeadUrl(jsonObject.getString("Photo"));
								commentInfo.setTime(jsonObject.getString("AddTime"));
								commentInfo.setContent(jsonObject.getString("UserComment"));
								comments.add(commentInfo);
							}
						}
						
						// The cart flag is written to DownloadDB before initView so the stored row
						// matches the server on each load.
						updateCartStatus(CartStatus);
						// initView also runs checkDownload, which needs FilePath and
						// ProbationFilePath parsed above.
						initView();
						//加载完成调用接口
						ClickBook();
					} else {
						Log.d(tag, "GetBookDetail error");
						//加载数据出错，显示等载入界面
						bookdetail_all.setVisibility(View.GONE);
						load_layout.setVisibility(View.VISIBLE);
						loading_image_view.stopAnim();
						loading_image_view.setVisibility(View.GONE);
						NewToast.makeText(context, R.drawable.warning, context.getResources().getString(R.string.data_error), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					// Parse errors are only logged; no toast is shown and the retry layout stays
					// hidden.
					Log.d(tag, "JSONException:" + e.getMessage().toString());
					e.printStackTrace();
				}				
			}
			
			@Override
			public void failed(Message msg) {
				Log.d(tag, "failed");
				bookdetail_all.setVisibility(View.GONE);
				load_layout.setVisibility(View.VISIBLE);
				loading_image_view.stopAnim();
				loading_image_view.setVisibility(View.GONE);
				NewToast.makeText(context, R.drawable.warning, context.getResources().getString(R.string.data_error), Toast.LENGTH_SHORT).show();								
			}
		};
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("uid",uid));
		params.add(new BasicNameValuePair("bookId",bookId+""));
		Log.d(tag, "uid:"+uid+"bookId:"+bookId);
		// uid is "0" for a logged-out user, and the server then reports that user's buy, collect
		// and cart flags.
		new AsyncHttpClientMgrNonModel(ServerAction.GetBookDetail, params, myhandler);	
	}
	
	// 刷新评论
	private void refreshComments(){
		// Re-requests the same detail endpoint but applies only the comment total and comment
		// list, leaving every other field as it was.
		MyHandler myhandler = new MyHandler() {

			@Override
			public void success(Message msg) {
				String info = msg.getData().getString("info");
				try {
					JSONObject object = new JSONObject(info);
					int result = object.getInt("result");
					if (result == 1) {
						Log.d(tag, "RefreshComments:" + info);
						JSONObject json = object.getJSONObject("data");
						// 刷评论数
						CommentTotalCount = json.getInt("CommentTotalCount");
						// 刷新评论数目
						book_detail_comment_count.setText(context.getResources().getString(R.string.comment1) + CommentTotalCount + context.getResources().getString(R.string.comment2));
						JSONArray array = json.getJSONArray("CommentList");
						comments.clear();
						if (array != null && array.length() > 0) {
							for (int i = 0; i < array.length(); i++) {
								UserCommentInfo commentInfo = new UserCommentInfo();
								JSONObject jsonObject = array.getJSONObject(i);
								commentInfo.setUsername(jsonObject.getString("Realname"));
								commentInfo.setHeadUrl(jsonObject.getString("Photo"));
								commentInfo.setTime(jsonObject.getString("AddTime"));
								commentInfo.setContent(jsonObject.getString("UserComment"));
								comments.add(commentInfo);
							}
						}
						// adapter exists only after initView ran, which is the case because the
						// comment screen can only be opened from a loaded page.
						adapter.updateComments(comments);
						adapter.notifyDataSetChanged();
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
		params.add(new BasicNameValuePair("uid", uid));
		params.add(new BasicNameValuePair("bookId", bookId + ""));
		new AsyncHttpClientMgrNonModel(ServerAction.GetBookDetail, params, myhandler);
	}
	
	// 刷新书籍是否已加入购物车
	private void refreshShoppingCart(){
		// Also re-requests the full detail but keeps only IsInUserCart, then re-labels the add
		// button and stores the flag in DownloadDB.
		MyHandler myhandler = new MyHandler() {

			@Override
			public void success(Message msg) {
				String info = msg.getData().getString("info");
				try {
					JSONObject object = new JSONObject(info);
					int result = object.getInt("result");
					if (result == 1) {
						Log.d(tag, "RefreshComments:" + info);
						JSONObject json = object.getJSONObject("data");
						// 刷新购物车状态
						CartStatus = json.getInt("IsInUserCart");
						changeLayout();
						updateCartStatus(CartStatus);
						// This label ignores IsUserBuy, unlike initView, which shows the bought
						// text first when the book was bought.
						if(CartStatus == 1){
							book_add_tv.setText(R.string.added);
						}else{
							book_add_tv.setText(R.string.add);
						}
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
		params.add(new BasicNameValuePair("uid", uid));
		params.add(new BasicNameValuePair("bookId", bookId + ""));
		new AsyncHttpClientMgrNonModel(ServerAction.GetBookDetail, params, myhandler);
	}
	
	// 点击调用接口
	private void ClickBook(){
		// Reports a view of the book once the detail has loaded; the response is only logged and a
		// failure is ignored.
		MyHandler myhandler = new MyHandler() {
			
			@Override
			public void success(Message msg) {
				String info = msg.getData().getString("info");
				try {
					JSONObject object = new JSONObject(info);
					int result = object.getInt("result");
					if (result == 1) {
						Log.d(tag, "ClickBook:" + result);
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
		params.add(new BasicNameValuePair("bookId",bookId+""));
		new AsyncHttpClientMgrNonModel(ServerAction.ClickBook, params, myhandler);
	}
	
	//调用阅读接口
	private void ReadBook(int isProbation){
		// Reports that the book is being read; the result is parsed but not acted on.
		MyHandler myhandler = new MyHandler() { 
			
			@Override
			public void success(Message msg) {
				String info = msg.getData().getString("info");
				try {
					JSONObject object = new JSONObject(info);
					object.getInt("result");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void failed(Message msg) {
				
			}
		};
		// isProbation is 0 when the full book is opened and 1 for the trial edition, as the click
		// handlers pass it.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("bookId",bookId+""));
		params.add(new BasicNameValuePair("uid",uid+""));
		params.add(new BasicNameValuePair("isProbation",isProbation+""));
		new AsyncHttpClientMgrNonModel(ServerAction.ReadBook, params, myhandler);
	}
	
	//// 收藏
	private void CollectionBook() {
		// Adds the book to favourites; the counts and icon change only after the server answers 1,
		// so a failed call leaves the old state.
		MyHandler myhandler = new MyHandler() {

			@Override
			public void success(Message msg) {
				String info = msg.getData().getString("info");
				try {
					JSONObject object = new JSONObject(info);
					int result = object.getInt("result");
					if (result == 1) {
						// 动态改变布局
						changeLayout();
						// 发送收藏更新广播
						Intent intent = new Intent();
						// Tells other screens that the favourites changed.
						intent.setAction(BroadcastReceiverAction.ACTION_UPDATE_COLLECTION);
						context.sendBroadcast(intent);
						// 收藏成功，更改下方图标
						Log.d(tag, "collect success");
						IsUserCollect = 1;
						collect_img.setBackgroundResource(R.drawable.store_favorite_select);
						book_collect_tv.setText(R.string.have_collected);
						// The count is adjusted locally; for example 7 becomes 8, and the label
						// reads "8" followed by the collect string.
						CollectCount++;
						bookdetail_collect_count.setText(CollectCount+context.getResources().getString(R.string.collect));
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
		params.add(new BasicNameValuePair("bookId", bookId + ""));
		params.add(new BasicNameValuePair("uid", uid));
		// adShopId is always sent here, even when it is 0, unlike AddBookToCart.
		params.add(new BasicNameValuePair("adShopId", "" + ADShopId));
		new AsyncHttpClientMgr(context, ServerAction.CollectionBook, params, myhandler, true,false);

	}
	
	// 取消收藏
	private void deleteCollectBook() {
		// Mirror of CollectionBook: on result 1 it sets IsUserCollect to 0 and lowers the local
		// count by one.
		MyHandler myhandler = new MyHandler() {

			@Override
			public void success(Message msg) {
				String info = msg.getData().getString("info");
				try {
					JSONObject object = new JSONObject(info);
					int result = object.getInt("result");
					if (result == 1) {
						// 动态改变布局
						changeLayout();
						// 发送收藏更新广播
						Intent intent = new Intent();
						intent.setAction(BroadcastReceiverAction.ACTION_UPDATE_COLLECTION);
						context.sendBroadcast(intent);
						// 取消收藏成功，更改下方图标
						Log.d(tag, "deletecollect success");
						IsUserCollect = 0;
						collect_img.setBackgroundResource(R.drawable.store_favorite);
						book_collect_tv.setText(R.string.collect);
						CollectCount--;
						bookdetail_collect_count.setText(CollectCount+context.getResources().getString(R.string.collect));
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
		params.add(new BasicNameValuePair("bookId", bookId + ""));
		params.add(new BasicNameValuePair("uid", uid));
		new AsyncHttpClientMgr(context, ServerAction.DeleteCollectionBook, params, myhandler, true,false);

	}
	
	/**
	 * Sets up the buy and read buttons from local download state, and sets isBuyDownload, which
	 * decides whether the buy button downloads or orders. A full-book record in DownloadDB
	 * together with its file wins, whether or not the book was bought; otherwise a bought book is
	 * reset, and an unbought one shows the trial state.
	 */
	private void checkDownload(){
		DownloadModel saleBook = getSaleBookInfo();
		// FilePath must contain a "/", since lastIndexOf would give -1 and substring would throw.
		// The kept part includes the slash: "books/a/x.zip" gives "/x.zip", which is appended to
		// StorageUtils.FILE_ROOT.
		String filenameString = FilePath.substring(FilePath.lastIndexOf("/"),FilePath.length());
		File file = new File(StorageUtils.FILE_ROOT+filenameString);	//数据库中有，但是sd卡中无的情况
		// IsUserBuy is already 1 here for free books, because initView calls free() first.
		if(IsUserBuy==1){
			isBuyDownload = true;
			isTrytoRead = true;
			// Only a database record plus the file on disk counts as a real download; either one
			// alone is treated as stale.
			if(saleBook!=null&&file.exists()){
				read_btn.setVisibility(View.INVISIBLE);
				bookdetail_price.setTextColor(context.getResources().getColor(R.color.font_color_black));
				bookdetail_price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG|Paint.ANTI_ALIAS_FLAG);
				bookdetail_buyed.setVisibility(View.VISIBLE); 
				int status = saleBook.getDownloadStatus();
				SaledownloadStatus = status;
				// Restores the button from the saved status: 0 offers download, 1 shows the
				// running state, 2 the paused state, and 3 or any other value offers reading.
				if(status==0){
					buy_btn.setBackgroundResource(R.drawable.btn_gray);
					buy_btn.setText(R.string.download_all);
					buy_btn.setTextColor(context.getResources().getColor(R.color.font_color_black));
				}else if(status==1){
					book_detail_mask.setVisibility(View.VISIBLE);
					bookdetail_progress.setText(saleBook.getProgress()+"%");
					// Progress is a percentage string scaled to degrees, so "50" becomes 180 and
					// "100" becomes 360; a non-numeric string makes Integer.valueOf throw.
					bookdetail_progress.setProgress((int)(Integer.valueOf(saleBook.getProgress())*3.6));
					buy_btn.setBackgroundResource(R.drawable.btn_orange_border);
					buy_btn.setTextColor(context.getResources().getColor(R.color.font_color_orange));
					buy_btn.setText(R.string.downloading);
				}else if(status==2){
					book_detail_mask.setVisibility(View.VISIBLE);
					bookdetail_progress.setText(saleBook.getProgress()+"%");
					bookdetail_progress.setProgress((int)(Integer.valueOf(saleBook.getProgress())*3.6));
					buy_btn.setBackgroundResource(R.drawable.btn_orange_border);
					buy_btn.setTextColor(context.getResources().getColor(R.color.font_color_orange));
					buy_btn.setText(R.string.stop_download);
				}else{
					buy_btn.setBackgroundResource(R.drawable.btn_orange_border);
					buy_btn.setTextColor(context.getResources().getColor(R.color.font_color_orange));
					buy_btn.setText(R.string.read_all);
				}	
			}else{
				// Stale state is removed so the book can be downloaded from scratch: a record
				// without a file loses the record, a file without a record loses the file, and
				// both are removed when both exist.
				downloadDB = DownloadDB.getInstance(context);
				if(!file.exists()){
					downloadDB.deleteBook(Integer.valueOf(uid),FilePath);//不存在、
				}else{  //存在
					if(saleBook==null){
						file.delete();
					}else{
						//全部抹掉
						downloadDB.deleteBook(Integer.valueOf(uid),FilePath);
						file.delete();
					}
				}
				// The queued task is dropped as well, so an old download cannot go on writing a
				// file just deleted.
				serviceManager.deleteTask(FilePath);
				SaledownloadStatus = 0;
				read_btn.setVisibility(View.INVISIBLE);
				bookdetail_price.setTextColor(context.getResources().getColor(R.color.font_color_black));
				bookdetail_price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG|Paint.ANTI_ALIAS_FLAG);
				bookdetail_buyed.setVisibility(View.VISIBLE); 
				buy_btn.setBackgroundResource(R.drawable.btn_gray);
				buy_btn.setText(R.string.download_all);
				buy_btn.setTextColor(context.getResources().getColor(R.color.font_color_black));
			}
		}else{
			// An unbought book with a full-book record and file is still set up as downloadable
			// and readable here.
			isBuyDownload = true;
			isTrytoRead = true;
			if(saleBook!=null&&file.exists()){
				read_btn.setVisibility(View.INVISIBLE);
				bookdetail_price.setTextColor(context.getResources().getColor(R.color.font_color_black));
				bookdetail_price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG|Paint.ANTI_ALIAS_FLAG);
				bookdetail_buyed.setVisibility(View.VISIBLE); 
				
				int status = saleBook.getDownloadStatus();
				SaledownloadStatus = status;
				if(status==0){
					buy_btn.setBackgroundResource(R.drawable.btn_gray);
					buy_btn.setText(R.string.download_all);
					buy_btn.setTextColor(context.getResources().getColor(R.color.font_color_black));
				}else if(status==1){
					book_detail_mask.setVisibility(View.VISIBLE);
					bookdetail_progress.setText(saleBook.getProgress()+"%");
					bookdetail_progress.setProgress((int)(Integer.valueOf(saleBook.getProgress())*3.6));
					buy_btn.setBackgroundResource(R.drawable.btn_orange_border);
					buy_btn.setTextColor(context.getResources().getColor(R.color.font_color_orange));
					buy_btn.setText(R.string.downloading);
				}else if(status==2){
					book_detail_mask.setVisibility(View.VISIBLE);
					bookdetail_progress.setText(saleBook.getProgress()+"%");
					bookdetail_progress.setProgress((int)(Integer.valueOf(saleBook.getProgress())*3.6));
					buy_btn.setBackgroundResource(R.drawable.btn_orange_border);
					buy_btn.setTextColor(context.getResources().getColor(R.color.font_color_orange));
					buy_btn.setText(R.string.stop_download);
				}else{
					buy_btn.setBackgroundResource(R.drawable.btn_orange_border);
					buy_btn.setTextColor(context.getResources().getColor(R.color.font_color_orange));
					buy_btn.setText(R.string.read_all);
				}	
			}else{
			
				// Only this branch clears both flags, so the buy button starts an order and
				// comments stay locked until the trial is read.
				isBuyDownload = false;
				isTrytoRead = false;
				DownloadModel freeBook = getFreeBookInfo();
				if(freeBook!=null){
					// A non-empty last-read time, set through updateReadTime, counts as having
					// read the trial and unlocks comments.
					if(!freeBook.getLastTime().equals("")){
						isTrytoRead = true;
					}
					int status = freeBook.getDownloadStatus();
					FreedownloadStatus = status;
					// Same status mapping as the full book, but on read_btn; with no trial record
					// the button keeps its layout text and FreedownloadStatus keeps its value, 0
					// on a first load.
					if(status==0){
						read_btn.setBackgroundResource(R.drawable.btn_gray);
						read_btn.setTextColor(context.getResources().getColor(R.color.font_color_black));
						read_btn.setText(R.string.free_read);
					}else if(status==1){
						book_detail_mask.setVisibility(View.VISIBLE);
						bookdetail_progress.setText(freeBook.getProgress()+"%");
						bookdetail_progress.setProgress((int)(Integer.valueOf(freeBook.getProgress())*3.6));
						read_btn.setBackgroundResource(R.drawable.btn_orange_border);
						read_btn.setTextColor(context.getResources().getColor(R.color.font_color_orange));
						read_btn.setText(R.string.downloading);
					}else if(status==2){
						book_detail_mask.setVisibility(View.VISIBLE);
						bookdetail_progress.setText(freeBook.getProgress()+"%");
						bookdetail_progress.setProgress((int)(Integer.valueOf(freeBook.getProgress())*3.6));
						read_btn.setBackgroundResource(R.drawable.btn_orange_border);
						read_btn.setTextColor(context.getResources().getColor(R.color.font_color_orange));
						read_btn.setText(R.string.stop_download);
					}else{
						read_btn.setBackgroundResource(R.drawable.btn_orange_border);
						read_btn.setTextColor(context.getResources().getColor(R.color.font_color_orange));
						read_btn.setText(R.string.start_free);
					}
				}
			}
		}
	}
	
	/**
	 * Binds views only; texts that depend on book data are set later in initView.
	 */
	private void initUI() {
		title_name = (TextView) findViewById(R.id.book_top_center);
		book_top_left = (ImageView) findViewById(R.id.book_top_left);
		title_name.setText(R.string.bookdetail);
		book_detail_cover = (ImageView) findViewById(R.id.book_detail_cover);
		// 底部收藏分享添加layout
		collect_layout = (LinearLayout) findViewById(R.id.collect_layout);
		add_layout = (LinearLayout) findViewById(R.id.add_layout);
		share_layout = (LinearLayout) findViewById(R.id.share_layout);
		// 底部 收藏分享添加图片
		collect_img = (ImageView) findViewById(R.id.collect_img);
		share_img = (ImageView) findViewById(R.id.share_img);
		buy_img = (ImageView) findViewById(R.id.add_img);
		// 底部 收藏分享添加文字
		book_collect_tv = (TextView) findViewById(R.id.book_collect_tv);
		book_add_tv = (TextView) findViewById(R.id.book_add_tv);
		book_share_tv = (TextView) findViewById(R.id.book_share_tv);
		bookdetail_bookname = (TextView) findViewById(R.id.book_name);
		bookdetail_author = (TextView) findViewById(R.id.book_author);
		bookdetail_collect_count = (TextView) findViewById(R.id.book_collect);
		bookdetail_zhuanfa_count = (TextView) findViewById(R.id.book_zhuanfa);
		bookdetail_price = (TextView) findViewById(R.id.book_price);
		bookdetail_buyed = (TextView) findViewById(R.id.book_price1);
		buy_btn = (TextView) findViewById(R.id.book_buy_btn);
		read_btn = (TextView) findViewById(R.id.book_read_btn);
		book_recommand_content = (TextView) findViewById(R.id.book_recommand_content);
		book_recommand_expand_tv = (TextView) findViewById(R.id.book_recommand_expand_tv);
		store_arrow_img = (ImageView) findViewById(R.id.store_arrow_img);
		book_detail_comment = (LinearLayout) findViewById(R.id.book_detail_comment);
		book_detail_comment_count = (TextView) findViewById(R.id.book_detail_comment_count);
		comment_load_layout = (LinearLayout) findViewById(R.id.comment_load_layout);
		// 加载
		load_layout = (LinearLayout) findViewById(R.id.load_layout);
		bookdetail_all = (LinearLayout) findViewById(R.id.bookdetail_all);
		image_to_load = (ImageView) findViewById(R.id.image_to_load);
		loading_image_view = (LoadingView) findViewById(R.id.loading_image_view);
		// 评论列表
		comment_list = (MyListView) findViewById(R.id.comment_list);
		// While the list is empty, comment_load_layout shows in its place.
		comment_list.setEmptyView(comment_load_layout);
		layout_top_search = (ImageView) findViewById(R.id.book_top_search);
		layout_top_search.setVisibility(View.INVISIBLE);
		book_top_sort = (ImageView) findViewById(R.id.book_top_sort);
		book_top_sort.setVisibility(View.INVISIBLE);
		layout_top_shoppingcart = (ImageView) findViewById(R.id.book_top_store);
		
		book_detail_mask = (RelativeLayout) findViewById(R.id.rlyt_ebook_mask);
		bookdetail_progress = (WheelProgressbar) findViewById(R.id.progress_ebook_download);
		book_detail_cover_fl = (FrameLayout) findViewById(R.id.frly_book_cover);
		// 布局
		lp_linearlayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
														LinearLayout.LayoutParams.FILL_PARENT);
		// Weight 1 on each of the three layouts makes them share the row equally once changeLayout
		// applies it.
		lp_linearlayout.weight = 1f;
	}
	
	/**
	 * Called after collect, uncollect, cart add and cart refresh succeed, so the row is laid out
	 * again after a label changes length.
	 */
	private void changeLayout() {
		collect_layout.setLayoutParams(lp_linearlayout);
		add_layout.setLayoutParams(lp_linearlayout);
		share_layout.setLayoutParams(lp_linearlayout);
	}
	
	/**
	 * Must run after the detail fields are parsed; it fills every data view, builds the comment
	 * adapter, and ends with checkDownload.
	 */
	private void initView() {
		// 加载完成后显示
		book_top_sort.setVisibility(View.GONE);
		layout_top_search.setVisibility(View.GONE);
		// 图片加载
		ImageLoader.getInstance().displayImage(FrontImage, book_detail_cover, MyApplication.bookImageOptions);
		// 设置收藏图标
		if(IsUserCollect==1){
			book_collect_tv.setText(R.string.have_collected);
			collect_img.setBackgroundResource(R.drawable.store_favorite_select);
		}else{
			book_collect_tv.setText(R.string.collect);
			collect_img.setBackgroundResource(R.drawable.store_favorite);
		}
		
		// A bought book shows the bought label no matter what the cart flag says.
		if(IsUserBuy==1){
			book_add_tv.setText(R.string.have_buy);
		}else{
			if(CartStatus == 1){
				book_add_tv.setText(R.string.added);
			}else{
				book_add_tv.setText(R.string.add);
			}
		}
		
		// 设置书名
		bookdetail_bookname.setText(bookName);
		bookdetail_author.setText(context.getResources().getString(R.string.author)+ Another);
		bookdetail_collect_count.setText(CollectCount+context.getResources().getString(R.string.collect));
		bookdetail_zhuanfa_count.setText(ShareCount+context.getResources().getString(R.string.zhuanfa));
		// For example Price 12.5 shows "￥12.5"; with Price 0 and OldPrice 20.0 it shows "￥20.0".
		if(Price!=0){
			bookdetail_price.setText("￥"+Price);
		}else{
			bookdetail_price.setText("￥"+OldPrice);
		}
		layout_top_search.setVisibility(View.GONE);
		// 评论开始隐藏
		comment_list.setEmptyView(comment_load_layout);
		// 内容简介
		book_recommand_content.setText(Memo);
		// 内容评论条数
		book_detail_comment_count.setText(context.getResources().getString(R.string.comment1) + CommentTotalCount+context.getResources().getString(R.string.comment2));
		// 评论列表适配器
		adapter = new BookCommentAdapter(context, comments);
		// A new adapter is made on each load, so a retry or login reload replaces the old one.
		comment_list.setAdapter(adapter);
		// 免费书籍
		if (Price == 0 && OldPrice == 0) {
			// Free books are marked bought before checkDownload so that it takes the bought
			// branch.
			free();
		}
		
		checkDownload();
	}

	// 添加监听
	private void initListener() {
		// 顶部返回上一个页面
		book_top_left.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				BookDetailActivity.this.finish();
			}
		});
		
		// Retry after a failed load; uid is re-read first in case the user logged in meanwhile.
		image_to_load.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				uid = new UserSP(context).getUserID();
				GetBookDetail();
			}
		});
		
		// 购买
		buy_btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Both "" and "0" mean logged out; the login result comes back under LoginCode.
				if(uid.equals("") || uid.equals("0")){
					Intent intent = new Intent(context, LoginActivity.class);
					startActivityForResult(intent, LoginCode);
				}else{
					// When the book is bought, free or already downloaded, the button drives the
					// full download; otherwise it starts an order.
					if(isBuyDownload==true){
						//全本下载
						SDCardUtil sdCardUtil = new SDCardUtil(context);
						boolean isSdcardExist = sdCardUtil.isExistSDcard();
						if(isSdcardExist){
							// A click moves the state along: 0 starts, 1 pauses, 2 resumes, and
							// finished (3) opens the book.
							if(SaledownloadStatus==0){
								SaleDownload();
							}else if(SaledownloadStatus==1){
								saleDownloadPause();
							}else if(SaledownloadStatus==2){
								saleDownloadConutine();
							}else{
								// Reading updates the local read time, reports it to the server,
								// and broadcasts ACTION_READ before trying to open the file.
								updateReadTime(FilePath);
								ReadBook(0);
							    Intent intent = new Intent();
				            	intent.setAction(BroadcastReceiverAction.ACTION_READ);
				            	sendBroadcast(intent); 
			 					
			 					String fileString = FilePath.substring(FilePath.lastIndexOf("/"),FilePath.length());
			 					File file = new File(StorageUtils.FILE_ROOT+fileString);
			 					// The reader opens only for an existing .zip file; any other case
			 					// does nothing more after the broadcast.
			 					if(file.exists()&&file.getAbsolutePath().endsWith(".zip")){
			 						Intent dreambookIntent = new Intent(context, DreambookActivity.class);
			 						// The ".zip" suffix is cut off: FILE_ROOT + "/x.zip" gives
			 						// path FILE_ROOT + "/x" and pathTemp FILE_ROOT + "/x/temp".
			 						String pathTemp = file.getAbsolutePath().substring(0, file.getAbsolutePath().lastIndexOf(".zip"));
			 						dreambookIntent.putExtra("path", pathTemp);
			 						dreambookIntent.putExtra("pathTemp", pathTemp+"/temp");
			 						context.startActivity(dreambookIntent);
			 					}
							} 
						}else{
							NewToast.makeText(context, R.drawable.warning, context.getResources().getString(R.string.sdcard_miss), Toast.LENGTH_SHORT).show();
						}
					}else{
						// ADShopId goes out as a string, so 0 becomes "0".
						AddOrder(bookId, ADShopId+"");
					}
				}
			}
		});
		
		// 展开 推荐 简介
		store_arrow_img.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 隐藏箭头以及展开提示，替换文字并设置单行无最大显示
				store_arrow_img.setVisibility(View.GONE);
				book_recommand_expand_tv.setVisibility(View.GONE);
				// Setting 200 lines lifts the collapsed limit; both the arrow and the hint text do
				// the same expand and hide themselves.
				book_recommand_content.setMaxLines(200);
				book_recommand_content.setText(Memo);
			}
		});

		book_recommand_expand_tv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 隐藏箭头以及展开提示，替换文字并设置单行无最大显示
				store_arrow_img.setVisibility(View.GONE);
				book_recommand_expand_tv.setVisibility(View.GONE);
				book_recommand_content.setMaxLines(200);
				book_recommand_content.setText(Memo);
			}
		});
		
		//阅读试读逻辑
		read_btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(uid.equals("") || uid.equals("0")){
					Intent intent = new Intent(context, LoginActivity.class);
					startActivityForResult(intent, LoginCode);
				}else{
					// When the book is bought or free this listener does nothing; read_btn is made
					// invisible in that state.
					if(!isBuyDownload){
						//如果未购买，阅读试读逻辑
						SDCardUtil sdCardUtil = new SDCardUtil(context);
						boolean isSdcardExist = sdCardUtil.isExistSDcard();
						if(isSdcardExist){
							// Same start, pause, resume, read cycle as the buy button, driven by
							// FreedownloadStatus and ProbationFilePath.
							if(FreedownloadStatus==0){
								freeDownload();
							}else if(FreedownloadStatus==1){
								freeDownloadPause();
							}else if(FreedownloadStatus==2){
								freeDownloadConutine();
							}else{
								// Opening the trial unlocks comments right away, before the server
								// call finishes.
								isTrytoRead = true;
								updateReadTime(ProbationFilePath);
								ReadBook(1);
								Intent intent = new Intent();
								intent.setAction(BroadcastReceiverAction.ACTION_READ);
								sendBroadcast(intent);
								String fileString = ProbationFilePath.substring(ProbationFilePath.lastIndexOf("/"),ProbationFilePath.length());
								File file = new File(StorageUtils.FILE_ROOT+fileString);
			 					if(file.exists()&&file.getAbsolutePath().endsWith(".zip")){
			 						Intent dreambookIntent = new Intent(context, DreambookActivity.class);
			 						String pathTemp = file.getAbsolutePath().substring(0, file.getAbsolutePath().lastIndexOf(".zip"));
			 						Log.d(tag, "path:"+pathTemp);
			 						Log.d(tag, "pathTemp:"+pathTemp+"/temp");
			 						// Here "path" is the zip file itself, while pathTemp is still
			 						// built from the path without ".zip"; the full-book branches
			 						// pass the path without ".zip" as "path".
			 						dreambookIntent.putExtra("path", file.getAbsolutePath());//zip path
			 						dreambookIntent.putExtra("pathTemp", pathTemp+"/temp");
			 						context.startActivity(dreambookIntent);
			 					}
							}
						}else{
							NewToast.makeText(context,R.drawable.warning, context.getResources().getString(R.string.sdcard_miss), Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		});
		
		// 收藏(如果登录)
		collect_layout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				//判断登录
				if(uid.equals("") || uid.equals("0")){
					//登录界面
					Intent intent = new Intent(context, LoginActivity.class);
					startActivityForResult(intent, LoginCode);
				}else{
					// The collect button toggles: already collected removes the favourite,
					// otherwise it adds it.
					if(IsUserCollect==1){
						//取消收藏
						Log.d(tag,"已收藏，取消收藏");
						deleteCollectBook();
					}else{
						//添加
						Log.d(tag,"未收藏，收藏");
						CollectionBook();
					}
				}
			}
		});
		
		//分享（如果登录）
		share_layout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(uid.equals("") || uid.equals("0")){
					Intent intent = new Intent(context, LoginActivity.class);
					startActivityForResult(intent, LoginCode);
				}else{
					// The dialog reports its outcome through shareHandler.
					new ShareDialog(context,bookName,Memo,FrontImage,shareHandler);
				}
				
			}
		});
		
		//加入购物车（如果登录）
		add_layout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//判断登录
				if(uid.equals("") || uid.equals("0")){
					//登录界面
					Intent intent = new Intent(context, LoginActivity.class);
					startActivityForResult(intent, LoginCode);
				}else{
					// Adding happens only for an unbought book not yet in the cart; any other
					// state ignores the click.
					if(IsUserBuy!=1){
						//添加
						if(CartStatus == 0){
							AddBookToCart();
						}
					}
				}
				
			}
		});

		book_detail_comment.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(uid.equals("") || uid.equals("0")){
					//跳转到登录界面
					Intent intent = new Intent(context, LoginActivity.class);
					startActivityForResult(intent, LoginCode);
				}else{
					// Commenting needs isTrytoRead, otherwise a toast asks the user to read the
					// trial first.
					if(isTrytoRead==true){
						//跳转到评论界面
						Intent intent = new Intent();
						intent.putExtra("uid", uid);
						intent.putExtra("bookId", bookId);
						intent.setClass(context, BookCommentActivity.class);
						// The comment screen returns 1 on success and 2 on error, handled in
						// onActivityResult.
						startActivityForResult(intent, CommentCode);
					}else{
						NewToast.makeText(context, R.drawable.warning, context.getResources().getString(R.string.try_read),Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		
		layout_top_shoppingcart.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(uid.equals("")|| uid.equals("0")){
					Intent it = new Intent(context,LoginActivity.class);
					startActivityForResult(it,LoginCode);
				}else{
					Intent intent = new Intent(context,UserShoppingCartActivity.class);
					// Any return from the cart screen refreshes the cart flag, whatever the result
					// code.
					startActivityForResult(intent, CartCode);
				}
			}
		});
		
		book_detail_cover_fl.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The cover goes straight to the SD card check, with no login check, then runs the
				// same cycle as the buy and read buttons.
				SDCardUtil sdCardUtil = new SDCardUtil(context);
				boolean isSdcardExist = sdCardUtil.isExistSDcard();
				if(isSdcardExist){
					if(isBuyDownload==true){
						//全本下载
						if(SaledownloadStatus==0){
							SaleDownload();
						}else if(SaledownloadStatus==1){
							saleDownloadPause();
						}else if(SaledownloadStatus==2){
							saleDownloadConutine();
						}else{
							updateReadTime(FilePath);
							ReadBook(0);
		                    Intent intent = new Intent();
		                	intent.setAction(BroadcastReceiverAction.ACTION_READ);
		                	sendBroadcast(intent); 
	 						
	 						String fileString = FilePath.substring(FilePath.lastIndexOf("/"),FilePath.length());
	 						File file = new File(StorageUtils.FILE_ROOT+fileString);
	 						if(file.exists()&&file.getAbsolutePath().endsWith(".zip")){
	 							Intent dreambookIntent = new Intent(context, DreambookActivity.class);
	 							String pathTemp = file.getAbsolutePath().substring(0, file.getAbsolutePath().lastIndexOf(".zip"));
	 							dreambookIntent.putExtra("path", pathTemp);
	 							dreambookIntent.putExtra("pathTemp", pathTemp+"/temp");
	 							context.startActivity(dreambookIntent);
	 						}
						}
					}else{
						//如果未购买，阅读试读逻辑
						if(FreedownloadStatus==0){
							// For an unbought book the cover drives the trial download.
							freeDownload();
						}else if(FreedownloadStatus==1){
							freeDownloadPause();
						}else if(FreedownloadStatus==2){
							freeDownloadConutine();
						}else{
							updateReadTime(ProbationFilePath);
							ReadBook(1);
		                    Intent intent = new Intent();
		                	intent.setAction(BroadcastReceiverAction.ACTION_READ);
		                	sendBroadcast(intent);
	 						
	 						String fileString = ProbationFilePath.substring(ProbationFilePath.lastIndexOf("/"),ProbationFilePath.length());
	 						File file = new File(StorageUtils.FILE_ROOT+fileString);
	 						if(file.exists()&&file.getAbsolutePath().endsWith(".zip")){
	 							Intent dreambookIntent = new Intent(context, DreambookActivity.class);
	 							String pathTemp = file.getAbsolutePath().substring(0, file.getAbsolutePath().lastIndexOf(".zip"));
	 							// Here the trial also passes the path without ".zip" as "path",
	 							// unlike read_btn.
	 							dreambookIntent.putExtra("path", pathTemp);
	 							dreambookIntent.putExtra("pathTemp", pathTemp+"/temp");
	 							context.startActivity(dreambookIntent);
	 						}
						}
					}
				}else{
					NewToast.makeText(context, R.drawable.warning, context.getResources().getString(R.string.sdcard_miss), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	/**
	 * Each request code is checked on its own, so only the branch matching the code runs.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// 添加评论
		if (requestCode == CommentCode) {
			// Result 1 means a comment was posted, so the count and list are fetched again.
			if (resultCode == 1) {
				refreshComments();

			} else if (resultCode == 2) {
				NewToast.makeText(context, R.drawable.warning, context.getResources().getString(R.string.comment_error), Toast.LENGTH_SHORT).show();
			}
		}
		
		//登录成功
		if(requestCode == LoginCode && resultCode == 1){
			// After a successful login the whole page reloads, since buy, collect and cart flags
			// depend on the user.
			uid = new UserSP(context).getUserID();
			GetBookDetail();
			
		}
		if(requestCode == CartCode){
			refreshShoppingCart();
		}
		// Result 1 from PayActivity marks the book bought locally without asking the server again.
		if(requestCode == payCode && resultCode == 1){
			//收费情况
			isTrytoRead = true;
			IsUserBuy = 1;
			book_add_tv.setText(R.string.have_buy);
			Intent intent_buy = new Intent();
			intent_buy.setAction(BroadcastReceiverAction.ACTION_BUY);
			context.sendBroadcast(intent_buy);
			
			isBuyDownload = true;
			read_btn.setVisibility(View.INVISIBLE);
			bookdetail_price.setTextColor(context.getResources().getColor(R.color.font_color_black));
			bookdetail_price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG|Paint.ANTI_ALIAS_FLAG);
			
			if(Price!=0){
				bookdetail_price.setText("￥"+Price);
			}else{
				bookdetail_price.setText("￥"+OldPrice);
			}
			bookdetail_buyed.setVisibility(View.VISIBLE); 
			buy_btn.setBackgroundResource(R.drawable.btn_gray);
			buy_btn.setText("下载全本");
			buy_btn.setTextColor(context.getResources().getColor(R.color.font_color_black));
			
			// The full-book row is written with progress 0 and the current sale status, so
			// SaleDownload later finds it and updates it.
			insertBookInfo(bookId, bookName, bookFrom, Another, FrontImage, 1, FilePath, Integer.valueOf(uid), SaledownloadStatus, 0, CartStatus);
			
		}
	}
	
	/**
	 * Looks up the DownloadDB row for this book, user and file url; the callers treat null as no
	 * record.
	 */
	private DownloadModel getBookInfo(int bookId,int uid,String url){
		downloadDB = DownloadDB.getInstance(context);	
		return downloadDB.getDownloadModel(bookId,uid,url);
	}
	
	/**
	 * Treats a free book as bought: unlocks comments, broadcasts ACTION_BUY, and replaces the
	 * price with the free label.
	 */
	private void free(){
		isTrytoRead = true;
		IsUserBuy = 1;
		Intent intent_buy = new Intent();
		intent_buy.setAction(BroadcastReceiverAction.ACTION_BUY);
		context.sendBroadcast(intent_buy);
		
		isBuyDownload = true;
		read_btn.setVisibility(View.INVISIBLE);
		bookdetail_price.setVisibility(View.GONE);
		bookdetail_buyed.setVisibility(View.VISIBLE); 	
		bookdetail_buyed.setText(context.getResources().getString(R.string.free));		
		buy_btn.setBackgroundResource(R.drawable.btn_gray);
		buy_btn.setText("下载全本");
		buy_btn.setTextColor(context.getResources().getColor(R.color.font_color_black));
	}
	
	/**
	 * The insert call takes progress before status, the reverse of this method's order, so callers
	 * pass status first here.
	 */
	private void insertBookInfo(int bookid, String bookName,String from, String bookAuthor,String bookCover,int bookVersion,String Url,int uid,int DownloadStatus,int DownloadPROGRESS,int CartStatus){
		downloadDB = DownloadDB.getInstance(context);
		downloadDB.insert(uid,bookid, bookName, from, bookAuthor, bookCover, bookVersion, Url, DownloadPROGRESS, DownloadStatus,CartStatus);
	}
	
	/**
	 * Rows are chosen by uid and url; bookid is only logged.
	 */
	private void updateBookStatus(int bookid, int uid, int status,String url){
		downloadDB = DownloadDB.getInstance(context);
		Log.d(tag, "url:"+url+"status:"+status+"uid:"+uid+"bookid:"+bookid);
		downloadDB.updateStatusByUid(uid, status, url);
	}
	
	/**
	 * Requires uid to be numeric, which initData ensures for an empty id.
	 */
	private DownloadModel getSaleBookInfo(){
		DownloadModel downloadModel =  getBookInfo(bookId, Integer.valueOf(uid), FilePath);
		return downloadModel;	
	}
	
	private DownloadModel getFreeBookInfo(){
		Log.d(tag, "bookid"+bookId);
		DownloadModel downloadModel =  getBookInfo(bookId, Integer.valueOf(uid), ProbationFilePath);
		return downloadModel;	
	}
	
	//开始下载试读本
	private void freeDownload(){
		// Set before the insert so the new row is saved with status 1.
		FreedownloadStatus =1;
		Intent intent_complete = new Intent();                     
		intent_complete.setAction(BroadcastReceiverAction.ACTION_DOWNLOAD);                     
		// ACTION_DOWNLOAD goes out on start and again on completion in MyReceiver.
		context.sendBroadcast(intent_complete); 
		
		read_btn.setBackgroundResource(R.drawable.btn_orange_border);
		read_btn.setText(R.string.downloading);
		read_btn.setTextColor(context.getResources().getColor(R.color.font_color_orange));
		serviceManager = ServiceManager.getInstance(context);
		serviceManager.addTask(ProbationFilePath);
		// The trial row is stored with book version 0, while the full book uses 1.
		insertBookInfo(bookId, bookName, bookFrom, Another, FrontImage, 0, ProbationFilePath, Integer.valueOf(uid), FreedownloadStatus, 0, CartStatus);
	}
	//开始下载全本
	private void SaleDownload(){
		// Set first so both the insert and the update below store status 1.
		SaledownloadStatus = 1;
		
		Intent intent_complete = new Intent();                     
		intent_complete.setAction(BroadcastReceiverAction.ACTION_DOWNLOAD);                     
		context.sendBroadcast(intent_complete); 
		
		buy_btn.setBackgroundResource(R.drawable.btn_orange_border);
		buy_btn.setText(R.string.downloading);
		buy_btn.setTextColor(context.getResources().getColor(R.color.font_color_orange));
		serviceManager = ServiceManager.getInstance(context);
		serviceManager.addTask(FilePath);
		// The row that paying inserted is updated, so the book stays one row.
		if (getSaleBookInfo() == null) {
			insertBookInfo(bookId, bookName, bookFrom, Another, FrontImage, 1, FilePath, Integer.valueOf(uid), SaledownloadStatus, 0, CartStatus);
		} else {
			updateBookStatus(bookId, Integer.valueOf(uid), SaledownloadStatus, FilePath);
		}
	}
	//暂停试读本
	private void freeDownloadPause(){
		// The pause is stored in DownloadDB so checkDownload shows the paused state on the next
		// visit.
		FreedownloadStatus = 2;		
		serviceManager = ServiceManager.getInstance(context);
		serviceManager.pauseTask(ProbationFilePath);
		updateBookStatus(bookId, Integer.valueOf(uid), FreedownloadStatus, ProbationFilePath);
		read_btn.setBackgroundResource(R.drawable.btn_orange_border);
		read_btn.setText(R.string.stop_download);
		read_btn.setTextColor(context.getResources().getColor(R.color.font_color_orange));
	}
	
	//暂停全本
	private void saleDownloadPause(){
		SaledownloadStatus = 2;		
		serviceManager = ServiceManager.getInstance(context);
		serviceManager.pauseTask(FilePath);
		updateBookStatus(bookId, Integer.valueOf(uid), SaledownloadStatus, FilePath);
		buy_btn.setBackgroundResource(R.drawable.btn_orange_border);
		buy_btn.setText(R.string.stop_download);
		buy_btn.setTextColor(context.getResources().getColor(R.color.font_color_orange));
	}
	
	
	//继续试读本
	private void freeDownloadConutine(){
		// Resuming returns to status 1 and asks ServiceManager to continue the same url.
		FreedownloadStatus = 1;
		read_btn.setBackgroundResource(R.drawable.btn_orange_border);
		read_btn.setText(R.string.downloading);
		read_btn.setTextColor(context.getResources().getColor(R.color.font_color_orange));
		
		serviceManager = ServiceManager.getInstance(context);
		serviceManager.continueTask(ProbationFilePath);
		updateBookStatus(bookId, Integer.valueOf(uid), FreedownloadStatus, ProbationFilePath);
	}
	
	//继续全本
	private void saleDownloadConutine(){
		SaledownloadStatus = 1;
		buy_btn.setBackgroundResource(R.drawable.btn_orange_border);
		buy_btn.setText(R.string.downloading);
		buy_btn.setTextColor(context.getResources().getColor(R.color.font_color_orange));
		
		serviceManager = ServiceManager.getInstance(context);
		serviceManager.continueTask(FilePath);
		updateBookStatus(bookId, Integer.valueOf(uid), SaledownloadStatus, FilePath);
	}
	

	//完成试读本
	private void freeDownloadComplete(){
		// Called from MyReceiver when the trial url finishes; status 3 makes the next click open
		// the book.
		FreedownloadStatus = 3;
		book_detail_mask.setVisibility(View.GONE);
		read_btn.setBackgroundResource(R.drawable.btn_orange_border);
		read_btn.setText(R.string.start_free);
		read_btn.setTextColor(context.getResources().getColor(R.color.font_color_orange));
		
		updateBookStatus(bookId, Integer.valueOf(uid), FreedownloadStatus, ProbationFilePath);
	}
	
	//完成全本
	private void saleDownloadComplete(){
		// Status 3 makes the next buy-button or cover click open the full book.
		SaledownloadStatus = 3;
		book_detail_mask.setVisibility(View.GONE);
		buy_btn.setBackgroundResource(R.drawable.btn_orange_border);
		buy_btn.setText(R.string.read_all);
		buy_btn.setTextColor(context.getResources().getColor(R.color.font_color_orange));
		
		Log.d(tag, "url:"+FilePath);
		updateBookStatus(bookId, Integer.valueOf(uid), SaledownloadStatus, FilePath);
	}
	
	//更新阅读时间
	private void updateReadTime(String url){
		// The stored time becomes the last-read time that checkDownload tests.
		downloadDB = DownloadDB.getInstance(context);
		downloadDB.updateTimeByUid(Integer.valueOf(uid), url);
	}
	
	@Override
	protected void onDestroy() {
		// Pairs with registerReceiver in initData; myReceiver is always set there, so the null
		// check only guards an early failure.
		super.onDestroy();
		if (myReceiver != null) {
			context.unregisterReceiver(myReceiver);
		}
	}
	
	/**
	 * Handles download broadcasts on the UI: each case compares the broadcast url with both file
	 * paths, so only this book's downloads change the views.
	 */
	public class MyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// getAction() is called without a null check, so a broadcast with no action would
			// throw here.
			if (intent != null && intent.getAction().equals("com.pelnevo.bookcollege.download.receiver")) {

				// Type codes handled: 0 progress, 1 done, 5 waiting (log only), 6 failed; -1 and
				// others are ignored.
				int type = intent.getIntExtra("type", -1);
				switch (type) {
				case 0:
					// 下载中
	
					String url = intent.getStringExtra("url");
					String progress = intent.getStringExtra("process_progress");
					// The two checks are not exclusive, so a url equal to both paths updates the
					// mask twice.
					if(url.equals(ProbationFilePath)){
						Log.e(tag, "process");
						book_detail_mask.setVisibility(View.VISIBLE);
						bookdetail_progress.setText(progress+"%");
						bookdetail_progress.setProgress((int)(Integer.valueOf(progress)*3.6));
					}
					if(url.equals(FilePath)){
						book_detail_mask.setVisibility(View.VISIBLE);
						bookdetail_progress.setText(progress+"%");
						bookdetail_progress.setProgress((int)(Integer.valueOf(progress)*3.6));
					}
					break;
				case 1:
					// 下载完成
					Log.d(tag, "complete");
					Intent intent_complete = new Intent();                     
					intent_complete.setAction(BroadcastReceiverAction.ACTION_DOWNLOAD);                     
					// This static context belongs to the receiver parameter, which hides the field
					// of the same name.
					context.sendBroadcast(intent_complete); 
					url = intent.getStringExtra("url");
					if(url.equals(ProbationFilePath)){
						Log.d(tag, "free ProbationFilePath");
						freeDownloadComplete();
					}
					if(url.equals(FilePath)){
						saleDownloadComplete();
					}
					break;
				case 5:
					// 等待下载
					Log.e(tag, "wait");
					break;
				case 6:
					// 下载失败
					url = intent.getStringExtra("url");
					String errorMsg = intent.getStringExtra("error_info");
					if (errorMsg.equals("sderror")) {					
						NewToast.makeText(context, R.drawable.warning, context.getResources().getString(R.string.sderror), Toast.LENGTH_SHORT).show();
					} else if (errorMsg.equals("taskerror")) {
						NewToast.makeText(context, R.drawable.warning, context.getResources().getString(R.string.taskerror), Toast.LENGTH_SHORT).show();
					} else {
						NewToast.makeText(context, R.drawable.warning, context.getResources().getString(R.string.download_error), Toast.LENGTH_SHORT).show();
					}
					
					
					downloadDB = DownloadDB.getInstance(context);
					// The task is removed before the url check, so even a url of another book is
					// dropped from ServiceManager.
					serviceManager.deleteTask(url);
					if(url.equals(ProbationFilePath)){
						FreedownloadStatus = 0;
						book_detail_mask.setVisibility(View.GONE);
						// A failed download is wiped completely, record and partial file, so the
						// next click starts again from status 0.
						downloadDB.deleteBook(Integer.valueOf(uid),ProbationFilePath);
						
						String fileString = ProbationFilePath.substring(ProbationFilePath.lastIndexOf("/"),ProbationFilePath.length());
						File file = new File(StorageUtils.FILE_ROOT+fileString);
						FileUtil.deleteFile(file);
						
						read_btn.setBackgroundResource(R.drawable.btn_gray);
						read_btn.setTextColor(context.getResources().getColor(R.color.font_color_black));
						read_btn.setText(R.string.free_read);
						// This break skips the full-book check once the trial path has matched.
						break;
					}
					if(url.equals(FilePath)){
						SaledownloadStatus = 0;
						book_detail_mask.setVisibility(View.GONE);
						downloadDB.deleteBook(Integer.valueOf(uid),FilePath);
						
						String fileString = FilePath.substring(FilePath.lastIndexOf("/"),FilePath.length());
						File file = new File(StorageUtils.FILE_ROOT+fileString);
						FileUtil.deleteFile(file);
						
						buy_btn.setBackgroundResource(R.drawable.btn_gray);
						// The full book goes back to the plain download label after a failure.
						buy_btn.setText(R.string.download);
						buy_btn.setTextColor(context.getResources().getColor(R.color.font_color_black));
					}
					break;
				default:
					break;
				}
			}else if(intent != null && intent.getAction().equals(BroadcastReceiverAction.ACTION_UPDATE_SHOPPING_CART)){
				// A cart change elsewhere reloads the whole page, restarting the spinner and
				// sending ClickBook again.
				GetBookDetail();
			}
		}
	}
	
	/**
	 * Hides both content and error layout, so only the spinner shows during a load.
	 */
	public void startEmptyGridViewLoadingAnim() {
		bookdetail_all.setVisibility(View.GONE);
		load_layout.setVisibility(View.GONE);
		loading_image_view.setVisibility(View.VISIBLE);
		loading_image_view.startAnim();
	}
	
	// 添加到购物车
	private void AddBookToCart() {
		// On result 1 the cart flag becomes 1 locally and in DownloadDB; a failure is silent.
		MyHandler myhandler = new MyHandler() {

			@Override
			public void success(Message msg) {
				String info = msg.getData().getString("info");
				try {
					JSONObject object = new JSONObject(info);
					int result = object.getInt("result");
					if (result == 1) {
						// 动态改变布局
						changeLayout();
						// 加入购物车成功，更改下方文字
						Log.d(tag, "AddBookToCart success");
						NewToast.makeText(context, R.drawable.gou, context.getResources().getString(R.string.addcart_success), Toast.LENGTH_SHORT).show();
						CartStatus = 1;
						updateCartStatus(CartStatus);
						book_add_tv.setText(R.string.added);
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
		params.add(new BasicNameValuePair("bookId", bookId + ""));
		params.add(new BasicNameValuePair("uid", uid));
		
		// adShopId is sent only when non-zero, whereas CollectionBook always sends it.
		if(ADShopId!=0){
			params.add(new BasicNameValuePair("adShopId", ADShopId+""));
		}
		new AsyncHttpClientMgr(context, ServerAction.AddBookToCart, params, myhandler, true,false);

	}
	
	//加入购物车后，更新数据库
	private void updateCartStatus(int cartStatus){
		// The row is chosen by uid and FilePath; if no row exists yet, nothing is stored by this
		// call as far as the shown code goes.
		downloadDB = DownloadDB.getInstance(context);
		downloadDB.updateCartStatusById(Integer.valueOf(uid), cartStatus, FilePath);
	}
	
	@Override
	public void finish() {
		// After finishing, ACTION_DETAIL_EXIT tells listeners that the detail screen closed.
		super.finish();
		//发送关闭广播
		Intent exit = new Intent();
		exit.setAction(BroadcastReceiverAction.ACTION_DETAIL_EXIT);
		context.sendBroadcast(exit);
	}
	
	//购买书籍流程、
	private void AddOrder(int Bookid,String ADShopid){
		// Creates an order on the server and, on result 1, opens PayActivity; any other result
		// shows the server's "msg" text.
		MyHandler handler = new MyHandler() {
			@Override
			public void success(Message msg) {
				String info = msg.getData().getString("info");
				try {
					JSONObject object = new JSONObject(info);
					int result = object.getInt("result");
					if(result==1){
						JSONArray jsonArray = object.getJSONArray("OrderIdArray");
						//获取订单号
						String orderIdString = "";						
						String PayNo = object.getString("PayNo");
						// Joins the order ids with commas and no trailing comma: [12, 34, 56]
						// becomes "12,34,56", and an empty array gives "".
						for(int i=0;i<jsonArray.length();i++){
							if(i!=jsonArray.length()-1){			
								orderIdString += jsonArray.get(i).toString()+",";
							}else{
								orderIdString += jsonArray.get(i).toString();
							}	
						}	
						//直接添加订单流程
						Intent pay = new Intent(context,PayActivity.class);	
						pay.putExtra("subject", bookName);
						pay.putExtra("body", "");
						// Same price rule as the display: Price when non-zero, otherwise OldPrice.
						if(Price!=0.0){
						  pay.putExtra("price", Price);
						}else{
						  pay.putExtra("price", OldPrice);
						}
						pay.putExtra("PayNo",PayNo);
						pay.putExtra("orderID", orderIdString);
						// The result comes back under payCode, and result 1 marks the book bought.
						startActivityForResult(pay,payCode);
					}else{
						String msgString = object.getString("msg");
						NewToast.makeText(context, R.drawable.warning, msgString, Toast.LENGTH_SHORT).show();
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
		// The user id is read fresh from UserSP here instead of the uid field, so it is sent as
		// stored even when empty.
		params.add(new BasicNameValuePair("uid",new UserSP(context).getUserID()));
		JSONObject obj = new JSONObject();  
        JSONArray orderlist = new JSONArray(); // 订单内容 
        try {
			// Builds a one-item array: book 12 with ADShopId 3 gives Bookid 12 as a number and
			// ADShopid "3" as a string.
			obj.put("Bookid", Bookid);
			obj.put("ADShopid", ADShopid);
			orderlist.put(obj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
        
        Log.d(tag, "details:"+orderlist.toString());
		params.add(new BasicNameValuePair("details",orderlist.toString()));
		new AsyncHttpClientMgr(context, ServerAction.AddOrder, params, handler, true);
	}
	
	//分享书籍、调用请求
	private void ShareBook(int bookId){
		// Reports a completed share to the server; the reply is parsed but not used, and the local
		// count was already raised in shareHandler.
		MyHandler myhandler = new MyHandler() {
			
			@Override
			public void success(Message msg) {
				String info = msg.getData().getString("info");
				try {
					JSONObject object = new JSONObject(info);
					object.getInt("result");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void failed(Message msg) {
				
			}
		};
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("bookId",bookId+""));
		new AsyncHttpClientMgrNonModel(ServerAction.ShareBook, params, myhandler);
	}

}
