/*
 * Tests the login screen against the server replacement. It covers password login with and without
 * remembering, and the remembered-name drop-down that refills the password. It also covers the
 * links to reset and register, refusals, and platform login through ShareSDK, whose signed-in user
 * the test sets.
 */
package com.pelnevo.bookcollege.account;

import static com.pelnevo.bookcollege.account.Shown.click;
import static com.pelnevo.bookcollege.account.Shown.text;
import static com.pelnevo.bookcollege.account.Shown.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;
import com.pelnevo.bookcollege.FindPassWordActivity;
import com.pelnevo.bookcollege.LoginActivity;
import com.pelnevo.bookcollege.R;
import com.pelnevo.bookcollege.RegisterByPhoneActivity;
import com.pelnevo.bookcollege.TestServer;
import com.pelnevo.bookcollege.database.UserDB;
import com.pelnevo.bookcollege.sp.UserSP;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@BeforeClass
	public static void server() {
		TestServer.start();
	}

	/**
	 * Clears the signed-in Wechat user so that one test's platform account does not carry into the
	 * next.
	 */
	@After
	public void signOutPlatforms() {
		ShareSDK.setSignedInUser(Wechat.NAME, null, null);
	}

	/**
	 * Registration needs the dynamic code the server just made for that name, so the code request
	 * comes first.
	 */
	static void register(String name, String pwd) throws Exception {
		TestServer.post("GetDynamicCode", "username", name, "type", "1", "dynamicType", "0");
		TestServer.post("Register", "username", name, "pwd", pwd, "code", TestServer.lastCode(name), "type", "1");
	}

	private LoginActivity login(String name, String pwd, boolean remember) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.login_edit_userName, name);
		type(login, R.id.login_edit_userPassword, pwd);
		((CheckBox) login.findViewById(R.id.check_box_login_memory_password)).setChecked(remember);
		click(login, R.id.btn_login);
		return login;
	}

	/** Picks a remembered user name from the drop-down on a new login screen. */
	private LoginActivity pick(String name) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		AutoCompleteTextView names = (AutoCompleteTextView) login.findViewById(R.id.login_edit_userName);
		// The remembered name must be the first entry of the drop-down.
		assertEquals(name, names.getAdapter().getItem(0));
		names.setText(name);
		// Calls the item listener directly for position 0, as a tap on that entry would; this is
		// what fills the password and the box.
		names.getOnItemClickListener().onItemClick(null, null, 0, 0);
		return login;
	}

	@Test
	public void logsInAndRemembersTheUserAndPassword() throws Exception {
		register("acct_login", "pw1234");
		LoginActivity login = login("acct_login", "pw1234", true);
		TestServer.await(login::isFinishing);
		// Result code 1 is what the screen sets after a successful login.
		assertEquals(1, shadowOf(login).getResultCode());
		UserSP sp = new UserSP(login);
		assertEquals("acct_login", sp.getUserName());
		// The stored uid must match the one the server gives for the same credentials.
		assertEquals(TestServer.post("Login", "username", "acct_login", "pwd", "pw1234").getString("uid"), sp.getUserID());

		LoginActivity again = pick("acct_login");
		assertEquals("pw1234", text(again, R.id.login_edit_userPassword));
		assertTrue(((CheckBox) again.findViewById(R.id.check_box_login_memory_password)).isChecked());

		// The forgot-password and register links each start their own screen.
		click(again, R.id.btn_login_forget_password);
		assertEquals(FindPassWordActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		click(again, R.id.login_user_register);
		assertEquals(RegisterByPhoneActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void refusesEmptyFieldsAndWrongPasswordAndForgetsUnrememberedPassword() throws Exception {
		register("acct_login2", "pw1234");
		// A blank password is refused with a toast, and idling the looper checks that no delayed
		// finish follows.
		LoginActivity empty = login("acct_login2", " ", true);
		assertEquals("帐号密码不能为空!", Shown.toast());
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(empty.isFinishing());

		LoginActivity wrong = login("acct_login2", "nope", true);
		// A wrong password shows a dialog and stores no uid.
		TestServer.await(() -> "用户名密码不正确".equals(Shown.dialogText()));
		assertFalse(wrong.isFinishing());
		assertEquals("", new UserSP(wrong).getUserID());

		// After a login without remembering, column 2 of the user's UserDB row is empty, and the
		// drop-down leaves the password blank and the box unchecked.
		TestServer.await(login("acct_login2", "pw1234", false)::isFinishing);
		Cursor row = new UserDB(empty).selectByName("acct_login2");
		assertTrue(row.moveToFirst());
		assertEquals("", row.getString(2));
		row.close();
		LoginActivity again = pick("acct_login2");
		assertEquals("", text(again, R.id.login_edit_userPassword));
		assertFalse(((CheckBox) again.findViewById(R.id.check_box_login_memory_password)).isChecked());
	}

	@Test
	public void thirdPartyLoginCallsLoginExternal() throws Exception {
		// Signs in a Wechat user with a platform id and a nickname.
		ShareSDK.setSignedInUser(Wechat.NAME, "wx-7", "微信读者7");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, R.id.btn_weixin);
		TestServer.await(login::isFinishing);
		UserSP sp = new UserSP(login);
		// The nickname becomes both the external name and the user name.
		assertEquals("微信读者7", sp.getExterlUsername());
		assertEquals("微信读者7", sp.getUserName());
		String uid = sp.getUserID();
		assertNotEquals("", uid);

		// signed in already: the same account comes back
		sp.setUserID("");
		// With the uid cleared, logging in again through the same platform id brings back the same
		// account.
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(again, R.id.btn_weixin);
		TestServer.await(again::isFinishing);
		assertEquals(uid, sp.getUserID());

		// no account on the platform: refused
		LoginActivity none = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Weibo has no signed-in user, so the login fails with a toast and the screen stays open.
		click(none, R.id.btn_weibo);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("第三方登录失败", Shown.toast());
		assertFalse(none.isFinishing());
	}
}
