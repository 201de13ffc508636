package kr.co.welrirex.playercore;

/**
 * Video command from the core (mode 1 region, 2 fullscreen, 3 stop), filled by
 * CoreLib.checkPlayVideoInfo. Region in GL view pixels; path is relative to the content folder.
 */
class PlayVideoInfo {
	int mode;
	int id;
	int x, y, width, height;
	boolean showControls;
	String path;

	int right() {
		return x + width;
	}

	int bottom() {
		return y + height;
	}

	String getFullPath(String contentDir) {
		return contentDir + "/" + path;
	}

	boolean isSameRegion(PlayVideoInfo other) {
		return x == other.x && y == other.y && width == other.width && height == other.height;
	}

	/** Copies src into this object; MTopLayout uses it as "prev = current". */
	void copyFrom(PlayVideoInfo src) {
		mode = src.mode;
		id = src.id;
		x = src.x;
		y = src.y;
		width = src.width;
		height = src.height;
		showControls = src.showControls;
		path = src.path;
	}
}
