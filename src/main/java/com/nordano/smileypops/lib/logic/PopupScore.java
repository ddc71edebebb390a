/*
 * Shows a floating score popup that rises one step per update and carries optional "combo" and
 * "chain" labels. The three number drawers are built once in the constructor. The popup object is
 * reused: init sets its anchor, values and the offset positions of each part. updateState moves
 * every part up together and counts frames until isAnimationFinished reports true. draw renders a
 * plus sign and the score, and adds each bonus only when it is positive.
 */
package com.nordano.smileypops.lib.logic;

import android.graphics.Canvas;
import android.graphics.Point;

import com.nordano.smileypops.lib.R;
import com.nordano.smileypops.lib.graphics.BitmapManager;
import com.nordano.smileypops.lib.graphics.NumberDrawer;

/**
 * This class is used to show a rising "+score" popup, with optional 
 * combo and chain bonuses. 
 * 
 */
public class PopupScore {
	
	/**
	 * Top-left anchor of the popup. Every other part's position is an offset from it, and moveText
	 * decrements its y on each update.
	 */
	public Point curPosDip = new Point(0,0);

	private int curAnimationFrameCounter = 0;	
	/**
	 * After 50 updates the popup has risen 50 dips and reports itself finished.
	 */
	private final int MAX_ANIMATION_FRAMES = 50;
	
	//drawing
	private BitmapManager bitmapManager;
	private final int scoreBitmapRef = R.drawable.score_popup_digits_hdpi;
	private final int scoreBitmapDigitWidthDip = 12;
	private final int comboBitmapRef = R.drawable.text_combo_hdpi;
	private final int chainBitmapRef = R.drawable.text_chain_hdpi;
	private final int plusBitmapRef  = R.drawable.plus_hdpi;
	private NumberDrawer scoreDrawer = null;
	private final Point  plusOffsetDip = new Point (8, 3);
	
	//combo
	private int comboBonus = 0;
	private NumberDrawer comboNumberDrawer = null;
	private final Point comboNumberOffsetDip = new Point(80, 20);
	private Point comboTextPosDip = new Point(0,0);
	
	
	//chain
	private int chainBonus = 0;
	private NumberDrawer chainNumberDrawer = null;
	private final Point chainNumberOffsetDip = new Point(73, 45);
	private Point chainTextPosDip = new Point(0,0);
	
	/**
	 * The score digits sit 37 dips right of the anchor; draw puts the plus sign 8 dips left of the
	 * digits and 3 dips lower.
	 */
	private int BASIC_SCORE_OFFSET = 37;
	/**
	 * The chain label sits 3 dips above its digits.
	 */
	private final int CHAIN_TEXT_OFFSET_Y = -3;
	
	
	
	/**
	 * All three drawers share one digit bitmap, so the score, combo and chain numbers look alike.
	 */
	public PopupScore ()
	{
		 scoreDrawer = new NumberDrawer(scoreBitmapRef, scoreBitmapDigitWidthDip);
		 comboNumberDrawer = new NumberDrawer(scoreBitmapRef, scoreBitmapDigitWidthDip);
	     chainNumberDrawer = new NumberDrawer(scoreBitmapRef, scoreBitmapDigitWidthDip);
	}
	
	/**
	 * Resets the frame counter so a finished popup can be reused. Example anchor (100,200): score
	 * digits at (137,200), combo digits (180,220) with label (100,220), chain digits (173,245)
	 * with label (100,242).
	 */
	public void init (int value,
					  int comboBonus, 
					  int chainBonus,
					  int posX, int posY) // init with new data
	{
		bitmapManager = BitmapManager.getInstance();
		this.comboBonus = comboBonus;
		this.chainBonus = chainBonus;
		curPosDip.x = posX;
		curPosDip.y = posY;
		curAnimationFrameCounter = 0;
		
		scoreDrawer.init(value, curPosDip.x + BASIC_SCORE_OFFSET, curPosDip.y, false);
		
		comboNumberDrawer.init(comboBonus, curPosDip.x + comboNumberOffsetDip.x, curPosDip.y + comboNumberOffsetDip.y, false);
		comboTextPosDip.x = curPosDip.x;
		comboTextPosDip.y = curPosDip.y + comboNumberOffsetDip.y;
		
		chainNumberDrawer.init(chainBonus, curPosDip.x + chainNumberOffsetDip.x, curPosDip.y + chainNumberOffsetDip.y, false);
		chainTextPosDip.x = curPosDip.x;
		chainTextPosDip.y = curPosDip.y + chainNumberOffsetDip.y + CHAIN_TEXT_OFFSET_Y;
	}
	
	
	/**
	 * After this call draw does nothing because scoreDrawer is null, but updateState would fail on
	 * the null curPosDip.
	 */
	public void cleanUp () 
	{
		curPosDip = null;
		bitmapManager = null;  
		
		scoreDrawer.cleanUp();
		comboNumberDrawer.cleanUp();
		chainNumberDrawer.cleanUp();
		
		scoreDrawer = null;
		comboNumberDrawer = null;
		chainNumberDrawer = null;
	}
	
	public void updateState ()
	{
		moveText();
	}
	
	
	/**
	 * Only y values change because the anchor's x stays fixed, so the combo and chain x positions
	 * set in init remain valid.
	 */
	private final void moveText() 
	{  
		// Y falls by one dip per updateState call. On an Android Canvas that moves the popup up
		// the screen.
		curPosDip.y--;
		scoreDrawer.posDip.y = curPosDip.y;
		scoreDrawer.posDip.x = curPosDip.x + BASIC_SCORE_OFFSET;
		
		comboNumberDrawer.posDip.y = curPosDip.y + comboNumberOffsetDip.y;
		comboTextPosDip.y = comboNumberDrawer.posDip.y;
		
		chainNumberDrawer.posDip.y = curPosDip.y + chainNumberOffsetDip.y;
		chainTextPosDip.y = chainNumberDrawer.posDip.y + CHAIN_TEXT_OFFSET_Y;
		
		curAnimationFrameCounter ++;
	}
	
	
	/**
	 * True once updateState has run at least MAX_ANIMATION_FRAMES times since the last init.
	 */
	public boolean isAnimationFinished ()
	{
		return (curAnimationFrameCounter >= MAX_ANIMATION_FRAMES);
	}
	
	public void draw(Canvas canvas) 
	{
		// Skips drawing before init (no bitmapManager) and after cleanUp (no drawers).
		if (bitmapManager != null && scoreDrawer != null)
		{
			bitmapManager.drawBitmap(canvas, plusBitmapRef, 
									 scoreDrawer.posDip.x - plusOffsetDip.x, scoreDrawer.posDip.y + plusOffsetDip.y);	
			
			scoreDrawer.draw(canvas);
			
			// A zero bonus hides both the label and its number.
			if (comboBonus > 0)
			{
				bitmapManager.drawBitmap(canvas, comboBitmapRef, comboTextPosDip.x, comboTextPosDip.y);
				comboNumberDrawer.draw(canvas);
			}
			
			if (chainBonus > 0)
			{
				bitmapManager.drawBitmap(canvas, chainBitmapRef, chainTextPosDip.x, chainTextPosDip.y);
				chainNumberDrawer.draw(canvas);
			}
		}
	}
}
