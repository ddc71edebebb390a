package com.nordano.smileypops;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import com.nordano.smileypops.lib.BubbleSmileysSurfaceView;
import com.nordano.smileypops.lib.BubbleSmileysThread;
import com.nordano.smileypops.lib.logic.BubbleFactory;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Plays the host's part for tests and the start class: builds the launcher activity, fires the
 * surface callbacks so the game thread starts, advances the clock while the thread runs, and sends
 * touches through the surface view. Never destroys the activity (onDestroy exits the JVM).
 */
public class GameDriver {

	public final ActivityController<SmileyPopsActivity_Free> controller;

	private GameDriver(ActivityController<SmileyPopsActivity_Free> controller) {
		this.controller = controller;
	}

	public static GameDriver launch() {
		GameDriver game = new GameDriver(Robolectric.buildActivity(SmileyPopsActivity_Free.class)
				.create().start().resume().visible());
		game.createSurface();
		return game;
	}

	public SmileyPopsActivity_Free activity() {
		return controller.get();
	}

	public ViewGroup parentView() {
		ViewGroup content = activity().findViewById(android.R.id.content);
		return (ViewGroup) content.getChildAt(0);
	}

	public BubbleSmileysSurfaceView view() {
		return (BubbleSmileysSurfaceView) parentView().getChildAt(0);
	}

	public BubbleSmileysThread thread() {
		return view().getGameThread();
	}

	public BubbleFactory board() {
		return thread().getBubbleFactory();
	}

	/** Fires the surface callbacks as a device does; surfaceCreated starts the game thread. */
	public void createSurface() {
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(view())).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, PixelFormat.RGBA_8888, view().getWidth(), view().getHeight());
		}
		idle(50);
	}

	/** Advances the clock in small steps while the game thread runs, running main-looper messages. */
	public void runFor(long millis) {
		for (long t = 0; t < millis; t += 50) {
			idle(50);
		}
	}

	/** Runs until the condition holds, failing after ten seconds of clock time. */
	public void runUntil(BooleanSupplier condition) {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			idle(50);
		}
		if (!condition.getAsBoolean()) {
			throw new AssertionError("condition not reached");
		}
	}

	private void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		try {
			Thread.sleep(40);
		} catch (InterruptedException e) {
		}
	}

	/** A touch at a pixel position: down, optional moves, up. */
	public void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view().dispatchTouchEvent(event);
		event.recycle();
		idle(10);
	}

	public void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	/** Stops the game thread and holds the time-attack timer, so nothing runs on after a test. */
	public void stop() {
		thread().pauseGame();
		thread().setRunning(false);
		try {
			thread().join(2000);
		} catch (InterruptedException e) {
		}
	}
}
