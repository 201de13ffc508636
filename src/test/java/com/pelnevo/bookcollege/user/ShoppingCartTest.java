/*
 * Tests the shopping cart screen against the test server: selecting books, shops and all, checking
 * out into PayActivity, deleting, moving books to favourites, and an empty checkout. open()
 * creates a user, fills the cart through the server and opens the screen once the list is fully
 * laid out. Rows are grouped by shop, and book() reaches one book view inside a shop row. Prices
 * used below: book 101 at 30.0, book 102 at 25.5, and book 201 at 49.0 in a second shop. The class
 * runs on an h2000dp screen so every shop row is a laid-out child.
 */
package com.pelnevo.bookcollege.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import com.pelnevo.bookcollege.R;
import com.pelnevo.bookcollege.TestServer;
import com.pelnevo.bookcollege.activity.pay.PayActivity;
import com.pelnevo.bookcollege.activity.user.UserShoppingCartActivity;
import com.pelnevo.bookcollege.communication.ServerAction;
import com.pelnevo.bookcollege.config.BroadcastReceiverAction;
import org.json.JSONArray;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class ShoppingCartTest {

	@BeforeClass
	public static void server() {
		TestServer.start();
	}

	/**
	 * Assigned by open() or by the test itself; the server checks read it after the screen is
	 * done.
	 */
	private String uid;

	/** A fresh user with these books in the cart (collected first, when given), and the cart screen opened as the store screens open it. */
	private UserShoppingCartActivity open(String user, int collected, int... bookIds) throws Exception {
		// A collected value of 0 means no book is collected first; otherwise that book is
		// collected before the cart is filled.
		uid = TestServer.newUser(user);
		if (collected != 0) {
			TestServer.post("CollectionBook", "uid", uid, "bookId", collected + "", "adShopId", "1");
		}
		for (int id : bookIds) {
			TestServer.post("AddBookToCart", "uid", uid, "bookId", id + "", "adShopId", "0");
		}
		UserShoppingCartActivity a = Robolectric.buildActivity(UserShoppingCartActivity.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.shopping_cart_list);
		// Hands await the condition that the list is visible and every shop row is a laid-out
		// child, so getChildAt(shop) matches the shop's position.
		TestServer.await(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() == list.getCount());
		return a;
	}

	private static View book(UserShoppingCartActivity a, int shop, int book) {
		ListView list = (ListView) a.findViewById(R.id.shopping_cart_list);
		// Shop rows hold their books in order_book_ly, so book indexes within a shop follow that
		// layout's children.
		return ((LinearLayout) list.getChildAt(shop).findViewById(R.id.order_book_ly)).getChildAt(book);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static String toast() {
		return text(ShadowToast.getLatestToast().getView(), R.id.toast_txt);
	}

	@Test
	public void selectsBooksShopsAndAllThenChecksOut() throws Exception {
		UserShoppingCartActivity a = open("cart_checkout", 0, 101, 102, 201);
		ListView list = (ListView) a.findViewById(R.id.shopping_cart_list);
		// Books 101 and 102 share the first shop, and 201 is alone in the second, so there are 2
		// shop rows.
		assertEquals(2, list.getCount());
		assertEquals("新华书店", text(list.getChildAt(0), R.id.StoreNameTxt));
		assertEquals(2, ((LinearLayout) list.getChildAt(0).findViewById(R.id.order_book_ly)).getChildCount());
		assertEquals("科技书屋", text(list.getChildAt(1), R.id.StoreNameTxt));

		// one book
		book(a, 0, 1).performClick();
		// Selecting only book 102 gives a count of 1 and 25.5 in total and for the shop; the shop
		// box stays unchecked because one of its two books is not selected.
		TestServer.await(() -> text(a.getWindow().getDecorView(), R.id.btn_pay).equals("结算(1)"));
		assertEquals("￥25.5", text(a.getWindow().getDecorView(), R.id.txt_price));
		assertEquals("￥25.5", text(list.getChildAt(0), R.id.StorePriceTxt));
		assertFalse(((CheckBox) list.getChildAt(0).findViewById(R.id.storeChexBox)).isChecked());
		// the whole shop
		list.getChildAt(0).findViewById(R.id.shopping_cart_item__top_ly).performClick();
		// Selecting the whole shop adds book 101: 25.5 + 30.0 = 55.5, with 2 selected.
		TestServer.await(() -> text(a.getWindow().getDecorView(), R.id.btn_pay).equals("结算(2)"));
		assertEquals("￥55.5", text(a.getWindow().getDecorView(), R.id.txt_price));
		assertTrue(((CheckBox) list.getChildAt(0).findViewById(R.id.storeChexBox)).isChecked());
		// everything
		a.findViewById(R.id.ly_allChexBox).performClick();
		// Selecting all adds book 201: 55.5 + 49.0 = 104.5, with 3 selected and the all box
		// checked.
		TestServer.await(() -> text(a.getWindow().getDecorView(), R.id.btn_pay).equals("结算(3)"));
		assertEquals("￥104.5", text(a.getWindow().getDecorView(), R.id.txt_price));
		assertTrue(((CheckBox) a.findViewById(R.id.allChexBox)).isChecked());

		a.findViewById(R.id.btn_pay).performClick();
		TestServer.await(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
		Intent pay = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
		// The subject joins the titles in 《》 in list order, and orderID lists one order per shop,
		// comma-separated; checkout already creates the 2 orders and empties the server cart.
		assertEquals("《西游记》《三国演义》《Java编程入门》", pay.getStringExtra("subject"));
		assertEquals(104.5, pay.getDoubleExtra("price", 0), 0.001);
		assertEquals(2, pay.getStringExtra("orderID").split(",").length);
		JSONArray orders = TestServer.post("GetUserOrderList", "uid", uid).getJSONArray("dataList");
		assertEquals(2, orders.length());
		assertTrue(pay.getStringExtra("PayNo").length() > 0);
		assertEquals(0, TestServer.post("GetUserCart", "uid", uid).getJSONArray("dataList").length());

		// Paying marks both orders with Status 1.
		assertEquals(1, TestServer.payInPayActivity(pay));
		orders = TestServer.post("GetUserOrderList", "uid", uid).getJSONArray("dataList");
		assertEquals(1, orders.getJSONObject(0).getInt("Status"));
		assertEquals(1, orders.getJSONObject(1).getInt("Status"));
	}

	private static void confirm() {
		ShadowDialog.getLatestDialog().findViewById(R.id.left_button).performClick();
	}

	@Test
	public void deletesAndMovesBooksToFavourites() throws Exception {
		UserShoppingCartActivity a = open("cart_delete", 101, 101, 102, 201);
		ListView list = (ListView) a.findViewById(R.id.shopping_cart_list);

		// already collected: refused without asking the server
		book(a, 0, 0).findViewById(R.id.btn_favorite_remove).performClick();
		assertEquals("该书已收藏过了", toast());
		assertEquals(null, ShadowDialog.getLatestDialog());

		// Moving book 102 to favourites removes it from the cart, leaving 西游记 alone in the first
		// shop, and the collection now holds 2 books.
		book(a, 0, 1).findViewById(R.id.btn_favorite_remove).performClick();
		confirm();
		TestServer.await(() -> ((LinearLayout) list.getChildAt(0).findViewById(R.id.order_book_ly)).getChildCount() == 1);
		assertEquals("西游记", text(book(a, 0, 0), R.id.bookName));
		assertEquals(2, TestServer.post("UserCollection", "uid", uid).getJSONArray("dataList").length());

		// deleting a shop's last book removes the shop; the last shop leaves the empty panel
		book(a, 1, 0).findViewById(R.id.btn_delete).performClick();
		confirm();
		// Deleting the second shop's only book removes the shop row, so one shop remains.
		TestServer.await(() -> list.getCount() == 1);
		book(a, 0, 0).findViewById(R.id.btn_delete).performClick();
		confirm();
		// Deleting the last book shows the empty layout, hides the bottom bar and empties the
		// server cart.
		TestServer.await(() -> a.findViewById(R.id.load_layout).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, a.findViewById(R.id.shoppingcart_ly_bottom).getVisibility());
		assertEquals(0, TestServer.post("GetUserCart", "uid", uid).getJSONArray("dataList").length());
	}

	@Test
	public void checkoutWithNothingSelectedIsRefused() throws Exception {
		UserShoppingCartActivity a = open("cart_none", 0, 103);
		a.findViewById(R.id.btn_pay).performClick();
		// Checkout with no selection is refused with a toast.
		assertEquals("请选择要购买的书籍!", toast());
		// a book selected and unselected again counts as nothing
		book(a, 0, 0).performClick();
		book(a, 0, 0).performClick();
		// Two clicks toggle the same book off again, so the count reads 0.
		TestServer.await(() -> text(a.getWindow().getDecorView(), R.id.btn_pay).equals("结算(0)"));
		a.findViewById(R.id.btn_pay).performClick();
		TestServer.await(() -> true);
		// The second checkout starts no activity and creates no order on the server.
		assertEquals(null, shadowOf(a).getNextStartedActivityForResult());
		assertEquals(0, TestServer.post("GetUserOrderList", "uid", uid).getJSONArray("dataList").length());
	}

	@Test
	public void anUpdateWhileLoadingShowsEachShopOnceAndARefusedLoadEnds() throws Exception {
		uid = TestServer.newUser("cart_twice");
		TestServer.post("AddBookToCart", "uid", uid, "bookId", "101", "adShopId", "0");
		TestServer.post("AddBookToCart", "uid", uid, "bookId", "201", "adShopId", "0");
		UserShoppingCartActivity a = Robolectric.buildActivity(UserShoppingCartActivity.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.shopping_cart_list);
		// a cart update arrives while the screen loads on coming to the front
		a.sendBroadcast(new Intent(BroadcastReceiverAction.ACTION_UPDATE_SHOPPING_CART));
		long t = System.currentTimeMillis() + 1000;
		// After one second the list must hold each of the 2 shops once, not a duplicated set from
		// the two loads.
		TestServer.await(() -> System.currentTimeMillis() > t);
		assertEquals(2, list.getCount());

		String url = ServerAction.GetUserCart;
		try {
			// The cart request is pointed at another endpoint, so the reload triggered by the
			// broadcast is refused and must end on the retry layout with the spinner hidden.
			ServerAction.GetUserCart = ServerAction.GetShopDetail;
			a.sendBroadcast(new Intent(BroadcastReceiverAction.ACTION_UPDATE_SHOPPING_CART));
			TestServer.await(() -> a.findViewById(R.id.load_layout).getVisibility() == View.VISIBLE);
			assertEquals(View.GONE, a.findViewById(R.id.loading_image_view).getVisibility());
		} finally {
			// Restores the shared static URL for later tests.
			ServerAction.GetUserCart = url;
		}
	}
}
