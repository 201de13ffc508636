/*
 * Walks MainActivity against the server replacement: three tabs switched by buttons and by swipes,
 * the empty bookshelf's link to the store, the scheduled push alarm, and the double back press
 * that exits.
 */
package com.pelnevo.bookcollege;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import com.pelnevo.bookcollege.push.PushService;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@BeforeClass
	public static void server() {
		TestServer.start();
	}

	@Test
	public void startsWithThreeTabsAndSwitchesThem() throws Exception {
		// Needed before MainActivity is built, because its tabs are hosted activities.
		TestServer.hostLocalActivities();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(0, pager.getCurrentItem());

		// Buttons main_menu1 to main_menu3 select pages 0 to 2.
		main.findViewById(R.id.main_menu2).performClick();
		assertEquals(1, pager.getCurrentItem());
		main.findViewById(R.id.main_menu1).performClick();
		assertEquals(0, pager.getCurrentItem());
		main.findViewById(R.id.main_menu3).performClick();
		assertEquals(2, pager.getCurrentItem());

		// a swipe to the store tab marks its button
		pager.setCurrentItem(1);
		// Background resource ids show which tab button is marked: the store button gets its down
		// image and the book button its plain image.
		assertEquals(R.drawable.tab_store_dwn, shadowOf(main.findViewById(R.id.main_menu2).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.tab_book, shadowOf(main.findViewById(R.id.main_menu3).getBackground()).getCreatedFromResId());

		// "go to store" on the empty bookshelf switches back to the store tab
		pager.setCurrentItem(2);
		// each tab is the decor view of its own activity, a root that findViewById doesn't enter
		View go = null;
		// Stops at the first tab that holds the button.
		for (int i = 0; i < pager.getChildCount() && go == null; i++) {
			go = pager.getChildAt(i).findViewById(R.id.bookcase_go);
		}
		go.performClick();
		// Idles the main looper until the pager is back on page 1.
		TestServer.await(() -> pager.getCurrentItem() == 1);

		// the push alarm starts PushService
		AlarmManager am = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
		// The pending intent of the next scheduled alarm must target PushService.
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
		assertNotNull(alarm);
		assertEquals(PushService.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		// back once warns, back twice exits
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// One back press leaves the activity running; only the second finishes it.
		assertFalse(main.isFinishing());
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
	}
}
