/*
 * Hosts the app's three tabs by starting UserActivity, StoreActivity and BookShelfActivity inside
 * a LocalActivityManager and showing their window decor views as ViewPager pages. The three bottom
 * images switch pages and mirror the selected one. Selecting the bookshelf page, by tap or swipe,
 * broadcasts a refresh action. A receiver registered in onCreate and removed in onDestroy lets a
 * broadcast jump to the store page. A repeating alarm starts PushService at
 * AppConfig.pushCheckTime intervals, and Back must be pressed twice within two seconds to finish.
 */
package com.pelnevo.bookcollege;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.LocalActivityManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.pelnevo.bookcollege.activity.bookshelf.BookShelfActivity;
import com.pelnevo.bookcollege.activity.store.StoreActivity;
import com.pelnevo.bookcollege.activity.user.UserActivity;
import com.pelnevo.bookcollege.config.AppConfig;
import com.pelnevo.bookcollege.database.DownloadDB;
import com.pelnevo.bookcollege.offline.ServiceManager;
import com.pelnevo.bookcollege.push.PushService;
import com.pelnevo.bookcollege.ui.NewToast;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {
	private Context context = this;
	/**
	 * Action of the refresh broadcast sent each time the bookshelf page is chosen.
	 */
	private static final String action = "com.pelnevo.bookshelf.refresh";
	
	/**
	 * Must get dispatchCreate before any child activity is started and dispatchDestroy when this
	 * activity is destroyed, which onCreate and onDestroy provide.
	 */
	private LocalActivityManager manager = null;
	private ViewPager pager;
	private ArrayList<View> views = new ArrayList<View>();
	private LinearLayout bottom_tab_title_layout;
	public static int USER = 1,STORE = 2,BOOKSHELF = 3;
	
	private ImageView menu1, menu2, menu3;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Created with single mode on and given the saved state before initPager starts the child
		// activities.
		manager = new LocalActivityManager(this, true);
		manager.dispatchCreate(savedInstanceState);
		
		initUI();
		initPager();
		
		register();
		
		//启动消息推送心跳检测程序
		mAlarmSender = PendingIntent.getService(context, 0, new Intent(context,PushService.class), 0);
		long firstTime = SystemClock.elapsedRealtime();
		AlarmManager am = (AlarmManager) context.getSystemService(ALARM_SERVICE);
		am.cancel(mAlarmSender);
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, AppConfig.pushCheckTime, mAlarmSender);
	}
	//推送
	private PendingIntent mAlarmSender,mAlarmSender1;
	
	//服务管理
	private ServiceManager serviceManager;
	
	//缓存数据库
	private DownloadDB db;
	
	protected void onDestroy() {
		super.onDestroy();
		// Destroys the hosted child activities, telling the manager whether this activity is
		// finishing.
		manager.dispatchDestroy(isFinishing());
		unregister();
	}
	
	private void initUI(){
		pager = (ViewPager)findViewById(R.id.pager);
		bottom_tab_title_layout = (LinearLayout)findViewById(R.id.bottom_tab_title_layout);
		menu1 = (ImageView)findViewById(R.id.main_menu1);
		menu2 = (ImageView)findViewById(R.id.main_menu2);
		menu3 = (ImageView)findViewById(R.id.main_menu3);
		// The user tab starts highlighted, matching page 0 selected in initPager.
		menu1.setBackgroundResource(R.drawable.tab_user_dwn);
		
		menu1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pager.setCurrentItem(0);
				menu1.setBackgroundResource(R.drawable.tab_user_dwn);
				menu2.setBackgroundResource(R.drawable.tab_store);
				menu3.setBackgroundResource(R.drawable.tab_book);
			}
		});
		menu2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pager.setCurrentItem(1);
				menu1.setBackgroundResource(R.drawable.tab_user);
				menu2.setBackgroundResource(R.drawable.tab_store_dwn);
				menu3.setBackgroundResource(R.drawable.tab_book);
			}
		});
		menu3.setOnClickListener(new View.OnClickListener() {
			// The refresh broadcast goes out before the page switch; onPageSelected also sends it
			// when the page actually changes, so a tap from another page results in two refresh
			// broadcasts.
			@SuppressWarnings("deprecation")
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction(action);
				context.sendBroadcast(intent);
				Log.d("BookShelfActivity", "BOOKSHELF SEND REFRESH BROADCAST");
				pager.setCurrentItem(2);
				menu1.setBackgroundResource(R.drawable.tab_user);
				menu2.setBackgroundResource(R.drawable.tab_store);
				menu3.setBackgroundResource(R.drawable.tab_book_dwn);
			}
		});
	}
	
	@SuppressWarnings("deprecation")
	private void initPager(){
		//书架 - 用户专区
		Intent intent1 = new Intent(MainActivity.this,UserActivity.class);
		// Each child activity is started under its own id and its decor view becomes one page: 0
		// user, 1 store, 2 bookshelf. The tab handlers and onPageSelected rely on this order.
		views.add(getView("User", intent1));
		//书架 - 书商
		Intent intent2 = new Intent(MainActivity.this,StoreActivity.class);
		views.add(getView("Store", intent2));
		//书架 - 本地书架
		Intent intent3 = new Intent(MainActivity.this,BookShelfActivity.class);
		intent3.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		views.add(getView("Book", intent3));
		//View Pager 设置适配器
		pager.setAdapter(new MyPagerAdapter(views));
		//View Pager 显示第一个视图
		pager.setCurrentItem(0);
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageSelected(int index) {
				// With three pages the modulo keeps the index as it is, so index 2 maps to the
				// bookshelf case, which also sends the refresh broadcast.
				int position = index % views.size();
				switch(position){
					case 0:
						menu1.setBackgroundResource(R.drawable.tab_user_dwn);
						menu2.setBackgroundResource(R.drawable.tab_store);
						menu3.setBackgroundResource(R.drawable.tab_book);
						break; 
					case 1:
						menu1.setBackgroundResource(R.drawable.tab_user);
						menu2.setBackgroundResource(R.drawable.tab_store_dwn);
						menu3.setBackgroundResource(R.drawable.tab_book);
						break;
					case 2:
						Intent intent = new Intent();
						intent.setAction(action);
						context.sendBroadcast(intent);
						Log.d("BookShelfActivity", "BOOKSHELF SEND REFRESH BROADCAST");
						menu1.setBackgroundResource(R.drawable.tab_user);
						menu2.setBackgroundResource(R.drawable.tab_store);
						menu3.setBackgroundResource(R.drawable.tab_book_dwn);
						break;
				}
			}
			public void onPageScrolled(int arg0, float arg1, int arg2) {}
			public void onPageScrollStateChanged(int arg0) {}
		});
	}
	
	/**
	 * Moves to the store page, index 1, when the go-store broadcast arrives; the tab images then
	 * update through onPageSelected.
	 */
	class GostoreReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("com.pelnevo.bookcollege.gostore")){
				pager.setCurrentItem(1);
			}
		}
	};
	GostoreReceiver receiver;
	
	private void register(){
		receiver = new GostoreReceiver();
		IntentFilter filter = new IntentFilter("com.pelnevo.bookcollege.gostore");
		context.registerReceiver(receiver, filter);
	}
	
	private void unregister(){
		if(receiver != null){
			context.unregisterReceiver(receiver);
		}
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean flag = true;
		// Back is consumed on key down. The first press, or any press more than 2000 ms after the
		// last hint, shows the hint and records the time. Presses at 0 ms and 1500 ms exit, while
		// presses at 0 ms and 2500 ms show the hint twice.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
									&& event.getAction() == KeyEvent.ACTION_DOWN) {
			if ((System.currentTimeMillis() - mExitTime) > 2000) {
				NewToast.makeText(context, "再按一次退出程序", Gravity.BOTTOM,
						Toast.LENGTH_SHORT).show();
				mExitTime = System.currentTimeMillis();
			} else {
				// exit
				finish();
			}
			return true;
		} else {
			flag = super.dispatchKeyEvent(event);
		}
		return flag;
	}
	private long mExitTime;
		
	private View getView(String id, Intent intent) {
		return manager.startActivity(id, intent).getDecorView();
	}
	
	/**
	 * Serves the child decor views as pages; each page object is the view itself, which
	 * isViewFromObject compares by identity.
	 */
	public class MyPagerAdapter extends PagerAdapter{
		
        List<View> list = new ArrayList<View>();
        
        public MyPagerAdapter(ArrayList<View> list){
            this.list = list;
        }
        
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(list.get(position));
        }
        
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }
        
        public int getCount() {
            // Counts the outer views list, the same list the constructor received from initPager.
            return views.size();
        }
        
		public Object instantiateItem(View container, int position) {
            // A view is attached only when it has no parent, so a page instantiated again while
            // still attached is not added a second time.
            if(list.get(position).getParent()==null){
                ((ViewPager) container).addView(list.get(position % views.size())); 
            }
            return list.get(position);
        }
    }
}
