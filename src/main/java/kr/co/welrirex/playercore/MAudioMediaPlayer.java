package kr.co.welrirex.playercore;

import android.media.MediaPlayer;

/**
 * MediaPlayer that carries the audio id the core uses.
 */
class MAudioMediaPlayer extends MediaPlayer {
	private int id;

	void setId(int id) {
		this.id = id;
	}

	int getId() {
		return id;
	}
}
