/*
 * Wraps VideoView so the video size is captured once playback is prepared and any playback error
 * goes to MTopLayout. It also shows a shared controller on demand and tells when the end is near.
 */
package kr.co.welrirex.playercore;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Video player of MTopLayout. Remembers the video size once prepared; an error stops the video.
 */
class MVideoView extends VideoView {
	private static final int END_MARGIN_MS = 200;
	private MediaController mController;
	private int mVideoWidth, mVideoHeight;

	MVideoView(Context context, final MTopLayout top) {
		super(context);
		setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				top.notifyVideoError();
				// Returning true marks the error as handled, so VideoView's own error handling
				// does not run.
				return true;
			}
		});
	}

	@Override
	public void setOnPreparedListener(final MediaPlayer.OnPreparedListener l) {
		// The size is stored before the caller's listener runs, and it is still stored when that
		// listener is null.
		super.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mVideoWidth = mp.getVideoWidth();
				mVideoHeight = mp.getVideoHeight();
				if (l != null) {
					l.onPrepared(mp);
				}
			}
		});
	}

	int getVideoWidth() {
		return mVideoWidth;
	}

	int getVideoHeight() {
		return mVideoHeight;
	}

	void setShowControls(boolean show) {
		// The controller is made once and reused; hiding the controls detaches it by passing null.
		if (show && mController == null) {
			mController = new MediaController(getContext());
		}
		setMediaController(show ? mController : null);
	}

	void hideController() {
		if (mController != null) {
			mController.hide();
		}
	}

	/** true in the last moments of a playing video */
	boolean isAboutToComplete() {
		int duration = getDuration();
		// With duration 10000 and position 9850, 150 is under the 200 ms margin, so the result is
		// true; duration > 0 rules out a length that is not yet known.
		return isPlaying() && duration > 0 && duration - getCurrentPosition() < END_MARGIN_MS;
	}

	void onPause() {
		if (isPlaying()) {
			pause();
		}
	}

	void onDestroy() {
		stopPlayback();
	}
}
