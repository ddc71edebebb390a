/*
 * Holds the number of shakes left in the current game mode, draws one icon per shake in a vertical
 * column, and syncs the count with Settings through GameMode.SET_SHAKES.
 */
package com.nordano.smileypops.lib.graphics;

import android.graphics.Canvas;
import android.graphics.Point;

import com.nordano.smileypops.lib.R;
import com.nordano.smileypops.lib.Settings;
import com.nordano.smileypops.lib.logic.GameMode;

public class ShakeView {

	private final int shakeRef = R.drawable.shake_hdpi;
	private final Point shakePosDip = new Point(2, 23);
	private final int SHAKE_IMG_HEIGHT_DIP = 33;
	
	private int shakesLeft;
	private BitmapManager bitmapManager;

	/**
	 * With valueReset, the count starts at Settings.SHAKES and is saved at once. Otherwise it is
	 * read from the saved skilled or time-attack value, and any other mode leaves it at 0.
	 */
	public ShakeView(boolean valueReset) {
		bitmapManager = BitmapManager.getInstance();

		if (valueReset) {
			shakesLeft = Settings.SHAKES;
			
			GameMode.SET_SHAKES(Settings.currentGameMode, shakesLeft);
		} else {
			switch (Settings.currentGameMode) {
			case 3: // skilled
				shakesLeft = Settings.shakesSkilledMode;
				break;
			case 4: // time attack
				shakesLeft = Settings.shakesTimeAttackMode;
				break;
			default:
				break;
			}
		}
	}

	public void addShakes(int shakes) {
		// The result is capped at Settings.SHAKES. It is not saved until saveShakesToSettings is
		// called.
		shakesLeft = Math.min(Settings.SHAKES, shakesLeft + shakes);
	}
	
	public void saveShakesToSettings() {
		GameMode.SET_SHAKES(Settings.currentGameMode, shakesLeft);
	}
	
	public void draw(Canvas c) {
		if (shakesLeft <= 0) {
			return;
		}
		if (bitmapManager != null) {
			for (int i = 0; i < shakesLeft; i++) {
				// Icons step down by 33 dip, so shake 0 sits at y 23 and shake 2 at 23 + 66 = 89.
				int posDipY = shakePosDip.y + i * SHAKE_IMG_HEIGHT_DIP;
				bitmapManager.drawBitmap(c, shakeRef, shakePosDip.x, posDipY);
			}
		}
	}
	
	public boolean isShakesLeft() {
		return shakesLeft > 0;
	}
	
	public int getShakesLeft() {
		return shakesLeft;
	}

}
