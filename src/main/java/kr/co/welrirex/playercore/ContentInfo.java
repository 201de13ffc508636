package kr.co.welrirex.playercore;

/**
 * Native size of the loaded document, filled by CoreLib.getContentInfo.
 */
public class ContentInfo {
	public int width;
	public int height;
}
