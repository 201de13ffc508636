/*
 * Shows the signed-in user's downloaded books in a grid and their recently read books in a
 * swipeable pager with up to five page dots, both rebuilt from the DownloadDB rows for the current
 * uid. A tap on a grid item follows a download status code stored per URL: 0 starts the task, 1
 * pauses it, 2 resumes it, and any other value opens the local file, which for a .zip launches
 * DreambookActivity. Download progress and account, read, purchase and refresh events arrive as
 * broadcasts on MyReceiver, which repaints single grid items found by their URL tag or reloads the
 * grid and pager. bookModels, lastList, lastViews, uid and isEdit are read and replaced by the
 * view listeners, the receiver and deleteCallBackHandler alike.
 */
package com.pelnevo.bookcollege.activity.bookshelf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelnevo.bookcollege.LoginActivity;
import com.pelnevo.bookcollege.R;
import com.pelnevo.bookcollege.adapter.BookShelfAdapter;
import com.pelnevo.bookcollege.config.BroadcastReceiverAction;
import com.pelnevo.bookcollege.config.MyApplication;
import com.pelnevo.bookcollege.database.DownloadDB;
import com.pelnevo.bookcollege.dreambook.DreambookActivity;
import com.pelnevo.bookcollege.model.DownloadModel;
import com.pelnevo.bookcollege.offline.ServiceManager;
import com.pelnevo.bookcollege.offline.StorageUtils;
import com.pelnevo.bookcollege.sp.UserSP;
import com.pelnevo.bookcollege.ui.MyGridView;
import com.pelnevo.bookcollege.ui.WheelProgressbar;
import com.pelnevo.bookcollege.util.PreferenceUtils;
import com.pelnevo.bookcollege.util.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Also serves as the click listener for the recent-reading pages; see onClick.
 */
public class BookShelfActivity extends Activity implements View.OnClickListener {

	private static String TAG = "BookShelfActivity";
	private Context context = this;
	private Button top_right;
	/**
	 * Set to true by a long press that puts the grid into delete mode. onPause, the cancel button
	 * and the refresh broadcast only hide the button; deleteCallBackHandler is the only place that
	 * sets this flag back to false, and only when the list becomes empty.
	 */
	private boolean isEdit;
	private MyGridView grid_shelf;
	private BookShelfAdapter adapter;
	private View readyToLoadLayout;
	/**
	 * Request codes for startActivityForResult: dreamBookCode when opening a book, LoginCode when
	 * a tap needs a signed-in user.
	 */
	public static int dreamBookCode = 2;
	public static int LoginCode = 1;
	private ServiceManager manager;
	/**
	 * Status code last read from the database for the tapped grid item; see the branches in
	 * onItemClick.
	 */
	private int downloadSataus;
	private DownloadDB db;
	private MyReceiver myReceiver;

	private ViewPager pager_last;

	private LinearLayout llyt_dot;
	private ImageView dot1;
	private ImageView dot2;
	private ImageView dot3;
	private ImageView dot4;
	private ImageView dot5;
	private ImageButton bookcase_go;
	private LayoutInflater inflater;
	/**
	 * lastViews and lastList are index-aligned: page i of the pager shows lastList entry i, and
	 * initPager rebuilds both together.
	 */
	private List<View> lastViews = new ArrayList<View>();
	private List<DownloadModel> lastList = new ArrayList<DownloadModel>();
	private ImageView[] dots = { dot1, dot2, dot3, dot4, dot5 };
	/**
	 * Filled with dot1 to dot5 by initDot; changeDot indexes it by page number.
	 */
	private List<ImageView> dotList = new ArrayList<ImageView>();

	/**
	 * Rows behind the grid; onItemClick reads bookModels.get(position), so this must hold the same
	 * list the adapter shows.
	 */
	private List<DownloadModel> bookModels = new ArrayList<DownloadModel>();
	private List<DownloadModel> lastReadModels = new ArrayList<DownloadModel>();

	private ImageView iv_last_nodata;

	/**
	 * Holds only the page inflated last in initPager; pages are reached through lastViews.
	 */
	private View lastView;

