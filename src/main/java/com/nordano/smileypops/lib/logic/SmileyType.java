/*
 * Maps integer smiley type codes (six smiley kinds plus a stone) to drawable resource ids and to
 * frame animation tables, and picks a random type for a new smiley. Each type has a pair of
 * same-length arrays, one of sprite frame indexes and one of delays in milliseconds, which the
 * getters hand out together. Idle delays are shifted by a random offset on each request, while
 * popping tables are shared by every non-stone type. getNewRandomType reads and increments the
 * shared stone counter in Settings, capped by the current game mode's limit.
 */
package com.nordano.smileypops.lib.logic;

import com.nordano.smileypops.lib.R;
import com.nordano.smileypops.lib.Settings;

import java.util.Random;

public class SmileyType {
	/**
	 * EMPTY has no case in any getter: getSmileyBitmapRef returns 0, the idle frame getters return
	 * null, and the popping getters fall to the default smiley tables.
	 */
	public final static int EMPTY = -1;
	public final static int TYPE1 = 0;
	public final static int TYPE2 = 1;
	public final static int TYPE3 = 2;
	public final static int TYPE4 = 3;
	public final static int TYPE5 = 4;
	public final static int TYPE6 = 5;
	public final static int TYPE_STONE = 6;
	/**
	 * Counts the stone too; getNewRandomType relies on TYPE_STONE being the highest code (6), so
	 * nextInt(count - 1) can never yield it.
	 */
	public static final int SMILEY_TYPE_COUNT = 7;
	
	/**
	 * Exclusive bound for nextInt, so the shared delay offset lies in 0..9999 ms.
	 */
	private static final int stilltimeMs_MaxRandomOffset = 10000;
	private static final int stilltimeMs_type1 = 5000;
	private static final int stilltimeMs_type2 = 2000;
	private static final int stilltimeMs_type3 = 5000;
	private static final int stilltimeMs_type4 = 5000;
	private static final int stilltimeMs_type5 = 5000;
	private static final int stilltimeMs_type6 = 2000;
	private static final int stilltimeMs_type_stone = 1000;

	
	/**
	 * Each index array pairs element by element with the delay array of the same type and has the
	 * same length (type1: 8 and 8, type4: 27 and 27).
	 */
	private static final int[] smileyFrameIndexesRef_type1 = {0, 1, 2, 1, 0,  3, 4, 3};
	private static final int[] smileyFrameIndexesRef_type2 = {0, 1, 0, 1, 0,   3, 2 };
	private static final int[] smileyFrameIndexesRef_type3 = {1, 13, 14, 13,   1, 2, 3, 2, 1,   0,   1,   0,   1, 4, 5, 6, 7, 8, 9, 10, 11, 12};
	private static final int[] smileyFrameIndexesRef_type4 = {0, 1, 0,   2, 3, 2, 0,   2, 3, 2, 0,   2, 3, 2, 0,   2, 4, 5, 6, 5, 6, 5, 6, 4,   2,   0, 1};
	private static final int[] smileyFrameIndexesRef_type5 = {1,        0, 1,   2, 1, 0,   3, 4 };
	private static final int[] smileyFrameIndexesRef_type6 = {0,  2,  0,    1,  0,  3,  2};
	private static final int[] smileyFrameIndexesRef_type_stone = { 0 };
	
	/**
	 * Values rise within each array; for type1, frame 0 is at 5000 and frame 1 at 5060 before any
	 * random offset.
	 */
	private static final int[] smileyFrameDelaysRef_type1 = {5000, 5060, 5120, 5180,  7680, 7740,  8340, 8400 };
	private static final int[] smileyFrameDelaysRef_type2 = {2000, 2250, 2400, 2650,  5650, 5900,  5960 };
	private static final int[] smileyFrameDelaysRef_type3 = {5000, 5060, 5120, 5180,  7680, 7740,  8740, 8800, 8860, 8920, 9000, 9100,   12100,  12160, 12220, 12280, 12340, 12400, 12460, 12520, 12580, 12640 };
	private static final int[] smileyFrameDelaysRef_type4 = {5000, 6000,  7000 , 7070, 7140, 7210, 7280, 7350, 7420, 7490, 7560, 7630, 7700, 7770, 7840, 7910,  8010, 8260,   8360, 8610,   8710, 8960,   9060, 9160,  9260, 11260,   12510 };
	private static final int[] smileyFrameDelaysRef_type5 = {5000,      5250, 5310,   5810,  5870,    6370, 6400, 6430 };
	private static final int[] smileyFrameDelaysRef_type6 = {2000,            4000,         6000,          8000,         11000,    11060,  11120 };
	private static final int[] smileyFrameDelaysRef_type_stone = { 1000 };
	
