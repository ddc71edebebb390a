package com.nordano.utils;

import android.content.Context;
import android.os.Vibrator;

import com.nordano.smileypops.lib.Settings;

/**
 * Short vibrations through the system Vibrator, only while vibration is on in the settings.
 */
public class VibratorManager {

	private static VibratorManager instance;

	private final Vibrator vibrator;

	public static synchronized void init(Context context) {
		instance = new VibratorManager(context);
	}

	public static synchronized VibratorManager getInstance() {
		return instance;
	}

	private VibratorManager(Context context) {
		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
	}

	/**
	 * Waits wait ms, then vibrates for ms ms, once.
	 */
	public void vibrate(long wait, long ms) {
		if (!Settings.vibrateOn || vibrator == null) {
			return;
		}
		vibrator.vibrate(new long[] { wait, ms }, -1);
	}
}
