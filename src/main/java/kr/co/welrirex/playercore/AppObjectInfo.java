package kr.co.welrirex.playercore;

/**
 * Position and clip of an app object in GL view pixels, filled by CoreLib.checkAppObjectInfo.
 */
class AppObjectInfo {
	int x, y, width, height;
	int clipX, clipY, clipWidth, clipHeight;

	@Override
	public AppObjectInfo clone() {
		AppObjectInfo info = new AppObjectInfo();
		info.x = x;
		info.y = y;
		info.width = width;
		info.height = height;
		info.clipX = clipX;
		info.clipY = clipY;
		info.clipWidth = clipWidth;
		info.clipHeight = clipHeight;
		return info;
	}

	static boolean equals(AppObjectInfo a, AppObjectInfo b) {
		return a.x == b.x && a.y == b.y && a.width == b.width && a.height == b.height && a.clipX == b.clipX
				&& a.clipY == b.clipY && a.clipWidth == b.clipWidth && a.clipHeight == b.clipHeight;
	}
}
