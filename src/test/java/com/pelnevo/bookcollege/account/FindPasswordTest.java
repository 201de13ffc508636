/*
 * Drives the password reset screen against the server replacement: the account is entered, a code
 * is requested, then the code, the new password and its confirmation are sent. A successful reset
 * is checked by logging in with the new password. Refusals are checked by their toasts and by the
 * old password still working.
 */
package com.pelnevo.bookcollege.account;

import static com.pelnevo.bookcollege.account.Shown.click;
import static com.pelnevo.bookcollege.account.Shown.text;
import static com.pelnevo.bookcollege.account.Shown.toast;
import static com.pelnevo.bookcollege.account.Shown.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelnevo.bookcollege.FindPassWordActivity;
import com.pelnevo.bookcollege.LoginActivity;
import com.pelnevo.bookcollege.R;
import com.pelnevo.bookcollege.TestServer;
import com.pelnevo.bookcollege.sp.UserSP;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FindPasswordTest {

	@BeforeClass
	public static void server() {
		TestServer.start();
	}

	/**
	 * Returns while the code request may still be in flight, so callers wait for the server's
	 * answer.
	 */
	private FindPassWordActivity askCode(String name) throws Exception {
		FindPassWordActivity find = Robolectric.buildActivity(FindPassWordActivity.class).setup().get();
		type(find, R.id.edit_text_password, name);
		click(find, R.id.btn_find_password);
		return find;
	}

	private void reset(FindPassWordActivity find, String code, String p1, String p2) {
		type(find, R.id.edit_verify_code, code);
		type(find, R.id.edit_new_password, p1);
		type(find, R.id.edit_confirm_password, p2);
		click(find, R.id.btn_confirm);
	}

	@Test
	public void codeThenNewPasswordThatLogsIn() throws Exception {
		String phone = "13670070011";
		LoginTest.register(phone, "old111");
		FindPassWordActivity find = askCode(phone);
		// The code-entry views appear only after the server answers.
		TestServer.await(() -> find.findViewById(R.id.tv_verify_mail) != null);
		assertTrue(text(find, R.id.tv_verify_mail).contains(phone));
		// The code the server last made for the account is what makes the reset valid.
		reset(find, TestServer.lastCode(phone), "new222", "new222");
		TestServer.await(find::isFinishing);
		assertEquals("密码重置成功", toast());

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.login_edit_userName, phone);
		type(login, R.id.login_edit_userPassword, "new222");
		click(login, R.id.btn_login);
		TestServer.await(login::isFinishing);
		assertEquals(phone, new UserSP(login).getUserName());
	}

	@Test
	public void refusesBadOrUnknownAccountWrongCodeAndUnequalPasswords() throws Exception {
		// Blank and malformed accounts are refused at once with a toast; an unknown account is
		// refused only after the server answers, and the code-entry views never appear.
		askCode(" ");
		assertEquals("请输入手机号或邮箱", toast());
		askCode("reader");
		assertEquals("手机号或邮箱格式不正确", toast());
		FindPassWordActivity unknown = askCode("nobody.7@example.com");
		TestServer.await(() -> "该账号不存在".equals(toast()));
		assertNull(unknown.findViewById(R.id.btn_confirm));

		String mail = "reset.7@example.com";
		LoginTest.register(mail, "old111");
		FindPassWordActivity find = askCode(mail);
		TestServer.await(() -> find.findViewById(R.id.btn_confirm) != null);
		assertNotNull(TestServer.lastCode(mail));
		reset(find, TestServer.lastCode(mail), "new1", "new2");
		assertEquals("两次密码不一致!", toast());
		reset(find, "", "new1", "new1");
		assertEquals("请输入完整的信息!", toast());
		// Sends any code but the real one: if the server's last code is 000000, 111111 is sent,
		// otherwise 000000.
		reset(find, "000000".equals(TestServer.lastCode(mail)) ? "111111" : "000000", "new1", "new1");
		TestServer.await(() -> "动态码错误".equals(toast()));
		assertFalse(find.isFinishing());
		// The old password still logs in with result 1, so nothing was changed.
		assertEquals(1, TestServer.post("Login", "username", mail, "pwd", "old111").getInt("result"));
	}
}
