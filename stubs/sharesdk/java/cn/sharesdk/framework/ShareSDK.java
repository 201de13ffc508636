// Plain stand-in for the ShareSDK share/sign-in SDK, which can't be had: nothing leaves the device.
package cn.sharesdk.framework;

import android.content.Context;

import java.util.HashMap;

public class ShareSDK {

	/** Accounts a platform would sign in, by platform name; only setSignedInUser fills it. */
	static HashMap<String, PlatformDb> accounts = new HashMap<String, PlatformDb>();
	/** Accounts signed in through showUser, by platform name. */
	static HashMap<String, PlatformDb> signedIn = new HashMap<String, PlatformDb>();

	/** For tests and tries: the user that showUser on this platform signs in; a null userId removes it and signs out. */
	public static void setSignedInUser(String platformName, String userId, String userName) {
		signedIn.remove(platformName);
		if (userId == null) {
			accounts.remove(platformName);
		} else {
			accounts.put(platformName, new PlatformDb(userId, userName));
		}
	}

	public static void initSDK(Context context) {
	}

	public static void setPlatformDevInfo(String platformName, HashMap<String, Object> devInfo) {
	}

	public static Platform getPlatform(Context context, String name) {
		return new Platform(name);
	}

	public static Platform getPlatform(String name) {
		return new Platform(name);
	}
}
