/*
 * Keeps a progress-unit count per game mode and draws it as a partly filled bar; the code's
 * comments name mode 3 skilled and mode 4 time attack. addProgressUnits adds or removes units and
 * clamps the result. When the count passes MAX_UNITS_IN_PROGRESS_BAR, it resets the count to half,
 * raises the GameLevel, reloads that level's ratios and grants one shake through the linked
 * ShakeView. updateState turns the ratio into the rectangles that draw uses. saveToSettings and
 * restoreFromSettings move counts to and from Settings. Mode 5 gets a full ratio and draw skips
 * it.
 */
package com.nordano.smileypops.lib.graphics;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.SystemClock;

import com.nordano.smileypops.lib.R;
import com.nordano.smileypops.lib.Settings;
import com.nordano.smileypops.lib.logic.GameLevel;
import com.nordano.utils.StatUtils;

public class GameProgressBar {
	/**
	 * These fields are static and non-final. setLevelValues overwrites the three ratios from the
	 * current level, so every instance sees the values of the last level loaded.
	 */
	public static int MAX_UNITS_IN_PROGRESS_BAR = 3000;
	public static int SECOND_TO_UNITS_RATIO = 100;
	public static int ROTATION_TO_UNITS_RATIO = 100;
	public static float POINT_TO_UNIT_RATIO = 3.0f; // for one point gain we
		// get additional "unit ratio" of progress units
	
	private long blinkCurrentTime;
	private long blinkStartTime;
	
	private ShakeView shakeViewReference;
	
	// progress bar parameters
	private final int progressBarBgRef = R.drawable.progressbar_bg_hdpi;
	private final int progressBarFillRef = R.drawable.progressbar_fill_hdpi;
	private final Point progressBarBgPosDip = new Point(25, 393);
	private final Point progressBarFillPosDip = new Point(25, 393);
	private final int progressBarFillHeightDip = 14;
	private final int progressBarFillWidthDip = 282;
	private Rect pbDestRectPix = new Rect();
	private Rect pbSrcRectPix = new Rect();
	
	private boolean blinkingMode = false;
	private long blinkDurationMs = 500;

	private final int progressBarBgBlinkRef = R.drawable.progressbar_bg_hdpi_glow;
	private final int progressBarFillBlinkRef = R.drawable.progressbar_fill_hdpi_glow;
	
	private BitmapManager bitmapManager;
	private GameLevel gameLevel;
	
	private int currentNumberOfUnitsLeftSkilledMode;
	private int currentNumberOfUnitsLeftTimeAttackMode;
	
	private float currentRatio;

	public GameProgressBar(GameLevel level) {
		bitmapManager = BitmapManager.getInstance();
		gameLevel = level;
		
		// Both modes start half full: 3000 / 2 = 1500 units, which matches the 0.5 ratio.
		currentNumberOfUnitsLeftSkilledMode = MAX_UNITS_IN_PROGRESS_BAR / 2;
		currentNumberOfUnitsLeftTimeAttackMode = MAX_UNITS_IN_PROGRESS_BAR / 2;
		currentRatio = 0.5f;
		setLevelValues();
		updateState();
	}
	
	public void reset() {
		currentNumberOfUnitsLeftSkilledMode = MAX_UNITS_IN_PROGRESS_BAR / 2;
		currentNumberOfUnitsLeftTimeAttackMode = MAX_UNITS_IN_PROGRESS_BAR / 2;
		currentRatio = 0.5f;
		setLevelValues();
		updateState();
		saveToSettings();
	}

	// takes the unit ratios of the current level
	private void setLevelValues() {
		if (gameLevel != null) {
			SECOND_TO_UNITS_RATIO = gameLevel.getSecond_to_units_ratio();
			ROTATION_TO_UNITS_RATIO = gameLevel.getRotation_to_units_ratio();
			POINT_TO_UNIT_RATIO = gameLevel.getPoint_to_unit_ratio();
		}
	}

	/**
	 * Positive units also start the glow blink, while zero or negative units change the bar
	 * without blinking.
	 */
	public void addProgressUnits(int units) {
		computeCorrectRatio(units);
		updateState();
		if (units > 0) {
			startBlinking();
		}
	}
	
	private void incrementShakes(int increment) {
		if (shakeViewReference != null) {
			shakeViewReference.addShakes(increment);
			shakeViewReference.saveShakesToSettings();
		}
	}

	/**
	 * Only the current mode's counter changes, and negative totals clamp to 0. Overflow drops the
	 * excess: 2950 + 100 = 3050 resets to 1500, giving a ratio of 0.5. Exactly 3000 does not
	 * overflow and gives a ratio of 1.0.
	 */
	private void computeCorrectRatio(int units) {
		if (Settings.currentGameMode == 3) {
			currentNumberOfUnitsLeftSkilledMode += units;
			if (currentNumberOfUnitsLeftSkilledMode < 0) {
				currentNumberOfUnitsLeftSkilledMode = 0;
			}
			if (currentNumberOfUnitsLeftSkilledMode > MAX_UNITS_IN_PROGRESS_BAR) {
				currentNumberOfUnitsLeftSkilledMode = MAX_UNITS_IN_PROGRESS_BAR / 2;
					
				// increase the shakes player have + increase level
				gameLevel.incrementLevel();
				setLevelValues();
				incrementShakes(1);
			} 
			currentRatio = (float)currentNumberOfUnitsLeftSkilledMode / MAX_UNITS_IN_PROGRESS_BAR;
		} else if (Settings.currentGameMode == 4){
			currentNumberOfUnitsLeftTimeAttackMode += units;
			if (currentNumberOfUnitsLeftTimeAttackMode < 0) {
				currentNumberOfUnitsLeftTimeAttackMode = 0;
			}
			if (currentNumberOfUnitsLeftTimeAttackMode > MAX_UNITS_IN_PROGRESS_BAR) {
				currentNumberOfUnitsLeftTimeAttackMode = MAX_UNITS_IN_PROGRESS_BAR / 2;
					
				// increase the shakes player have + increase level
				gameLevel.incrementLevel();
				setLevelValues();
				incrementShakes(1);
			}
			currentRatio = (float)currentNumberOfUnitsLeftTimeAttackMode / MAX_UNITS_IN_PROGRESS_BAR;
		} else if (Settings.currentGameMode == 5){
			currentRatio = 1.0f;
		}
	}
	
