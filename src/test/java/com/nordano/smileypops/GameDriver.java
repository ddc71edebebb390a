package com.nordano.smileypops;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import com.nordano.smileypops.lib.BubbleSmileysSurfaceView;
import com.nordano.smileypops.lib.BubbleSmileysThread;
import com.nordano.smileypops.lib.Settings;
import com.nordano.smileypops.lib.logic.Bubble;
import com.nordano.smileypops.lib.logic.BubbleFactory;
import com.nordano.utils.SoundManager;
import com.nordano.utils.StatUtils;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;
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

	/** A first start: the statics that a new process would hold are set back first. */
	public static GameDriver launch() {
		Settings.numberOfUnitsLeftSkilledMode = 1500;
		Settings.numberOfUnitsLeftTimeAttackMode = 1500;
		Settings.AFTER_SUBMISSION = false;
		return relaunch();
	}

	/** A start that keeps the statics, as a new activity in the same process does. */
	public static GameDriver relaunch() {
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

	/**
	 * Runs until the condition holds, looked at under the game thread's lock so that no frame is
	 * half done; fails after twenty seconds of clock time.
	 */
	public void runUntil(BooleanSupplier condition) {
		for (int i = 0; i < 400; i++) {
			synchronized (gameLock()) {
				if (condition.getAsBoolean()) {
					return;
				}
			}
			idle(50);
		}
		throw new AssertionError("condition not reached");
	}

	public Object gameLock() {
		return view().getHolder();
	}

	private void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		try {
			Thread.sleep(40);
		} catch (InterruptedException e) {
		}
	}

	/** Taps a main-menu button: 0 Classic, 1 Time attack, 2 Freestyle, 3 Settings, 4 Help. */
	public void tapMenuButton(int index) {
		int[] topsDip = { 69, 145, 222, 299, 372 };
		tap(StatUtils.dipToPixel_X(160), StatUtils.dipToPixel_Y(topsDip[index] + 20));
		idle(50);
	}

	/** Starts a mode from the main menu and runs until the menu has gone. */
	public void startMode(int mode) {
		tapMenuButton(mode - 3);
		runUntil(() -> !thread().getMainMenu().visible);
	}

	/**
	 * Gives every place a type so that no two neighbours on a line match (no line anywhere), then
	 * the given places (i, j) one type; done between frames.
	 */
	public void arrange(int type, int[]... places) {
		synchronized (gameLock()) {
			BubbleFactory board = board();
			for (int i = 0; i < board.rows; i++) {
				for (int j = 0; j < board.cols; j++) {
					board.get(i, j).setBubbleType((j + 2 * i) % 6);
				}
			}
			Settings.currentNumberOfStones = 0;
			for (int[] place : places) {
				board.get(place[0], place[1]).setBubbleType(type);
			}
		}
	}

	public void fillWithoutLines() {
		arrange(0);
	}

	public void tapBubble(int i, int j) {
		Bubble bubble = board().get(i, j);
		tap(bubble.rectArea.centerX(), bubble.rectArea.centerY());
	}

	/** The sound manager's pool, for checking which sounds were played. */
	public static SoundPool soundPool() {
		return (SoundPool) field(SoundManager.class, "soundPool", SoundManager.getInstance());
	}

	/** Reads a private field of the game's code. */
	public static Object field(Class<?> type, String name, Object owner) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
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
