package com.nordano.smileypops.lib.graphics;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.nordano.utils.StatUtils;

/**
 * Plays frames of a horizontal strip. The strip holds as many equal frames as the largest frame
 * index plus one. Frame i of the sequence shows once frameDelays[i] ms have passed since the start
 * of the cycle; before the first delay the first frame shows. A cycle lasts until the last delay
 * plus the step before it; a looping sprite then starts over, another one finishes on its last
 * frame.
 */
public class AnimatedSprite {

	private int bitmapRef;
	private int[] frameIndexes;
	private int[] frameDelays;
	private boolean loop;
	private float xDip;
	private float yDip;
	private int framesInStrip;
	private long cycleLengthMs;

	private long startTime = -1;
	private int currentFrame = 0;
	private boolean running = false;
	private boolean finished = false;

	private final Rect srcRect = new Rect();
	private final Rect dstRect = new Rect();

	public void init(int bitmapRef, int[] frameIndexes, int[] frameDelays, boolean loop, int xDip, int yDip) {
		this.bitmapRef = bitmapRef;
		this.frameIndexes = frameIndexes;
		this.frameDelays = frameDelays;
		this.loop = loop;
		this.xDip = xDip;
		this.yDip = yDip;
		framesInStrip = 1;
		for (int index : frameIndexes) {
			framesInStrip = Math.max(framesInStrip, index + 1);
		}
		int last = frameDelays.length - 1;
		cycleLengthMs = frameDelays[last] + (last > 0 ? frameDelays[last] - frameDelays[last - 1] : 0);
		currentFrame = 0;
		running = false;
		finished = false;
	}

	/**
	 * Starts the sequence over from its first frame; the next updateState is time zero.
	 */
	public void start() {
		startTime = -1;
		currentFrame = 0;
		running = true;
		finished = false;
	}

	public void updateState(long gameTime) {
		if (!running || frameIndexes == null) {
			return;
		}
		if (startTime < 0) {
			startTime = gameTime;
		}
		long passed = gameTime - startTime;
		if (passed >= cycleLengthMs && cycleLengthMs > 0) {
			if (loop) {
				startTime += (passed / cycleLengthMs) * cycleLengthMs;
				passed = passed % cycleLengthMs;
			} else {
				currentFrame = frameIndexes.length - 1;
				running = false;
				finished = true;
				return;
			}
		}
		int frame = 0;
		for (int i = 0; i < frameDelays.length; i++) {
			if (frameDelays[i] <= passed) {
				frame = i;
			}
		}
		currentFrame = frame;
	}

	public boolean isFinished() {
		return finished;
	}

	public void setPosDip(float xDip, float yDip) {
		this.xDip = xDip;
		this.yDip = yDip;
	}

	public void draw(Canvas c) {
		BitmapManager bitmapManager = BitmapManager.getInstance();
		if (bitmapManager == null || c == null || frameIndexes == null) {
			return;
		}
		int stripWidth = bitmapManager.getBitmapWidth(bitmapRef);
		int height = bitmapManager.getBitmapHeight(bitmapRef);
		int frameWidth = stripWidth / framesInStrip;
		int left = frameIndexes[currentFrame] * frameWidth;
		srcRect.set(left, 0, left + frameWidth, height);
		int x = StatUtils.dipToPixel_X(xDip);
		int y = StatUtils.dipToPixel_Y(yDip);
		dstRect.set(x, y, x + frameWidth, y + height);
		bitmapManager.drawBitmap(c, bitmapRef, srcRect, dstRect);
	}
}