	/**
	 * The fill bitmap is clipped, not scaled. The source rectangle keeps the left part of the
	 * image, and the destination has the same width at the fill position. For example, ratio 0.5
	 * gives (int)(0.5 * 282) = 141 dip.
	 */
	private void updateState() {
		int correctWidthDip = (int)(currentRatio * progressBarFillWidthDip);
		
		pbSrcRectPix.set(0, 0, StatUtils.dipToPixel_X(correctWidthDip), StatUtils.dipToPixel_Y(progressBarFillHeightDip));
		pbDestRectPix.set(StatUtils.dipToPixel_X(progressBarFillPosDip.x), 
				   		  StatUtils.dipToPixel_Y(progressBarFillPosDip.y),
				   		  StatUtils.dipToPixel_X(progressBarFillPosDip.x + correctWidthDip),
				   		  StatUtils.dipToPixel_Y(progressBarFillPosDip.y + progressBarFillHeightDip));
	}
	
	/**
	 * A call while already blinking does not restart the timer, so a burst of gains produces one
	 * 500 ms blink counted from the first gain.
	 */
	public void startBlinking() {
		if (!blinkingMode) {
			blinkStartTime = SystemClock.uptimeMillis();
			blinkingMode = true;
		}
	}
	
	public void draw(Canvas c, Paint p) {
		if (Settings.currentGameMode == 5) {
			return;
		}
		if (blinkingMode) {
			if (bitmapManager != null) {
				blinkCurrentTime = SystemClock.uptimeMillis();
				long diff = blinkCurrentTime - blinkStartTime;
				if (diff > blinkDurationMs) {
					blinkingMode = false;
					drawProgress(c);
				} else {
					// The image alternates every 50 ms: a remainder of 0–49 draws the normal bar
					// and 50–99 draws the glow. For example, diff 130 gives 30, which is normal,
					// and diff 170 gives 70, which is glow.
					if (diff % 100 < 50) {
						drawProgress(c);
					} else {
						drawProgressBlink(c);
					}
				}
			}
		} else {
			if (bitmapManager != null) {
				drawProgress(c);
			}
		}
	}
	
	private void drawProgress(Canvas c) {
		bitmapManager.drawBitmap(c, progressBarBgRef, progressBarBgPosDip.x, progressBarBgPosDip.y);
		bitmapManager.drawBitmap(c, progressBarFillRef, pbSrcRectPix, pbDestRectPix);
	}
	
	private void drawProgressBlink(Canvas c) {
		bitmapManager.drawBitmap(c, progressBarBgBlinkRef, progressBarBgPosDip.x, progressBarBgPosDip.y);
		bitmapManager.drawBitmap(c, progressBarFillBlinkRef, pbSrcRectPix, pbDestRectPix);
	}
	
	/**
	 * A mode counts as empty once its counter reaches 0; the clamp stops it from going lower. Any
	 * mode other than 3 or 4 is never empty.
	 */
	public boolean isEmpty() {
		if (Settings.currentGameMode == 3) {
			return currentNumberOfUnitsLeftSkilledMode <= 0;
		} else if (Settings.currentGameMode == 4) {
			return currentNumberOfUnitsLeftTimeAttackMode <= 0;
		} else if (Settings.currentGameMode == 5) {
			return false;
		}
		return false;
	}
	
	/**
	 * Only the ratio changes here. The rectangles are not rebuilt, and any later
	 * computeCorrectRatio call derives the ratio from the counter again.
	 */
	public void zeroRatio() {
		currentRatio = 0.0f;
	}
	
	/**
	 * Only the active mode's count is written, so the other mode's value in Settings stays as it
	 * was.
	 */
	public void saveToSettings() {
		if (Settings.currentGameMode == 3) {
			Settings.numberOfUnitsLeftSkilledMode = currentNumberOfUnitsLeftSkilledMode;
		} else if (Settings.currentGameMode == 4) {
			Settings.numberOfUnitsLeftTimeAttackMode = currentNumberOfUnitsLeftTimeAttackMode;
		}
	}
	
	/**
	 * Both counters are read back, then computeCorrectRatio(0) derives the ratio for the current
	 * mode. A stored count above the maximum would take the overflow branch and raise the level.
	 */
	public void restoreFromSettings() {
		currentNumberOfUnitsLeftSkilledMode = Settings.numberOfUnitsLeftSkilledMode;
		currentNumberOfUnitsLeftTimeAttackMode = Settings.numberOfUnitsLeftTimeAttackMode;
		
		computeCorrectRatio(0);
		updateState();
	}

	public ShakeView getShakeViewReference() {
		return shakeViewReference;
	}

	public void setShakeViewReference(ShakeView shakeViewReference) {
		this.shakeViewReference = shakeViewReference;
	}
}
