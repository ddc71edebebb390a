package com.nordano.smileypops.lib;

import android.view.MotionEvent;

import java.util.concurrent.BlockingQueue;

/**
 * A pooled copy of one touch sample (action and position in pixels), handed from the UI thread to
 * the game thread. It goes back to its pool once the game thread has handled it.
 */
public class UserInputEvent {

	public int action;
	public float x;
	public float y;

	private final BlockingQueue<UserInputEvent> pool;

	public UserInputEvent(BlockingQueue<UserInputEvent> pool) {
		this.pool = pool;
	}

	public void initFromEvent(MotionEvent event) {
		action = event.getAction() & MotionEvent.ACTION_MASK;
		x = event.getX();
		y = event.getY();
	}

	/**
	 * A history sample is a movement recorded before the event's current position.
	 */
	public void initFromEventHistory(MotionEvent event, int historyPos) {
		action = event.getAction() & MotionEvent.ACTION_MASK;
		x = event.getHistoricalX(historyPos);
		y = event.getHistoricalY(historyPos);
	}

	public void returnToPool() {
		pool.offer(this);
	}
}
