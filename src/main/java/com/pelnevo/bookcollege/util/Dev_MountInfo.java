/*
 * Reads the mount point from each dev_mount line of the vold file once, keeps them in file order,
 * and answers the two IDev queries by position. If the file cannot be read, the list stays empty
 * and both queries return null.
 */
package com.pelnevo.bookcollege.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 从 /system/etc/vold.fstab 的 dev_mount 行读取挂载点：第一项为内置存储，第二项为外置 SD 卡
 */
public class Dev_MountInfo implements IDev {
	private static final String VOLD_FSTAB = "/system/etc/vold.fstab";
	/**
	 * Created lazily by the synchronized getInstance(), so the file is parsed at most once per
	 * process.
	 */
	private static Dev_MountInfo instance;
	private final List<DevInfo> devs = new ArrayList<DevInfo>();

	private Dev_MountInfo() {
		try {
			// The reader is closed in the inner finally even when reading a line fails. The outer
			// catch then leaves whatever was collected.
			BufferedReader reader = new BufferedReader(new FileReader(VOLD_FSTAB));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					// dev_mount <label> <mount_point> <part> <sysfs_path...>
					String[] parts = line.trim().split("\\s+");
					// A line needs at least three tokens; the third token is taken as the mount
					// point.
					if (parts.length >= 3 && parts[0].equals("dev_mount")) {
						devs.add(new DevInfo(parts[2]));
					}
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			// 没有 vold.fstab：无挂载信息
		}
	}

	public static synchronized Dev_MountInfo getInstance() {
		if (instance == null) {
			instance = new Dev_MountInfo();
		}
		return instance;
	}

	@Override
	public DevInfo getExternalInfo() {
		// Requires at least two dev_mount lines; with fewer it returns null.
		return devs.size() > 1 ? devs.get(1) : null;
	}

	@Override
	public DevInfo getInternalInfo() {
		return devs.size() > 0 ? devs.get(0) : null;
	}

	public static class DevInfo {
		private final String mountPoint;

		DevInfo(String mountPoint) {
			this.mountPoint = mountPoint;
		}

		public String getMountPoint() {
			return mountPoint;
		}
	}
}
