/*
 * Drives the station-message list and detail screens through Robolectric against a shared test
 * server, and checks them against what the server then holds. Messages are created with
 * TestServer.publish and read back with serverList. The helpers open the list, rebuild rows from
 * the adapter, read the read-mark drawable and image heights, and press the latest dialog's left
 * button. The tests cover marking messages read, clearing all messages, deleting from the detail
 * screen and its result back to the list, a delete the server refuses, and a list request sent to
 * another endpoint.
 */
package com.pelnevo.bookcollege.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import com.pelnevo.bookcollege.R;
import com.pelnevo.bookcollege.TestServer;
import com.pelnevo.bookcollege.activity.user.MessageActivity;
import com.pelnevo.bookcollege.activity.user.MessageDetailActivity;
import com.pelnevo.bookcollege.communication.ServerAction;
import java.util.Arrays;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MessageTest {

	@BeforeClass
	public static void server() {
		TestServer.start();
	}

	/**
	 * Fetches the user's messages as the server holds them now, so assertions do not depend only
	 * on what the screen shows.
	 */
	static JSONArray serverList(String uid) throws Exception {
		return TestServer.post("GetStationNews", "uid", uid).getJSONArray("dataList");
	}

	/**
	 * Hands await the condition that the adapter exists and holds exactly count rows, then
	 * measures the list and lays it out at 480x800 so that rows and clicks have real geometry;
	 * open(a, 0) therefore also matches an emptied list.
	 */
	private static ListView open(Activity a, int count) throws Exception {
		ListView list = (ListView) a.findViewById(R.id.messageList);
		TestServer.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		return list;
	}

	/**
	 * Builds a fresh row from the adapter with no recycled view, so the result reflects the
	 * adapter's current data even when that row has not been laid out as a child.
	 */
	private static View row(ListView list, int i) {
		return list.getAdapter().getView(i, null, list);
	}

	/**
	 * Returns the drawable resource the read-mark image's background was created from; the tests
	 * expect user_speaker for unread rows and user_speaker_r for read ones.
	 */
	private static int mark(View row) {
		return shadowOf(((ImageView) row.findViewById(R.id.user_message_isRead)).getBackground()).getCreatedFromResId();
	}

	/**
	 * Returns 0 while the image has no bitmap drawable, so an await on a height keeps waiting
	 * until the real image has been set.
	 */
	private static int height(View image) {
		Drawable d = ((ImageView) image).getDrawable();
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getHeight() : 0;
	}

	/**
	 * Accepts the confirmation dialog most recently shown through its left button.
	 */
	private static void confirm() {
		ShadowDialog.getLatestDialog().findViewById(R.id.left_button).performClick();
	}

	@Test
	public void listsMessagesWithMarksAndOpeningAnUnreadOneMarksItRead() throws Exception {
		String uid = TestServer.newUser("msg_list");
		String read = TestServer.publish(uid, "旧消息", "已读的消息");
		String unread = TestServer.publish(uid, "新消息", "未读的消息", "cover_101.png");
		// The first message is marked read on the server before the screen opens, so the list
		// starts with one read and one unread row.
		TestServer.post("ChangeStationNewsStatus", "uid", uid, "messageId", read);

		MessageActivity a = Robolectric.buildActivity(MessageActivity.class).setup().get();
		ListView list = open(a, 2);
		// The message published last comes back as row 0, so the list is newest first.
		View first = row(list, 0);
		assertEquals("新消息", ((TextView) first.findViewById(R.id.message_title)).getText().toString());
		assertEquals("未读的消息", ((TextView) first.findViewById(R.id.message_content)).getText().toString());
		// the title starts at the left and stops short of the time
		first.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), 0);
		first.layout(0, 0, 480, first.getMeasuredHeight());
		View title = first.findViewById(R.id.message_title);
		assertEquals(0, title.getLeft());
		assertTrue(title.getRight() < first.findViewById(R.id.message_time).getLeft());
		assertEquals(R.drawable.user_speaker, mark(first));
		assertEquals(R.drawable.user_speaker_r, mark(row(list, 1)));

		// Clicking the unread row must both start the detail screen with the message's id and
		// title and mark it read, first in the row and then on the server.
		list.performItemClick(first, 0, 0);
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals(MessageDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(unread, detail.getStringExtra("messageid"));
		assertEquals("新消息", detail.getStringExtra("title"));
		TestServer.await(() -> mark(row(list, 0)) == R.drawable.user_speaker_r);
		assertEquals("1", serverList(uid).getJSONObject(0).getString("ReadStatus"));
	}

	@Test
	public void clearAllEmptiesTheListThenATapDoesNothingAndRetryReloads() throws Exception {
		String uid = TestServer.newUser("msg_clear");
		TestServer.publish(uid, "一", "第一条");
		TestServer.publish(uid, "二", "第二条");
		MessageActivity a = Robolectric.buildActivity(MessageActivity.class).setup().get();
		open(a, 2);

		// top_right1 is the clear-all button; after confirming, the list must be empty, the retry
		// layout shown, and the server left with no messages.
		a.findViewById(R.id.top_right1).performClick();
		confirm();
		ListView list = open(a, 0);
		assertEquals(View.VISIBLE, a.findViewById(R.id.load_layout).getVisibility());
		assertEquals(0, serverList(uid).length());

		// A second clear-all tap on an empty list must show no new dialog, so the latest dialog is
		// still the one from the first tap.
		Dialog last = ShadowDialog.getLatestDialog();
		a.findViewById(R.id.top_right1).performClick();
		assertSame(last, ShadowDialog.getLatestDialog());

		TestServer.publish(uid, "三", "第三条");
		// Tapping the retry image reloads from the server, which now holds one new message; the
		// same ListView instance receives it.
		a.findViewById(R.id.image_to_load).performClick();
		open(a, 1);
		assertEquals("三", ((TextView) row(list, 0).findViewById(R.id.message_title)).getText().toString());
	}

	@Test
	public void detailShowsTheMessageWithImagesAndDeletesIt() throws Exception {
		String uid = TestServer.newUser("msg_detail");
		String keep = TestServer.publish(uid, "保留", "留下的消息");
		TestServer.publish(uid, "公告", "带图片的消息", "cover_101.png", "logo_1.png");
		MessageActivity a = Robolectric.buildActivity(MessageActivity.class).setup().get();
		ListView list = open(a, 2);
		// Row 0 is the message with two images, because it was published last.
		list.performItemClick(row(list, 0), 0, 0);
		Intent intent = shadowOf(a).getNextStartedActivity();

		MessageDetailActivity d = Robolectric.buildActivity(MessageDetailActivity.class, intent).setup().get();
		assertEquals("公告", ((TextView) d.findViewById(R.id.message_detail_title)).getText().toString());
		assertEquals(serverList(uid).getJSONObject(0).getString("PublishTime"),
				((TextView) d.findViewById(R.id.message_detail_time)).getText().toString());
		assertEquals("带图片的消息", ((TextView) d.findViewById(R.id.message_detail_content)).getText().toString());
		LinearLayout imgs = (LinearLayout) d.findViewById(R.id.ly_img);
		assertEquals(4, imgs.getChildCount());
		// each image is loaded from its Resources URL (cover 120x160, logo 120x120, not the 48x48 stub)
		TestServer.await(() -> height(imgs.getChildAt(0)) == 160 && height(imgs.getChildAt(2)) == 120);

		d.findViewById(R.id.top_right1).performClick();
		confirm();
		// Confirming the delete finishes the detail screen with RESULT_OK, and the server keeps
		// only the other message.
		TestServer.await(() -> d.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
		JSONArray left = serverList(uid);
		assertEquals(1, left.length());
		assertEquals(keep, left.getJSONObject(0).getString("MessageId"));

		// Delivers the detail screen's result to the list screen, which must reload and show only
		// the remaining message.
		shadowOf(a).receiveResult(intent, Activity.RESULT_OK, shadowOf(d).getResultIntent());
		open(a, 1);
		assertEquals("保留", ((TextView) row(list, 0).findViewById(R.id.message_title)).getText().toString());
	}

	@Test
	public void deletingAMessageTheServerNoLongerHasFailsAndKeepsTheScreen() throws Exception {
		String uid = TestServer.newUser("msg_gone");
		String id = TestServer.publish(uid, "过期", "已被删除的消息");
		// The detail intent is built by hand with empty time and image extras, and the screen then
		// shows no image views.
		Intent intent = new Intent().putExtra("messageid", id).putExtra("messagePostion", 0).putExtra("title", "过期")
				.putExtra("content", "已被删除的消息").putExtra("time", "").putExtra("imgs", "");
		MessageDetailActivity d = Robolectric.buildActivity(MessageDetailActivity.class, intent).setup().get();
		assertEquals(0, ((LinearLayout) d.findViewById(R.id.ly_img)).getChildCount());
		// The message is deleted on the server after the screen has opened, so the delete from the
		// screen fails.
		TestServer.post("DeleteStationNews", "uid", uid, "messageId", id);

		d.findViewById(R.id.top_right1).performClick();
		confirm();
		TestServer.await(() -> {
			View m = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message);
			return m != null && "删除失败".equals(((TextView) m).getText().toString());
		});
		// After the failure dialog the detail screen stays open.
		assertFalse(d.isFinishing());
	}

	@Test
	public void aRefusedListShowsTheRetryLayout() throws Exception {
		TestServer.newUser("msg_refused");
		String url = ServerAction.GetStationNews;
		try {
			// ServerAction holds its URLs in static fields shared by every test, so the list
			// request is pointed at another endpoint here and restored in finally.
			ServerAction.GetStationNews = ServerAction.GetShopDetail;
			MessageActivity a = Robolectric.buildActivity(MessageActivity.class).setup().get();
			TestServer.await(() -> a.findViewById(R.id.load_layout).getVisibility() == View.VISIBLE);
			assertEquals(View.GONE, a.findViewById(R.id.loading_image_view).getVisibility());
		} finally {
			ServerAction.GetStationNews = url;
		}
	}
}
