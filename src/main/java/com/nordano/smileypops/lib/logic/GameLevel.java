/*
 * Tracks the current level and derives its difficulty parameters: a seconds ratio, a rotation
 * ratio, a score multiplier and a point-to-unit ratio. It also draws the level number and a
 * sliding "level up" banner. init or initLevel sets the number and calls initCurrentLevelInfo,
 * which recomputes every parameter and publishes the level and multiplier into the static Settings
 * fields. incrementLevel does the same for the next level, plays a sound and starts the banner.
 * updateState moves the banner each frame and draw renders it, so init must run before draw or the
 * sound plays.
 */
package com.nordano.smileypops.lib.logic;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.nordano.smileypops.lib.R;
import com.nordano.smileypops.lib.Settings;
import com.nordano.smileypops.lib.graphics.BitmapManager;
import com.nordano.smileypops.lib.graphics.NumberDrawer;
import com.nordano.utils.SoundManager;

/** 
 * This class is used to represent current game level.
 * 
 */
public class GameLevel {
	
	/**
	 * Every derived parameter comes from this value; only initLevel and incrementLevel change it,
	 * and both then recompute the parameters.
	 */
	private int level_number;
	
	//level parameters
	private int second_to_units_ratio;
	private int rotation_to_units_ratio;
	/**
	 * The initial 20 is replaced by the first initCurrentLevelInfo call; level 1 yields 40.
	 */
	private float point_to_unit_ratio = 20.0f;
	private float score_multiplier;
	private SoundManager soundManager;
	
	//difficulty of the game. 
	//point_to_unit_ratio is calculated as max_point_to_unit_ratio / score_multiplier ^ DIFFICULTY
	private final float max_point_to_unit_ratio = 40.0f; 
	/**
	 * Worked example: level 3 has multiplier 2.0, so the ratio is 40 / 2^1.7 ≈ 40 / 3.25 ≈ 12.3.
	 */
	private final float DIFFICULTY = 1.7f; 
	
	//drawing resources
	private BitmapManager bitmapManager;
	private final int textLevelBitmapRef = R.drawable.text_level_hdpi;
	private final Point textLevelBitmapPos = new Point(1, 360);
	private final int digitsBitmapRef = R.drawable.score_digits_hdpi;
	private final int digitsBitmapDigitWidthDip = 12;
	private final Point digitsBitmapPos = new Point(15, 380);
	private NumberDrawer digitsDrawer = null;
	
	/***********************************************************************************************************************/
	//level parameter constants
	private final int MAX_LEVEL = 10; // maximum level that will have an effect on level parameters
	private final int START_SECONDS_TO_UNITS_RATIO = 20; 
	private final int END_SECONDS_TO_UNITS_RATIO = 300;
	private final int START_ROTATION_TO_UNITS_RATIO = 100;
	private final int END_ROTATION_TO_UNITS_RATIO = 375;
	
	/*********************************************************************************************************************/
	//level up animation
	private static final int levelupRef = R.raw.levelup;
	
	private final int levelUpTextBitmapRef = R.drawable.text_level_up_hdpi;
	private final Point levelUpTextStartPosDip = new Point(320, 100); 
	private final Point levelUpTextEndPosDip = new Point (-300, 300);
	
	/**
	 * Mutated in place by updateState on every frame of the banner animation rather than
	 * reallocated.
	 */
	private Point curLevelUpTextPosDip = new Point(0, 0);
	
	private boolean isLevelUpAnimationRunning = false;
	/**
	 * incrementLevel sets this to -1 as a marker, so the first updateState afterwards takes that
	 * frame's time as the animation start.
	 */
	private long levelUpAnimationStartTime = 0;
	private final int LEVEL_UP_ANIMATION_LENGTH_MS = 2000; //in milliseconds
	
	/****************************************************************************************************************************/
	
	public GameLevel()
	{
		digitsDrawer = new NumberDrawer(digitsBitmapRef, digitsBitmapDigitWidthDip);
	}
	
	/**
	 * Fetches the bitmap and sound singletons before computing the level. Without this call draw
	 * renders nothing and the level-up sound is skipped.
	 */
	public void init(int level_number)
	{
		bitmapManager = BitmapManager.getInstance();
		soundManager  = SoundManager.getInstance();
		initLevel(level_number);
	}
	
