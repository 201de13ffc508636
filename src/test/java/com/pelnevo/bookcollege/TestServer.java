// Test helper for the stand-in replacement of the bookstore server (stubs/server, bookserver.BookServer):
// starts it once per JVM on 127.0.0.1 at a free port and points ServerAction.host at it (system property bookcollege.host).
package com.pelnevo.bookcollege;

import android.content.Context;
import android.content.Intent;
import android.content.pm.IPackageManager;
import android.os.Looper;
import billing.Billing;
import com.pelnevo.bookcollege.activity.pay.PayActivity;
import com.pelnevo.bookcollege.sp.UserSP;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Scanner;
import java.util.concurrent.Callable;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * The server class is loaded by the system class loader, so every Robolectric sandbox shares one server and its data.
 * Call start() in a @BeforeClass, before ServerAction is first used.
 */
public class TestServer {

	public static String start() {
		String host = System.getProperty("bookcollege.host");
		if (host == null) {
			host = (String) call("start", int.class, 0);
			System.setProperty("bookcollege.host", host);
		}
		return host;
	}

	/** The last dynamic code the server made for this user name (GetDynamicCode), or null. */
	public static String lastCode(String username) {
		return (String) call("lastCode", String.class, username);
	}

	/** One order of one book (shop 1) for the user, as the book detail screen makes it; returns its OrderId. */
	public static String order(String uid, int bookId) throws Exception {
		return post("AddOrder", "uid", uid, "details", "[{\"Bookid\":" + bookId + ",\"ADShopid\":\"1\"}]")
				.getJSONArray("OrderIdArray").get(0).toString();
	}

	/** Pays in PayActivity, started with this intent, with the billing stand-in set paid only meanwhile; returns its result. */
	public static int payInPayActivity(Intent intent) {
		PayActivity pay = Robolectric.buildActivity(PayActivity.class, intent).setup().get();
		Billing.setPaid(true);
		try {
			pay.findViewById(R.id.btn_pay).performClick();
		} finally {
			Billing.setPaid(false);
		}
		return shadowOf(pay).getResultCode();
	}

	/** Publishes a station message (and push message) to the user as the operator would; returns its MessageId. */
	public static String publish(String uid, String title, String content, String... files) throws Exception {
		JSONObject m = new JSONObject().put("uid", Integer.parseInt(uid)).put("Title", title).put("MessageContent", content)
				.put("Resources", new JSONArray(Arrays.asList(files)));
		return call("publish", String.class, m.toString()) + "";
	}

	/** Registers a new user through the server, as the register screen does, and logs it in as LoginActivity does. */
	public static String newUser(String username) throws Exception {
		post("GetDynamicCode", "username", username, "type", "1", "dynamicType", "0");
		post("Register", "username", username, "pwd", "123456", "code", lastCode(username), "type", "1");
		JSONObject login = post("Login", "username", username, "pwd", "123456", "device", "1");
		UserSP sp = new UserSP(RuntimeEnvironment.getApplication());
		sp.setUserID(login.getString("uid"));
		sp.setUserName(login.getString("Realname"));
		sp.setUserPhoto(login.getString("Photo"));
		sp.setNoReadMessageCount(login.getString("NoReadMessageCount"));
		sp.setAcceptMessage(login.getString("AcceptMessage"));
		return login.getString("uid");
	}

	/** One POST to the server, the way the app makes it; returns the answer. */
	public static JSONObject post(String name, String... fields) throws Exception {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < fields.length; i += 2) {
			form.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(start() + "/" + name).openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.toString().getBytes("UTF-8"));
		}
		try (InputStream in = c.getInputStream(); Scanner sc = new Scanner(in, "UTF-8")) {
			return new JSONObject(sc.useDelimiter("\\A").next());
		}
	}

	/** Runs the main looper until the condition holds (the app's network and download threads post back to it). */
	public static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}

	/**
	 * MainActivity hosts its tabs through LocalActivityManager. Robolectric's ActivityThread has no system context
	 * and its package manager can't name the SDK sandbox, which ActivityThread.startActivityNow asks for: fill both in.
	 */
	public static void hostLocalActivities() {
		Context base = RuntimeEnvironment.getApplication().getBaseContext();
		Object apm = base.getPackageManager();
		final IPackageManager pm = ReflectionHelpers.getField(apm, "mPM");
		ReflectionHelpers.setField(apm, "mPM", Proxy.newProxyInstance(IPackageManager.class.getClassLoader(),
				new Class<?>[] { IPackageManager.class },
				(p, m, a) -> m.getName().equals("getSdkSandboxPackageName") ? "com.android.sdksandbox" : m.invoke(pm, a)));
		ReflectionHelpers.setField(RuntimeEnvironment.getActivityThread(), "mSystemContext", base);
	}

	private static Object call(String method, Class<?> type, Object arg) {
		try {
			Class<?> server = Class.forName("bookserver.BookServer", true, ClassLoader.getSystemClassLoader());
			return server.getMethod(method, type).invoke(null, arg);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
