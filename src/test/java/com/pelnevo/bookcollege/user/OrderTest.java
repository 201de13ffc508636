/*
 * Exercises the user's order list against the test server: listing, cancelling, deleting, paying
 * through PayActivity, and loading pages. TestServer.order creates unpaid orders, and
 * TestServer.payInPayActivity marks one paid. serverOrders reads the orders back for the uid
 * field, which each test sets first. The class runs on an h2000dp screen so that every row of a
 * short list is laid out as a child. The paging tests use h470dp so that only part of a page is
 * visible.
 */
package com.pelnevo.bookcollege.user;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import com.pelnevo.bookcollege.R;
import com.pelnevo.bookcollege.TestServer;
import com.pelnevo.bookcollege.activity.pay.PayActivity;
import com.pelnevo.bookcollege.activity.user.UserOrderActivity;
import com.pelnevo.bookcollege.communication.ServerAction;
import org.json.JSONArray;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class OrderTest {

	@BeforeClass
	public static void server() {
		TestServer.start();
	}

	/**
	 * Set at the start of each test; serverOrders reads it, so it must be assigned before the
	 * first call.
	 */
	private String uid;

	private JSONArray serverOrders() throws Exception {
		return TestServer.post("GetUserOrderList", "uid", uid).getJSONArray("dataList");
	}

	/**
	 * Hands await the condition that the list is visible and every item is a laid-out child, which
	 * holds only when the screen is tall enough for the whole list.
	 */
	private static UserOrderActivity open() throws Exception {
		UserOrderActivity a = Robolectric.buildActivity(UserOrderActivity.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.order_list);
		TestServer.await(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() == list.getCount());
		return a;
	}

	private static View row(UserOrderActivity a, int i) {
		// getChildAt counts visible children, so i equals the item position only while the list is
		// scrolled to the top.
		return ((ListView) a.findViewById(R.id.order_list)).getChildAt(i);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static String toast() {
		// The app's toasts use a custom view, so the text is read from its toast_txt view.
		return text(ShadowToast.getLatestToast().getView(), R.id.toast_txt);
	}

	private static void confirm() {
		ShadowDialog.getLatestDialog().findViewById(R.id.left_button).performClick();
	}

	@Test
	public void listsCancelsDeletesAndPaysOrders() throws Exception {
		uid = TestServer.newUser("order_main");
		// The order for book 301 is paid before the list opens, so it appears as the oldest, paid
		// row.
		TestServer.payInPayActivity(new Intent().putExtra("orderID", TestServer.order(uid, 301)));
		String unpaid = TestServer.order(uid, 102);
		String other = TestServer.order(uid, 201);
		UserOrderActivity a = open();

		// newest first, with state and buttons
		assertEquals("订单编号:" + serverOrders().getJSONObject(0).getString("OrderNo"), text(row(a, 0), R.id.orderNo));
		// Row 0 is the newest order, for book 201, priced at 49.0; row 1 is book 102; row 2 is the
		// paid order, which hides its action buttons.
		assertEquals("未支付", text(row(a, 0), R.id.orderState));
		assertEquals("￥49.0", text(row(a, 0), R.id.bottom_txt_price));
		assertEquals("未支付", text(row(a, 1), R.id.orderState));
		assertEquals("三国演义", text(((LinearLayout) row(a, 1).findViewById(R.id.order_book_ly)).getChildAt(0), R.id.bookName));
		assertEquals("已支付", text(row(a, 2), R.id.orderState));
		assertEquals(View.GONE, row(a, 2).findViewById(R.id.order_item_btn).getVisibility());

		// cancel, then delete the cancelled order
		row(a, 0).findViewById(R.id.tuikuan_item_btn_cancel).performClick();
		confirm();
		// After cancelling, the row shows 已失效, loses its pay button and turns its cancel button
		// into a delete button, and the server records Status 2.
		TestServer.await(() -> text(row(a, 0), R.id.orderState).equals("已失效"));
		assertEquals("取消订单成功", toast());
		assertEquals(View.GONE, row(a, 0).findViewById(R.id.tuikuan_item_btn_pay).getVisibility());
		assertEquals("删除订单", text(row(a, 0), R.id.tuikuan_item_btn_cancel));
		assertEquals(2, serverOrders().getJSONObject(0).getInt("Status"));
		row(a, 0).findViewById(R.id.tuikuan_item_btn_cancel).performClick();
		confirm();
		// Deleting the cancelled order leaves two orders, with the unpaid book 102 order now first
		// both on screen and on the server.
		TestServer.await(() -> "删除订单成功".equals(toast()));
		assertEquals("三国演义", text(((LinearLayout) row(a, 0).findViewById(R.id.order_book_ly)).getChildAt(0), R.id.bookName));
		assertEquals(2, serverOrders().length());
		assertEquals(unpaid, serverOrders().getJSONObject(0).getInt("OrderId") + "");

		// pay through PayActivity; the provider marks it paid in the server
		row(a, 0).findViewById(R.id.tuikuan_item_btn_pay).performClick();
		// Paying starts PayActivity for a result, carrying the book title in 《》 as subject, the
		// price 25.5 and the order id.
		TestServer.await(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		Intent intent = started.intent;
		assertEquals(PayActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("《三国演义》", intent.getStringExtra("subject"));
		assertEquals(25.5, intent.getDoubleExtra("price", 0), 0.001);
		assertEquals(unpaid, intent.getStringExtra("orderID"));
		// The result code comes from TestServer.payInPayActivity; on receiving it the list
		// reloads, and both remaining orders show as paid.
		shadowOf(a).receiveResult(intent, TestServer.payInPayActivity(intent), null);
		TestServer.await(() -> ((ListView) a.findViewById(R.id.order_list)).getChildCount() > 0
				&& text(row(a, 0), R.id.orderState).equals("已支付"));
		assertEquals("已支付", text(row(a, 1), R.id.orderState));
	}

	@Test
	public void refusedCancelShowsTheServerMessageAndKeepsTheOrder() throws Exception {
		uid = TestServer.newUser("order_refused");
		String id = TestServer.order(uid, 103);
		UserOrderActivity a = open();
		// paid elsewhere meanwhile
		TestServer.payInPayActivity(new Intent().putExtra("orderID", id));
		// Clears earlier toasts so that the await below sees only the toast caused by this cancel.
		ShadowToast.reset();
		row(a, 0).findViewById(R.id.tuikuan_item_btn_cancel).performClick();
		confirm();
		TestServer.await(() -> ShadowToast.getLatestToast() != null);
		// The refusal shows the server's own message, and neither the row nor the server's Status
		// 1 changes.
		assertEquals("该订单不能取消", toast());
		assertEquals("未支付", text(row(a, 0), R.id.orderState));
		assertEquals(1, serverOrders().getJSONObject(0).getInt("Status"));
	}

	@Test
	@Config(qualifiers = "h470dp")
	public void scrollingToTheEndLoadsTheNextPageOnly() throws Exception {
		uid = TestServer.newUser("order_pages");
		String first = TestServer.order(uid, 101);
		// 14 orders in all, the first created being the oldest, so it sorts last.
		for (int i = 1; i < 14; i++) {
			TestServer.order(uid, 101);
		}
		UserOrderActivity a = Robolectric.buildActivity(UserOrderActivity.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.order_list);
		TestServer.await(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() > 0);
		// a full page of 12 and the spinner row below it
		assertEquals(12 + 1, list.getCount());
		// Selecting the last item (the loading row) triggers the next page; 14 orders plus the
		// loading row give 15, and the last visible position becomes 14.
		list.setSelection(list.getCount() - 1);
		TestServer.await(() -> list.getCount() == 14 + 1);
		TestServer.await(() -> list.getLastVisiblePosition() == 14);
		// Second from last among the children is the last order row above the loading row, and it
		// matches server index 13, the oldest order.
		assertEquals("订单编号:" + serverOrders().getJSONObject(13).getString("OrderNo"), text(row(a, list.getChildCount() - 2), R.id.orderNo));
		assertEquals(first, serverOrders().getJSONObject(13).getInt("OrderId") + "");
	}

	@Test
	@Config(qualifiers = "h470dp")
	public void aRefusedListOrAFailedPageEndsLoadingAndThePageIsAskedForAgain() throws Exception {
		uid = TestServer.newUser("order_refused_list");
		for (int i = 0; i < 14; i++) {
			TestServer.order(uid, 101);
		}
		String url = ServerAction.GetUserOrderList;
		try {
			// Points the list request at another endpoint so the first load is refused, which must
			// show the retry layout, hide the spinner and show the network-error toast.
			ServerAction.GetUserOrderList = ServerAction.GetShopDetail;
			UserOrderActivity a = Robolectric.buildActivity(UserOrderActivity.class).setup().get();
			TestServer.await(() -> a.findViewById(R.id.load_layout).getVisibility() == View.VISIBLE);
			assertEquals(View.GONE, a.findViewById(R.id.loading_image_view).getVisibility());
			assertEquals("网络错误，请检查网络", toast());

			ServerAction.GetUserOrderList = url;
			// With the URL restored, the retry image reloads the first page.
			a.findViewById(R.id.image_to_load).performClick();
			ListView list = (ListView) a.findViewById(R.id.order_list);
			TestServer.await(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() > 0);
			// the next page fails once, then comes in on the next scroll
			ServerAction.GetUserOrderList = ServerAction.host + "/Gone";
			ShadowToast.reset();
			// The second page fails once against a path the host does not serve, which shows a
			// toast.
			list.setSelection(list.getCount() - 1);
			TestServer.await(() -> ShadowToast.getLatestToast() != null);
			ServerAction.GetUserOrderList = url;
			// Scrolling to the end again asks for the same page once more, and it then arrives,
			// giving 14 orders plus the loading row.
			list.setSelection(list.getCount() - 1);
			TestServer.await(() -> list.getCount() == 14 + 1);
		} finally {
			// Restores the shared static URL even when an assertion fails, so later tests are
			// unaffected.
			ServerAction.GetUserOrderList = url;
		}
	}
}
