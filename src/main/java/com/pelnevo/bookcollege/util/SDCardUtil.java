/*
 * Reports a usable card when the primary external storage is mounted; failing that, the external
 * entry from Dev_MountInfo counts only if its mount point is an existing writable directory.
 */
package com.pelnevo.bookcollege.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * 判断是否有可用的 SD 卡（主外部存储已挂载，或 vold.fstab 中的外置卡可写）
 */
public class SDCardUtil {

	public SDCardUtil(Context context) {
	}

	public boolean isExistSDcard() {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return true;
		}
		Dev_MountInfo.DevInfo external = Dev_MountInfo.getInstance().getExternalInfo();
		if (external == null) {
			return false;
		}
		File dir = new File(external.getMountPoint());
		return dir.isDirectory() && dir.canWrite();
	}
}
