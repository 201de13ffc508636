/*
 * Callback that receives a Platform together with its ShareParams object.
 */
package com.pelnevo.bookcollege.onekeyshare;

import cn.sharesdk.framework.Platform;

public interface ShareContentCustomizeCallback {
	void onShare(Platform platform, Platform.ShareParams paramsToShare);
}
