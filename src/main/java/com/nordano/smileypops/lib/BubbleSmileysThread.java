package com.nordano.smileypops.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.nordano.smileypops.lib.graphics.Background;
import com.nordano.smileypops.lib.graphics.BackgroundSprites;
import com.nordano.smileypops.lib.graphics.BitmapManager;
import com.nordano.smileypops.lib.graphics.ShakeView;
import com.nordano.smileypops.lib.logic.BubbleFactory;
import com.nordano.smileypops.lib.logic.Score;
import com.nordano.utils.SoundManager;
import com.nordano.utils.VibratorManager;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The game loop: each frame it handles the queued touches, updates the game objects and draws
 * them on the surface. Touches, updates, drawing, resets and shakes all hold one lock, the surface
 * holder, which the time-attack timer also takes, so the UI thread can reset the game while the
 * loop runs.
 */
public class BubbleSmileysThread extends Thread {

	private static final long FRAME_MS = 33;
	private static final long TRAIL_LENGTH_MS = 400;

	private final BubbleSmileysSurfaceView view;
	private final SurfaceHolder surfaceHolder;
	private final Handler handler;

	private volatile boolean running = false;
	private volatile boolean paused = false;

	private final ConcurrentLinkedQueue<UserInputEvent> inputQueue = new ConcurrentLinkedQueue<UserInputEvent>();
	private int touchDownX;
	private int touchDownY;

	// finger trail: points in pixels and the game time they were touched
	private final ArrayList<float[]> trail = new ArrayList<float[]>();
	private final Paint trailPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint paint = new Paint();
	private long gameTime = 0;

	private final Score skilledScore;
	private final Score timeAttackScore;
	private final Score freestyleScore;
	private final MainMenu mainMenu;
	private final Background background;
	private final BackgroundSprites backgroundSprites;
	private BubbleFactory bubbleFactory;
	private ShakeView shakeView;

	public BubbleSmileysThread(BubbleSmileysSurfaceView view, Handler handler) {
		this.view = view;
		this.surfaceHolder = view.getHolder();
		this.handler = handler;
		Context context = view.getContext();
		BitmapManager.init(context);
		VibratorManager.init(context);

		trailPaint.setColor(Color.argb(160, 255, 255, 255));
		trailPaint.setStrokeWidth(6);
		trailPaint.setStyle(Paint.Style.STROKE);
		trailPaint.setStrokeCap(Paint.Cap.ROUND);

		skilledScore = new Score();
		skilledScore.init();
		timeAttackScore = new Score();
		timeAttackScore.init();
		freestyleScore = new Score();
		freestyleScore.init();

		mainMenu = new MainMenu();
		mainMenu.init();
		mainMenu.setPlaygameHandler(handler);
		background = new Background();
		background.init();
		backgroundSprites = new BackgroundSprites();

		resetGameObjects(false);
	}

