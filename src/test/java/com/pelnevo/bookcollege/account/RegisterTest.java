/*
 * Robolectric tests drive the phone and e-mail registration screens against the shared TestServer,
 * typing into views by id, pressing buttons and then checking toasts, finished screens and a Login
 * request for the new account. Every registration takes two steps in order. askCode asks the
 * server for a code, and the test waits until the code-sent toast appears. submit then fills the
 * form with the code the server recorded through TestServer.lastCode. The refusal test reuses one
 * phone screen through several failed submits, so each assertion reads the toast left by the step
 * just before it.
 */
package com.pelnevo.bookcollege.account;

import static com.pelnevo.bookcollege.account.Shown.click;
import static com.pelnevo.bookcollege.account.Shown.text;
import static com.pelnevo.bookcollege.account.Shown.toast;
import static com.pelnevo.bookcollege.account.Shown.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.CheckBox;
import com.pelnevo.bookcollege.R;
import com.pelnevo.bookcollege.RegisterAboutActivity;
import com.pelnevo.bookcollege.RegisterByEmailActivity;
import com.pelnevo.bookcollege.RegisterByPhoneActivity;
import com.pelnevo.bookcollege.TestServer;
import java.util.Scanner;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

	/**
	 * Runs once before any test, because every test reads codes from the server or posts Login to
	 * it.
	 */
	@BeforeClass
	public static void server() {
		TestServer.start();
	}

	/** Fills the form of either register screen (the field ids of the e-mail one given) and presses register. */
	private void submit(Activity reg, int name, int pwd, int confirm, String user, String code, String p1, String p2, boolean agree) {
		// Fills in the account, the code and both passwords before setting the agreement box, so
		// each refusal test can vary exactly one of them.
		type(reg, name, user);
		type(reg, R.id.edit_dynamic_code, code);
		type(reg, pwd, p1);
		type(reg, confirm, p2);
		((CheckBox) reg.findViewById(R.id.chk_agreement)).setChecked(agree);
		click(reg, R.id.btn_register);
		// Runs the work queued on the main looper so the toast from a local check is already shown
		// when the caller reads it without waiting.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Does not idle or wait; callers either read a toast raised on the spot by local validation or
	 * call TestServer.await for the server's answer.
	 */
	private void askCode(Activity reg, int name, String user) {
		type(reg, name, user);
		click(reg, R.id.btn_get_dynamiccode);
	}

	@Test
	public void registersByPhone() throws Exception {
		String phone = "13670070001";
		RegisterByPhoneActivity reg = Robolectric.buildActivity(RegisterByPhoneActivity.class).setup().get();
		askCode(reg, R.id.edit_phone, phone);
		// The code arrives from the server asynchronously, so the test polls for the phone variant
		// of the code-sent toast instead of asserting right away.
		TestServer.await(() -> "验证码已发送至您的手机，请注意查收".equals(toast()));
		// A button label ending in the seconds suffix shows the countdown has started after a
		// successful send.
		assertTrue(text(reg, R.id.btn_get_dynamiccode).endsWith("秒"));

		submit(reg, R.id.edit_phone, R.id.edit_phone_password, R.id.edit_phone_confirm_password,
				phone, TestServer.lastCode(phone), "pw8888", "pw8888", true);
		// A successful registration finishes the screen, so waiting for isFinishing is the signal
		// that the server accepted it.
		TestServer.await(reg::isFinishing);
		assertEquals("注册成功", toast());
		// Login returns result 1 for a correct name and password (0 when refused, as in the
		// refusal test), proving the account now exists with this password.
		assertEquals(1, TestServer.post("Login", "username", phone, "pwd", "pw8888").getInt("result"));
	}

	@Test
	public void registersByEmailWithTheAgreement() throws Exception {
		RegisterByPhoneActivity phone = Robolectric.buildActivity(RegisterByPhoneActivity.class).setup().get();
		click(phone, R.id.tv_register_agreement);
		// getNextStartedActivity takes started intents in order, so each click is checked right
		// after it is made.
		assertEquals(RegisterAboutActivity.class.getName(), shadowOf(phone).getNextStartedActivity().getComponent().getClassName());
		click(phone, R.id.imgBtn_register_email);
		assertEquals(RegisterByEmailActivity.class.getName(), shadowOf(phone).getNextStartedActivity().getComponent().getClassName());
		assertTrue(phone.isFinishing());

		// Robolectric records started intents without launching them, so the agreement screen is
		// built separately here.
		RegisterAboutActivity about = Robolectric.buildActivity(RegisterAboutActivity.class).setup().get();
		assertEquals("用户协议", text(about, R.id.top_center));
		assertEquals("file:///android_asset/comments.html", shadowOf((WebView) about.findViewById(R.id.register_view)).getLastLoadedUrl());
		// A Scanner with the "\\A" delimiter returns the whole asset as one token, so the check
		// covers the entire page.
		assertTrue(new Scanner(about.getAssets().open("comments.html"), "UTF-8").useDelimiter("\\A").next().contains("用户协议"));
		click(about, R.id.top_left);
		assertTrue(about.isFinishing());

		String mail = "reader.7@example.com";
		RegisterByEmailActivity reg = Robolectric.buildActivity(RegisterByEmailActivity.class).setup().get();
		askCode(reg, R.id.edit_email, mail);
		// The e-mail screen uses its own code-sent text, which differs from the phone one.
		TestServer.await(() -> "验证码已发送至您的邮箱，请注意查收".equals(toast()));
		submit(reg, R.id.edit_email, R.id.edit_email_password, R.id.edit_email_confirm_password,
				mail, TestServer.lastCode(mail), "pw7777", "pw7777", true);
		TestServer.await(reg::isFinishing);
		assertEquals(1, TestServer.post("Login", "username", mail, "pwd", "pw7777").getInt("result"));
	}

	@Test
	public void refusesBadNumberOrAddressUncheckedAgreementAndUnequalPasswords() throws Exception {
		RegisterByPhoneActivity reg = Robolectric.buildActivity(RegisterByPhoneActivity.class).setup().get();
		// An empty number and a malformed one are both refused locally, so their toasts are read
		// at once without waiting.
		askCode(reg, R.id.edit_phone, "");
		assertEquals("请输入手机号", toast());
		askCode(reg, R.id.edit_phone, "15412345678");
		assertEquals("手机号格式不正确", toast());
		// No code was recorded for the malformed number, so no request reached the server.
		assertNull(TestServer.lastCode("15412345678"));

		int p = R.id.edit_phone_password, c = R.id.edit_phone_confirm_password;
		String phone = "18670070002";
		askCode(reg, R.id.edit_phone, phone);
		// Waits for both the recorded code and the toast, so the countdown is running before the
		// second press.
		TestServer.await(() -> TestServer.lastCode(phone) != null && toast().startsWith("验证码已发送"));
		// while the button counts down, another press sends no new code
		String code = TestServer.lastCode(phone);
		click(reg, R.id.btn_get_dynamiccode);
		// Gives a second request time to reach the server; the unchanged code then shows the press
		// sent nothing.
		Thread.sleep(300);
		assertEquals(code, TestServer.lastCode(phone));
		// A valid code is still refused while the agreement box is unchecked.
		submit(reg, R.id.edit_phone, p, c, phone, TestServer.lastCode(phone), "pw1", "pw1", false);
		assertEquals("必须同意协议后方可注册!", toast());
		submit(reg, R.id.edit_phone, p, c, phone, "", "pw1", "pw1", true);
		assertEquals("请输入完整的信息!", toast());
		submit(reg, R.id.edit_phone, p, c, phone, TestServer.lastCode(phone), "pw1", "pw2", true);
		assertEquals("两次密码不一致!", toast());
		// Picks a code sure to differ from the issued one: "111111" if the server issued "000000",
		// otherwise "000000".
		submit(reg, R.id.edit_phone, p, c, phone, "000000".equals(TestServer.lastCode(phone)) ? "111111" : "000000", "pw1", "pw1", true);
		TestServer.await(() -> "动态码错误".equals(toast()));
		assertFalse(reg.isFinishing());
		// Result 0 shows the wrong code created no account for this number.
		assertEquals(0, TestServer.post("Login", "username", phone, "pwd", "pw1").getInt("result"));

		RegisterByEmailActivity mail = Robolectric.buildActivity(RegisterByEmailActivity.class).setup().get();
		// The address is refused by the local format check before any request.
		askCode(mail, R.id.edit_email, "reader@mail");
		assertEquals("邮箱格式不正确", toast());
		// Registering the address first makes the server answer the code request with its
		// already-registered toast.
		LoginTest.register("reader.8@example.com", "pw8");
		askCode(mail, R.id.edit_email, "reader.8@example.com");
		TestServer.await(() -> "该账号已注册".equals(toast()));
	}
}
