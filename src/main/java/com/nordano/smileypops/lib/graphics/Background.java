/*
 * Draws the two static background layers and a game-mode icon through the shared BitmapManager.
 * Call init before either draw method, because both draw methods skip drawing while the manager is
 * null. updateState picks the icon from Settings.currentGameMode, so it must run before
 * drawSecondLayer whenever the mode changes.
 */
package com.nordano.smileypops.lib.graphics;

import android.graphics.Canvas;
import android.graphics.Point;

import com.nordano.smileypops.lib.R;
import com.nordano.smileypops.lib.Settings;

public class Background {
	private BitmapManager bitmapManager;
	private final int firstLayerBitmapRef = R.drawable.bg1_hdpi;
	private final int secondLayerBitmapRef = R.drawable.bg2_hdpi;
	private final Point secondLayerPosDip = new Point(20, 24);

	private final int gameModeIconFreestyleRef = R.drawable.ic_freestyle_hdpi;
	private final int gameModeIconTimeAttackRef = R.drawable.ic_timeattack_hdpi;
	private final int gameModeIconSkilledRef = R.drawable.ic_skilled_hdpi;
	private int curGameModeIconRef = 0;
	private final Point gameModeIconPosDip = new Point(150, 1);

	public Background() {
	}

	public void init() {
		bitmapManager = BitmapManager.getInstance();
	}

	/**
	 * Any mode other than 3, 4 or 5 sets the icon reference to 0, and drawSecondLayer still passes
	 * that 0 to drawBitmap.
	 */
	public void updateState() {
		switch (Settings.currentGameMode) {
		case 5: // freestyle
			curGameModeIconRef = gameModeIconFreestyleRef;
			break;
		case 4: // time attack
			curGameModeIconRef = gameModeIconTimeAttackRef;
			break;
		case 3: // skilled
			curGameModeIconRef = gameModeIconSkilledRef;
			break;
		default:
			curGameModeIconRef = 0;
			break;
		}
	}

	public void drawFirstLayer(Canvas canvas) {
		if (bitmapManager != null && canvas != null) {
			bitmapManager.drawBitmap(canvas, firstLayerBitmapRef, 0, 0);
		}
	}

	/**
	 * The icon is drawn after the second layer, so it appears over it.
	 */
	public void drawSecondLayer(Canvas canvas) {
		if (bitmapManager != null && canvas != null) {
			bitmapManager.drawBitmap(canvas, secondLayerBitmapRef, secondLayerPosDip.x, secondLayerPosDip.y);
			bitmapManager.drawBitmap(canvas, curGameModeIconRef, gameModeIconPosDip.x, gameModeIconPosDip.y);
		}
	}
}
