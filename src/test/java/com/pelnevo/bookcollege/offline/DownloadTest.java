/*
 * Tests the offline download path. ServiceManager tasks fetch a book URL into
 * StorageUtils.FILE_ROOT, and DownloadDB rows hold each download's status, with 1 downloading, 2
 * paused and 3 done as the tests use them. Outcomes are seen as RECEIVER_ACTION broadcasts told
 * apart by their "type" extra: 0 progress, 1 finish, 3 delete and 6 error. Type 5 is sent once for
 * a task that is accepted. Before each test both singletons are cleared by reflection and a fresh
 * user is made, so the manager restores only that user's rows.
 */
package com.pelnevo.bookcollege.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import com.pelnevo.bookcollege.TestServer;
import com.pelnevo.bookcollege.database.DownloadDB;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	private Application app;
	private DownloadDB db;
	private int uid;
	private ServiceManager manager;

	@BeforeClass
	public static void server() {
		TestServer.start();
	}

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Clearing the singleton makes getInstance build a DownloadDB against this test's
		// application.
		ReflectionHelpers.setStaticField(DownloadDB.class, "instance", null);
		app = RuntimeEnvironment.getApplication();
		// nanoTime in the name gives every test a new user, whose uid is returned as a string.
		uid = Integer.parseInt(TestServer.newUser("dl" + System.nanoTime()));
		db = DownloadDB.getInstance(app);
		restart();
	}

	/** The book's download URL from GetBookDetail, its row in DownloadDB as the detail screen makes it, no old file. */
	private String book(int bookId, String key, int status) throws Exception {
		// The URL comes from the detail data under key: "FilePath" for the full book,
		// "ProbationFilePath" for the trial.
		JSONObject d = TestServer.post("GetBookDetail", "uid", uid + "", "bookId", bookId + "").getJSONObject("data");
		String url = d.getString(key);
		// The seventh argument is 1 for the full book and 0 for the trial, the eighth is the URL
		// and the tenth the starting status.
		db.insert(uid, bookId, d.getString("BookName"), d.getString("ShopName"), d.getString("Another"),
				d.getString("FrontImage"), key.equals("FilePath") ? 1 : 0, url, 0, status, 0);
		// Removes any file left by an earlier run, so length checks and resumes start from
		// nothing.
		file(url).delete();
		return url;
	}

	static File file(String url) {
		// The local path is FILE_ROOT plus the file name NetworkUtils takes from the URL.
		return new File(StorageUtils.FILE_ROOT + NetworkUtils.getFileNameFromUrl(url));
	}

	static byte[] served(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	/** Waits on the download thread without running the main looper, so no callback has been handled yet. */
	private static void waitForBytes(String url, long n) throws Exception {
		// Polls every 5 ms and fails the test once 15 seconds pass before the file reaches n
		// bytes.
		for (long end = System.currentTimeMillis() + 15000; file(url).length() < n;) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
	}

	private List<Intent> sent(String url, int type) {
		List<Intent> list = new ArrayList<Intent>();
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			// An intent with no "type" extra yields -1, which never equals a type asked for.
			if (DownloadConstants.RECEIVER_ACTION.equals(i.getAction()) && url.equals(i.getStringExtra("url"))
					&& i.getIntExtra("type", -1) == type) {
				list.add(i);
			}
		}
		return list;
	}

	@Test
	public void downloadsTrialIntoFileRootAndMarksItDone() throws Exception {
		String url = book(101, "ProbationFilePath", 1);
		manager.addTask(url);
		// The row turns to 3 once the download has been handled as complete.
		TestServer.await(() -> db.getStatus(url) == 3);

		assertArrayEquals(served(url), Files.readAllBytes(file(url).toPath()));
		assertEquals(1, sent(url, 5).size());
		List<Intent> progress = sent(url, 0);
		// The last progress broadcast of a finished download carries "100".
		assertEquals("100", progress.get(progress.size() - 1).getStringExtra("process_progress"));
		assertEquals(1, sent(url, 1).size());
		assertEquals(3, db.getDownloadModels(uid).get(0).getDownloadStatus());
	}

	@Test
	public void pauseStopsTheTaskAndContinueCompletesTheSameFile() throws Exception {
		String url = book(102, "FilePath", 1);
		manager.addTask(url);
		// Waiting for the first byte makes the pause land while the task is transferring.
		waitForBytes(url, 1);
		manager.pauseTask(url);
		// The test writes the row's status itself right after each pause and continue call: 2 for
		// paused, 1 for downloading.
		db.updateStatusByUid(uid, 2, url);
		// The sleep lets the download thread run on, and idle then delivers any queued main-looper
		// work. No finish broadcast afterwards means the paused task stopped.
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(sent(url, 1).isEmpty());
		assertEquals(2, db.getStatus(url));

		manager.continueTask(url);
		db.updateStatusByUid(uid, 1, url);
		TestServer.await(() -> db.getStatus(url) == 3);
		assertArrayEquals(served(url), Files.readAllBytes(file(url).toPath()));
		assertEquals(1, sent(url, 1).size());
	}

	@Test
	public void continueAfterTheLastByteArrivedFinishesTheBook() throws Exception {
		String url = book(106, "FilePath", 1);
		byte[] full = served(url);
		manager.addTask(url);
		// paused when the file is whole but its finish has not been handled yet
		waitForBytes(url, full.length);
		manager.pauseTask(url);
		db.updateStatusByUid(uid, 2, url);
		manager.continueTask(url);
		db.updateStatusByUid(uid, 1, url);
		TestServer.await(() -> db.getStatus(url) == 3);
		assertArrayEquals(full, Files.readAllBytes(file(url).toPath()));
		// Continuing a file that is already whole ends at status 3 with no error broadcast of type
		// 6.
		assertTrue(sent(url, 6).isEmpty());
	}

	@Test
	public void restoresUnfinishedDownloadsAtStartAndResumesThePartialFile() throws Exception {
		String paused = book(104, "FilePath", 2);
		byte[] full = served(paused);
		// The first 100000 bytes stand in for a partial file, while the row was inserted as paused
		// (2).
		try (FileOutputStream out = new FileOutputStream(file(paused))) {
			out.write(full, 0, 100000);
		}
		// the app starts again: the manager restores the rows of the logged-in user; a paused one waits
		restart();
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		// After the restart and a wait, the paused row has not grown: restored paused tasks do not
		// start on their own.
		assertEquals(100000, file(paused).length());

		manager.continueTask(paused);
		db.updateStatusByUid(uid, 1, paused);
		TestServer.await(() -> db.getStatus(paused) == 3);
		assertArrayEquals(full, Files.readAllBytes(file(paused).toPath()));
		// it went on from the partial file (Range), not from the start
		int first = Integer.parseInt(sent(paused, 0).get(0).getStringExtra("process_progress"));
		// Integer division gives the floor: for a 400000-byte file, 100000 * 100 / 400000 = 25. A
		// first progress of at least 25 shows the Range request went on from the partial file.
		assertTrue("first progress " + first, first >= 100000 * 100 / full.length);

		// a row still downloading is queued again at start
		String queued = book(103, "ProbationFilePath", 1);
		restart();
		TestServer.await(() -> db.getStatus(queued) == 3);
		assertArrayEquals(served(queued), Files.readAllBytes(file(queued).toPath()));
	}

	private void restart() {
		// Clearing the singleton makes getInstance build a new manager, which restores the user's
		// rows as it does at app start.
		ReflectionHelpers.setStaticField(ServiceManager.class, "instance", null);
		manager = ServiceManager.getInstance(app);
	}

	@Test
	public void deleteStopsTheTaskAndRemovesTheFile() throws Exception {
		String url = book(105, "FilePath", 1);
		manager.addTask(url);
		waitForBytes(url, 1);
		manager.deleteTask(url);
		TestServer.await(() -> !file(url).exists());
		// The wait and idle deliver any late broadcasts, so the counts below see everything the
		// deleted task sent.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(file(url).exists());
		assertEquals(1, sent(url, 3).size());
		assertTrue(sent(url, 1).isEmpty());
	}

	@Test
	public void failuresAreBroadcastAndLeaveTheRow() throws Exception {
		// A /files/ URL for which the server has no file.
		String missing = TestServer.start().replace("/zh-CN/Mobile/Mobile/", "") + "/files/nobook.zip";
		db.insert(uid, 999, "无", "无", "无", "", 1, missing, 0, 1, 0);
		manager.addTask(missing);
		TestServer.await(() -> !sent(missing, 6).isEmpty());
		// The error carries StatusCode.ERROR_URL, the row stays at 1, and no file is left behind.
		assertEquals(StatusCode.ERROR_URL, sent(missing, 6).get(0).getStringExtra("error_info"));
		assertEquals(1, db.getStatus(missing));
		assertFalse(file(missing).exists());

		// no storage: refused at once
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		String url = book(101, "FilePath", 1);
		manager.addTask(url);
		assertEquals("sderror", sent(url, 6).get(0).getStringExtra("error_info"));
		// A refused task gets no type 5 broadcast.
		assertTrue(sent(url, 5).isEmpty());
	}
}
