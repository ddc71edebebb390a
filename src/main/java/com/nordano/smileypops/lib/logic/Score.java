/*
 * Keeps the running total and the best score, and draws both on the HUD along with the popups for
 * each award. incrementScore computes an award from popped bubbles, combo, chain and stone shakes,
 * adds it to the total and hands its parts to a PopupScoreFactory. updateState counts the
 * displayed score up towards the total in steps of 3 and raises the best score as the display
 * passes it. updateCurrentScoreInstantly skips that count-up. The multiplier comes from the static
 * Settings.SCORE_MULTIPLIER that GameLevel writes.
 */
package com.nordano.smileypops.lib.logic;

import android.graphics.Canvas;
import android.graphics.Point;

import com.nordano.smileypops.lib.R;
import com.nordano.smileypops.lib.Settings;
import com.nordano.smileypops.lib.graphics.BitmapManager;
import com.nordano.smileypops.lib.graphics.NumberDrawer;

/** 
 * This class stores current and best score. 
 * It contains functions to increase scores etc.
 * 
 */
public class Score {

	//scores
	private int totalScore = 0;
	private int currentDisplayedScore = 0;
	/**
	 * Best shown until setBestScore supplies a stored value.
	 */
	private int bestLocalScore = 50;
	/**
	 * Only setBestScore writes this, so it keeps the best from before the current game even as
	 * bestLocalScore rises.
	 */
	private int lastBestScore;
	/**
	 * The displayed score climbs by this many points per updateState call.
	 */
	private final int CUR_DISPLAYED_SCORE_STEP = 3;
	
	private int popupComboCount = 0;
	private PopupScoreFactory scoreFactory = null;
	
	private NumberDrawer currentDisplayedScoreDrawer = null;
	private NumberDrawer bestScoreDrawer = null;
	
	//drawing
	private BitmapManager bitmapManager;
	
	//background bitmaps
	private final int scoreTextBitmapRef = R.drawable.text_score_hdpi;
	private final Point scoreTextPosDip = new Point(2, 6);
	
	private final int bestTextBitmapRef = R.drawable.text_best_hdpi;
	private final Point bestTextPosDip = new Point (192, 3);
	
	//drawer constants
	private final int scoreBitmapRef = R.drawable.score_digits_hdpi;
	private final int scoreBitmapDigitWidthDip = 12;
	
	private final Point currentDisplayedScoreTopLeftDip = new Point (55, 3);
	private final Point bestScoreTopLeftDip = new Point (318, 4);
	
	//others
	public boolean bonusForStones = true;
	
	public Score ()
	{
		this.scoreFactory = new PopupScoreFactory();
		currentDisplayedScoreDrawer = new NumberDrawer(scoreBitmapRef, scoreBitmapDigitWidthDip);
		bestScoreDrawer = new NumberDrawer(scoreBitmapRef, scoreBitmapDigitWidthDip);
	}
	
	
	/**
	 * The number drawers are re-initialised with the current displayed and best values; resetScore
	 * relies on this to redraw a zero score.
	 */
	public void init()
	{
		bitmapManager = BitmapManager.getInstance();
		currentDisplayedScoreDrawer.init(currentDisplayedScore, currentDisplayedScoreTopLeftDip.x, currentDisplayedScoreTopLeftDip.y, false);
		bestScoreDrawer.init(bestLocalScore, bestScoreTopLeftDip.x, bestScoreTopLeftDip.y, true);
	}
	
	public void cleanUp()
	{
		scoreFactory.cleanUp();
		scoreFactory = null;
		currentDisplayedScoreDrawer.cleanUp();
		currentDisplayedScoreDrawer = null;
		bestScoreDrawer.cleanUp();
		bestScoreDrawer = null;
	}
	
	
	public int getCurScore ()  
	{
		return totalScore;
	}
	
	/**
	 * Sets the total and the display together, so no count-up animation follows.
	 */
	public void setCurScore (int newScore)
	{
		currentDisplayedScore = newScore;
		totalScore = newScore;
		currentDisplayedScoreDrawer.setNumberToDraw(currentDisplayedScore);
	}

	public void resetScore ()
	{
		currentDisplayedScore = 0;
		totalScore = 0;
		init();
		currentDisplayedScoreDrawer.setNumberToDraw(currentDisplayedScore);
	}
	
	public int getBestScore ()
	{
		return bestLocalScore;
	}
	
