/*
 * These Robolectric tests drive a shop's book list and its in-shop book search against the local
 * TestServer, which is started once per class. Each test builds an activity from an intent, waits
 * on visible state with TestServer.await, and reads private fields such as "adapter" and
 * "loadingFlag" through ReflectionHelpers. Some tests point the static ServerAction.GetBookList at
 * another server call to force a reply other than 1 or an HTTP 404. They put the saved URL back in
 * a finally block, because the field is shared by every test that runs afterwards. The helpers
 * loadingRowGone, shows and toast come from StoreTest.
 */
package com.pelnevo.bookcollege.store;

import static com.pelnevo.bookcollege.store.StoreTest.loadingRowGone;
import static com.pelnevo.bookcollege.store.StoreTest.shows;
import static com.pelnevo.bookcollege.store.StoreTest.toast;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import com.pelnevo.bookcollege.R;
import com.pelnevo.bookcollege.TestServer;
import com.pelnevo.bookcollege.activity.store.BookActivity;
import com.pelnevo.bookcollege.activity.store.BookDetailActivity;
import com.pelnevo.bookcollege.activity.store.SearchBookActivity;
import com.pelnevo.bookcollege.adapter.HotBookAdapter;
import com.pelnevo.bookcollege.communication.ServerAction;
import com.pelnevo.bookcollege.model.BookModel;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BookListTest {

	@BeforeClass
	public static void server() {
		// Tests later call start() again only to get its base URL string for building redirected
		// endpoints.
		TestServer.start();
	}

	/** The intent StoreDetailActivity starts BookActivity with. */
	static Intent list(String title, String selectType) {
		// The tests pass "0" for the full list, which has a sort button, and "1" or "2" for the
		// lists without one. The store id "1" is what later comes back as the detail intent's
		// adShopId.
		return new Intent().putExtra("title", title).putExtra("storeID", "1").putExtra("selectType", selectType).putExtra("StoreName", "新华书店");
	}

	static HotBookAdapter loaded(BookActivity a) throws Exception {
		// The grid turns visible only once the first page has arrived, so the adapter read next
		// already holds rows. getField fails if the activity has no field named "adapter".
		TestServer.await(() -> a.findViewById(R.id.grid_book).getVisibility() == View.VISIBLE);
		return ReflectionHelpers.getField(a, "adapter");
	}

	static String first(HotBookAdapter books) {
		// This assumes the adapter is not empty and that its items are BookModel.
		return ((BookModel) books.getItem(0)).getBookName();
	}

	@Test
	@Config(qualifiers = "w411dp-h1100dp")
	public void allBooksPageInAndSortToggles() throws Exception {
		// On this tall screen, first page of 12 books (the pageSize the hot-order request below
		// uses) fits without scrolling. That is what makes page two load before any scroll.
		BookActivity a = Robolectric.buildActivity(BookActivity.class, list("全部书籍", "0")).setup().get();
		HotBookAdapter books = loaded(a);
		assertEquals("论语", first(books));
		GridView grid = a.findViewById(R.id.grid_book);
		// the first page fits the screen: the next page comes in unscrolled and the loading row goes
		TestServer.await(() -> books.getCount() == 14);
		// The last adapter position is the loading row. Selecting it lays that row out, so
		// loadingRowGone can find it and check that its height is zero.
		grid.setSelection(grid.getAdapter().getCount() - 1);
		TestServer.await(() -> loadingRowGone(grid));
		assertEquals("老残游记", ((BookModel) books.getItem(13)).getBookName());

		// the sort button switches to the hot order and back
		ImageButton sort = a.findViewById(R.id.btn_top_new);
		assertEquals(View.VISIBLE, sort.getVisibility());
		// Page one in hot order is fetched straight from the server, so the expected first title
		// is read rather than hard-coded.
		JSONObject hot = TestServer.post("GetBookList", "shopId", "1", "type", "0", "orderbyType", "1", "pageIndex", "1", "pageSize", "12");
		sort.performClick();
		// Waiting for 14 as well as the new first title makes sure the re-sorted list has been
		// reloaded with both pages, not just the first.
		TestServer.await(() -> books.getCount() == 14 && hot.getJSONArray("dataList").getJSONObject(0).getString("BookName").equals(first(books)));
		// getCreatedFromResId tells which drawable resource the button is now showing.
		assertEquals(R.drawable.btn_sort_nav_hot, shadowOf(sort.getDrawable()).getCreatedFromResId());
		sort.performClick();
		TestServer.await(() -> books.getCount() == 14 && "论语".equals(first(books)));
		assertEquals(R.drawable.btn_sort_nav_new, shadowOf(sort.getDrawable()).getCreatedFromResId());

		// a book opens its detail
		TestServer.await(() -> grid.getChildCount() > 1);
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		Intent open = shadowOf(a).getNextStartedActivity();
		assertEquals(BookDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(((BookModel) books.getItem(1)).getID(), open.getIntExtra("bookId", 0));
		// The shop id comes from the list intent's storeID.
		assertEquals("1", open.getStringExtra("adShopId"));
	}

	@Test
	public void newAndDiscountListsHaveNoSort() throws Exception {
		BookActivity n = Robolectric.buildActivity(BookActivity.class, list("最新书籍", "1")).setup().get();
		// The new-books list holds 3 books and the discount list 4. Both fit in one page, so the
		// count is final once the grid shows.
		assertEquals(3, loaded(n).getCount());
		assertEquals(View.GONE, n.findViewById(R.id.btn_top_new).getVisibility());
		BookActivity d = Robolectric.buildActivity(BookActivity.class, list("优惠书籍", "2")).setup().get();
		HotBookAdapter sale = loaded(d);
		assertEquals(4, sale.getCount());
		for (int i = 0; i < 4; i++) {
			BookModel b = (BookModel) sale.getItem(i);
			// Every discounted book must carry a new price below its old one.
			assertTrue(b.getPriceNew() < b.getPricOld());
		}
	}

	@Test
	public void answerOtherThanOneShowsRetryAndAFailedNextPageIsAskedAgain() throws Exception {
		// GetBookDetail without a bookId answers result 0
		String url = ServerAction.GetBookList;
		// A call that answers with result 0 gives the list screen a well-formed reply that is not
		// a success, unlike the 404 used further down.
		ServerAction.GetBookList = TestServer.start() + "/GetBookDetail";
		try {
			BookActivity a = Robolectric.buildActivity(BookActivity.class, list("全部书籍", "0")).setup().get();
			TestServer.await(() -> a.findViewById(R.id.load_layout).getVisibility() == View.VISIBLE);
			// The retry layout is shown with the spinner hidden, so the screen is not left
			// half-loading.
			assertEquals(View.GONE, a.findViewById(R.id.loading_image_view).getVisibility());
			// The real URL is restored before the retry tap, so that retry loads the actual list.
			ServerAction.GetBookList = url;
			a.findViewById(R.id.load_layout).performClick();
			HotBookAdapter books = loaded(a);
			GridView grid = a.findViewById(R.id.grid_book);

			// page 2 fails; scrolled to the end again, page 2 is asked for again
			ServerAction.GetBookList = TestServer.start() + "/NoSuchCall";
			grid.setSelection(grid.getAdapter().getCount() - 1);
			// Two toasts means the page-two failure has been reported. loadingFlag going false
			// means another scroll to the end may start a new request.
			TestServer.await(() -> ShadowToast.shownToastCount() == 2 && !(Boolean) ReflectionHelpers.getField(a, "loadingFlag"));
			ServerAction.GetBookList = url;
			grid.setSelection(grid.getAdapter().getCount() - 1);
			TestServer.await(() -> books.getCount() > 12);
			// 14 books with the last book at index 13 shows that page two was asked for again, and
			// not skipped for page three.
			assertEquals(14, books.getCount());
			assertEquals("老残游记", ((BookModel) books.getItem(13)).getBookName());
		} finally {
			ServerAction.GetBookList = url;
		}
	}

	@Test
	public void bookSearchAnsweredOtherThanOneAfterAMatchShowsTheFailure() throws Exception {
		Intent intent = new Intent().putExtra("shopId", "1").putExtra("StoreName", "新华书店");
		SearchBookActivity s = Robolectric.buildActivity(SearchBookActivity.class, intent).setup().get();
		ListView list = s.findViewById(R.id.lv_search);
		((EditText) s.findViewById(R.id.search_edit)).setText("记");
		s.findViewById(R.id.search_btn).performClick();
		// The first search for this text matches 3 books. A later failure therefore has to clear a
		// list that is already filled.
		TestServer.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		String url = ServerAction.GetBookList;
		ServerAction.GetBookList = TestServer.start() + "/GetBookDetail";
		try {
			s.findViewById(R.id.search_btn).performClick();
			// The spinner hiding is the sign that the redirected second search has finished.
			TestServer.await(() -> s.findViewById(R.id.loading_image_view).getVisibility() == View.GONE);
		} finally {
			ServerAction.GetBookList = url;
		}
		assertEquals(View.VISIBLE, s.findViewById(R.id.load_layout).getVisibility());
		assertEquals(View.GONE, list.getVisibility());
		assertEquals("获取数据失败,点击搜索按钮重试", toast());
	}

	@Test
	public void bookSearchWithinTheShop() throws Exception {
		BookActivity a = Robolectric.buildActivity(BookActivity.class, list("全部书籍", "0")).setup().get();
		loaded(a);
		a.findViewById(R.id.btn_top_search).performClick();
		Intent intent = shadowOf(a).getNextStartedActivity();
		// The search screen is built from the exact intent BookActivity started, so it gets
		// whatever shop extras that screen passed on.
		SearchBookActivity s = Robolectric.buildActivity(SearchBookActivity.class, intent).setup().get();
		EditText edit = s.findViewById(R.id.search_edit);
		ListView list = s.findViewById(R.id.lv_search);

		edit.setText(" ");
		s.findViewById(R.id.search_btn).performClick();
		// A query of only whitespace is refused with a toast, and no request is sent.
		assertEquals("请输入要搜索的书籍名", toast());

		edit.setText("记");
		s.findViewById(R.id.search_btn).performClick();
		TestServer.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		assertTrue(shows(list, "西游记") && shows(list, "史记") && shows(list, "老残游记"));
		// Tapping a match opens its detail with the shop id and closes the search screen, which
		// the isFinishing check confirms.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent open = shadowOf(s).getNextStartedActivity();
		assertEquals(BookDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("1", open.getStringExtra("adShopId"));
		assertTrue(s.isFinishing());

		SearchBookActivity none = Robolectric.buildActivity(SearchBookActivity.class, intent).setup().get();
		((EditText) none.findViewById(R.id.search_edit)).setText("Java");
		none.findViewById(R.id.search_btn).performClick();
		// A query with no matches shows the retry layout and hides the result list.
		TestServer.await(() -> none.findViewById(R.id.load_layout).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, none.findViewById(R.id.lv_search).getVisibility());
	}
}
