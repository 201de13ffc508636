// Plain stand-in for the ShareSDK share/sign-in SDK, which can't be had: the signed-in account of a platform.
package cn.sharesdk.framework;

public class PlatformDb {

	private String userId, userName;

	PlatformDb(String userId, String userName) {
		this.userId = userId;
		this.userName = userName;
	}

	public String getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}
}
