/*
 * Robolectric tests cover BookShelfActivity against rows in DownloadDB and book files under
 * StorageUtils.FILE_ROOT. setUp gives each test a fresh user and new DownloadDB and ServiceManager
 * singletons. book then inserts a row as the detail screen would and writes the book's file, whole
 * or cut short. The status values follow the labels asserted here: 0 not downloaded, 1
 * downloading, 2 paused, 3 downloaded. Grid items and last-read pages are looked up by their tag,
 * which is the book's URL. Clicking an item continues, pauses or opens the book depending on its
 * status, and opening it also adds the book to the last-read pager.
 */
package com.pelnevo.bookcollege.activity.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import com.pelnevo.bookcollege.R;
import com.pelnevo.bookcollege.TestServer;
import com.pelnevo.bookcollege.adapter.BookShelfAdapter;
import com.pelnevo.bookcollege.config.BroadcastReceiverAction;
import com.pelnevo.bookcollege.sp.UserSP;
import com.pelnevo.bookcollege.database.DownloadDB;
import com.pelnevo.bookcollege.dreambook.DreambookActivity;
import com.pelnevo.bookcollege.offline.NetworkUtils;
import com.pelnevo.bookcollege.offline.ServiceManager;
import com.pelnevo.bookcollege.offline.StorageUtils;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import kr.co.welrirex.playercore.MTopLayout;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BookShelfTest {
	private Application app;
	private DownloadDB db;
	/**
	 * Parsed to an int because DownloadDB takes and filters rows by an int user id.
	 */
	private int uid;

	@BeforeClass
	public static void server() {
		TestServer.start();
	}

	@Before
	public void setUp() throws Exception {
		// Mounted storage is needed for the app's file paths under FILE_ROOT to be used.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Clearing the static instances makes each test open them against its own application
		// instead of one kept from an earlier test.
		ReflectionHelpers.setStaticField(DownloadDB.class, "instance", null);
		ReflectionHelpers.setStaticField(ServiceManager.class, "instance", null);
		app = RuntimeEnvironment.getApplication();
		// The nanoTime suffix keeps each user name new, so no rows or server data carry over
		// between tests.
		uid = Integer.parseInt(TestServer.newUser("shelf" + System.nanoTime()));
		db = DownloadDB.getInstance(app);
	}

	/** A row as the book detail screen stores it, with the first `bytes` of its file on disk (-1: the whole file). */
	private String book(int bookId, String key, int status, int progress, int bytes) throws Exception {
		// key picks the trial URL ("ProbationFilePath") or the full one ("FilePath"), and the
		// row's flag is 1 only for the full book.
		JSONObject d = TestServer.post("GetBookDetail", "uid", uid + "", "bookId", bookId + "").getJSONObject("data");
		String url = d.getString(key);
		db.insert(uid, bookId, d.getString("BookName"), d.getString("ShopName"), d.getString("Another"),
				d.getString("FrontImage"), key.equals("FilePath") ? 1 : 0, url, progress, status, 0);
		byte[] data;
		try (InputStream in = new URL(url).openStream()) {
			data = in.readAllBytes();
		}
		new File(StorageUtils.FILE_ROOT).mkdirs();
		try (FileOutputStream out = new FileOutputStream(file(url))) {
			// bytes limits what is written: -1 writes all of it, 0 an empty file, and 100000 the
			// first 100000 bytes, as used for a paused 38% book.
			out.write(data, 0, bytes < 0 ? data.length : bytes);
		}
		// The URL is returned because it is also the tag of the book's grid item and pager page.
		return url;
	}

	private static File file(String url) {
		// Builds the path from FILE_ROOT and the name NetworkUtils derives from the URL, the same
		// name the app deletes or opens.
		return new File(StorageUtils.FILE_ROOT + NetworkUtils.getFileNameFromUrl(url));
	}

	private static String text(View item, int id) {
		return ((TextView) item.findViewById(id)).getText().toString();
	}

	private static String ring(View item) {
		// Reads the progress view's field named "text" by reflection, giving labels such as "38%".
		return ReflectionHelpers.getField(item.findViewById(R.id.progress_ebook_download), "text");
	}

	@Test
	public void listsBooksContinuesADownloadAndOpensABookInTheReader() throws Exception {
		String trial = book(101, "ProbationFilePath", 3, 100, -1);
		// Book 102 is paused at 38% with only part of its file present, so it still has a download
		// to continue.
		String full = book(102, "FilePath", 2, 38, 100000);
		BookShelfActivity shelf = Robolectric.buildActivity(BookShelfActivity.class).setup().get();
		GridView grid = (GridView) shelf.findViewById(R.id.grid_shelf);
		assertEquals(2, grid.getAdapter().getCount());
		View done = grid.findViewWithTag(trial), paused = grid.findViewWithTag(full);
		assertEquals("已下载", text(done, R.id.tv_collect_book_download));
		assertEquals(View.GONE, done.findViewById(R.id.rlyt_ebook_mask).getVisibility());
		assertEquals("已暂停", text(paused, R.id.tv_collect_book_download));
		assertEquals(View.VISIBLE, paused.findViewById(R.id.rlyt_ebook_mask).getVisibility());
		assertEquals("38%", ring(paused));
		// No book has been read yet, so the last-read area shows its no-data image.
		assertEquals(View.VISIBLE, shelf.findViewById(R.id.iv_last_nodata).getVisibility());

		// continue: the download goes on, the ring follows it and the book ends downloaded
		grid.performItemClick(paused, 1, 1);
		// The click marks the row downloading at once; the download then runs until the row
		// reaches status 3.
		assertEquals(1, db.getStatus(full));
		TestServer.await(() -> db.getStatus(full) == 3);
		View item = grid.findViewWithTag(full);
		assertEquals("100%", ring(item));
		assertEquals("已下载", text(item, R.id.tv_collect_book_download));
		assertEquals(View.GONE, item.findViewById(R.id.rlyt_ebook_mask).getVisibility());

		// a downloaded book opens in the reader and becomes the last read
		grid.performItemClick(grid.findViewWithTag(trial), 0, 0);
		Intent reader = shadowOf(shelf).getNextStartedActivity();
		assertEquals(DreambookActivity.class.getName(), reader.getComponent().getClassName());
		assertEquals(file(trial).getAbsolutePath(), reader.getStringExtra("path"));
		// pathTemp is the path with ".zip" replaced by "/temp", so a file ending in "x.zip" maps
		// to the folder "x/temp".
		assertEquals(file(trial).getAbsolutePath().replace(".zip", "/temp"), reader.getStringExtra("pathTemp"));
		Robolectric.buildActivity(DreambookActivity.class, reader).setup();
		// The reader sets MTopLayout's content folder asynchronously after setup, so the test
		// polls for it.
		TestServer.await(() -> MTopLayout.getContentDir() != null);
		assertEquals(reader.getStringExtra("pathTemp"), MTopLayout.getContentDir());
		// The folder is static, so it is reset for tests that run later in the same process.
		MTopLayout.setContentDir(null);
		ViewPager pager = (ViewPager) shelf.findViewById(R.id.pager_last);
		assertEquals(View.VISIBLE, pager.getVisibility());
		assertEquals(View.GONE, shelf.findViewById(R.id.iv_last_nodata).getVisibility());
		assertEquals(1, pager.getAdapter().getCount());
		// Opening the book made it the only last-read page, showing the stored book's name.
		assertEquals(db.getDownloadModels(uid).get(0).getBookName(), text(pager.getChildAt(0), R.id.tv_last_book));
	}

	@Test
	public void emptyShelfSendsGoToStoreAndShowsANewDownload() throws Exception {
		BookShelfActivity shelf = Robolectric.buildActivity(BookShelfActivity.class).setup().get();
		assertEquals(View.VISIBLE, shelf.findViewById(R.id.load_layout).getVisibility());
		shelf.findViewById(R.id.bookcase_go).performClick();
		// The last broadcast sent is the one from the go-to-store button.
		Intent sent = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals("com.pelnevo.bookcollege.gostore", sent.getAction());

		// a download started on the book detail screen appears on the shelf
		String url = book(107, "ProbationFilePath", 1, 0, 0);
		app.sendBroadcast(new Intent(BroadcastReceiverAction.ACTION_DOWNLOAD));
		GridView grid = (GridView) shelf.findViewById(R.id.grid_shelf);
		TestServer.await(() -> grid.findViewWithTag(url) != null);
		assertEquals(View.GONE, shelf.findViewById(R.id.load_layout).getVisibility());
	}

	@Test
	public void editModeDeletesABookWithItsFile() throws Exception {
		String a = book(103, "FilePath", 3, 100, -1);
		String b = book(104, "ProbationFilePath", 3, 100, -1);
		BookShelfActivity shelf = Robolectric.buildActivity(BookShelfActivity.class).setup().get();
		GridView grid = (GridView) shelf.findViewById(R.id.grid_shelf);
		View first = grid.findViewWithTag(a);
		assertEquals(View.GONE, first.findViewById(R.id.imgBtn_delete).getVisibility());
		// The listener is called directly to enter edit mode, which shows the top button and each
		// item's delete button.
		grid.getOnItemLongClickListener().onItemLongClick(grid, first, 0, 0);
		TestServer.await(() -> true);
		assertEquals(View.VISIBLE, shelf.findViewById(R.id.top_right).getVisibility());
		// The item view is looked up again because the grid may have redrawn its items after the
		// mode change.
		first = grid.findViewWithTag(a);
		assertEquals(View.VISIBLE, first.findViewById(R.id.imgBtn_delete).getVisibility());

		// cancel in the dialog keeps the book
		first.findViewById(R.id.imgBtn_delete).performClick();
		// The right button cancels, so both rows remain.
		ShadowDialog.getLatestDialog().findViewById(R.id.right_button).performClick();
		assertEquals(2, db.getDownloadModels(uid).size());

		first.findViewById(R.id.imgBtn_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.left_button).performClick();
		TestServer.await(() -> grid.getAdapter().getCount() == 1);
		assertEquals(1, db.getDownloadModels(uid).size());
		assertEquals(b, db.getDownloadModels(uid).get(0).getUrl());
		// Only the deleted book's file is removed, and the shelf stays in edit mode afterwards.
		assertFalse(file(a).exists());
		assertTrue(file(b).exists());
		assertNull(grid.findViewWithTag(a));
		assertEquals(View.VISIBLE, shelf.findViewById(R.id.top_right).getVisibility());

		// the top button leaves edit mode
		shelf.findViewById(R.id.top_right).performClick();
		TestServer.await(() -> true);
		assertEquals(View.GONE, grid.findViewWithTag(b).findViewById(R.id.imgBtn_delete).getVisibility());
	}

	@Test
	public void anAdapterGivenNoUidDeletesTheRowOfTheStoredUser() throws Exception {
		String url = book(108, "FilePath", 3, 100, -1);
		BookShelfActivity shelf = Robolectric.buildActivity(BookShelfActivity.class).setup().get();
		// The adapter gets an empty uid argument, and the delete still removes the row of the user
		// stored in UserSP.
		BookShelfAdapter adapter = new BookShelfAdapter(shelf, db.getDownloadModels(uid), true, new Handler(), "");
		// A null parent is enough for getView to build the row whose delete button is pressed.
		adapter.getView(0, null, null).findViewById(R.id.imgBtn_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.left_button).performClick();
		assertTrue(db.getDownloadModels(uid).isEmpty());
		assertFalse(file(url).exists());
	}

	@Test
	public void lastReadPagerShowsTheReadBooksWithDotsAndOpensThem() throws Exception {
		String a = book(103, "FilePath", 3, 100, -1);
		String b = book(104, "ProbationFilePath", 3, 100, -1);
		BookShelfActivity shelf = Robolectric.buildActivity(BookShelfActivity.class).setup().get();
		GridView grid = (GridView) shelf.findViewById(R.id.grid_shelf);
		grid.performItemClick(grid.findViewWithTag(a), 0, 0);
		// Opening two downloaded books fills two last-read pages.
		grid.performItemClick(grid.findViewWithTag(b), 1, 1);
		ViewPager pager = (ViewPager) shelf.findViewById(R.id.pager_last);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(View.VISIBLE, shelf.findViewById(R.id.llyt_dot).getVisibility());
		assertTrue(shelf.findViewById(R.id.dot1).isEnabled());
		// The dots mark the current page: with two pages dot1 is enabled, dot2 disabled and dot3
		// hidden, and moving to page 1 swaps the first two.
		assertFalse(shelf.findViewById(R.id.dot2).isEnabled());
		assertEquals(View.GONE, shelf.findViewById(R.id.dot3).getVisibility());
		pager.setCurrentItem(1);
		assertFalse(shelf.findViewById(R.id.dot1).isEnabled());
		assertTrue(shelf.findViewById(R.id.dot2).isEnabled());

		View page = pager.findViewWithTag(a);
		assertEquals("来自：" + db.getDownloadModels(uid).get(0).getBookFrom(), text(page, R.id.tv_last_from));
		// The read time has the form yyyy-MM-dd HH:mm, for example "2000-01-02 03:04".
		assertTrue(text(page, R.id.tv_last_time).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
		// Clears the intents started by the grid clicks so the next one comes from the page click.
		shadowOf(shelf).clearNextStartedActivities();
		page.performClick();
		assertEquals(file(a).getAbsolutePath(), shadowOf(shelf).getNextStartedActivity().getStringExtra("path"));
	}

	@Test
	public void startsPausesAndContinuesADownloadFromTheShelf() throws Exception {
		String url = book(105, "FilePath", 0, 0, 0);
		BookShelfActivity shelf = Robolectric.buildActivity(BookShelfActivity.class).setup().get();
		GridView grid = (GridView) shelf.findViewById(R.id.grid_shelf);
		assertEquals("未下载", text(grid.findViewWithTag(url), R.id.tv_collect_book_download));

		// the main looper stays still until the pause, so the download can't finish before it
		grid.performItemClick(null, 0, 0);
		assertEquals(1, db.getStatus(url));
		assertEquals("下载中", text(grid.getAdapter().getView(0, null, grid), R.id.tv_collect_book_download));
		// Polls for up to 15 seconds until the first bytes land, so the pause comes in the middle
		// of the download.
		for (long end = System.currentTimeMillis() + 15000; file(url).length() == 0;) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
		grid.performItemClick(null, 0, 0);
		// The pause is given time to reach the download thread before the status is read.
		Thread.sleep(1500);
		TestServer.await(() -> true);
		assertEquals(2, db.getStatus(url));
		assertEquals("已暂停", text(grid.findViewWithTag(url), R.id.tv_collect_book_download));

		// A third click continues from paused and runs until status 3.
		grid.performItemClick(null, 0, 0);
		TestServer.await(() -> db.getStatus(url) == 3);
		assertEquals("已下载", text(grid.findViewWithTag(url), R.id.tv_collect_book_download));
	}

	@Test
	public void logoutEmptiesTheShelfAndLoginFillsItAgain() throws Exception {
		String url = book(106, "FilePath", 3, 100, -1);
		BookShelfActivity shelf = Robolectric.buildActivity(BookShelfActivity.class).setup().get();
		GridView grid = (GridView) shelf.findViewById(R.id.grid_shelf);
		grid.performItemClick(grid.findViewWithTag(url), 0, 0);

		// Clears the stored user before "exit", as settings logout does, so the shelf reloads with
		// no rows.
		new UserSP(app).setUserID("");
		app.sendBroadcast(new Intent(BroadcastReceiverAction.ACTION_UPDATE_USERUI).putExtra("type", "exit"));
		TestServer.await(() -> true);
		assertEquals(0, grid.getAdapter().getCount());
		assertEquals(View.VISIBLE, shelf.findViewById(R.id.load_layout).getVisibility());
		assertEquals(View.VISIBLE, shelf.findViewById(R.id.iv_last_nodata).getVisibility());

		// Restoring the id and sending "login" makes the shelf reload the user's book and
		// last-read page.
		new UserSP(app).setUserID(uid + "");
		app.sendBroadcast(new Intent(BroadcastReceiverAction.ACTION_UPDATE_USERUI).putExtra("type", "login"));
		TestServer.await(() -> grid.getAdapter().getCount() == 1);
		assertEquals(1, ((ViewPager) shelf.findViewById(R.id.pager_last)).getAdapter().getCount());
	}
}
