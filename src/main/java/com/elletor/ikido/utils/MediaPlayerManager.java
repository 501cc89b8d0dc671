/*
 * Plays audio paths through one shared MediaPlayer, either a single path or a queue of paths added
 * beforehand. play resets the player, sets the source and prepares it asynchronously, and
 * onPrepared then starts playback. onCompletion reports the finished path and then either plays
 * the next queued path or reports that the queue is done. It is also reached after a playback
 * error, because onError returns false. The mode decides which of the two onCompletion does, and
 * playQueue chooses the mode again at each step.
 */
package com.elletor.ikido.utils;

import android.media.MediaPlayer;
import android.util.Log;

import java.util.ArrayList;

public class MediaPlayerManager implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	private static final String TAG = "MediaPlayerManager";
	/**
	 * Created on the first getInstance call and shared by every caller after that.
	 */
	private static MediaPlayerManager instance;

	public enum Mode {
		QUEUE, SINGLE
	};

	private MediaPlayer player;
	private ArrayList<String> paths;
	/**
	 * Starts as the no-op dummyListener, so callbacks need no null check.
	 */
	private OnQueueFinishedListener listener = dummyListener;
	private Mode mode;

	/**
	 * The track being played. It is set to null when a track ends in SINGLE mode.
	 */
	private String currentPath;

	public static OnQueueFinishedListener dummyListener = new OnQueueFinishedListener() {
		@Override
		public void onQueueFinished() {
		}

		@Override
		public void onPlaybackFinished(String path) {
		}
	};

	private MediaPlayerManager() {
		player = new MediaPlayer();
		mode = Mode.SINGLE;
		paths = new ArrayList<String>();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
	}

	public static MediaPlayerManager getInstance() {
		if (instance == null) {
			instance = new MediaPlayerManager();
		}
		return instance;
	}

	public void addQueue(String path) {
		paths.add(path);
	}

	/**
	 * With paths a, b, c: QUEUE mode plays a, then QUEUE plays b, then only c is left, so SINGLE
	 * plays c, and its completion reports that the queue is done. An empty queue reports this
	 * right away.
	 */
	public void playQueue() {
		if (paths.size() > 0) {
			if (paths.size() == 1) {
				synchronized (this) {
					setMode(Mode.SINGLE);
				}
			} else {
				synchronized (this) {
					setMode(Mode.QUEUE);
				}
			}
			currentPath = paths.remove(0);
			play(currentPath);
		} else {
			listener.onQueueFinished();
		}
	}

	/**
	 * Queued paths stay in place. Because the mode is SINGLE, the end of this track reports that
	 * the queue is done and does not play them.
	 */
	public void playSingle(String path) {
		setMode(Mode.SINGLE);
		play(path);
	}

	private void setMode(Mode mode) {
		synchronized (this) {
			this.mode = mode;
		}
	}

	/**
	 * Play audio
	 * 
	 * @param path
	 */
	public void play(String path) {
		if (player.isPlaying()) {
			player.stop();
		}
		try {
			currentPath = path;
			Log.i(TAG, "Trying to play " + currentPath);
			player.reset();
			player.setDataSource(currentPath);
			// Returns at once. Playback starts in onPrepared once preparing finishes.
			player.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
			// A path that can't be played ends as a failed track does, so the queue goes on.
			onCompletion(player);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		listener.onPlaybackFinished(currentPath);
		// reset, unlike stop, is accepted in the error state that a failed track leaves.
		mp.reset();
		synchronized (this) {
			if (mode == Mode.QUEUE) {
				playQueue();
			} else {
				currentPath = null;
				listener.onQueueFinished();
			}
		}
	}

	public MediaPlayer getPlayer() {
		return player;
	}

	public ArrayList<String> getPaths() {
		return paths;
	}

	public Mode getMode() {
		return mode;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		switch (what) {
		case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
			Log.e(TAG, "MEDIA_ERROR_SERVER_DIED");
			break;
		case MediaPlayer.MEDIA_ERROR_UNKNOWN:
			Log.e(TAG, "MEDIA_ERROR_UNKNOWN");
			break;
		case MediaPlayer.MEDIA_ERROR_IO:
			Log.e(TAG, "MEDIA_ERROR_IO");
			break;
		case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
			Log.e(TAG, "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK");
			break;
		case MediaPlayer.MEDIA_ERROR_MALFORMED:
			Log.e(TAG, "MEDIA_ERROR_MALFORMED");
			break;
		case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
			Log.e(TAG, "MEDIA_ERROR_UNSUPPORTED");
			break;
		case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
			Log.e(TAG, "MEDIA_ERROR_TIMED_OUT");
			break;
		}
		return false;
	}

	public static interface OnQueueFinishedListener {
		void onQueueFinished();

		void onPlaybackFinished(String path);
	}

	public void setOnQueueFinishedListener(OnQueueFinishedListener listener) {
		this.listener = listener;
	}

	/**
	 * Drops pending paths and stops the current track. reset is accepted in every state, the error
	 * state of a failed track among them.
	 */
	public void cancelQueue() throws IllegalStateException {
		paths.clear();
		player.reset();
	}

}
