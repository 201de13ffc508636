/*
 * Tests the background push fetch and the notification-clearing service on the Robolectric
 * application. alarm() builds and starts PushService once. Each message the server returns becomes
 * one notification, whose id is the message id parsed as an int. For each notification a
 * NotificationClearBroadcastReceiver service is started with notiId, and running it acknowledges
 * the message, so GetNewMessageList then returns nothing. The tests also cover fetches skipped
 * through UserSP settings and a clear service started with a null intent.
 */
package com.pelnevo.bookcollege.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import com.pelnevo.bookcollege.TestServer;
import com.pelnevo.bookcollege.push.NotificationClearBroadcastReceiver;
import com.pelnevo.bookcollege.push.PushService;
import com.pelnevo.bookcollege.sp.UserSP;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	@BeforeClass
	public static void server() {
		TestServer.start();
	}

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Shadow of the system NotificationManager, through which the tests count and read posted
	 * notifications by id.
	 */
	private final ShadowNotificationManager notes = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	/**
	 * Records services started through the application, so each clear-service intent can be taken
	 * in order.
	 */
	private final ShadowApplication started = shadowOf(app);

	/** What the alarm set by MainActivity does every few minutes. */
	private PushService alarm() {
		// Creates the service and delivers one start command with start id 1, the same as one
		// alarm firing.
		return Robolectric.buildService(PushService.class, new Intent(app, PushService.class)).create().startCommand(0, 1).get();
	}

	private static String text(Notification n) {
		// Reads the notification's body text from its extras.
		return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	private static int newMessages(String uid) throws Exception {
		// Counts the messages the server still reports as new for type "0"; acknowledged messages
		// no longer appear.
		return TestServer.post("GetNewMessageList", "uid", uid, "type", "0").getJSONArray("dataList").length();
	}

	@Test
	public void postsANotificationPerMessageAndAcknowledgesIt() throws Exception {
		String uid = TestServer.newUser("push_on");
		String first = TestServer.publish(uid, "一", "第一条推送");
		String second = TestServer.publish(uid, "二", "第二条推送");

		PushService push = alarm();
		// One notification per published message, after which the push service stops itself.
		TestServer.await(() -> notes.size() == 2);
		assertTrue(shadowOf(push).isStoppedBySelf());
		assertEquals("第一条推送", text(notes.getNotification(Integer.parseInt(first))));
		assertEquals("第二条推送", text(notes.getNotification(Integer.parseInt(second))));
		// One clear-service intent is started per notification, in publish order; running each one
		// acknowledges its message, and the service stops itself.
		for (String id : new String[] { first, second }) {
			Intent clear = started.getNextStartedService();
			assertEquals(NotificationClearBroadcastReceiver.class.getName(), clear.getComponent().getClassName());
			assertEquals(id, clear.getStringExtra("notiId"));
			NotificationClearBroadcastReceiver s = Robolectric.buildService(NotificationClearBroadcastReceiver.class, clear).create().startCommand(0, 1).get();
			TestServer.await(() -> shadowOf(s).isStoppedBySelf());
		}
		TestServer.await(() -> newMessages(uid) == 0);

		// the next fetch adds to the two not yet opened
		String third = TestServer.publish(uid, "三", "第三条推送");
		// The next fetch posts only the new message, and the earlier notifications stay, so there
		// are 3 in all.
		alarm();
		// The third clear-service intent being started shows that the second fetch has finished.
		TestServer.await(() -> started.peekNextStartedService() != null);
		assertEquals(3, notes.size());
		assertEquals("第三条推送", text(notes.getNotification(Integer.parseInt(third))));
		assertEquals("第一条推送", text(notes.getNotification(Integer.parseInt(first))));
	}

	@Test
	public void nothingIsFetchedWhenPushIsOffOrLoggedOut() throws Exception {
		String uid = TestServer.newUser("push_off");
		TestServer.publish(uid, "关", "不该推送");
		UserSP sp = new UserSP(app);
		// With accept-message set to "1" the service stops itself at once.
		sp.setAcceptMessage("1");
		assertTrue(shadowOf(alarm()).isStoppedBySelf());
		sp.setAcceptMessage("0");
		// An empty user id, and then "0", each make the fetch do nothing.
		sp.setUserID("");
		alarm();
		sp.setUserID("0");
		alarm();
		// Keeps running await for one second so that any fetch still pending would have posted by
		// the checks.
		long end = System.currentTimeMillis() + 1000;
		while (System.currentTimeMillis() < end) {
			TestServer.await(() -> true);
		}
		assertEquals(0, notes.size());
		assertNull(started.getNextStartedService());
		// The message was never acknowledged, so the server still reports it as new.
		assertEquals(1, newMessages(uid));
	}

	@Test
	public void theClearServiceRestartedWithoutItsIntentStops() {
		// a sticky service killed and restarted by the system gets no intent
		NotificationClearBroadcastReceiver s = Robolectric.buildService(NotificationClearBroadcastReceiver.class).create().get();
		// Calls onStartCommand directly with a null intent, which must still make the service stop
		// itself.
		s.onStartCommand(null, 0, 1);
		assertTrue(shadowOf(s).isStoppedBySelf());
	}
}