	/**
	 * Frame 10 is listed twice, so it shows again near the end; the matching delays step by 30
	 * except for the jump from 540 to 630.
	 */
	private static final int[] poppingSmileyFrameIndexes = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 10, 16, 17, 18, 19};
	private static final int[] poppingSmileyFrameDelays = {30, 60, 90, 120, 150, 180, 210, 240, 270, 300, 330, 360, 390, 420, 450, 480, 510, 540, 630, 660, 690};
	
	private static final int[] poppingStoneFrameIndexes = {0, 1, 2, 3, 4, 5};
	private static final int[] poppingStoneFrameDelays = {120, 240, 360, 480, 600, 720};
	
	/**
	 * One generator serves both the delay offsets and the type choice.
	 */
	private static Random rand = new Random();
	
	
	
	/**
	 * An unlisted type, including EMPTY, leaves the result at 0.
	 */
	public static int getSmileyBitmapRef(int type) {
		int bitmapRef = 0;

		switch (type) {
		case TYPE1:
			bitmapRef = R.drawable.smiley1_hdpi;
			break;
		case TYPE2:
			bitmapRef = R.drawable.smiley2_hdpi;
			break;
		case TYPE3:
			bitmapRef = R.drawable.smiley3_hdpi;
			break;
		case TYPE4:
			bitmapRef = R.drawable.smiley4_hdpi;
			break;
		case TYPE5:
			bitmapRef = R.drawable.smiley5_hdpi;
			break;
		case TYPE6:
			bitmapRef = R.drawable.smiley6_hdpi;
			break;
		case TYPE_STONE:
			bitmapRef = R.drawable.smiley_stone_hdpi;
			break;

		}

		return bitmapRef;
	}
	
	/**
	 * Every value other than TYPE_STONE, EMPTY included, gets the generic popping drawable.
	 */
	public static int getPoppingSmileyBitmapRef(int type) {
		int bitmapRef = 0;

		switch (type) {
		case TYPE_STONE:
			bitmapRef = R.drawable.smiley_stone_popping_hdpi;
			break;
		default:
			bitmapRef = R.drawable.popping_smiley_hdpi;
			break;
		}

		return bitmapRef;
	}
	
	/**
	 * Returns the static array itself, not a copy, so a caller that writes into it changes the
	 * table for all smileys of that type.
	 */
	public static int[] getSmileyFrameIndexesRef(int type) {
		int[] result = null;
		switch (type) {
			case TYPE1:
				result = smileyFrameIndexesRef_type1;
				break;
			case TYPE2:
				result = smileyFrameIndexesRef_type2;
				break;
			case TYPE3:
				result = smileyFrameIndexesRef_type3;
				break;
			case TYPE4:
				result = smileyFrameIndexesRef_type4;
				break;
			case TYPE5:
				result = smileyFrameIndexesRef_type5;
				break;
			case TYPE6:
				result = smileyFrameIndexesRef_type6;
				break;
			case TYPE_STONE:
				result = smileyFrameIndexesRef_type_stone;
				break;
		}
		return result;
	}
	
	/**
	 * Unlike the index getter, builds a new array each call; for type1 with an offset of 1234 the
	 * result starts {6234, 6294, 6354}, keeping the original spacing.
	 */
	public static int[] getSmileyFrameDelaysRef(int type) {
		int[] result = null;
		switch (type) {
			case TYPE1:
				result = getRandomizedFrameDelays(smileyFrameDelaysRef_type1);
				break;
			case TYPE2:
				result = getRandomizedFrameDelays(smileyFrameDelaysRef_type2);
				break;
			case TYPE3:
				result = getRandomizedFrameDelays(smileyFrameDelaysRef_type3);
				break;
			case TYPE4:
				result = getRandomizedFrameDelays(smileyFrameDelaysRef_type4);
				break;
			case TYPE5:
				result = getRandomizedFrameDelays(smileyFrameDelaysRef_type5);
				break;
			case TYPE6:
				result = getRandomizedFrameDelays(smileyFrameDelaysRef_type6);
				break;
			case TYPE_STONE:
				result = getRandomizedFrameDelays(smileyFrameDelaysRef_type_stone);
				break;

		}
		return result;
	}
	
	/**
	 * Stone and smiley popping tables have different lengths (6 and 21), so indexes and delays
	 * must come from the same type.
	 */
	public static int[] getPoppingSmileyFrameIndexesRef(int type) {
		int[] result = null;
		switch (type) {
			case TYPE_STONE:
				result = poppingStoneFrameIndexes;
				break;
			default:
				result = poppingSmileyFrameIndexes;
				break;
		}
		return result;
	}
	
	public static int[] getPoppingSmileyFrameDelaysRef(int type) {
		int[] result = null;
		switch (type) {
			case TYPE_STONE:
				result = poppingStoneFrameDelays;
				break;
			default:
				result = poppingSmileyFrameDelays;
				break;
		}
		return result;
	}
	
	/**
	 * Draws one offset per call and adds it to every element, so the whole schedule moves without
	 * changing the gaps between frames.
	 */
	private static int[] getRandomizedFrameDelays (int[] frameDelaysArray) {
		int randomOffset = 0;
		int [] randomizeFrameDelaysArray = null;
		int size = frameDelaysArray.length;
		
		randomizeFrameDelaysArray = new int[size];

		// randomizing offset
		randomOffset = rand.nextInt(stilltimeMs_MaxRandomOffset);

		// applying new offset for each frame delay
		for (int i = 0; i < size; i++) {
			randomizeFrameDelaysArray[i] = frameDelaysArray[i] + randomOffset;
		}	
		
		return randomizeFrameDelaysArray;
	}
	
	public static int getNewRandomType() {
		// check if "stone" will be allowed
		int type;
		int maxStones = GameMode.GET_MAX_STONES(Settings.currentGameMode);
		// Stones can only be drawn while the running count is below the mode's maximum.
		if (Settings.currentNumberOfStones < maxStones) {
			// Under the limit each of the seven codes has a 1 in 7 chance, the stone included.
			type = rand.nextInt(SmileyType.SMILEY_TYPE_COUNT);

			if (type == TYPE_STONE) {
				// The count only rises here; nothing in this class lowers it.
				Settings.currentNumberOfStones++;
			}
		}
		else {
			// nextInt(6) yields 0..5, which are exactly TYPE1 to TYPE6.
			type = rand.nextInt(SmileyType.SMILEY_TYPE_COUNT - 1);
		}
		return type;
	}

}
