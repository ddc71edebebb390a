package com.nordano.utils;

import java.util.Random;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;
import android.util.SparseIntArray;

import com.nordano.smileypops.lib.R;
import com.nordano.smileypops.lib.Settings;
import com.nordano.smileypops.lib.SmileyPopsActivity;

/**
 * Short sounds through a SoundPool and looping music through a MediaPlayer. One instance lives
 * between init() and release(); a MediaPlayer error asks the activity's handler to rebuild it.
 */
public class SoundManager {

	private static final int MAX_STREAMS = 8;

	private static final int[] SHORT_SOUNDS = { R.raw.chainempty,
			R.raw.comboempty, R.raw.fall2, R.raw.gameover, R.raw.gamestart,
			R.raw.hit_button, R.raw.levelup, R.raw.pop_multiple_delayed,
			R.raw.pop_single_delayed, R.raw.select_stone, R.raw.shake_laser,
			R.raw.swapwistle };

	private static final int[] MUSIC = { R.raw.polka1, R.raw.jazzz,
			R.raw.jazzzz };

	private static SoundManager instance;

	private final Context context;
	private final Handler handler;
	private final Random random = new Random();

	private SoundPool soundPool;
	// raw id -> pool sound id, and raw id -> last stream played
	private final SparseIntArray soundIds = new SparseIntArray();
	private final SparseIntArray streamIds = new SparseIntArray();

	private MediaPlayer mediaPlayer;
	// raw id of the track loaded in mediaPlayer
	private int musicId;
	private boolean released = false;

	public static synchronized void init(Context context, Handler handler) {
		// A second init replaces the old instance, which goes silent.
		if (instance != null) {
			instance.releaseAll();
		}
		instance = new SoundManager(context, handler);
	}

	public static synchronized SoundManager getInstance() {
		return instance;
	}

	public static synchronized void release() {
		if (instance != null) {
			instance.releaseAll();
			instance = null;
		}
	}

	private SoundManager(Context context, Handler handler) {
		Context appContext = context.getApplicationContext();
		this.context = appContext != null ? appContext : context;
		this.handler = handler;

		soundPool = new SoundPool(MAX_STREAMS, AudioManager.STREAM_MUSIC, 0);
		for (int rawId : SHORT_SOUNDS) {
			soundIds.put(rawId, soundPool.load(this.context, rawId, 1));
		}
	}

	public synchronized void playShortSound(int rawId) {
		if (released || !Settings.soundOn) {
			return;
		}
		int soundId = soundIds.get(rawId, 0);
		if (soundId != 0) {
			streamIds.put(rawId, soundPool.play(soundId, 1f, 1f, 1, 0, 1f));
		}
	}

	public synchronized void stopShortSound(int rawId) {
		if (released) {
			return;
		}
		int streamId = streamIds.get(rawId, 0);
		if (streamId != 0) {
			soundPool.stop(streamId);
			streamIds.delete(rawId);
		}
	}

	/**
	 * The track chosen in the music dialog, or 0 for no music.
	 */
	public int getMusicId() {
		switch (Settings.currentMusic) {
		case 0:
			return R.raw.polka1;
		case 1:
			return R.raw.jazzz;
		case 2:
			return MUSIC[random.nextInt(MUSIC.length)];
		default:
			return 0;
		}
	}

	public synchronized void playLoopingSound(int id) {
		if (released || !Settings.musicOn || !isMusic(id)) {
			return;
		}
		try {
			// The same track goes on where it was paused.
			if (mediaPlayer != null && musicId == id) {
				if (!mediaPlayer.isPlaying()) {
					mediaPlayer.start();
				}
				return;
			}

			releaseMusic();
			// create() gives null when the track can't be prepared: then there is no music.
			mediaPlayer = MediaPlayer.create(context, id);
			if (mediaPlayer == null) {
				return;
			}
			musicId = id;
			mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				public boolean onError(MediaPlayer mp, int what, int extra) {
					if (handler != null) {
						handler.sendEmptyMessage(SmileyPopsActivity.MESSAGE_RESTART_SOUND_MANAGER);
					}
					return true;
				}
			});
			mediaPlayer.setLooping(true);
			mediaPlayer.start();
		} catch (IllegalStateException e) {
			releaseMusic();
		}
	}

	public synchronized void pauseLoopingSounds() {
		if (mediaPlayer == null) {
			return;
		}
		try {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
			}
		} catch (IllegalStateException e) {
			releaseMusic();
		}
	}

	public synchronized void stopAllPlayingSounds() {
		if (released) {
			return;
		}
		for (int i = 0; i < streamIds.size(); i++) {
			soundPool.stop(streamIds.valueAt(i));
		}
		streamIds.clear();
		// A stopped player can't start again without prepare, so it is dropped.
		releaseMusic();
	}

	private boolean isMusic(int id) {
		for (int track : MUSIC) {
			if (track == id) {
				return true;
			}
		}
		return false;
	}

	private void releaseMusic() {
		if (mediaPlayer != null) {
			try {
				mediaPlayer.stop();
			} catch (IllegalStateException e) {
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
		musicId = 0;
	}

	private synchronized void releaseAll() {
		if (released) {
			return;
		}
		stopAllPlayingSounds();
		released = true;
		soundPool.release();
		soundPool = null;
	}
}