	public void setBestScore (int newBestLocalScore){
		bestLocalScore = newBestLocalScore;
		lastBestScore = newBestLocalScore;
		bestScoreDrawer.setNumberToDraw(bestLocalScore);
	}
	
	/**
	 * Jumps the display to the total and updates the best score in the same way updateState does.
	 */
	public void updateCurrentScoreInstantly()
	{
		if (currentDisplayedScore != totalScore)
		{
			currentDisplayedScore = totalScore;
			currentDisplayedScoreDrawer.setNumberToDraw(currentDisplayedScore);
		}
		
		if (currentDisplayedScore > bestLocalScore)
		{
			bestLocalScore = currentDisplayedScore;
			bestScoreDrawer.setNumberToDraw(bestLocalScore);
		}
		
	}
	
	/**
	 * Returns the points added. A combo of 0 or 1 and a chain of 1 add no bonus.
	 */
	public int incrementScore(final int poppedBubblesCount, 
							  final int combo, 
							  final int currentChain, 
							  final int stonesShakeCount,
							  final int posX, 
							  final int posY)
	{
		int baseValueFactor = bonusForStones ? 1 : 0;
		
		popupComboCount = 1;
		if (combo > 1)
		{
			popupComboCount = combo;
		}
		
		// This reduces to n(n-1)/2: 3 bubbles give (9-2-1)/2 = 3 and 4 bubbles give (16-2-2)/2 =
		// 6. Each stone shake then adds 10 before the multiplier applies.
		int defaultValue = (poppedBubblesCount*poppedBubblesCount - 2 - (poppedBubblesCount - 2))/2;
		defaultValue += stonesShakeCount *10; 
		// Example with multiplier 2.0, 4 bubbles, combo 3 and chain 2: base 6×2 = 12, combo
		// (3-1)×5×2 = 20, chain (2-1)×3×2 = 6, for a total of 38.
		int calculatedComboBonus = (int)((popupComboCount-1)*5 * Settings.SCORE_MULTIPLIER); 
		int calculatedChainBonus = (int)((currentChain -1)*3 * Settings.SCORE_MULTIPLIER); 
		defaultValue = (int) (defaultValue * Settings.SCORE_MULTIPLIER  * baseValueFactor);
		
		int totalScoreWorth =   defaultValue + 
								calculatedComboBonus +
								calculatedChainBonus;
		
		
		this.totalScore += totalScoreWorth; 
		
		// The popup receives the three parts separately, and PopupScore hides any bonus that is
		// not positive.
		scoreFactory.AddNewPopupScore(defaultValue, 
									  calculatedComboBonus, 
									  calculatedChainBonus, 
									  posX, 
									  posY);
		bonusForStones = true;
		
		return totalScoreWorth;
	}
	
	
	
	/**
	 * Example: with a total of 38 and a display of 0, the display takes 13 calls to reach 38,
	 * because the 13th step of 3 is clamped from 39 to 38.
	 */
	public void updateState()
	{
		scoreFactory.updateState();
		if (currentDisplayedScore < totalScore){
			currentDisplayedScore+=CUR_DISPLAYED_SCORE_STEP;
			if (currentDisplayedScore > totalScore)
			{
				currentDisplayedScore = totalScore;
			}
			currentDisplayedScoreDrawer.setNumberToDraw(currentDisplayedScore);
		}
		// The best score follows the displayed value rather than the total, so it rises in step
		// with the count-up.
		if (currentDisplayedScore > bestLocalScore)
		{
			bestLocalScore = currentDisplayedScore;
			bestScoreDrawer.setNumberToDraw(bestLocalScore);
		}
	}
	
	
	public void draw(Canvas canvas)
	{
		// Labels are skipped before init, but the numbers and popups are still drawn.
		if (bitmapManager != null)
		{
			bitmapManager.drawBitmap(canvas, scoreTextBitmapRef, 
									 scoreTextPosDip.x, scoreTextPosDip.y);
			bitmapManager.drawBitmap(canvas, bestTextBitmapRef, 
					 				 bestTextPosDip.x, bestTextPosDip.y);
		}
		
		currentDisplayedScoreDrawer.draw(canvas);
		bestScoreDrawer.draw(canvas);
		
		scoreFactory.draw(canvas);
	}
	
	
	/**
	 * Compare this with getBestScore to tell whether the current game set a new best.
	 */
	public int getLastBestScore ()
	{
		return lastBestScore;
	}
	
	
}