	/**
	 * Replaced by the stored user id in onCreate and on login broadcasts. Every database call
	 * parses it with Integer.valueOf, so it must be a decimal integer string whenever those run,
	 * or they throw NumberFormatException.
	 */
	private String uid = "0";

	/**
	 * Custom action for the refresh broadcast handled at the end of MyReceiver; it reloads the
	 * grid and leaves delete mode on screen.
	 */
	private String refresh = "com.pelnevo.bookshelf.refresh";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bookshelf);
		db = new DownloadDB(context);

		// The guide overlay shows on the first visit, which also stores the flag so later visits
		// skip that branch; afterwards it shows only while the is_open_user preference is true.
		boolean isFirst = PreferenceUtils.getPrefBoolean(context,
				"is_first_in_shelf", true);
		if (isFirst) {
			Tools.setGuidImage((Activity) context, R.id.bookshelf_ll,
					R.drawable.bookcase, "BookShelfActivity");
			PreferenceUtils.setPrefBoolean(context, "is_first_in_shelf", false);
		} else {
			boolean isOpen = PreferenceUtils.getPrefBoolean(context,
					"is_open_user", false);
			if (isOpen)
				Tools.setGuidImage((Activity) context, R.id.bookshelf_ll,
						R.drawable.bookcase, "BookShelfActivity");
		}

		Log.e("@@@", "ON CREATE");
		UserSP sp = new UserSP(context);
		uid = sp.getUserID();

		// register comes first because it assigns the shared db and download manager. initListener
		// needs the views found by initUI, and the grid and pager are filled only when a user id
		// is stored. No broadcast can be handled before this method returns, since both run on the
		// main thread.
		register();
		initUI();
		initListener();
		if (uid != null && !uid.equals("")) {
			initPager();
			initData();
		}
	}

	@Override
	protected void onResume() {
		Log.e("@@@", "ON onResume");
		super.onResume();
	}

	@Override
	protected void onPause() {
		Log.e("@@@", "ON onPause");
		// Leaving the screen hides the cancel button; isEdit itself stays set.
		if (isEdit) {
			top_right.setVisibility(View.GONE);
		}
		super.onPause();
	}

	@Override
	protected void onStop() {
		Log.e("@@@", "ON onStop");
		super.onStop();
	}

	/**
	 * Reloads the user's rows and reuses the existing adapter when there is one, unlike initData,
	 * which always builds a new adapter. With no rows nothing changes, so the grid keeps whatever
	 * it showed.
	 */
	private void refreshData() {
		db = DownloadDB.getInstance(context);
		bookModels = db.getDownloadModels(Integer.valueOf(uid));
		if (bookModels != null && bookModels.size() > 0) {
			if (adapter != null) {
				adapter.updateBooks(bookModels, false);
				adapter.notifyDataSetChanged();
			} else {
				adapter = new BookShelfAdapter(context, bookModels, false,
						deleteCallBackHandler, uid);
				grid_shelf.setAdapter(adapter);
			}
		}
	}

	private void initUI() {
		top_right = (Button) findViewById(R.id.top_right);
		top_right.setVisibility(View.GONE);
		top_right.setText(context.getResources().getString(R.string.cancel));
		pager_last = (ViewPager) findViewById(R.id.pager_last);
		iv_last_nodata = (ImageView) findViewById(R.id.iv_last_nodata);
		llyt_dot = (LinearLayout) findViewById(R.id.llyt_dot);
		dot1 = (ImageView) findViewById(R.id.dot1);
		dot2 = (ImageView) findViewById(R.id.dot2);
		dot3 = (ImageView) findViewById(R.id.dot3);
		dot4 = (ImageView) findViewById(R.id.dot4);
		dot5 = (ImageView) findViewById(R.id.dot5);
		readyToLoadLayout = findViewById(R.id.load_layout);
		grid_shelf = (MyGridView) findViewById(R.id.grid_shelf);

		top_right.setVisibility(View.GONE);
		top_right.setText(context.getResources().getString(R.string.cancel));
		readyToLoadLayout.setVisibility(View.GONE);
		// While the adapter is missing or empty, the AdapterView shows load_layout in place of the
		// grid.
		grid_shelf.setEmptyView(readyToLoadLayout);

		bookcase_go = (ImageButton) findViewById(R.id.bookcase_go);
		bookcase_go.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only broadcasts this action; this activity's own filter does not include it.
				Intent intent = new Intent();
				intent.setAction("com.pelnevo.bookcollege.gostore");
				context.sendBroadcast(intent);
				Log.d(TAG, "SEND GO STORE");
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == LoginCode) {
		}
	}

	private void initListener() {
		top_right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Hides the cancel button and redraws the adapter without delete mode; isEdit is
				// left as it is.
				if (isEdit) {
					top_right.setVisibility(View.GONE);
					adapter.updateBooks(false);
					adapter.notifyDataSetChanged();
				}
			}
		});
		// A long press reloads the rows and redraws them in delete mode; returning false reports
		// the long press as not consumed.
		grid_shelf.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				Log.d(TAG, "onItemLongClick");
				isEdit = true;
				db = DownloadDB.getInstance(context);
				bookModels = db.getDownloadModels(Integer.valueOf(uid));
				adapter.updateBooks(bookModels, true);
				adapter.notifyDataSetChanged();
				top_right.setVisibility(View.VISIBLE);
				top_right.setText(R.string.cancel);
				return false;
			}
		});
		grid_shelf.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The status stored for the tapped URL drives the branches: 0 starts the task and
				// stores 1, 1 pauses it and stores 2, 2 reloads, resumes and stores 1, and any
				// other value, such as the 3 written on completion, opens the file. Each download
				// step then rebuilds the grid through initData.
				DownloadModel downloadModel = bookModels.get(position);
				downloadSataus = db.getStatus(downloadModel.getUrl());
				if (downloadSataus == 0) {
					// With no stored user id, the tap opens LoginActivity instead; every branch
					// below repeats this check.
					if (!uid.equals("")) {
						manager.addTask(downloadModel.getUrl());
						db.updateStatusByUid(Integer.valueOf(uid), 1, downloadModel.getUrl());
						initData();
					} else {
						startActivityForResult(new Intent(BookShelfActivity.this, LoginActivity.class),
								LoginCode);
					}
				} else if (downloadSataus == 1) {
					if (!uid.equals("")) {
						manager.pauseTask(downloadModel.getUrl());
						db.updateStatusByUid(Integer.valueOf(uid), 2, downloadModel.getUrl());
						initData();
					} else {
						startActivityForResult(new Intent(BookShelfActivity.this, LoginActivity.class),
								LoginCode);
					}
				} else if (downloadSataus == 2) {
					if (!uid.equals("")) {
						// Message 2 reloads bookModels from the database before the task resumes;
						// see deleteCallBackHandler.
						deleteCallBackHandler.sendEmptyMessage(2);
						manager.continueTask(downloadModel.getUrl());
						db.updateStatusByUid(Integer.valueOf(uid), 1, downloadModel.getUrl());
						initData();
					} else {
						startActivityForResult(new Intent(BookShelfActivity.this, LoginActivity.class),
								LoginCode);
					}
				} else {
					if (!uid.equals("")) {
						Log.d(TAG, "filepath:" + bookModels.get(position).getUrl());
						String filepath = bookModels.get(position).getUrl();
						if (!filepath.equals("")) {
							// Keeps the last path segment with its leading slash and looks for it
							// under the local storage root, e.g. dir/book.zip becomes FILE_ROOT +
							// /book.zip. A missing file makes the tap do nothing.
							String fileString = filepath.substring(filepath.lastIndexOf("/"),
									filepath.length());
							File file = new File(StorageUtils.FILE_ROOT + fileString);
							if (file.exists()) {
								// Updates the stored read time for this URL, then reloads the grid
								// and pager from the database so both read the new value.
								updateReadTime(filepath);
								refreshData();
								initPager();
								if (file.getAbsolutePath().endsWith(".zip")) {
									Intent intent3 = new Intent(context, DreambookActivity.class);
									// The reader gets the zip path plus a temp directory beside it
									// named after the zip: /root/book.zip gives /root/book/temp.
									// Files not ending in .zip are not opened.
									String pathTemp = file.getAbsolutePath().substring(0,
											file.getAbsolutePath().lastIndexOf(".zip"));
									intent3.putExtra("path", file.getAbsolutePath());
									intent3.putExtra("pathTemp", pathTemp + "/temp");
									startActivityForResult(intent3, dreamBookCode);
								}
							}
						}
					} else {
						startActivityForResult(new Intent(BookShelfActivity.this, LoginActivity.class),
								LoginCode);
					}
				}
			}
		});
	}

	/**
	 * Uses the shared DownloadDB and ServiceManager instances and registers one receiver for all
	 * actions below; onDestroy unregisters it.
	 */
	private void register() {
		db = DownloadDB.getInstance(context);
		manager = ServiceManager.getInstance(context);
		myReceiver = new MyReceiver();
		IntentFilter filter1 = new IntentFilter();
		filter1.addAction("com.pelnevo.bookcollege.download.receiver");
		filter1.addAction(BroadcastReceiverAction.ACTION_UPDATE_USERUI);
		filter1.addAction(BroadcastReceiverAction.ACTION_READ);
		filter1.addAction(BroadcastReceiverAction.ACTION_DOWNLOAD);
		filter1.addAction(BroadcastReceiverAction.ACTION_DETAIL_EXIT);
		filter1.addAction(BroadcastReceiverAction.ACTION_BUY);
		filter1.addAction(refresh);
		context.registerReceiver(myReceiver, filter1);
	}

	private void unregister() {
		// Skips unregistering when register never created a receiver.
		if (myReceiver != null) {
			context.unregisterReceiver(myReceiver);
		}
	}

	/**
	 * Runs on the main thread, so it changes views directly. Branches other than the download one
	 * re-read the user id from UserSP before reloading, because the stored user can change while
	 * the activity lives.
	 */
	public class MyReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && intent.getAction().equals("com.pelnevo.bookcollege.download.receiver")) {
				// -1 when the extra is missing; it matches no case and the broadcast is ignored.
				int type = intent.getIntExtra("type", -1);
				switch (type) {
					case 0:// process
						String url = intent.getStringExtra("url");
						String progress = intent.getStringExtra("process_progress");
						Log.e("@@@", "process:" + progress);
						// Grid items are looked up by the download URL used as their tag; an item
						// that is not currently a child of the grid yields null and is skipped.
						View itemView = grid_shelf.findViewWithTag(url);
						if (itemView != null) {
							WheelProgressbar progressbar = (WheelProgressbar) itemView
									.findViewById(R.id.progress_ebook_download);
							progressbar.setText(progress + "%");
							// Maps a percent string to the progress bar scale: "50" gives 50 * 3.6
							// = 180. The string must be an integer, or Integer.valueOf throws.
							progressbar.setProgress((int) (Integer.valueOf(progress) * 3.6));
						}
						break;
					case 1:// complete
						String completeUrl = intent.getStringExtra("url");
						Log.d("@@@", "complete:" + completeUrl);
						View completeView = grid_shelf.findViewWithTag(completeUrl);
						if (completeView != null) {
							RelativeLayout rlyt_bookcase_mask = (RelativeLayout) completeView
									.findViewById(R.id.rlyt_ebook_mask);
							TextView tv_bookcase_download = (TextView) completeView
									.findViewById(R.id.tv_collect_book_download);
							rlyt_bookcase_mask.setVisibility(View.GONE);
							tv_bookcase_download
									.setText(context.getResources().getString(R.string.downloaded));
						}
						// Status 3 is stored even when the item is not on screen, so the next tap
						// on it takes the open branch in onItemClick instead of a download branch.
						db = DownloadDB.getInstance(context);
						db.updateStatusByUid(Integer.valueOf(uid), 3, completeUrl);
						break;
					case 2:// pause
						String pauseUrl = intent.getStringExtra("url");
						Log.e("@@@", "process PAUSE:" + pauseUrl);
						String pauseprogress = intent.getStringExtra("process_progress");
						View pauseView = grid_shelf.findViewWithTag(pauseUrl);
						if (pauseView != null) {
							TextView tv_collect_book_download = (TextView) pauseView
									.findViewById(R.id.tv_collect_book_download);
							WheelProgressbar progress_ebook_download = (WheelProgressbar) pauseView
									.findViewById(R.id.progress_ebook_download);
							progress_ebook_download.setText(pauseprogress + "%");
							progress_ebook_download
									.setProgress((int) (Integer.valueOf(pauseprogress) * 3.6));
							tv_collect_book_download
									.setText(context.getResources().getString(R.string.downloadstop));
						}
						break;
					case 4:// continue
						String continueUrl = intent.getStringExtra("url");
						Log.e("@@@", "process CONTINUE:" + continueUrl);
						break;
					case 5:// wait
						Log.e("@@@", "wait");
						break;
					case 6:// error
						String erorrurl = intent.getStringExtra("url");
						String erorrName = intent.getStringExtra("error_info");
						Log.d("@@@", "errorMsg:" + erorrName + "url:" + erorrurl);
						break;
				}
			} else if (intent != null
					&& intent.getAction().equals(BroadcastReceiverAction.ACTION_UPDATE_USERUI)) {
				String type = intent.getExtras().getString("type");
				Log.e("@@@", "用户登录后更新数据:" + type);
				// On sign-out, the pager pages, the recent list and the grid rows are cleared in
				// memory only; nothing is removed from the database.
				if (type.equals("exit")) {
					if (lastViews != null) {
						Log.e("@@@", "lastViews.clear();");
						lastViews.clear();
						// the pager must not lay out its now empty pages (destroyItem divides by their count)
						pager_last.setVisibility(View.GONE);
						iv_last_nodata.setVisibility(View.VISIBLE);
						llyt_dot.setVisibility(View.GONE);
					}
					if (lastList != null) {
						Log.e("@@@", "lastList.removeAll(lastList);");
						lastList.removeAll(lastList);
					}
					if (bookModels != null) {
						bookModels.clear();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				} else if (type.equals("login")) {
					UserSP sp = new UserSP(context);
					uid = sp.getUserID();
					if (uid != null && !uid.equals("")) {
						initPager();
						initData();
					}
				}
			} else if (intent != null && intent.getAction().equals(BroadcastReceiverAction.ACTION_READ)) {
				// A read event changes only the recent list, so only the pager is rebuilt.
				UserSP sp = new UserSP(context);
				uid = sp.getUserID();
				if (uid != null && !uid.equals("")) {
					initPager();
				}
			} else if (intent != null && intent.getAction().equals(BroadcastReceiverAction.ACTION_DOWNLOAD)) {
				// Download, purchase and refresh events change the grid rows, so they rebuild the
				// grid but not the pager.
				UserSP sp = new UserSP(context);
				uid = sp.getUserID();
				Log.d("@@@", "uid:" + uid);
				if (uid != null && !uid.equals("")) {
					initData();
				}
			} else if (intent != null && intent.getAction().equals(BroadcastReceiverAction.ACTION_BUY)) {
				UserSP sp = new UserSP(context);
				uid = sp.getUserID();
				Log.d("@@@", "uid:" + uid);
				if (uid != null && !uid.equals("")) {
					initData();
				}
			} else if (intent != null && intent.getAction().equals(refresh)) {
				UserSP sp = new UserSP(context);
				uid = sp.getUserID();
				Log.d("@@@", "uid:" + uid);
				if (uid != null && !uid.equals("")) {
					initData();
				}
				// Also turns off delete mode on screen, like the cancel button does.
				if (isEdit) {
					Log.e("@@@", "isEdit");
					top_right.setVisibility(View.GONE);
					adapter.updateBooks(false);
					adapter.notifyDataSetChanged();
				}
			}

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.e("@@@", "shelf destroy");
		unregister();
	}

	/**
	 * Receives callbacks from BookShelfAdapter, which gets this handler at construction. Created
	 * as a field, it is bound to the looper of the thread that constructs the activity.
	 */
	private Handler deleteCallBackHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 1:
					// Message 1 carries the removed item's index under the key Position. The item
					// is dropped from bookModels here and the recent pager is rebuilt from the
					// database. Delete mode stays on while rows remain and ends when the last one
					// is gone.
					int Position = msg.getData().getInt("Position");
					bookModels.remove(Position);
					initPager();
					adapter.updateBooks(bookModels, isEdit);
					adapter.notifyDataSetChanged();
					if (bookModels.size() == 0) {
						isEdit = false;
						top_right.setVisibility(View.GONE);
					} else {
						isEdit = true;
						top_right.setVisibility(View.VISIBLE);
						top_right.setText(R.string.cancel);
					}
					break;
				case 2:// refresh
					// Message 2 reloads the rows and redraws them outside delete mode.
					db = DownloadDB.getInstance(context);
					bookModels = db.getDownloadModels(Integer.valueOf(uid));
					adapter.updateBooks(bookModels, false);
					adapter.notifyDataSetChanged();
					break;
				default:
					break;
			}
		};
	};

	/**
	 * Rebuilds the recent-reading pager from the database. It clears the old pages, fills lastList
	 * through initLastRead, inflates one page per entry tagged with its URL, then sets a fresh
	 * adapter, the dots and the page contents. An empty list shows iv_last_nodata instead.
	 */
	private void initPager() {
		pager_last.removeAllViews();
		lastViews.clear();
		lastList.removeAll(lastList);
		initLastRead();
		if (lastList.size() != 0) {
			iv_last_nodata.setVisibility(View.GONE);
			pager_last.setVisibility(View.VISIBLE);
			inflater = LayoutInflater.from(context);
			for (int i = 0; i < lastList.size(); i++) {
				lastView = inflater.inflate(R.layout.layout_last_item, null);
				lastView.setTag(lastList.get(i).getUrl());
				// Once the page is added, lastPageAdapter.instantiateItem replaces this listener
				// with its own; both open the same book.
				lastView.setOnClickListener(this);
				lastViews.add(lastView);
			}

			// A new adapter on each call makes the pager drop the pages of the old list. Page 0 is
			// shown first, which matches dot1 being enabled by initDot.
			pager_last.setAdapter(new lastPageAdapter(lastViews));
			pager_last.setCurrentItem(0);
			initDot(lastList);
			showLastRead();
		} else {// 没有读过任何书
			iv_last_nodata.setVisibility(View.VISIBLE);
			pager_last.setVisibility(View.GONE);
			llyt_dot.setVisibility(View.GONE);
		}

		pager_last.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Page positions run from 0 to lastViews.size() - 1, so the modulo leaves them
				// unchanged; e.g. page 2 of 4 enables dot3.
				changeDot(position % lastViews.size());
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
	}

	/**
	 * Serves the prebuilt page views directly, so each page object is its own view and
	 * isViewFromObject compares by identity.
	 */
	class lastPageAdapter extends PagerAdapter {

		private List<View> views = new ArrayList<View>();

		public lastPageAdapter(List<View> views) {
			this.views = views;
		}

		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(views.get(position % views.size()));
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			// A view can have only one parent, so it is added only when it is not already
			// attached.
			if (views.get(position % views.size()).getParent() == null) {
				container.addView(views.get(position % views.size()));
			}
			// The listener captures the final position and reads lastList when clicked, not when
			// the page was created.
			views.get(position % views.size()).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					String filepath = "";
					if (lastList != null && lastList.size() > 0) {
						filepath = lastList.get(position).getUrl();
					}
					if (filepath != null && !filepath.equals("")) {
						// Uses the same path rule as the grid: the last path segment, slash
						// included, under StorageUtils.FILE_ROOT.
						String fileString = filepath.substring(filepath.lastIndexOf("/"),
								filepath.length());
						File file = new File(StorageUtils.FILE_ROOT + fileString);
						if (file.exists()) {
							updateReadTime(filepath);
							refreshData();
							initPager();
							if (file.getAbsolutePath().endsWith(".zip")) {
								Intent intent3 = new Intent(context, DreambookActivity.class);
								String pathTemp = file.getAbsolutePath().substring(0,
										file.getAbsolutePath().lastIndexOf(".zip"));
								intent3.putExtra("path", file.getAbsolutePath());
								intent3.putExtra("pathTemp", pathTemp + "/temp");
								startActivityForResult(intent3, dreamBookCode);
							}
						}
					}
				}
			});
			return views.get(position % views.size());
		}

	}

	/**
	 * Fills each inflated page from its lastList entry; it relies on lastViews and lastList having
	 * the same length, which initPager ensures.
	 */
	private void showLastRead() {
		for (int i = 0; i < lastList.size(); i++) {
			View view = lastViews.get(i);
			ImageView iv_last = (ImageView) view.findViewById(R.id.iv_last);
			ImageView iv_trial = (ImageView) view.findViewById(R.id.iv_trial);

			int version = lastList.get(i).getBookVersion();
			// A book version of 0 shows iv_trial on the page; any other value hides it.
			if (version == 0) {
				iv_trial.setVisibility(View.VISIBLE);
			} else {
				iv_trial.setVisibility(View.GONE);
			}

			TextView tv_last_book = (TextView) view.findViewById(R.id.tv_last_book);
			TextView tv_last_from = (TextView) view.findViewById(R.id.tv_last_from);
			TextView tv_last_time = (TextView) view.findViewById(R.id.tv_last_time);
			// The cover loads asynchronously through the shared ImageLoader with the app's book
			// image options.
			ImageLoader.getInstance().displayImage(lastList.get(i).getBookCover(), iv_last,
					MyApplication.bookImageOptions);
			tv_last_book.setText(lastList.get(i).getBookName());
			tv_last_from.setText("来自：" + lastList.get(i).getBookFrom());

			String time = lastList.get(i).getLastTime();
			// Drops the text after the last colon, e.g. 12:30:45 becomes 12:30; the stored time
			// must contain a colon.
			time = time.substring(0, time.lastIndexOf(":"));
			tv_last_time.setText(time);
		}
	}

	/**
	 * Click handler for the pager pages set in initPager. The page tag is the book URL, and the
	 * steps match the open branch of the grid.
	 */
	@Override
	public void onClick(View v) {
		String filepath = v.getTag().toString();
		if (!filepath.equals("")) {
			String fileString = filepath.substring(filepath.lastIndexOf("/"), filepath.length());
			File file = new File(StorageUtils.FILE_ROOT + fileString);
			if (file.exists()) {
				updateReadTime(filepath);
				refreshData();
				initPager();
				if (file.getAbsolutePath().endsWith(".zip")) {
					Intent intent3 = new Intent(context, DreambookActivity.class);
					String pathTemp = file.getAbsolutePath().substring(0,
							file.getAbsolutePath().lastIndexOf(".zip"));
					intent3.putExtra("path", file.getAbsolutePath());
					intent3.putExtra("pathTemp", pathTemp + "/temp");
					startActivityForResult(intent3, dreamBookCode);
				}
			}
		}
	}

	/**
	 * Shows one dot per recent book for two to five books, with dot1 enabled to mark page 0 and
	 * the rest disabled. A single book, more than five, or an empty or null list hides the whole
	 * dot row.
	 */
	private void initDot(List<DownloadModel> lastList) {
		dotList.clear();
		dotList.add(dot1);
		dotList.add(dot2);
		dotList.add(dot3);
		dotList.add(dot4);
		dotList.add(dot5);

		if (lastList != null && lastList.size() > 0) {
			if (lastList.size() == 1) {
				llyt_dot.setVisibility(View.GONE);
				dot1.setVisibility(View.GONE);
				dot1.setEnabled(true);
				dot2.setVisibility(View.GONE);
				dot3.setVisibility(View.GONE);
				dot4.setVisibility(View.GONE);
				dot5.setVisibility(View.GONE);
			} else if (lastList.size() == 2) {
				llyt_dot.setVisibility(View.VISIBLE);
				dot1.setVisibility(View.VISIBLE);
				dot1.setEnabled(true);
				dot2.setVisibility(View.VISIBLE);
				dot2.setEnabled(false);
				dot3.setVisibility(View.GONE);
				dot4.setVisibility(View.GONE);
				dot5.setVisibility(View.GONE);
			} else if (lastList.size() == 3) {
				llyt_dot.setVisibility(View.VISIBLE);
				dot1.setVisibility(View.VISIBLE);
				dot1.setEnabled(true);
				dot2.setVisibility(View.VISIBLE);
				dot2.setEnabled(false);
				dot3.setVisibility(View.VISIBLE);
				dot3.setEnabled(false);
				dot4.setVisibility(View.GONE);
				dot5.setVisibility(View.GONE);
			} else if (lastList.size() == 4) {
				llyt_dot.setVisibility(View.VISIBLE);
				dot1.setVisibility(View.VISIBLE);
				dot1.setEnabled(true);
				dot2.setVisibility(View.VISIBLE);
				dot2.setEnabled(false);
				dot3.setVisibility(View.VISIBLE);
				dot3.setEnabled(false);
				dot4.setVisibility(View.VISIBLE);
				dot4.setEnabled(false);
				dot5.setVisibility(View.GONE);
			} else if (lastList.size() == 5) {
				llyt_dot.setVisibility(View.VISIBLE);
				dot1.setVisibility(View.VISIBLE);
				dot1.setEnabled(true);
				dot2.setVisibility(View.VISIBLE);
				dot2.setEnabled(false);
				dot3.setVisibility(View.VISIBLE);
				dot3.setEnabled(false);
				dot4.setVisibility(View.VISIBLE);
				dot4.setEnabled(false);
				dot5.setVisibility(View.VISIBLE);
				dot5.setEnabled(false);
			} else {
				llyt_dot.setVisibility(View.GONE);
				dot1.setVisibility(View.GONE);
				dot2.setVisibility(View.GONE);
				dot3.setVisibility(View.GONE);
				dot4.setVisibility(View.GONE);
				dot5.setVisibility(View.GONE);
			}
		} else {
			llyt_dot.setVisibility(View.GONE);
			dot1.setVisibility(View.GONE);
			dot2.setVisibility(View.GONE);
			dot3.setVisibility(View.GONE);
			dot4.setVisibility(View.GONE);
			dot5.setVisibility(View.GONE);
		}
	}

	/**
	 * Enables only the dot for the current page and disables the others; for index 1 of 3 pages,
	 * dot2 becomes enabled and dot1 and dot3 disabled. It loops over lastViews, so dots past the
	 * page count keep their state.
	 */
	private void changeDot(int index) {
		Log.d(TAG, "change index:" + index);
		if (index >= 0) {
			for (int i = 0; i < lastViews.size(); i++) {
				Log.d("home", "for " + i + "/" + index % lastViews.size());
				if (i == index % lastViews.size()) {
					Log.d("home", "equal to i");
					dotList.get(i).setEnabled(true);
				} else {
					dotList.get(i).setEnabled(false);
				}
			}
		}
	}

	/**
	 * Builds a new adapter on each call, which leaves delete mode and replaces the old adapter;
	 * with no rows the grid keeps its previous adapter.
	 */
	private void initData() {
		db = DownloadDB.getInstance(context);
			bookModels = db.getDownloadModels(Integer.valueOf(uid));
		if (bookModels != null && bookModels.size() > 0) {
			adapter = new BookShelfAdapter(context, bookModels, false, deleteCallBackHandler, uid);
			grid_shelf.setAdapter(adapter);
		}
	}

	/**
	 * Copies each row with a non-empty last read time into lastList, in database order, with
	 * showDelete off; rows with an empty time are skipped. It only appends, so callers clear
	 * lastList first, as initPager does.
	 */
	private void initLastRead() {
		db = DownloadDB.getInstance(context);
		lastReadModels.removeAll(lastReadModels);
			lastReadModels = db.getLastReadByUid(Integer.valueOf(uid));
		if (lastReadModels != null && lastReadModels.size() > 0) {
			for (int i = 0; i < lastReadModels.size(); i++) {
				if (!lastReadModels.get(i).getLastTime().equals("")) {
					DownloadModel book = new DownloadModel();
					book.setBookCover(lastReadModels.get(i).getBookCover());
					book.setBookName(lastReadModels.get(i).getBookName());
					book.setAuthor(lastReadModels.get(i).getAuthor());
					book.setLastTime(lastReadModels.get(i).getLastTime());
					book.setBookFrom(lastReadModels.get(i).getBookFrom());
					book.setBookId(lastReadModels.get(i).getBookId());
					book.setUrl(lastReadModels.get(i).getUrl());
					book.setBookVersion(lastReadModels.get(i).getBookVersion());
					book.setShowDelete(false);
					lastList.add(book);
				}
			}
		}
	}

	/**
	 * Passes only the user and the URL; the value written is decided inside
	 * DownloadDB.updateTimeByUid.
	 */
	private void updateReadTime(String url) {
		db = DownloadDB.getInstance(context);
			db.updateTimeByUid(Integer.valueOf(uid), url);
	}
}
