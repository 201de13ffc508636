// Plain stand-in for the ShareSDK share/sign-in SDK, which can't be had.
package cn.sharesdk.wechat.friends;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class Wechat extends Platform {

	public static final String NAME = "Wechat";

	public Wechat(Context context) {
		super(NAME);
	}
}
