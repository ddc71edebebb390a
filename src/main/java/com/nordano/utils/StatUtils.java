/*
 * Holds screen size and density in statics and converts density-independent pixels to pixels per
 * axis by density over 160, truncating toward zero. Example at density 240: dipToPixel_X(10) gives
 * 10*240/160 = 15, and pixelToDip_X(15) gives 10.
 */
package com.nordano.utils;

/**
 * Screen metrics and dip/pixel conversions. SmileyPopsActivity.onCreate fills the fields; a
 * density of 160 means one pixel per dip.
 */
public class StatUtils {

	public static float screenDensityX = 160;
	public static float screenDensityY = 160;
	public static int screenWidthPix;
	public static int screenHeightPix;
	public static int screenWidthDip;
	public static int screenHeightDip;

	public static int dipToPixel_X(float dip) {
		return (int) (dip * screenDensityX / 160);
	}

	public static int dipToPixel_Y(float dip) {
		return (int) (dip * screenDensityY / 160);
	}

	public static int pixelToDip_X(float pix) {
		return (int) (pix * 160 / screenDensityX);
	}

	public static int pixelToDip_Y(float pix) {
		return (int) (pix * 160 / screenDensityY);
	}

	/**
	 * Euclidean distance, in the same units as the four coordinates.
	 */
	public static double distance(float x1, float y1, float x2, float y2) {
		float dx = x2 - x1;
		float dy = y2 - y1;
		return Math.sqrt(dx * dx + dy * dy);
	}
}