	/**
	 * Writes the level into the global Settings, with a per-mode copy for game modes 3 and 4, and
	 * then derives the ratios. It uses digitsDrawer, so it must not run after cleanUp.
	 */
	public void initCurrentLevelInfo()
	{
		Settings.currentLevel = this.level_number;
		
		switch (Settings.currentGameMode) {
			case 3:
				Settings.currentLevelSkilledMode = Settings.currentLevel;
				
				break;
			case 4:
				Settings.currentLevelTimeAttackMode = Settings.currentLevel;
			default:
				break;
		}
		
		if (level_number <= MAX_LEVEL)
		{
			// Integer division makes the step 280 / 9 = 31, so level 1 gives 20 and level 10 gives
			// 299; levels above MAX_LEVEL jump to 300.
			second_to_units_ratio = START_SECONDS_TO_UNITS_RATIO + (END_SECONDS_TO_UNITS_RATIO - START_SECONDS_TO_UNITS_RATIO) / (MAX_LEVEL - 1) * (level_number - 1);
			// Starts at 100 and steps by 275 / 9 = 30, so level 1 gives 100 and level 10 gives 370;
			// levels above MAX_LEVEL use 375.
			rotation_to_units_ratio = START_ROTATION_TO_UNITS_RATIO + (END_ROTATION_TO_UNITS_RATIO - START_ROTATION_TO_UNITS_RATIO) / (MAX_LEVEL - 1) * (level_number - 1);
		}
		else
		{
			second_to_units_ratio = END_SECONDS_TO_UNITS_RATIO;
			rotation_to_units_ratio = END_ROTATION_TO_UNITS_RATIO;
		}
		
		// Level 1 gives 1.0, level 2 gives 1.5 and level 3 gives 2.0. Score.incrementScore reads
		// the copy stored in Settings.SCORE_MULTIPLIER.
		this.score_multiplier = (level_number + 1.0f) / 2.0f;
		Settings.SCORE_MULTIPLIER = this.score_multiplier;
		point_to_unit_ratio = (float) (max_point_to_unit_ratio / Math.pow(score_multiplier, DIFFICULTY));
		
		digitsDrawer.init(level_number, digitsBitmapPos.x, digitsBitmapPos.y, false);
	}
	
	/**
	 * Leaves digitsDrawer null, so the object cannot be initialised or drawn again afterwards.
	 */
	public void cleanUp()
	{
		digitsDrawer.cleanUp();
		digitsDrawer = null;
	}
	
	public void updateState(long curFramePlayingTimeMS)
	{
		if (isLevelUpAnimationRunning)
		{
			if (levelUpAnimationStartTime < 0)
			{
				levelUpAnimationStartTime = curFramePlayingTimeMS;
			}
			// Held as a float so the interpolation below divides fractionally instead of
			// truncating per step.
			float animationTimePassed = curFramePlayingTimeMS - levelUpAnimationStartTime;
			
			// The test is strictly greater, so at exactly 2000 ms the banner is still drawn, at
			// its end position.
			if (animationTimePassed > LEVEL_UP_ANIMATION_LENGTH_MS)
			{
				isLevelUpAnimationRunning = false;
			}
			else
			{
				// Linear interpolation from (320,100) to (-300,300). At 1000 ms x = 320 + (-620 ×
				// 1000 / 2000) = 10 and y = 100 + 200 × 0.5 = 200.
				curLevelUpTextPosDip.x = (int) (levelUpTextStartPosDip.x + (levelUpTextEndPosDip.x - levelUpTextStartPosDip.x) * animationTimePassed / LEVEL_UP_ANIMATION_LENGTH_MS) ;
				curLevelUpTextPosDip.y = (int) (levelUpTextStartPosDip.y + (levelUpTextEndPosDip.y - levelUpTextStartPosDip.y) * animationTimePassed / LEVEL_UP_ANIMATION_LENGTH_MS);
			}
		}
		
		
	}
	
	public void draw (Canvas canvas, Paint paint)
	{
		// Game mode 5 shows no level display at all.
		if (Settings.currentGameMode == 5) return;
		
		// bitmapManager is null until init, so nothing is drawn before then.
		if (bitmapManager != null)
		{
			bitmapManager.drawBitmap(canvas, textLevelBitmapRef, 
									 textLevelBitmapPos.x, textLevelBitmapPos.y);
			
			digitsDrawer.draw(canvas);
			
			if (isLevelUpAnimationRunning)
			{
				bitmapManager.drawBitmap(canvas, levelUpTextBitmapRef, 
						curLevelUpTextPosDip.x, curLevelUpTextPosDip.y);
			}
		}
	}
	
	public void initLevel(int level)
	{
		this.level_number = level;
		initCurrentLevelInfo();
	}
	
	/**
	 * The new parameters are in place before the sound plays. The -1 start time makes the banner's
	 * timing begin at the next updateState, not at this call.
	 */
	public void incrementLevel()
	{
		this.level_number++;
		initCurrentLevelInfo();
		playLevelUp();
		isLevelUpAnimationRunning = true;
		levelUpAnimationStartTime = -1;
	}
	
	/**
	 * Returns the same field as getScore_multiplier.
	 */
	public float getScoreMultiplier() 
	{
		return score_multiplier;
	}

	public float getPoint_to_unit_ratio() 
	{
		return point_to_unit_ratio;
	}	

	public int getRotation_to_units_ratio() 
	{
		return rotation_to_units_ratio;
	}

	public float getScore_multiplier() 
	{
		return score_multiplier;
	}

	public int getSecond_to_units_ratio() 
	{
		return second_to_units_ratio;
	}
	
	/**
	 * The sound is skipped when init has not run yet.
	 */
	private void playLevelUp() {
    	if (soundManager != null)
    	{
    		soundManager.playShortSound(levelupRef);
    	}
    }
}
