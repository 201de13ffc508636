package kr.co.welrirex.playercore;

/**
 * One audio player known to AudioManager.
 */
class AudioObject {
	int id;
	String path;
	boolean repeat;
	boolean isPlaying;
	MAudioMediaPlayer player;
}
