/*
 * Runs five background animations: two worms, two leaves and a butterfly. The constructor sets up
 * each one as an AnimatedSprite from a bitmap reference, a frame-index array, a matching delay
 * array and a position, and starts it at once. Callers then only feed updateState the game time
 * each tick and call draw afterwards. The sprites advance on the same clock, and draw paints them
 * in a fixed order, so later sprites cover earlier ones where they overlap.
 */
package com.nordano.smileypops.lib.graphics;

import android.graphics.Canvas;
import android.graphics.Point;

import com.nordano.smileypops.lib.R;

public class BackgroundSprites {
	// worm top parameters
	private final int wormTopBitmapRef = R.drawable.worm_top_hdpi;
	private AnimatedSprite wormTopSprite = new AnimatedSprite();
	private final Point wormTopPosDip = new Point(284, 17);

	/**
	 * Each delay entry is the still time plus an offset, so changing the still time shifts every
	 * frame of that sprite together. The nine delays pair one-to-one with the nine frame indexes
	 * below.
	 */
	private static final int wormTopStilltimeMs = 15000;
	private static final int[] wormTopFrameIndexes = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8 };
	private static final int[] wormTopFrameDelays = new int[] { 
		wormTopStilltimeMs, 
		wormTopStilltimeMs + 125, 
		wormTopStilltimeMs + 250, 
		wormTopStilltimeMs + 450, 
		wormTopStilltimeMs + 575, 
		wormTopStilltimeMs + 775,
		wormTopStilltimeMs + 900, 
		wormTopStilltimeMs + 1100, 
		wormTopStilltimeMs + 1225 };

	// worm bottom parameters
	private final int wormBottomBitmapRef = R.drawable.worm_bottom_hdpi;
	private AnimatedSprite wormBottomSprite = new AnimatedSprite();
	private final Point wormBottomPosDip = new Point(65, 407);

	private static final int wormBottomStilltimeMs = 10000;
	/**
	 * There are eleven frame indexes here, so the delay array below must also hold eleven entries.
	 */
	private static final int[] wormBottomFrameIndexes = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };

	private static final int[] wormBottomFrameDelays = new int[] { 
		wormBottomStilltimeMs, 
		wormBottomStilltimeMs + 125,
		wormBottomStilltimeMs + 250, 
		wormBottomStilltimeMs + 450, 
		wormBottomStilltimeMs + 575, 
		wormBottomStilltimeMs + 775,
		wormBottomStilltimeMs + 900, 
		wormBottomStilltimeMs + 1100, 
		wormBottomStilltimeMs + 1225, 
		wormBottomStilltimeMs + 1425,
		wormBottomStilltimeMs + 1550 };

	// leaf top parameters
	private final int leafTopBitmapRef = R.drawable.leaf_top_hdpi;
	private AnimatedSprite leafTopSprite = new AnimatedSprite();
	private final Point leafTopPosDip = new Point(283, 120);

	/**
	 * The leaves use much shorter still times (3000 and 2000 ms) than the worms (15000 and 10000
	 * ms), with offset steps of 65 to 115 ms.
	 */
	private static final int leafTopStilltimeMs = 3000;
	private static final int[] leafTopFrameIndexes = new int[] { 0, 1, 2, 3, 4, 5 };
	private static final int[] leafTopFrameDelays = new int[] { leafTopStilltimeMs, leafTopStilltimeMs + 65,
			leafTopStilltimeMs + 135, leafTopStilltimeMs + 225, leafTopStilltimeMs + 330, leafTopStilltimeMs + 445 };

	// leaf bottom parameters
	private final int leafBottomBitmapRef = R.drawable.leaf_bottom_hdpi;
	private AnimatedSprite leafBottomSprite = new AnimatedSprite();
	private final Point leafBottomPosDip = new Point(224, 443);

	private static final int leafBottomStilltimeMs = 2000;
	private static final int[] leafBottomFrameIndexes = new int[] { 0, 1, 2, 3 };
	private static final int[] leafBottomFrameDelays = new int[] { leafBottomStilltimeMs, leafBottomStilltimeMs + 90,
		leafBottomStilltimeMs + 180, leafBottomStilltimeMs + 270 };

	// butterfly parameters
	private final int butterflyBitmapRef = R.drawable.butterfly_hdpi;
	private AnimatedSprite butterflySprite = new AnimatedSprite();
	private final Point butterflyPosDip = new Point(14, 149);

	private static final int butterflyStilltimeMs = 3000;
	/**
	 * Indexes may repeat. The butterfly alternates frames 0 and 1 three times, shows frame 2 once
	 * and ends on 1: eight steps matching the eight delays.
	 */
	private static final int[] butterflyFrameIndexes = new int[] { 0, 1, 0, 1, 0, 1, 2, 1 };
	/**
	 * Offsets alternate 250 and 750 ms gaps during the 0/1 flapping, then tighten to 65 ms steps
	 * for the last three frames.
	 */
	private static final int[] butterflyFrameDelays = new int[] { butterflyStilltimeMs, butterflyStilltimeMs + 250,
			butterflyStilltimeMs + 1000, butterflyStilltimeMs + 1250, butterflyStilltimeMs + 2000,
			butterflyStilltimeMs + 2065, butterflyStilltimeMs + 2130, butterflyStilltimeMs + 2195 };

	/**
	 * The manager is kept only to gate draw, since each sprite draws itself.
	 */
	private BitmapManager bitmapManager;
	
	public BackgroundSprites() {
		bitmapManager = BitmapManager.getInstance();
		
		// The true flag and the x and y of each position are passed to init unchanged. start
		// follows each init, so all five are running as soon as the constructor returns.
		wormTopSprite.init(wormTopBitmapRef, wormTopFrameIndexes, wormTopFrameDelays, true, wormTopPosDip.x, wormTopPosDip.y);
		wormTopSprite.start();

		wormBottomSprite.init(wormBottomBitmapRef, wormBottomFrameIndexes, wormBottomFrameDelays, true, wormBottomPosDip.x, wormBottomPosDip.y);
		wormBottomSprite.start();

		leafTopSprite.init(leafTopBitmapRef, leafTopFrameIndexes, leafTopFrameDelays, true, leafTopPosDip.x, leafTopPosDip.y);
		leafTopSprite.start();

		leafBottomSprite.init(leafBottomBitmapRef, leafBottomFrameIndexes, leafBottomFrameDelays, true, leafBottomPosDip.x, leafBottomPosDip.y);
		leafBottomSprite.start();

		butterflySprite.init(butterflyBitmapRef, butterflyFrameIndexes, butterflyFrameDelays, true, butterflyPosDip.x, butterflyPosDip.y);
		butterflySprite.start();
	}
	
	/**
	 * All five sprites receive the same gameTime, which keeps their timing on one clock.
	 */
	public void updateState(long gameTime) {
		wormTopSprite.updateState(gameTime);
		wormBottomSprite.updateState(gameTime);
		leafTopSprite.updateState(gameTime);
		leafBottomSprite.updateState(gameTime);
		butterflySprite.updateState(gameTime);
	}
	
	/**
	 * The canvas is passed straight to each sprite and is not null-checked here, unlike in
	 * Background.
	 */
	public void draw(Canvas c) {
		if (bitmapManager != null) {
			wormTopSprite.draw(c);
			wormBottomSprite.draw(c);

			leafTopSprite.draw(c);
			leafBottomSprite.draw(c);

			butterflySprite.draw(c);
		}
	}
}
