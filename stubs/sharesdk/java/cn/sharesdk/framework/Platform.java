// Plain stand-in for the ShareSDK share/sign-in SDK, which can't be had: share() always completes,
// showUser() signs in only the account given by ShareSDK.setSignedInUser. Listeners are called at once.
package cn.sharesdk.framework;

import java.util.HashMap;

public class Platform {

	public static final int ACTION_USER_INFOR = 8;
	private static final int ACTION_SHARE = 9;

	private String name;
	private PlatformActionListener listener;

	public Platform(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public boolean isValid() {
		return ShareSDK.signedIn.containsKey(name);
	}

	public PlatformDb getDb() {
		PlatformDb db = ShareSDK.signedIn.get(name);
		return db != null ? db : new PlatformDb(null, null);
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	public void SSOSetting(boolean disable) {
	}

	public void showUser(String account) {
		PlatformDb db = ShareSDK.accounts.get(name);
		if (db == null) {
			listener.onError(this, ACTION_USER_INFOR, new Throwable("no account to sign in on " + name));
			return;
		}
		ShareSDK.signedIn.put(name, db);
		HashMap<String, Object> res = new HashMap<String, Object>();
		res.put("id", db.getUserId());
		res.put("nickname", db.getUserName());
		listener.onComplete(this, ACTION_USER_INFOR, res);
	}

	public void share(ShareParams params) {
		listener.onComplete(this, ACTION_SHARE, new HashMap<String, Object>());
	}

	/** What to share; the stand-in sends nothing, so the values are not kept. */
	public static class ShareParams {
		public void setTitle(String title) {
		}

		public void setText(String text) {
		}

		public void setShareType(int shareType) {
		}

		public void setImageUrl(String imageUrl) {
		}

		public void setImagePath(String imagePath) {
		}

		public void setUrl(String url) {
		}

		public void setComment(String comment) {
		}
	}
}
