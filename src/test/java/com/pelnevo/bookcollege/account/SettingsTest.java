/*
 * Robolectric tests cover the settings screen: the cache size shown and its clearing, the push and
 * guide switches, the about page, and logout. The push switch writes its setting to UserSP and to
 * the server, and the guide switch writes a PreferenceUtils flag. The cache and logout actions
 * each open a two-button dialog that answer presses, so a test must open the dialog before calling
 * answer. Confirmed logout clears the stored user id, finishes the screen and broadcasts
 * ACTION_UPDATE_USERUI with type "exit", which the other screens react to.
 */
package com.pelnevo.bookcollege.account;

import static com.pelnevo.bookcollege.account.Shown.click;
import static com.pelnevo.bookcollege.account.Shown.text;
import static com.pelnevo.bookcollege.account.Shown.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import com.pelnevo.bookcollege.R;
import com.pelnevo.bookcollege.TestServer;
import com.pelnevo.bookcollege.activity.user.AboutPelnevoActivity;
import com.pelnevo.bookcollege.activity.user.UserMenu5Activity;
import com.pelnevo.bookcollege.config.BroadcastReceiverAction;
import com.pelnevo.bookcollege.config.MyApplication;
import com.pelnevo.bookcollege.sp.UserSP;
import com.pelnevo.bookcollege.util.PreferenceUtils;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@BeforeClass
	public static void server() {
		TestServer.start();
	}

	/**
	 * Builds a new activity on each call, so its switches read the settings stored at that moment.
	 */
	private UserMenu5Activity settings() {
		return Robolectric.buildActivity(UserMenu5Activity.class).setup().get();
	}

	private CheckBox box(UserMenu5Activity s, int id) {
		return (CheckBox) s.findViewById(id);
	}

	/** Presses the left (1) or right (2) button of the open two-button dialog. */
	private void answer(int button) {
		// Reads the latest dialog Robolectric saw, so it acts on whatever dialog the last click
		// opened.
		Shown.dialog().findViewById(button == 1 ? R.id.left_button : R.id.right_button).performClick();
	}

	@Test
	public void switchesCacheAboutAndLogout() throws Exception {
		// The later check that the user id is not empty after a cancelled logout relies on newUser
		// leaving a logged-in user stored.
		TestServer.newUser("acct_set");
		File cached = new File(MyApplication.SdCardPath, "cover.img");
		cached.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(cached)) {
			// 1024 * 1024 bytes is exactly 1 MB, so the screen shows "1.00MB".
			out.write(new byte[1024 * 1024]);
		}
		UserMenu5Activity s = settings();
		assertEquals("1.00MB", text(s, R.id.cache_tv));

		// push: checked while the server sends messages ("0"); unchecking tells the server
		assertTrue(box(s, R.id.push_switch).isChecked());
		box(s, R.id.push_switch).performClick();
		// The server's reply is applied in the background, so the test polls UserSP for
		// AcceptMessage "1" (push off).
		TestServer.await(() -> "1".equals(new UserSP(s).getAcceptMessage()));
		// The server itself stored "1", as its Login reply for the default password 123456 shows.
		assertEquals("1", TestServer.post("Login", "username", "acct_set", "pwd", "123456").getString("AcceptMessage"));
		// guides
		assertFalse(box(s, R.id.help_switch).isChecked());
		box(s, R.id.help_switch).performClick();
		assertTrue(PreferenceUtils.getPrefBoolean(s, "is_open_user", false));
		// A fresh screen shows push unchecked and guides checked, proving both settings were saved
		// and not only displayed.
		UserMenu5Activity again = settings();
		assertFalse(box(again, R.id.push_switch).isChecked());
		assertTrue(box(again, R.id.help_switch).isChecked());

		click(s, R.id.about_pelnevo_cleardata_layout);
		answer(2);
		// The right button cancels, so the cache file is still there.
		assertTrue(cached.exists());
		click(s, R.id.about_pelnevo_cleardata_layout);
		answer(1);
		assertEquals("0.00MB", text(s, R.id.cache_tv));
		assertFalse(cached.exists());

		click(s, R.id.about_pelnevo_layout);
		Intent about = shadowOf(s).getNextStartedActivity();
		assertEquals(AboutPelnevoActivity.class.getName(), about.getComponent().getClassName());
		// The about screen is built from the recorded intent, since Robolectric does not start it.
		AboutPelnevoActivity a = Robolectric.buildActivity(AboutPelnevoActivity.class, about).setup().get();
		assertEquals("关于我们", text(a, R.id.top_center));
		assertTrue(text(a, R.id.about_tv).contains("联系方式"));

		click(s, R.id.app_exit);
		answer(2);
		assertFalse(new UserSP(s).getUserID().isEmpty());
		click(s, R.id.app_exit);
		answer(1);
		assertEquals("", new UserSP(s).getUserID());
		assertTrue(s.isFinishing());
		List<Intent> sent = shadowOf(s.getApplication()).getBroadcastIntents();
		// The last broadcast is the one the logout sent, and its "exit" type tells listeners to
		// show the logged-out state.
		assertEquals(BroadcastReceiverAction.ACTION_UPDATE_USERUI, sent.get(sent.size() - 1).getAction());
		assertEquals("exit", sent.get(sent.size() - 1).getStringExtra("type"));
	}

	@Test
	public void pushSwitchKeepsTheSettingWhenTheServerRefuses() throws Exception {
		// No user is stored in this test, so the server refuses the push change.
		UserMenu5Activity s = settings();
		assertTrue(box(s, R.id.push_switch).isChecked());
		box(s, R.id.push_switch).performClick();
		TestServer.await(() -> "请先登录".equals(toast()));
		// Lets any work queued after the refusal run, so the assertion sees the final stored
		// value, which stays "0".
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("0", new UserSP(s).getAcceptMessage());
	}
}
