package ci.mobile;

import android.media.MediaPlayer;
import android.os.Handler;

/**
 * A MediaPlayer for one file. It tells its handler 2 when playback ends and 4 when the file cannot
 * be played.
 */
public class AudioPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * Listeners are this object, so the handler hears of every end and error.
	 */
	private MediaPlayer mediaPlayer = new MediaPlayer();
	private MediaPlayer.OnCompletionListener completionListener;
	private Handler handler;
	private boolean initialized = false;
	private boolean failed = false;

	public AudioPlayer() {
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
	}

	/**
	 * Loads and prepares the file, after which the player is ready to start.
	 */
	public void setDataSource(String path) {
		try {
			mediaPlayer.setDataSource(path);
			// prepare() is synchronous, so the player is ready once this returns without throwing.
			mediaPlayer.prepare();
			initialized = true;
		} catch (Exception e) {
			// Kept so that setHandler can report the failure when no handler is set yet.
			failed = true;
			sendMessage(4);
		}
	}

	/**
	 * A failure that came before the handler was set is told to it now.
	 */
	public void setHandler(Handler handler) {
		this.handler = handler;
		if (failed) {
			sendMessage(4);
		}
	}

	private void sendMessage(int what) {
		if (handler != null) {
			handler.sendEmptyMessage(what);
		}
	}

	public void onCompletion(MediaPlayer mp) {
		// The handler is told before the outside listener.
		sendMessage(2);
		if (completionListener != null) {
			completionListener.onCompletion(mp);
		}
	}

	public boolean onError(MediaPlayer mp, int what, int extra) {
		failed = true;
		sendMessage(4);
		// Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
		return true;
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
		completionListener = listener;
	}

	public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
		mediaPlayer.setOnPreparedListener(listener);
	}

	public boolean isInitialized() {
		return initialized;
	}

	public boolean isPlaying() {
		return mediaPlayer.isPlaying();
	}

	// Only a loaded file can be sought in.
	public void seek(int msec) {
		if (initialized)
			mediaPlayer.seekTo(msec);
	}

	public void start() {
		mediaPlayer.start();
	}

	public void pause() {
		mediaPlayer.pause();
	}

	public void stop() {
		mediaPlayer.stop();
	}

	public void release() {
		mediaPlayer.release();
		// After release the player cannot be used again; seek then does nothing.
		initialized = false;
	}

	public void setVolume(float volume) {
		mediaPlayer.setVolume(volume, volume);
	}

	public int position() {
		return mediaPlayer.getCurrentPosition();
	}

	public int duration() {
		return mediaPlayer.getDuration();
	}
}
