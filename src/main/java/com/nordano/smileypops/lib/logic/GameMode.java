/*
 * Maps a mode number to its shake count kept in Settings and to its stone limit; other modes get
 * zero, and SET_SHAKES ignores them.
 */
package com.nordano.smileypops.lib.logic;

import com.nordano.smileypops.lib.Settings;

/**
 * Per-mode rules: 3 skilled, 4 time attack, 5 freestyle. Only skilled and time attack keep shakes.
 */
public class GameMode {

	public static int GET_SHAKES(int mode) {
		switch (mode) {
		case 3:
			return Settings.shakesSkilledMode;
		case 4:
			return Settings.shakesTimeAttackMode;
		default:
			return 0;
		}
	}

	public static void SET_SHAKES(int mode, int shakes) {
		switch (mode) {
		case 3:
			Settings.shakesSkilledMode = shakes;
			break;
		case 4:
			Settings.shakesTimeAttackMode = shakes;
			break;
		default:
			break;
		}
	}

	/**
	 * Five stones for skilled, three for time attack.
	 */
	public static int GET_MAX_STONES(int mode) {
		switch (mode) {
		case 3:
			return 5;
		case 4:
			return 3;
		default:
			return 0;
		}
	}
}
