package com.nordano.smileypops.lib.logic;

import android.graphics.Canvas;

import com.nordano.smileypops.lib.graphics.AnimatedSprite;

/**
 * The smiley shown in a bubble: its type, its idle animation and, in delete mode, its popping
 * animation. Its drawn position is normally its bubble's, and moves along a path while it swaps
 * or falls.
 */
public class SmileySprite {

	public static final int MODE_NORMAL = 0;
	public static final int MODE_DELETE = 1;

	public final int lengthDip = Bubble.SIZE_DIP;

	public boolean moving = false;

	private final Bubble bubble;
	private int type = SmileyType.EMPTY;
	private int mode = MODE_NORMAL;
	private boolean deleting = false;
	private float xDip;
	private float yDip;

	private final AnimatedSprite idleSprite = new AnimatedSprite();
	private final AnimatedSprite poppingSprite = new AnimatedSprite();

	public SmileySprite(Bubble bubble) {
		this.bubble = bubble;
		resetCoordinates();
	}

	public int getType() {
		return type;
	}

	/**
	 * A real type starts its idle animation; EMPTY (-1) leaves nothing to draw in normal mode.
	 */
	public void setType(int type) {
		this.type = type;
		if (type != SmileyType.EMPTY) {
			idleSprite.init(SmileyType.getSmileyBitmapRef(type), SmileyType.getSmileyFrameIndexesRef(type),
					SmileyType.getSmileyFrameDelaysRef(type), true, 0, 0);
			idleSprite.start();
		}
	}

	/**
	 * Delete mode takes the popping animation of the current type, so it must be set before the
	 * type is cleared.
	 */
	public void setMode(int mode) {
		this.mode = mode;
		if (mode == MODE_DELETE) {
			poppingSprite.init(SmileyType.getPoppingSmileyBitmapRef(type),
					SmileyType.getPoppingSmileyFrameIndexesRef(type),
					SmileyType.getPoppingSmileyFrameDelaysRef(type), false, 0, 0);
		} else {
			deleting = false;
		}
	}

	public void prepareToBeDeleted() {
		deleting = true;
		poppingSprite.start();
	}

	/**
	 * True from prepareToBeDeleted until the popping animation has played.
	 */
	public boolean isDeleting() {
		return deleting;
	}

	/**
	 * Sends the idle animation back to its still frame; its cycle starts over.
	 */
	public void stopAnimation() {
		if (type != SmileyType.EMPTY) {
			idleSprite.start();
		}
	}

	public void resetCoordinates() {
		xDip = bubble.xDip;
		yDip = bubble.yDip;
	}

	public void resetCoordinatesByBubble(Bubble other) {
		xDip = other.xDip;
		yDip = other.yDip;
	}

	public void setPosMoving(int xDip, int yDip) {
		this.xDip = xDip;
		this.yDip = yDip;
	}

	public float getXDip() {
		return xDip;
	}

	public float getYDip() {
		return yDip;
	}

	/**
	 * Moves at most stepDip towards a point; true once it is there.
	 */
	public boolean moveTowards(float targetXDip, float targetYDip, float stepDip) {
		float dx = targetXDip - xDip;
		float dy = targetYDip - yDip;
		float distance = (float) Math.sqrt(dx * dx + dy * dy);
		if (distance <= stepDip) {
			xDip = targetXDip;
			yDip = targetYDip;
			return true;
		}
		xDip += dx * stepDip / distance;
		yDip += dy * stepDip / distance;
		return false;
	}

	public void updateState(long gameTime) {
		if (mode == MODE_DELETE) {
			if (deleting) {
				poppingSprite.updateState(gameTime);
				if (poppingSprite.isFinished()) {
					deleting = false;
				}
			}
		} else if (type != SmileyType.EMPTY) {
			idleSprite.updateState(gameTime);
		}
	}

	public void draw(Canvas c) {
		if (mode == MODE_DELETE) {
			if (deleting) {
				poppingSprite.setPosDip(xDip, yDip);
				poppingSprite.draw(c);
			}
		} else if (type != SmileyType.EMPTY) {
			idleSprite.setPosDip(xDip, yDip);
			idleSprite.draw(c);
		}
	}
}