	/**
	 * true starts the current mode afresh (board, score, level, bar, shakes); false takes up the
	 * mode's saved board, level, bar and shakes.
	 */
	public void resetGameObjects(boolean reset) {
		synchronized (surfaceHolder) {
			Score score = getScoreByMode(Settings.currentGameMode);
			if (reset) {
				score.resetScore();
			}
			if (bubbleFactory != null) {
				// the old board's time-attack timer must not drain the new bar or end a game
				bubbleFactory.cancelTimeAttackTimer();
			}
			bubbleFactory = new BubbleFactory(handler, view, score, !reset);
			shakeView = new ShakeView(reset);
			bubbleFactory.getGameProgressBar().setShakeViewReference(shakeView);
			if (!reset) {
				bubbleFactory.getGameProgressBar().restoreFromSettings();
			}
			mainMenu.setBubbleFactory(bubbleFactory);
			if (mainMenu.visible) {
				bubbleFactory.showMenuMode();
			}
			background.updateState();
		}
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	@Override
	public void run() {
		// nothing else starts the sound manager
		handler.sendEmptyMessage(SmileyPopsActivity.MESSAGE_RESTART_SOUND_MANAGER);
		long lastFrame = SystemClock.uptimeMillis();
		while (running) {
			long now = SystemClock.uptimeMillis();
			if (paused) {
				lastFrame = now;
			} else {
				gameTime += now - lastFrame;
				lastFrame = now;
				synchronized (surfaceHolder) {
					processInput();
					updateState();
				}
				Canvas c = null;
				try {
					c = surfaceHolder.lockCanvas();
					if (c != null) {
						doDraw(c);
					}
				} catch (Exception e) {
				} finally {
					if (c != null) {
						surfaceHolder.unlockCanvasAndPost(c);
					}
				}
			}
			try {
				Thread.sleep(FRAME_MS);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Queues a touch for the next frame. While the loop is not taking touches the event goes
	 * straight back to its pool, so the surface view never waits for one.
	 */
	public void feedInput(UserInputEvent event) {
		if (!running || paused) {
			event.returnToPool();
		} else {
			inputQueue.add(event);
		}
	}

	private void processInput() {
		UserInputEvent event;
		while ((event = inputQueue.poll()) != null) {
			int action = event.action;
			int x = (int) event.x;
			int y = (int) event.y;
			event.returnToPool();
			if (mainMenu.visible) {
				if (action == MotionEvent.ACTION_DOWN) {
					mainMenu.tap(x, y);
				} else if (action == MotionEvent.ACTION_UP) {
					mainMenu.tapUp(x, y);
				}
				continue;
			}
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				touchDownX = x;
				touchDownY = y;
				trail.clear();
				addTrailPoint(x, y);
				bubbleFactory.processTouchDown(x, y, x, y);
				break;
			case MotionEvent.ACTION_MOVE:
				addTrailPoint(x, y);
				bubbleFactory.processDrag(x, y, touchDownX, touchDownY);
				break;
			case MotionEvent.ACTION_UP:
				bubbleFactory.processTouch(touchDownX, touchDownY, x, y);
				bubbleFactory.setDragging(false);
				break;
			default:
				break;
			}
		}
	}

	private void addTrailPoint(float x, float y) {
		if (Settings.SHOW_TRAIL) {
			trail.add(new float[] { x, y, gameTime });
		}
	}

	private void updateState() {
		backgroundSprites.updateState(gameTime);
		bubbleFactory.updateState(gameTime);
		getScoreByMode(Settings.currentGameMode).updateState();
		background.updateState();
		while (!trail.isEmpty() && gameTime - trail.get(0)[2] > TRAIL_LENGTH_MS) {
			trail.remove(0);
		}
	}

	/**
	 * Draws one frame: backdrop, board, second layer, bar, level, score, shakes, the shake
	 * banner, the finger trail, and the menu on top while it shows.
	 */
	public void doDraw(Canvas c) {
		synchronized (surfaceHolder) {
			background.drawFirstLayer(c);
			backgroundSprites.draw(c);
			bubbleFactory.draw(c, paint);
			background.drawSecondLayer(c);
			bubbleFactory.drawProgressBar(c, paint);
			bubbleFactory.drawGameLevel(c, paint);
			getScoreByMode(Settings.currentGameMode).draw(c);
			shakeView.draw(c);
			bubbleFactory.drawShakeItAnimation(c);
			if (Settings.SHOW_TRAIL && !mainMenu.visible) {
				for (int i = 1; i < trail.size(); i++) {
					float[] from = trail.get(i - 1);
					float[] to = trail.get(i);
					c.drawLine(from[0], from[1], to[0], to[1], trailPaint);
				}
			}
			if (mainMenu.visible) {
				mainMenu.draw(c);
			}
		}
	}

	/**
	 * A shake during a game (menu hidden, board waiting for the player) spends one shake on a
	 * reshuffle, as an empty bar does.
	 */
	public void onShake() {
		synchronized (surfaceHolder) {
			if (mainMenu.visible || paused
					|| bubbleFactory.getCurrentState() != BubbleFactory.BoardState.INTERACTIVE) {
				return;
			}
			if (shakeView.isShakesLeft()) {
				shakeView.addShakes(-1);
				shakeView.saveShakesToSettings();
				bubbleFactory.reshuffleSmileys();
			}
		}
	}

	public void pauseGame() {
		paused = true;
		UserInputEvent event;
		while ((event = inputQueue.poll()) != null) {
			event.returnToPool();
		}
		bubbleFactory.pauseTimeAttackTimer();
		SoundManager soundManager = SoundManager.getInstance();
		if (soundManager != null) {
			soundManager.pauseLoopingSounds();
		}
	}

	public void resumeGame() {
		paused = false;
		if (!mainMenu.visible && bubbleFactory.getCurrentState() == BubbleFactory.BoardState.INTERACTIVE) {
			bubbleFactory.resumeTimeAttackTimer();
		}
		SoundManager soundManager = SoundManager.getInstance();
		if (soundManager != null && Settings.musicOn) {
			soundManager.playLoopingSound(soundManager.getMusicId());
		}
	}

	public Score getScoreByMode(int mode) {
		switch (mode) {
		case 4:
			return timeAttackScore;
		case 5:
			return freestyleScore;
		default:
			return skilledScore;
		}
	}

	public void setCurScore(int newCurScore, int gameMode) {
		getScoreByMode(gameMode).setCurScore(newCurScore);
	}

	public int getCurScore(int gameMode) {
		return getScoreByMode(gameMode).getCurScore();
	}

	public void setBestScore(int newBestScore, int gameMode) {
		getScoreByMode(gameMode).setBestScore(newBestScore);
	}

	public int getBestScore(int gameMode) {
		return getScoreByMode(gameMode).getBestScore();
	}

	public String getSmileysPositions() {
		synchronized (surfaceHolder) {
			return bubbleFactory.getSmileysPositions();
		}
	}

	public MainMenu getMainMenu() {
		return mainMenu;
	}

	public BubbleFactory getBubbleFactory() {
		return bubbleFactory;
	}
}
