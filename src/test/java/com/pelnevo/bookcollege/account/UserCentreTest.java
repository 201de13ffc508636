/*
 * Robolectric tests cover UserActivity, the user tab. Logged out, it offers login and sends every
 * entry except help to LoginActivity. Logged in, it shows the name, unread count and avatar, and
 * opens each screen. The helpers open and openMenu click an entry and return the class name of the
 * next started intent. broadcast sends ACTION_UPDATE_USERUI with a type and idles the main looper
 * so the tab's receiver has run before the test asserts. The user field holds the screen under
 * test and must be set before any helper is used.
 */
package com.pelnevo.bookcollege.account;

import static com.pelnevo.bookcollege.account.Shown.click;
import static com.pelnevo.bookcollege.account.Shown.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import com.pelnevo.bookcollege.LoginActivity;
import com.pelnevo.bookcollege.R;
import com.pelnevo.bookcollege.TestServer;
import com.pelnevo.bookcollege.activity.user.*;
import com.pelnevo.bookcollege.config.BroadcastReceiverAction;
import com.pelnevo.bookcollege.sp.UserSP;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserCentreTest {

	@BeforeClass
	public static void server() {
		TestServer.start();
	}

	/**
	 * Assigned at the start of each test, since every helper reads from it.
	 */
	private UserActivity user;

	private String open(int id) {
		click(user, id);
		return shadowOf(user).getNextStartedActivity().getComponent().getClassName();
	}

	private String openMenu(int position) {
		ListView menu = (ListView) user.findViewById(R.id.user_listview);
		// performItemClick needs a row view, so the adapter builds one for that position, and the
		// position also serves as the id.
		menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, position);
		return shadowOf(user).getNextStartedActivity().getComponent().getClassName();
	}

	private void broadcast(String type) {
		user.sendBroadcast(new Intent(BroadcastReceiverAction.ACTION_UPDATE_USERUI).putExtra("type", type));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int photoWidth() {
		Drawable d = ((ImageView) user.findViewById(R.id.user_heard_img)).getDrawable();
		// Yields -1 until a bitmap is shown, so the test can poll until the loaded avatar, 100
		// pixels wide, replaces the placeholder.
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : -1;
	}

	@Test
	public void offersLoginThenShowsTheUserAndOpensItsScreens() throws Exception {
		user = Robolectric.buildActivity(UserActivity.class).setup().get();
		assertEquals("点击登录", text(user, R.id.user_heard_txt));
		assertEquals(LoginActivity.class.getName(), open(R.id.user_ly_top_2));
		assertEquals(LoginActivity.class.getName(), open(R.id.ly_favorite));
		assertEquals(LoginActivity.class.getName(), open(R.id.btn_message));
		assertEquals(LoginActivity.class.getName(), openMenu(0));
		// Menu position 1 opens its screen even when logged out, unlike position 0.
		assertEquals(UserMenu2Activity.class.getName(), openMenu(1));

		// LoginActivity stores the user and tells the tab
		TestServer.newUser("centre_a");
		// The unread count is stored before the "login" broadcast because the tab reads it from
		// UserSP when refreshing.
		new UserSP(user).setNoReadMessageCount("2");
		broadcast("login");
		assertEquals("centre_a", text(user, R.id.user_heard_txt));
		assertEquals("2", text(user, R.id.btn_message));
		// The avatar loads asynchronously after the refresh, so it is awaited separately.
		TestServer.await(() -> photoWidth() == 100);

		assertEquals(UserHeardSettingActivity.class.getName(), open(R.id.user_ly_top_2));
		assertEquals(CollectActivity.class.getName(), open(R.id.ly_favorite));
		assertEquals(UserOrderActivity.class.getName(), open(R.id.ly_order));
		assertEquals(UserShoppingCartActivity.class.getName(), open(R.id.ly_shoppingcart));
		assertEquals(MessageActivity.class.getName(), open(R.id.btn_message));
		assertEquals(UserMenu1Activity.class.getName(), openMenu(0));
		assertEquals(UserMenu2Activity.class.getName(), openMenu(1));
		assertEquals(UserMenu4Activity.class.getName(), openMenu(2));
		assertEquals(UserMenu5Activity.class.getName(), openMenu(3));
	}

	@Test
	public void refreshesOnUpdateBroadcasts() throws Exception {
		String uid = TestServer.newUser("centre_b");
		// The user is stored before the screen is built, so the name shows at creation and no
		// unread count gives an empty label.
		user = Robolectric.buildActivity(UserActivity.class).setup().get();
		assertEquals("centre_b", text(user, R.id.user_heard_txt));
		assertEquals("", text(user, R.id.btn_message));

		// the profile screen saved a new name: "other" fetches the user again
		TestServer.post("SaveUserDetail", "uid", uid, "name", "新名字");
		broadcast("other");
		TestServer.await(() -> text(user, R.id.user_heard_txt).equals("新名字"));
		assertEquals("新名字", new UserSP(user).getUserName());

		// a new message: "other" fetches the unread count
		TestServer.publish(uid, "通知", "新消息");
		broadcast("other");
		TestServer.await(() -> text(user, R.id.btn_message).equals("1"));

		// logout in settings clears UserSP and sends "exit"
		new UserSP(user).setUserID("");
		broadcast("exit");
		assertEquals("点击登录", text(user, R.id.user_heard_txt));
		assertEquals(LoginActivity.class.getName(), open(R.id.ly_order));
	}
}
