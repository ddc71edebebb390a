/*
 * Draws a non-negative whole number as a row of digit images cut from one strip of ten equal-width
 * digits. init sets the anchor, alignment and value, and draw cuts each digit's slice from the
 * scaled strip and places it digitWidthDip apart, converted to pixels.
 */
package com.nordano.smileypops.lib.graphics;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;

import com.nordano.utils.StatUtils;

/**
 * Draws a whole number from a strip of the ten digits 0..9. posDip is the top left corner, or the
 * top right corner when the number is right-aligned.
 */
public class NumberDrawer {

	public Point posDip = new Point(0, 0);

	private final int digitsBitmapRef;
	private final int digitWidthDip;
	private boolean rightAligned;
	private String digits = "0";

	private final Rect srcRect = new Rect();
	private final Rect dstRect = new Rect();

	public NumberDrawer(int digitsBitmapRef, int digitWidthDip) {
		this.digitsBitmapRef = digitsBitmapRef;
		this.digitWidthDip = digitWidthDip;
	}

	public void init(int value, int xDip, int yDip, boolean rightAligned) {
		posDip.set(xDip, yDip);
		this.rightAligned = rightAligned;
		setNumberToDraw(value);
	}

	public void setNumberToDraw(int value) {
		// The sign is dropped, so -42 draws as "42".
		digits = Integer.toString(Math.abs(value));
	}

	public void draw(Canvas c) {
		BitmapManager bitmapManager = BitmapManager.getInstance();
		if (bitmapManager == null || c == null || posDip == null) {
			return;
		}
		String number = digits;
		int srcDigitWidth = bitmapManager.getBitmapWidth(digitsBitmapRef) / 10;
		int height = bitmapManager.getBitmapHeight(digitsBitmapRef);
		// Right-aligned example: posDip.x 100, "123" and digitWidthDip 10 start the first digit at
		// 70 dip.
		int startDip = rightAligned ? posDip.x - number.length() * digitWidthDip : posDip.x;
		int y = StatUtils.dipToPixel_Y(posDip.y);
		for (int k = 0; k < number.length(); k++) {
			int digit = number.charAt(k) - '0';
			// Digit 7 with a source width of 15 px takes pixels 105 to 120.
			srcRect.set(digit * srcDigitWidth, 0, (digit + 1) * srcDigitWidth, height);
			int left = StatUtils.dipToPixel_X(startDip + k * digitWidthDip);
			dstRect.set(left, y, left + StatUtils.dipToPixel_X(digitWidthDip), y + height);
			bitmapManager.drawBitmap(c, digitsBitmapRef, srcRect, dstRect);
		}
	}

	public void cleanUp() {
		// Once the position is cleared, draw returns at once.
		posDip = null;
	}
}
