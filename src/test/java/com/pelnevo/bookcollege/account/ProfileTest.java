/*
 * Tests the profile screen against the server replacement. A new user's details load into the
 * form, and edits to name, sex, mail, QQ and a gallery avatar are saved, then read back from the
 * server and on a new visit. Bad phone or mail input is refused before anything is sent.
 */
package com.pelnevo.bookcollege.account;

import static com.pelnevo.bookcollege.account.Shown.click;
import static com.pelnevo.bookcollege.account.Shown.text;
import static com.pelnevo.bookcollege.account.Shown.toast;
import static com.pelnevo.bookcollege.account.Shown.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import com.pelnevo.bookcollege.R;
import com.pelnevo.bookcollege.TestServer;
import com.pelnevo.bookcollege.activity.user.UserHeardSettingActivity;
import com.pelnevo.bookcollege.config.BroadcastReceiverAction;
import java.io.InputStream;
import java.net.URL;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	@BeforeClass
	public static void server() {
		TestServer.start();
	}

	/**
	 * Waits until the phone field shows the number, the sign that the user's details have loaded.
	 */
	private UserHeardSettingActivity open(String phone) throws Exception {
		UserHeardSettingActivity p = Robolectric.buildActivity(UserHeardSettingActivity.class).setup().get();
		TestServer.await(() -> text(p, R.id.edit_phone).equals(phone));
		return p;
	}

	/**
	 * Taps the anchor, then the item inside the popup that the tap opened.
	 */
	private void choose(Activity p, int anchor, int item) {
		click(p, anchor);
		shadowOf(p.getApplication()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
	}

	private JSONObject detail(String uid) throws Exception {
		return TestServer.post("GetUserDetail", "uid", uid).getJSONObject("data");
	}

	@Test
	public void readsEditsAndSavesWithAvatar() throws Exception {
		String phone = "13670070021";
		// Registers and logs in, leaving the uid in UserSP for the screen to load.
		String uid = TestServer.newUser(phone);
		UserHeardSettingActivity p = open(phone);
		// A new user's name defaults to the phone number, sex to 男 and mail to empty.
		assertEquals(phone, text(p, R.id.edit_name));
		assertEquals("男", text(p, R.id.txt_sex));
		assertEquals("", text(p, R.id.edit_mail));

		type(p, R.id.edit_name, "林读者");
		type(p, R.id.edit_mail, "lin@example.com");
		type(p, R.id.edit_qq, "12345");
		// In the sex popup, btn_item2 picks 女.
		choose(p, R.id.ly_sex, R.id.btn_item2);
		assertEquals("女", text(p, R.id.txt_sex));

		// avatar from the gallery: the picker answers with a cropped 30x30 picture
		choose(p, R.id.ly_heard, R.id.btn_item1);
		// In the avatar popup, btn_item1 opens the gallery through ACTION_GET_CONTENT, and the
		// result carries the bitmap in the data extra.
		ShadowActivity.IntentForResult pick = shadowOf(p).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		Bitmap picture = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
		picture.eraseColor(0xFF3366CC);
		shadowOf(p).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("data", picture));

		// top_right saves; success shows a toast and sends the ACTION_UPDATE_USERUI broadcast with
		// type other.
		click(p, R.id.top_right);
		TestServer.await(() -> "信息修改成功".equals(toast()));
		Intent sent = shadowOf(p.getApplication()).getBroadcastIntents().get(0);
		assertEquals(BroadcastReceiverAction.ACTION_UPDATE_USERUI, sent.getAction());
		assertEquals("other", sent.getStringExtra("type"));

		JSONObject d = detail(uid);
		assertEquals("林读者", d.getString("Realname"));
		// The server holds sex 女 as 2.
		assertEquals("2", d.getString("Sex"));
		assertEquals("lin@example.com", d.getString("Email"));
		assertEquals("12345", d.getString("QQ"));
		// The saved photo URL serves the uploaded picture, 30 pixels wide.
		try (InputStream in = new URL(d.getString("Photo")).openStream()) {
			assertEquals(30, BitmapFactory.decodeStream(in).getWidth());
		}

		// read back on a new visit
		UserHeardSettingActivity again = open(phone);
		assertEquals("林读者", text(again, R.id.edit_name));
		assertEquals("女", text(again, R.id.txt_sex));
	}

	@Test
	public void refusesBadPhoneOrEmail() throws Exception {
		String phone = "13670070022";
		String uid = TestServer.newUser(phone);
		UserHeardSettingActivity p = open(phone);
		type(p, R.id.edit_name, "改不了");

		// Each refusal is a toast from the screen itself: a five-digit phone, a mail without a
		// domain, then an empty mail.
		type(p, R.id.edit_phone, "12345");
		click(p, R.id.top_right);
		assertEquals("请输入正确的手机号格式", toast());
		type(p, R.id.edit_phone, phone);
		type(p, R.id.edit_mail, "lin@");
		click(p, R.id.top_right);
		assertEquals("请输入正确的邮箱格式", toast());
		type(p, R.id.edit_mail, "");
		click(p, R.id.top_right);
		assertEquals("手机号码和邮箱不能为空", toast());

		// The server still has the phone number as the name and the default avatar.png, so nothing
		// was saved.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(phone, detail(uid).getString("Realname"));
		assertTrue(detail(uid).getString("Photo").endsWith("/avatar.png"));
	}
}
