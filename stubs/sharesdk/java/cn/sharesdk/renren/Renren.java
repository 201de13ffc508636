// Plain stand-in for the ShareSDK share/sign-in SDK, which can't be had.
package cn.sharesdk.renren;

import cn.sharesdk.framework.Platform;

public class Renren {

	public static final String NAME = "Renren";

	public static class ShareParams extends Platform.ShareParams {
	}
}
