package com.nordano.smileypops.lib;

import android.graphics.Typeface;

/**
 * Game-wide state and constants shared by the activity, the game thread and the board. Saved
 * values are loaded into it by SmileyPopsActivity and written back on pause.
 */
public class Settings {

	public static final boolean ADS_ENABLED = true;

	// board: 8 columns, and as many rows as fit between the score line and the level text
	public static final int COLUMNS = 8;
	public static final int ROWS = 11;

	public static final int SHAKES = 3;
	public static final int SMILEYS_NUMBER_TO_DELETE_WHEN_RESHUFFLE = 20;

	public static Typeface MAIN_FONT;

	public static int currentGameMode = 3;
	public static int currentLaunch = 0;
	public static boolean rateMeDialogHasBeenShown = false;
	public static boolean AFTER_SUBMISSION = false;

	public static boolean soundOn = true;
	public static boolean musicOn = true;
	public static boolean vibrateOn = true;
	public static boolean SHOW_TRAIL = true;
	public static int currentMusic = 0;
	public static int SHAKE_SENSITIVITY = 50;

	public static float SCORE_MULTIPLIER = 1.0f;
	public static int currentLevel = 1;
	public static int currentLevelSkilledMode = 1;
	public static int currentLevelTimeAttackMode = 1;
	public static int currentNumberOfStones = 0;

	// progress bar units; a new bar starts half full
	public static int numberOfUnitsLeftSkilledMode = 1500;
	public static int numberOfUnitsLeftTimeAttackMode = 1500;

	public static int shakesSkilledMode = SHAKES;
	public static int shakesTimeAttackMode = SHAKES;
}
