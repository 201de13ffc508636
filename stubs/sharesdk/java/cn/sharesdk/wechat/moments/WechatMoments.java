// Plain stand-in for the ShareSDK share/sign-in SDK, which can't be had.
package cn.sharesdk.wechat.moments;

public class WechatMoments {

	public static final String NAME = "WechatMoments";
}
