/*
 * Robolectric tests for AsyncHttpClientMgr and AsyncHttpClientMgrNonModel, run against a local
 * TestServer that is started once for the class. The first test sends requests to a call the
 * server does not have. It checks that each failure reaches the Calls handler exactly once, and it
 * counts retry dialogs across the whole test through ShadowDialog. The second test checks that
 * requests with null params still succeed, and that a param value never shows up in ShadowLog
 * output.
 */
package com.pelnevo.bookcollege.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Message;
import com.pelnevo.bookcollege.TestServer;
import com.pelnevo.bookcollege.ui.DialogAlert;
import java.util.ArrayList;
import java.util.List;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The two request classes that every screen's calls go through. */
@RunWith(RobolectricTestRunner.class)
public class AsyncHttpClientMgrTest {

	@BeforeClass
	public static void server() {
		TestServer.start();
	}

	/** Counts what reaches the caller's handler. */
	static class Calls extends MyHandler {
		/**
		 * Each list gathers the "info" string of every message, so a list's size is the number of
		 * times the manager reported to that handler.
		 */
		List<String> failed = new ArrayList<String>(), succeeded = new ArrayList<String>();

		public void failed(Message msg) {
			failed.add(msg.getData().getString("info"));
		}

		public void success(Message msg) {
			succeeded.add(msg.getData().getString("info"));
		}
	}

	private static List<NameValuePair> params() {
		return new ArrayList<NameValuePair>();
	}

	private static long alerts() {
		// Counts every DialogAlert shown since the test began, not only the latest. An unchanged
		// count of 1 after a later request therefore means that request added no dialog.
		return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof DialogAlert).count();
	}

	@Test
	public void aFailedRequestReachesTheCallerOnceWithAtMostOneRetryDialog() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		String missing = ServerAction.host + "/NoSuchCall";

		// dialog and error flag both set, as the comment screen asks
		Calls both = new Calls();
		new AsyncHttpClientMgr(a, missing, params(), both, true, true);
		// Waits for the failure to arrive on the handler before counting, so the size check does
		// not race the request.
		TestServer.await(() -> !both.failed.isEmpty());
		assertEquals(1, both.failed.size());
		assertEquals(1, alerts());

		// neither flag: no dialog, but the caller still hears of it
		Calls neither = new Calls();
		new AsyncHttpClientMgr(a, missing, params(), neither, false, false);
		TestServer.await(() -> neither.failed.size() == 1);
		assertEquals(1, alerts());

		// the application context: no dialog can be shown, the request still goes out and fails to the caller
		Calls app = new Calls();
		// This constructor takes five arguments, one fewer than the calls above, with only one
		// boolean flag.
		new AsyncHttpClientMgr(RuntimeEnvironment.getApplication(), missing, params(), app, true);
		TestServer.await(() -> app.failed.size() == 1);
		assertEquals(1, alerts());
	}

	@Test
	public void requestsGoOutWithoutParamsAndLogNoParamValues() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		Calls model = new Calls();
		new AsyncHttpClientMgr(a, ServerAction.GetShopList, null, model, false, false);
		TestServer.await(() -> model.succeeded.size() == 1);

		List<String> answers = new ArrayList<String>();
		new AsyncHttpClientMgrNonModel(ServerAction.GetShopList, null, new android.os.Handler() {
			public void handleMessage(Message msg) {
				// The message's what code is joined ahead of its info text, so one string carries
				// both.
				answers.add(msg.what + msg.getData().getString("info"));
			}
		});
		TestServer.await(() -> answers.size() == 1);
		// Only checks that the joined what code begins with the digit 1.
		assertTrue(answers.get(0).startsWith("1"));

		List<NameValuePair> secret = params();
		secret.add(new BasicNameValuePair("pwd", "s3cret-pw"));
		answers.clear();
		new AsyncHttpClientMgrNonModel(ServerAction.GetShopList, secret, new android.os.Handler() {
			public void handleMessage(Message msg) {
				answers.add(msg.what + "");
			}
		});
		TestServer.await(() -> answers.size() == 1);
		// Runs after the third request has answered, so every log line it wrote is already
		// captured when all of them are scanned for the value.
		assertFalse(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("s3cret-pw")));
	}
}
