package kr.co.welrirex.playercore;

/**
 * Requests from the core, filled by CoreLib.checkSupportInfo.
 */
class SupportInfo {
	boolean showUrl;
	String url;
	boolean setPreserveAspectRatio;
	boolean preserveAspectRatio;
	boolean setShowAppLayer;
	boolean showAppLayer;
	boolean showAppLaunchUrl;
	String appLaunchUrl;
}
