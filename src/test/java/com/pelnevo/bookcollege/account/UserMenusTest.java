/*
 * Robolectric tests cover three user menu screens: changing the password (UserMenu1Activity),
 * sending feedback (UserMenu4Activity) and help (UserMenu2Activity). login registers an account,
 * signs in through LoginActivity with the remember-password box checked, waits for that screen to
 * finish and returns the server's Login result. change builds a fresh password screen, fills the
 * old password and the new one twice, and presses the top-right button, without waiting. Local
 * checks answer with a toast right away, while server answers arrive later as a dialog that
 * callers poll with dialogText.
 */
package com.pelnevo.bookcollege.account;

import static com.pelnevo.bookcollege.account.Shown.click;
import static com.pelnevo.bookcollege.account.Shown.dialogText;
import static com.pelnevo.bookcollege.account.Shown.text;
import static com.pelnevo.bookcollege.account.Shown.toast;
import static com.pelnevo.bookcollege.account.Shown.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import com.pelnevo.bookcollege.LoginActivity;
import com.pelnevo.bookcollege.R;
import com.pelnevo.bookcollege.TestServer;
import com.pelnevo.bookcollege.activity.user.UserMenu1Activity;
import com.pelnevo.bookcollege.activity.user.UserMenu2Activity;
import com.pelnevo.bookcollege.activity.user.UserMenu4Activity;
import com.pelnevo.bookcollege.database.UserDB;
import com.pelnevo.bookcollege.sp.UserSP;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserMenusTest {

	@BeforeClass
	public static void server() {
		TestServer.start();
	}

	private int login(String name, String pwd) throws Exception {
		LoginTest.register(name, pwd);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.login_edit_userName, name);
		type(login, R.id.login_edit_userPassword, pwd);
		((CheckBox) login.findViewById(R.id.check_box_login_memory_password)).setChecked(true);
		click(login, R.id.btn_login);
		// LoginActivity finishes only once sign-in succeeded, so this wait marks the point where
		// the user is stored.
		TestServer.await(login::isFinishing);
		// Returns 1 when the server accepts the pair, which the test asserts before changing
		// anything.
		return TestServer.post("Login", "username", name, "pwd", pwd).getInt("result");
	}

	private UserMenu1Activity change(String old, String p1, String p2) {
		UserMenu1Activity m = Robolectric.buildActivity(UserMenu1Activity.class).setup().get();
		type(m, R.id.edit_password1, old);
		type(m, R.id.edit_password2, p1);
		type(m, R.id.edit_password3, p2);
		click(m, R.id.top_right);
		return m;
	}

	@Test
	public void changesPasswordAndLogsOut() throws Exception {
		assertEquals(1, login("acct_pw", "pw1111"));
		// The id is read before the change because a successful change clears it.
		String uid = new UserSP(RuntimeEnvironment.getApplication()).getUserID();
		UserMenu1Activity m = change("pw1111", "pw2222", "pw2222");
		assertEquals("修改密码", text(m, R.id.top_center));
		TestServer.await(() -> "修改密码成功".equals(dialogText()));
		// Confirming the success dialog performs the logout checked next.
		Shown.dialog().findViewById(R.id.btn_confirm).performClick();
		assertEquals("", new UserSP(m).getUserID());
		List<Intent> sent = shadowOf(m.getApplication()).getBroadcastIntents();
		// The last broadcast carries type "other", not "exit".
		assertEquals("other", sent.get(sent.size() - 1).getStringExtra("type"));
		UserDB db = new UserDB(m);
		Cursor row = db.selectById(uid);
		assertTrue(row.moveToFirst());
		// The user's row in UserDB stays, but after the change its column 2 is empty and its
		// column 4 reads "false".
		assertEquals("", row.getString(2));
		assertEquals("false", row.getString(4));
		row.close();
		db.close();
		// The new password logs in (1) and the old one is refused (0), so the server really
		// changed it.
		assertEquals(1, TestServer.post("Login", "username", "acct_pw", "pwd", "pw2222").getInt("result"));
		assertEquals(0, TestServer.post("Login", "username", "acct_pw", "pwd", "pw1111").getInt("result"));
	}

	@Test
	public void refusesEmptyUnequalAndWrongOldPassword() throws Exception {
		// newUser leaves the user logged in with the default password 123456, which the
		// old-password field uses.
		TestServer.newUser("acct_pw2");
		// Empty new passwords and unequal ones are refused locally, so their toasts are read
		// without waiting.
		change("123456", "", "");
		assertEquals("请输入完整的信息!", toast());
		change("123456", "pw1", "pw2");
		assertEquals("新密码两次输入不一致!", toast());
		UserMenu1Activity m = change("wrong", "pw3", "pw3");
		TestServer.await(() -> "原密码输入错误".equals(dialogText()));
		// A wrong old password keeps the user logged in, and the old password still works on the
		// server.
		assertFalse(new UserSP(m).getUserID().isEmpty());
		assertEquals(1, TestServer.post("Login", "username", "acct_pw2", "pwd", "123456").getInt("result"));
	}

	@Test
	public void sendsFeedback() throws Exception {
		UserMenu4Activity f = Robolectric.buildActivity(UserMenu4Activity.class).setup().get();
		assertEquals("发送", text(f, R.id.top_right));
		// Two spaces are refused like an empty message.
		type(f, R.id.edit, "  ");
		click(f, R.id.top_right);
		assertEquals("请输入您的宝贵意见!", toast());
		// Idling the looper would run any queued finish, so the check that the screen stays open
		// means something.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(f.isFinishing());

		type(f, R.id.edit, "希望多上新书");
		click(f, R.id.top_right);
		// The server's answer shows as a dialog, and only its confirm button closes the screen.
		TestServer.await(() -> "反馈成功,谢谢！".equals(dialogText()));
		Shown.dialog().findViewById(R.id.btn_confirm).performClick();
		assertTrue(f.isFinishing());
	}

	@Test
	public void showsHelp() {
		UserMenu2Activity h = Robolectric.buildActivity(UserMenu2Activity.class).setup().get();
		assertEquals("帮助", text(h, R.id.top_center));
		// The help screen hides the top-right button that the other menu screens use.
		assertEquals(View.GONE, h.findViewById(R.id.top_right).getVisibility());
		click(h, R.id.top_left);
		assertTrue(h.isFinishing());
	}
}
