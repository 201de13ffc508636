/*
 * These Robolectric tests cover the favourites grid: paging, edit-mode removal, opening a book,
 * back-press handling and recovery from failed loads. Each test makes a fresh server user,
 * collects books by posting CollectionBook, and then opens CollectActivity. The uid field set in
 * open() or in the test is what serverFavourites later queries, so it must be assigned before that
 * call. One test changes the static ServerAction.UserCollection and CollectionPageSize, and
 * restores both in finally.
 */
package com.pelnevo.bookcollege.user;

import static com.pelnevo.bookcollege.store.StoreTest.loadingRowGone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import com.pelnevo.bookcollege.R;
import com.pelnevo.bookcollege.TestServer;
import com.pelnevo.bookcollege.activity.store.BookDetailActivity;
import com.pelnevo.bookcollege.activity.user.CollectActivity;
import com.pelnevo.bookcollege.communication.ServerAction;
import java.util.Arrays;
import org.json.JSONArray;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CollectTest {

	/**
	 * There are 18 ids, collected in this order. Because the list shows the last one collected
	 * first, position 0 holds the final id passed and the last position holds the first.
	 */
	private static final int[] BOOKS = {101, 102, 103, 104, 106, 107, 108, 109, 110, 111, 112, 113, 114, 201, 202, 203, 301, 302};

	@BeforeClass
	public static void server() {
		TestServer.start();
	}

	/**
	 * Set per test and read by serverFavourites.
	 */
	private String uid;

	/** A fresh user who collected these books (the last one first in the list), and the favourites screen opened. */
	private CollectActivity open(String user, int... books) throws Exception {
		uid = TestServer.newUser(user);
		for (int id : books) {
			// Every book is collected under shop "1".
			TestServer.post("CollectionBook", "uid", uid, "bookId", id + "", "adShopId", "1");
		}
		CollectActivity a = Robolectric.buildActivity(CollectActivity.class).setup().get();
		GridView grid = (GridView) a.findViewById(R.id.grid_collect);
		// Callers read grid children right away, so at least one cell has to be laid out, not just
		// the grid visible.
		TestServer.await(() -> grid.getVisibility() == View.VISIBLE && grid.getChildCount() > 0);
		return a;
	}

	private static String name(GridView grid, int i) {
		// An adapter position becomes a child index by subtracting the first visible position.
		// This works only for rows that are on screen.
		return ((TextView) grid.getChildAt(i - grid.getFirstVisiblePosition()).findViewById(R.id.tv_collect_book)).getText().toString();
	}

	private JSONArray serverFavourites() throws Exception {
		return TestServer.post("UserCollection", "uid", uid).getJSONArray("dataList");
	}

	@Test
	@Config(qualifiers = "w411dp-h891dp")
	public void pagesInWhenTheFirstPageFits() throws Exception {
		// The first 12 ids are collected, so position 0 is id 113, the last one collected, and
		// position 11 is id 101.
		CollectActivity a = open("collect_pages", Arrays.copyOf(BOOKS, 12));
		GridView grid = (GridView) a.findViewById(R.id.grid_collect);
		assertEquals("封神演义", name(grid, 0));
		// 24 a page are asked for, but 12 or more count as "maybe more": the spinner row waits below the 12 books;
		// nothing to scroll, the next page is asked all the same
		assertEquals(12 + 3, grid.getCount());
		TestServer.await(() -> loadingRowGone(grid));
		// the next page was empty: the spinner row is gone and nothing was doubled
		assertEquals(12 + 3, grid.getCount());
		assertEquals("西游记", name(grid, 11));
	}

	@Test
	public void editModeRemovesBooks() throws Exception {
		CollectActivity a = open("collect_edit", 101, 102);
		GridView grid = (GridView) a.findViewById(R.id.grid_collect);
		TextView edit = (TextView) a.findViewById(R.id.top_right);
		assertEquals("编辑", edit.getText().toString());
		// Delete buttons stay hidden until edit mode is turned on.
		assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.imgBtn_delete).getVisibility());
		edit.performClick();
		TestServer.await(() -> grid.getChildAt(0).findViewById(R.id.imgBtn_delete).getVisibility() == View.VISIBLE);
		assertEquals("完成", edit.getText().toString());
		// in edit mode a tap opens nothing
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		assertNull(shadowOf(a).getNextStartedActivity());

		grid.getChildAt(0).findViewById(R.id.imgBtn_delete).performClick();
		// left_button is tapped to confirm the removal dialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.left_button).performClick();
		// With 102 removed, the book at position 0 is now 101, the first one collected.
		TestServer.await(() -> name(grid, 0).equals("西游记"));
		assertEquals(1, serverFavourites().length());

		// removed meanwhile elsewhere: the server refuses and the screen says so
		TestServer.post("DeleteCollectionBook", "uid", uid, "bookId", "101");
		grid.getChildAt(0).findViewById(R.id.imgBtn_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.left_button).performClick();
		// The error dialog is recognised by its btn_confirm view.
		TestServer.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm) != null);
		assertEquals("移除书籍失败", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message)).getText().toString());
		assertEquals("西游记", name(grid, 0));

		// Collecting 101 again lets the last removal succeed, which empties the list.
		TestServer.post("CollectionBook", "uid", uid, "bookId", "101", "adShopId", "1");
		grid.getChildAt(0).findViewById(R.id.imgBtn_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.left_button).performClick();
		TestServer.await(() -> a.findViewById(R.id.load_layout).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, grid.getVisibility());
		// An emptied list hides the grid, shows the retry layout and leaves edit mode.
		assertEquals("编辑", edit.getText().toString());
		assertEquals(0, serverFavourites().length());
	}

	@Test
	public void aBookOpensItsDetail() throws Exception {
		CollectActivity a = open("collect_detail", 203, 302);
		GridView grid = (GridView) a.findViewById(R.id.grid_collect);
		// With 203 collected before 302, position 1 holds 203.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals(BookDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(203, detail.getIntExtra("bookId", 0));
	}

	@Test
	public void backInEditModeBeforeAnythingLoadedLeavesEditMode() throws Exception {
		// no user stored: nothing is loaded
		CollectActivity a = Robolectric.buildActivity(CollectActivity.class).setup().get();
		TextView edit = (TextView) a.findViewById(R.id.top_right);
		edit.performClick();
		a.onBackPressed();
		// In edit mode, back only leaves edit mode. The label returns and the activity does not
		// finish.
		assertEquals("编辑", edit.getText().toString());
		assertFalse(a.isFinishing());
	}

	@Test
	@Config(qualifiers = "w411dp-h891dp")
	public void aRefusedListEndsLoadingAndAFailedPageIsAskedForAgain() throws Exception {
		uid = TestServer.newUser("collect_refused");
		for (int id : BOOKS) {
			TestServer.post("CollectionBook", "uid", uid, "bookId", id + "", "adShopId", "1");
		}
		String url = ServerAction.UserCollection;
		int size = ServerAction.CollectionPageSize;
		try {
			// The shop-detail call refuses a collection request, so the first load ends on the
			// retry layout.
			ServerAction.UserCollection = ServerAction.GetShopDetail;
			CollectActivity a = Robolectric.buildActivity(CollectActivity.class).setup().get();
			TestServer.await(() -> a.findViewById(R.id.load_layout).getVisibility() == View.VISIBLE);
			assertEquals(View.GONE, a.findViewById(R.id.loading_image_view).getVisibility());

			// pages of 12: the first fits the screen, so the second is asked for at once; it fails a while
			ServerAction.CollectionPageSize = 12;
			ServerAction.UserCollection = url;
			a.findViewById(R.id.image_to_load).performClick();
			// The URL is swapped only after the retry tap, so page one is loaded from the real
			// address. The automatic page-two request goes to a path that fails.
			ServerAction.UserCollection = ServerAction.host + "/Gone";
			GridView grid = (GridView) a.findViewById(R.id.grid_collect);
			// 12 + 3 is page one plus the 3 cells of the spinner row.
			TestServer.await(() -> grid.getCount() == 12 + 3);
			long t = System.currentTimeMillis() + 300;
			// The broken URL is left in place for about 300 ms, so page two fails at least once
			// before the real address returns.
			TestServer.await(() -> System.currentTimeMillis() > t);
			ServerAction.UserCollection = url;
			// the second page, not the one after it
			TestServer.await(() -> grid.getCount() == BOOKS.length + 3);
			// The last position holds 101, the first book collected, so nothing was skipped or
			// doubled.
			assertEquals("西游记", name(grid, BOOKS.length - 1));
		} finally {
			ServerAction.UserCollection = url;
			ServerAction.CollectionPageSize = size;
		}
	}
}
