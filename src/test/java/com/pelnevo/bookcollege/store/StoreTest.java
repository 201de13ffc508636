/*
 * These Robolectric tests cover the store tab's paging, pull-to-refresh and first-visit guide, the
 * shop search, and a shop's detail and description pages, all against TestServer. Tests redirect
 * the static ServerAction.GetShopList to force an HTTP 404 or a reply other than 1, and restore it
 * in finally so that later tests load real data. The class also holds the static helpers text,
 * toast, loadingRowGone and shows. BookListTest and CollectTest import some of them, so any change
 * to them affects those classes too.
 */
package com.pelnevo.bookcollege.store;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.pelnevo.bookcollege.R;
import com.pelnevo.bookcollege.TestServer;
import com.pelnevo.bookcollege.activity.store.BookDetailActivity;
import com.pelnevo.bookcollege.activity.store.SearchStoreActivity;
import com.pelnevo.bookcollege.activity.store.StoreActivity;
import com.pelnevo.bookcollege.activity.store.StoreDetailActivity;
import com.pelnevo.bookcollege.activity.store.StoreDetailRecommandActivity;
import com.pelnevo.bookcollege.adapter.StoreAdapter;
import com.pelnevo.bookcollege.communication.ServerAction;
import com.pelnevo.bookcollege.model.BookModel;
import com.pelnevo.bookcollege.ui.xwidget.FootLoadingView;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

	@BeforeClass
	public static void server() {
		TestServer.start();
	}

	@Test
	@Config(qualifiers = "w411dp-h891dp")
	public void storeTabPagesInUnscrolledWhenTheFirstPageFits() throws Exception {
		StoreActivity a = Robolectric.buildActivity(StoreActivity.class).setup().get();
		GridView grid = a.findViewById(R.id.grid_store);
		TestServer.await(() -> grid.getVisibility() == View.VISIBLE);
		StoreAdapter stores = ReflectionHelpers.getField(a, "adapter");
		// 15 means page one's 12 shops, page two's 2, and one "waiting" tile whose store id is -1.
		TestServer.await(() -> stores.getCount() == 15);
		assertEquals("校园书店", stores.getStores().get(13).getStoreName());
		grid.setSelection(grid.getAdapter().getCount() - 1);
		// Scrolling to the end lays out the waiting tile and the loading row, so both checks can
		// see them.
		TestServer.await(() -> shows(grid, "等待入住") && loadingRowGone(grid));
	}

	@Test
	public void storeTabPagesInRefreshesAndShowsTheGuideOnce() throws Exception {
		StoreActivity a = Robolectric.buildActivity(StoreActivity.class).setup().get();
		GridView grid = a.findViewById(R.id.grid_store);
		TestServer.await(() -> grid.getVisibility() == View.VISIBLE);
		StoreAdapter stores = ReflectionHelpers.getField(a, "adapter");
		// On the default screen the first page does not fill the grid's view. Right after it
		// shows, the adapter holds page one alone.
		assertEquals(12, stores.getCount());
		// The first-visit guide is found as a view tagged "StoreActivity" anywhere in the window.
		assertNotNull(a.getWindow().getDecorView().findViewWithTag("StoreActivity"));

		// scrolled to the end, the next page comes in, then the "waiting" tile
		grid.setSelection(grid.getAdapter().getCount() - 1);
		// The count of 15 is reached only after the scroll triggers page two, which adds the 2
		// remaining shops and the tile.
		TestServer.await(() -> stores.getCount() == 15);
		assertEquals("校园书店", stores.getStores().get(13).getStoreName());
		assertEquals(-1, stores.getStores().get(14).getStoreId());
		grid.setSelection(grid.getAdapter().getCount() - 1);
		// getChildAt(0) must be non-null before shows walks the grid's children.
		TestServer.await(() -> grid.getChildAt(0) != null && shows(grid, "等待入住") && loadingRowGone(grid));

		// pulled down at the top, page 1 reloads
		grid.setSelection(0);
		TestServer.await(() -> grid.getFirstVisiblePosition() == 0);
		long t = SystemClock.uptimeMillis();
		// A press near the top, dragged about 890 pixels down and released, imitates a
		// pull-to-refresh gesture while the grid is scrolled to position 0.
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 900, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, 900, 0));
		// A count back at 12 shows the refresh replaced the list with page one instead of adding
		// to it.
		TestServer.await(() -> stores.getCount() == 12 && grid.getVisibility() == View.VISIBLE);

		// the guide shows on the first visit only
		StoreActivity again = Robolectric.buildActivity(StoreActivity.class).setup().get();
		TestServer.await(() -> again.findViewById(R.id.grid_store).getVisibility() == View.VISIBLE);
		// A second StoreActivity in the same test does not add the tagged guide view again.
		assertNull(again.getWindow().getDecorView().findViewWithTag("StoreActivity"));
	}

	@Test
	public void failedLoadShowsRetryAndRetryReloads() throws Exception {
		// the server replacement answers an unknown call with HTTP 404, which the app takes as a failed load
		String url = ServerAction.GetShopList;
		ServerAction.GetShopList = TestServer.start() + "/NoSuchCall";
		StoreActivity a;
		try {
			a = Robolectric.buildActivity(StoreActivity.class).setup().get();
			TestServer.await(() -> a.findViewById(R.id.load_layout).getVisibility() == View.VISIBLE);
		} finally {
			// The real URL is restored as soon as the failure shows, so the retry tap below loads
			// real data.
			ServerAction.GetShopList = url;
		}
		assertEquals(View.GONE, a.findViewById(R.id.grid_store).getVisibility());
		assertEquals("获取数据失败,点击重试", toast());
		// image_to_load is the retry target on the store tab. The book list uses a tap on
		// load_layout instead.
		a.findViewById(R.id.image_to_load).performClick();
		TestServer.await(() -> a.findViewById(R.id.grid_store).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, a.findViewById(R.id.load_layout).getVisibility());
	}

	@Test
	public void answerOtherThanOneShowsRetryAndAFailedNextPageIsAskedAgain() throws Exception {
		// GetShopDetail without a ShopId answers result 0
		String url = ServerAction.GetShopList;
		// A reply that is well formed but not a success must give the same retry layout as a 404.
		ServerAction.GetShopList = TestServer.start() + "/GetShopDetail";
		StoreActivity a;
		try {
			a = Robolectric.buildActivity(StoreActivity.class).setup().get();
			TestServer.await(() -> a.findViewById(R.id.load_layout).getVisibility() == View.VISIBLE);
			// The spinner must be hidden once the failure is shown.
			assertEquals(View.GONE, a.findViewById(R.id.loading_image_view).getVisibility());
			ServerAction.GetShopList = url;
			a.findViewById(R.id.image_to_load).performClick();
			GridView grid = a.findViewById(R.id.grid_store);
			TestServer.await(() -> grid.getVisibility() == View.VISIBLE);
			StoreAdapter stores = ReflectionHelpers.getField(a, "adapter");

			// page 2 fails; scrolled to the end again, page 2 is asked for again
			ServerAction.GetShopList = TestServer.start() + "/NoSuchCall";
			grid.setSelection(grid.getAdapter().getCount() - 1);
			// Two toasts means the page-two failure was reported. loadingFlag false means a new
			// scroll may start another request.
			TestServer.await(() -> ShadowToast.shownToastCount() == 2 && !(Boolean) ReflectionHelpers.getField(a, "loadingFlag"));
			ServerAction.GetShopList = url;
			grid.setSelection(grid.getAdapter().getCount() - 1);
			TestServer.await(() -> stores.getCount() > 12);
			// 15 is 12 shops, the 2 from page two and the waiting tile. Shop 13 being the last
			// real shop shows that page two, not page three, was fetched.
			assertEquals(15, stores.getCount());
			assertEquals("校园书店", stores.getStores().get(13).getStoreName());
		} finally {
			ServerAction.GetShopList = url;
		}
	}

	@Test
	public void shopSearchAnsweredOtherThanOneAfterAMatchShowsTheFailure() throws Exception {
		SearchStoreActivity a = Robolectric.buildActivity(SearchStoreActivity.class, new Intent()).setup().get();
		ListView list = a.findViewById(R.id.lv_search);
		((EditText) a.findViewById(R.id.search_edit)).setText("书屋");
		a.findViewById(R.id.search_btn).performClick();
		// The first search for this text matches 2 shops. The failing second search therefore has
		// to hide a list that is already filled.
		TestServer.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		String url = ServerAction.GetShopList;
		ServerAction.GetShopList = TestServer.start() + "/GetShopDetail";
		try {
			a.findViewById(R.id.search_btn).performClick();
			// The spinner hiding marks the end of the redirected search.
			TestServer.await(() -> a.findViewById(R.id.loading_image_view).getVisibility() == View.GONE);
		} finally {
			ServerAction.GetShopList = url;
		}
		assertEquals(View.VISIBLE, a.findViewById(R.id.load_layout).getVisibility());
		assertEquals(View.GONE, list.getVisibility());
		// The shop search shows the same failure text as the store tab.
		assertEquals("获取数据失败,点击重试", toast());
	}

	@Test
	public void shopSearchFindsByNameRefusesEmptyAndShowsNoMatch() throws Exception {
		SearchStoreActivity a = Robolectric.buildActivity(SearchStoreActivity.class, new Intent()).setup().get();
		EditText edit = a.findViewById(R.id.search_edit);
		ListView list = a.findViewById(R.id.lv_search);
		edit.setText("书屋");
		a.findViewById(R.id.search_btn).performClick();
		TestServer.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		assertTrue(shows(list, "科技书屋") && shows(list, "健康书屋"));
		// Child 1 is the second match. Its StoreId "12" is passed to the detail screen, and the
		// search screen finishes.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent open = shadowOf(a).getNextStartedActivity();
		assertEquals(StoreDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("12", open.getStringExtra("StoreId"));
		assertTrue(a.isFinishing());

		SearchStoreActivity b = Robolectric.buildActivity(SearchStoreActivity.class, new Intent()).setup().get();
		((EditText) b.findViewById(R.id.search_edit)).setText("  ");
		b.findViewById(R.id.search_btn).performClick();
		assertEquals("请输入要搜索的店铺名", toast());
		// A blank query shows a toast and never shows the spinner, so no request is sent.
		assertEquals(View.GONE, b.findViewById(R.id.loading_image_view).getVisibility());

		((EditText) b.findViewById(R.id.search_edit)).setText("没有这家店");
		b.findViewById(R.id.search_btn).performClick();
		// A name with no match shows the retry layout and hides the list.
		TestServer.await(() -> b.findViewById(R.id.load_layout).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, b.findViewById(R.id.lv_search).getVisibility());
	}

	@Test
	public void shopDetailShowsTheShopBannerAndHotBooks() throws Exception {
		Intent intent = new Intent().putExtra("StoreId", "1");
		StoreDetailActivity a = Robolectric.buildActivity(StoreDetailActivity.class, intent).setup().get();
		TextView name = a.findViewById(R.id.bookstore_top_bookname);
		// The shop name is filled only once the detail reply arrives, so the later checks wait on
		// it.
		TestServer.await(() -> "新华书店".equals(name.getText().toString()));
		assertEquals(View.VISIBLE, a.findViewById(R.id.ly_all).getVisibility());
		assertTrue(((TextView) a.findViewById(R.id.bookstore_top_book_detail)).getText().length() > 0);
		// The counts match the list sizes that BookListTest sees: 14 books in all, 3 new and 4
		// discounted.
		assertEquals("14", text(a, R.id.all_book_count_tv));
		assertEquals("3", text(a, R.id.new_book_count_tv));
		assertEquals("4", text(a, R.id.sale_book_count_tv));
		ImageView logo = a.findViewById(R.id.store_detail_cover);
		// The logo loads apart from the text fields, so it gets its own wait.
		TestServer.await(() -> logo.getDrawable() != null);

		// two banner books, one dot each; the dot follows the page
		ViewPager pager = a.findViewById(R.id.pager_hot_book);
		ViewGroup dots = a.findViewById(R.id.llyt_dot);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(2, dots.getChildCount());
		// Exactly one dot is enabled, and it follows the current page.
		assertTrue(dots.getChildAt(0).isEnabled() && !dots.getChildAt(1).isEnabled());
		pager.setCurrentItem(1);
		TestServer.await(() -> dots.getChildAt(1).isEnabled() && !dots.getChildAt(0).isEnabled());
		pager.getChildAt(0).performClick();
		Intent banner = shadowOf(a).getNextStartedActivity();
		assertEquals(BookDetailActivity.class.getName(), banner.getComponent().getClassName());
		// A ViewPager's child order need not match page order, so child 0 may be either banner
		// book. Both ids are accepted.
		assertTrue(banner.getIntExtra("bookId", 0) == 101 || banner.getIntExtra("bookId", 0) == 102);

		// hot books, each opening its own book
		GridView hot = a.findViewById(R.id.book_store_detail_gridview);
		assertEquals(6, hot.getAdapter().getCount());
		BookModel third = (BookModel) hot.getAdapter().getItem(2);
		// All 6 cells must be laid out before child 2 is read, since the adapter count alone does
		// not mean the views exist.
		TestServer.await(() -> hot.getChildCount() == 6);
		assertTrue(shows(hot.getChildAt(2), third.getBookName()));
		hot.performItemClick(hot.getChildAt(2), 2, 2);
		Intent book = shadowOf(a).getNextStartedActivity();
		assertEquals(third.getID(), book.getIntExtra("bookId", 0));
		assertEquals("1", book.getStringExtra("adShopId"));

		// the shop's own page: name, logo and description
		a.findViewById(R.id.store_detail_rl).performClick();
		Intent about = shadowOf(a).getNextStartedActivity();
		// The description page is built from the intent the detail screen started, so it shows
		// whatever that intent carries.
		StoreDetailRecommandActivity r = Robolectric.buildActivity(StoreDetailRecommandActivity.class, about).setup().get();
		assertEquals("新华书店", text(r, R.id.tv_store_name));
		// The description text must be the same on both screens.
		assertEquals(text(a, R.id.bookstore_top_book_detail), text(r, R.id.tv_store_descpriton));
		ImageView rlogo = r.findViewById(R.id.iv_store);
		TestServer.await(() -> rlogo.getDrawable() != null);
	}

	static String text(Activity a, int id) {
		// The id must name a TextView, or the cast throws.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String toast() {
		// This reads the newest toast's toast_txt view, so it assumes a toast using the app's
		// custom layout has been shown.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_txt)).getText().toString();
	}

	/** The grid's loading row (the cell tagged with its footer view) is laid out with no height. */
	public static boolean loadingRowGone(GridView grid) {
		for (int i = 0; i < grid.getChildCount(); i++) {
			if (grid.getChildAt(i).getTag() instanceof FootLoadingView) return grid.getChildAt(i).getHeight() == 0;
		}
		return false;
	}

	/** The text is on screen somewhere inside v. */
	static boolean shows(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v.isShown();
		}
		// The instanceof test in the loop condition ends the loop right away for views that are
		// not groups.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
		}
		return false;
	}
}
