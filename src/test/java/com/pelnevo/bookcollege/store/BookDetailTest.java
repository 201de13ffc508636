/*
 * Robolectric tests of BookDetailActivity against TestServer. They cover showing a book, login
 * prompts, collecting and the cart, paying, full and trial downloads with pause and resume,
 * reading through DreambookActivity, commenting, free-book rules and sharing. open() returns only
 * after the detail layout is visible, so every test starts from a loaded screen. Before each test
 * storage is mounted and the DownloadDB singleton is cleared. Each test makes its own user, so its
 * orders, cart and collection start empty. text, shows and toast come from StoreTest.
 */
package com.pelnevo.bookcollege.store;

import static com.pelnevo.bookcollege.store.StoreTest.shows;
import static com.pelnevo.bookcollege.store.StoreTest.text;
import static com.pelnevo.bookcollege.store.StoreTest.toast;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import com.pelnevo.bookcollege.communication.ServerAction;
import com.pelnevo.bookcollege.offline.StorageUtils;
import kr.co.welrirex.playercore.MTopLayout;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import com.pelnevo.bookcollege.LoginActivity;
import com.pelnevo.bookcollege.R;
import com.pelnevo.bookcollege.TestServer;
import com.pelnevo.bookcollege.activity.pay.PayActivity;
import com.pelnevo.bookcollege.activity.store.BookCommentActivity;
import com.pelnevo.bookcollege.activity.store.BookDetailActivity;
import com.pelnevo.bookcollege.activity.user.UserShoppingCartActivity;
import com.pelnevo.bookcollege.database.DownloadDB;
import com.pelnevo.bookcollege.dreambook.DreambookActivity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class BookDetailTest {

	@BeforeClass
	public static void server() {
		TestServer.start();
	}

	@Before
	public void storage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ReflectionHelpers.setStaticField(DownloadDB.class, "instance", null);
	}

	/** Started as StoreDetailActivity, BookActivity and the searches start it. */
	static BookDetailActivity open(int bookId) throws Exception {
		// The same extras the store, book and search screens pass when they start the detail
		// screen.
		Intent intent = new Intent().putExtra("bookId", bookId).putExtra("adShopId", "1").putExtra("StoreName", "新华书店");
		BookDetailActivity a = Robolectric.buildActivity(BookDetailActivity.class, intent).setup().get();
		TestServer.await(() -> a.findViewById(R.id.bookdetail_all).getVisibility() == View.VISIBLE);
		return a;
	}

	static String ring(BookDetailActivity a) {
		// Reads the progress ring's private text field by reflection, for example "100%".
		return ReflectionHelpers.getField(a.findViewById(R.id.progress_ebook_download), "text");
	}

	@Test
	public void showsTheBookAsksForLoginThenCollectsAndAddsToCart() throws Exception {
		BookDetailActivity a = open(101);
		assertEquals("西游记", text(a, R.id.book_name));
		assertTrue(text(a, R.id.book_author).endsWith("吴承恩"));
		assertTrue(shows(a.findViewById(R.id.comment_list), "小时候最爱看的书。"));
		assertTrue(text(a, R.id.book_detail_comment_count).contains("（"));

		// logged out: each of these asks for login first
		for (int id : new int[] { R.id.collect_layout, R.id.add_layout, R.id.share_layout, R.id.book_buy_btn, R.id.book_read_btn, R.id.book_detail_comment }) {
			a.findViewById(id).performClick();
			assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		}
		String uid = TestServer.newUser("detail_collect");
		a.findViewById(R.id.collect_layout).performClick();
		// The login started by this click is answered with result 1. The test then waits for the
		// layout again before acting as the logged-in user.
		Intent login = shadowOf(a).getNextStartedActivity();
		shadowOf(a).receiveResult(login, 1, null);
		TestServer.await(() -> a.findViewById(R.id.bookdetail_all).getVisibility() == View.VISIBLE);

		// The count label is kept so collecting can be seen to change it and uncollecting to bring
		// it back.
		String count = text(a, R.id.book_collect);
		a.findViewById(R.id.collect_layout).performClick();
		TestServer.await(() -> "已收藏".equals(text(a, R.id.book_collect_tv)));
		// The server's collection list now leads with book 101.
		assertEquals(101, TestServer.post("UserCollection", "uid", uid).getJSONArray("dataList").getJSONObject(0).getInt("BookId"));
		assertNotEquals(count, text(a, R.id.book_collect));
		a.findViewById(R.id.collect_layout).performClick();
		TestServer.await(() -> "收藏".equals(text(a, R.id.book_collect_tv)));
		assertEquals(0, TestServer.post("UserCollection", "uid", uid).getJSONArray("dataList").length());
		assertEquals(count, text(a, R.id.book_collect));

		a.findViewById(R.id.add_layout).performClick();
		TestServer.await(() -> "已加入购物车".equals(text(a, R.id.book_add_tv)));
		JSONArray cart = TestServer.post("GetUserCart", "uid", uid).getJSONArray("dataList");
		// Cart entries are grouped, each holding a BookList of books.
		assertEquals(101, cart.getJSONObject(0).getJSONArray("BookList").getJSONObject(0).getInt("BookId"));
	}

	@Test
	public void backFromTheCartOrARefusedCommentRefreshKeepsTheComments() throws Exception {
		String uid = TestServer.newUser("detail_cart_back");
		BookDetailActivity a = open(101);
		ListView list = a.findViewById(R.id.comment_list);
		int count = list.getAdapter().getCount();
		// book_top_store opens the cart screen.
		a.findViewById(R.id.book_top_store).performClick();
		Intent cart = shadowOf(a).getNextStartedActivity();
		assertEquals(UserShoppingCartActivity.class.getName(), cart.getComponent().getClassName());
		// The book is put in the cart on the server while the cart is open. Returning result 0
		// must refresh the add label and leave the comment list as it was.
		TestServer.post("AddBookToCart", "uid", uid, "bookId", "101");
		shadowOf(a).receiveResult(cart, 0, null);
		TestServer.await(() -> "已加入购物车".equals(text(a, R.id.book_add_tv)));
		assertEquals(count, list.getAdapter().getCount());
		assertTrue(shows(list, "小时候最爱看的书。"));

		// so does a comment refresh that the server refuses
		String url = ServerAction.GetBookDetail;
		// Pointing GetBookDetail at GetShopDetail's URL makes the refresh get an unexpected reply.
		// finally restores the static for other tests.
		ServerAction.GetBookDetail = ServerAction.GetShopDetail;
		try {
			// Calls onActivityResult directly with CommentCode and result 1, as a finished comment
			// screen would report.
			ReflectionHelpers.callInstanceMethod(a, "onActivityResult", ClassParameter.from(int.class, BookDetailActivity.CommentCode),
					ClassParameter.from(int.class, 1), ClassParameter.from(Intent.class, null));
			// The sleep lets the request answer and idle delivers its reply before the comment
			// count is checked.
			Thread.sleep(500);
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			ServerAction.GetBookDetail = url;
		}
		assertEquals(count, list.getAdapter().getCount());
	}

	@Test
	public void buyPaysThenFullDownloadPausesContinuesAndReads() throws Exception {
		String uid = TestServer.newUser("detail_buy");
		BookDetailActivity a = open(104);
		a.findViewById(R.id.book_buy_btn).performClick();
		TestServer.await(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent pay = shadowOf(a).getNextStartedActivity();
		assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
		// Book 104's price is 29.9, compared with a delta of 0.
		assertEquals(29.9, pay.getDoubleExtra("price", 0), 0);
		JSONObject order = TestServer.post("GetUserOrderList", "uid", uid).getJSONArray("dataList").getJSONObject(0);
		assertEquals(order.getInt("OrderId") + "", pay.getStringExtra("orderID"));
		assertEquals(0, order.getInt("Status"));
		// payInPayActivity returns the result code the pay screen ended with, which is fed back to
		// the detail screen.
		shadowOf(a).receiveResult(pay, TestServer.payInPayActivity(pay), null);
		assertEquals("下载全本", text(a, R.id.book_buy_btn));
		assertEquals("已购买", text(a, R.id.book_add_tv));
		assertEquals(1, TestServer.post("GetUserOrderList", "uid", uid).getJSONArray("dataList").getJSONObject(0).getInt("Status"));
		assertEquals(1, TestServer.post("GetBookDetail", "uid", uid, "bookId", "104").getJSONObject("data").getInt("IsUserBuy"));

		// start, then pause before its finish is handled: the test cuts the file to half, as if the pause came
		// midway; continue asks for the rest
		a.findViewById(R.id.book_buy_btn).performClick();
		assertEquals("下载中", text(a, R.id.book_buy_btn));
		// The full book's download URL is read from the activity's private field.
		String url = ReflectionHelpers.getField(a, "FilePath");
		byte[] full;
		try (java.io.InputStream in = new java.net.URL(url).openStream()) {
			full = in.readAllBytes();
		}
		// The local file is FILE_ROOT plus the URL's last segment, slash included.
		File file = new File(StorageUtils.FILE_ROOT + url.substring(url.lastIndexOf("/")));
		long end = System.currentTimeMillis() + 10000;
		// Waits up to 10 s for the whole file without idling the main looper, so its finish is not
		// yet handled when pause is clicked.
		while (file.length() < full.length && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		a.findViewById(R.id.book_buy_btn).performClick();
		assertEquals("暂停下载", text(a, R.id.book_buy_btn));
		TestServer.await(() -> true);
		// Checked again after the await, so any finish handled during it would show; the label
		// must still be paused.
		assertEquals("暂停下载", text(a, R.id.book_buy_btn));
		// Cuts the file to half, for example 1000 bytes to 500, so continuing must fetch the rest.
		Files.write(file.toPath(), Arrays.copyOf(full, full.length / 2));
		a.findViewById(R.id.book_buy_btn).performClick();
		assertEquals("下载中", text(a, R.id.book_buy_btn));
		TestServer.await(() -> "阅读全本".equals(text(a, R.id.book_buy_btn)));
		assertEquals("100%", ring(a));
		assertEquals(View.GONE, a.findViewById(R.id.rlyt_ebook_mask).getVisibility());
		assertArrayEquals(full, Files.readAllBytes(file.toPath()));
		// one shelf row for the full book, which paying had already put there
		assertEquals(1, DownloadDB.getInstance(a).getDownloadModels(Integer.parseInt(uid)).size());

		a.findViewById(R.id.book_buy_btn).performClick();
		Intent read = shadowOf(a).getNextStartedActivity();
		assertEquals(DreambookActivity.class.getName(), read.getComponent().getClassName());
		// pathTemp is the zip path without ".zip" plus "/temp", the form DreambookTest expects.
		assertEquals(file.getAbsolutePath().replace(".zip", "") + "/temp", read.getStringExtra("pathTemp"));
		MTopLayout.setContentDir(null);
		// Opening the reader with this intent must unpack the downloaded book so that document.st
		// exists.
		Robolectric.buildActivity(DreambookActivity.class, read).setup();
		TestServer.await(() -> MTopLayout.getContentDir() != null);
		assertTrue(new File(MTopLayout.getContentDir(), "document.st").exists());
		MTopLayout.setContentDir(null);
	}

	@Test
	public void trialDownloadThenReadThenComment() throws Exception {
		String uid = TestServer.newUser("detail_trial");
		BookDetailActivity a = open(103);
		// no comment before a trial read
		a.findViewById(R.id.book_detail_comment).performClick();
		assertEquals("请先试读后再评论", toast());
		assertNull(shadowOf(a).getNextStartedActivity());

		assertEquals("免费试读", text(a, R.id.book_read_btn));
		a.findViewById(R.id.book_read_btn).performClick();
		assertEquals("下载中", text(a, R.id.book_read_btn));
		TestServer.await(() -> "开始试读".equals(text(a, R.id.book_read_btn)));
		assertEquals("100%", ring(a));
		a.findViewById(R.id.book_read_btn).performClick();
		Intent read = shadowOf(a).getNextStartedActivity();
		assertEquals(DreambookActivity.class.getName(), read.getComponent().getClassName());
		// The trial's path points at the trial zip, not the full book.
		assertTrue(read.getStringExtra("path").endsWith("book103_trial.zip"));

		a.findViewById(R.id.book_detail_comment).performClick();
		Intent comment = shadowOf(a).getNextStartedActivity();
		assertEquals(BookCommentActivity.class.getName(), comment.getComponent().getClassName());
		BookCommentActivity c = Robolectric.buildActivity(BookCommentActivity.class, comment).setup().get();
		// top_right submits the comment; empty text is refused.
		c.findViewById(R.id.top_right).performClick();
		assertEquals("评论内容不能为空！", toast());
		((EditText) c.findViewById(R.id.book_comment_edit)).setText("试读过了,很好看");
		c.findViewById(R.id.top_right).performClick();
		TestServer.await(() -> c.isFinishing());
		assertEquals(1, shadowOf(c).getResultCode());
		// Feeding the comment screen's result 1 back refreshes the list to the one new comment and
		// its count label.
		shadowOf(a).receiveResult(comment, 1, null);
		ListView list = a.findViewById(R.id.comment_list);
		TestServer.await(() -> list.getAdapter().getCount() == 1 && shows(list, "试读过了,很好看"));
		assertEquals("评论（1）", text(a, R.id.book_detail_comment_count));
	}

	@Test
	public void freeBookBoughtStateNoCardAndUnpaidOrder() throws Exception {
		String uid = TestServer.newUser("detail_rules");
		// a free book counts as bought: no price, no order, no cart; buy downloads at once
		BookDetailActivity free = open(105);
		assertEquals("免费", text(free, R.id.book_price1));
		assertEquals(View.GONE, free.findViewById(R.id.book_price).getVisibility());
		assertEquals("已购买", text(free, R.id.book_add_tv));
		// The add click is made on purpose; the empty cart checked below shows it added nothing.
		free.findViewById(R.id.add_layout).performClick();
		free.findViewById(R.id.book_buy_btn).performClick();
		assertEquals("下载中", text(free, R.id.book_buy_btn));
		assertNull(shadowOf(free).getNextStartedActivity());
		TestServer.await(() -> "阅读全本".equals(text(free, R.id.book_buy_btn)));
		assertEquals(0, TestServer.post("GetUserCart", "uid", uid).getJSONArray("dataList").length());
		assertEquals(0, TestServer.post("GetUserOrderList", "uid", uid).getJSONArray("dataList").length());

		// collected and in the cart elsewhere: shown so, and add does nothing more
		TestServer.post("CollectionBook", "uid", uid, "bookId", "104");
		TestServer.post("AddBookToCart", "uid", uid, "bookId", "104");
		BookDetailActivity a = open(104);
		assertEquals("已收藏", text(a, R.id.book_collect_tv));
		assertEquals("已加入购物车", text(a, R.id.book_add_tv));

		// no card: the trial is refused with a toast
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		a.findViewById(R.id.book_read_btn).performClick();
		assertEquals(a.getString(R.string.sdcard_miss), toast());
		assertEquals("免费试读", text(a, R.id.book_read_btn));

		// an order left unpaid leaves the book unbought
		a.findViewById(R.id.book_buy_btn).performClick();
		TestServer.await(() -> shadowOf(a).peekNextStartedActivity() != null);
		// Result 0 from the pay screen leaves the buy label and the server's IsUserBuy at 0.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), 0, null);
		assertEquals("购买", text(a, R.id.book_buy_btn));
		assertEquals(0, TestServer.post("GetBookDetail", "uid", uid, "bookId", "104").getJSONObject("data").getInt("IsUserBuy"));
	}

	@Test
	public void shareThroughShareSdkCountsTheShare() throws Exception {
		TestServer.newUser("detail_share");
		BookDetailActivity a = open(106);
		// The share count before sharing, read without a uid.
		int before = TestServer.post("GetBookDetail", "bookId", "106").getJSONObject("data").getInt("ShareCount");
		a.findViewById(R.id.share_layout).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.wechat_img).performClick();
		// The label reads the count followed by "转发", and it must rise by one.
		TestServer.await(() -> ((before + 1) + "转发").equals(text(a, R.id.book_zhuanfa)));
		assertEquals("分享成功", toast());
		TestServer.await(() -> TestServer.post("GetBookDetail", "bookId", "106").getJSONObject("data").getInt("ShareCount") == before + 1);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// Sina gets the cover as a saved file, which goes once shared
		a.findViewById(R.id.share_layout).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.sina_img).performClick();
		TestServer.await(() -> ((before + 2) + "转发").equals(text(a, R.id.book_zhuanfa)));
		// The saved cover file for Sina is gone once the share has been counted.
		assertFalse(new File(StorageUtils.FILE_ROOT + "shareImg/cover_106.png").exists());
	}
}
