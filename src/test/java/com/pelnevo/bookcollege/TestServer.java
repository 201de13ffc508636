// Test helper for the stand-in replacement of the bookstore server (stubs/server, bookserver.BookServer):
// starts it once per JVM on 127.0.0.1 at a free port and points ServerAction.host at it (system property bookcollege.host).
package com.pelnevo.bookcollege;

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

	/** Marks unpaid orders paid, as the payment provider would: comma-separated OrderIds (PayActivity's orderID) or a PayNo. */
	public static int pay(String orderIdsOrPayNo) {
		return (Integer) call("pay", String.class, orderIdsOrPayNo);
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
