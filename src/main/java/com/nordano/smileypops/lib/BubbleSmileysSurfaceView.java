/*
 * Game surface that owns the game loop thread, hands each touch to it as pooled UserInputEvent
 * objects, and passes score, menu and restart calls through to it. The constructor builds a
 * 20-object input pool and a thread it does not start; surfaceCreated starts a fresh thread
 * whenever the current one is not alive, after reloading saved scores. onTouchEvent takes one
 * pooled object per history sample plus one for the current sample, so it blocks when the pool is
 * empty.
 */
package com.nordano.smileypops.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.nordano.smileypops.lib.logic.BubbleFactory;

import java.util.concurrent.ArrayBlockingQueue;

/**
 * Surface view that hosts the main game loop thread and forwards touch input to it.
 * 
 */
public class BubbleSmileysSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    /** pool for object input events **/
    private final int MAIN_INPUT_POOL_SIZE = 20;
    private ArrayBlockingQueue<UserInputEvent> mainGameUserInputPool;
    private SharedPreferences prefs;
    private BubbleSmileysThread gameThread;
    private Handler mainPlayHandler;
    private SmileyPopsActivity playGameContext;

    public BubbleSmileysSurfaceView(Context context, Handler h) {
        super(context);
        // The cast throws ClassCastException unless the context is a SmileyPopsActivity.
        playGameContext = (SmileyPopsActivity) context;
        getHolder().addCallback(this);
        createInputObjectPool();
        mainPlayHandler = h;
        gameThread = new BubbleSmileysThread(this, mainPlayHandler);

        setFocusable(true);

    }

    /*
     * Handles input events of the view
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            // first, check event history
            final int hist = event.getHistorySize();

            if (hist > 0) {
                for (int i = 0; i < hist; i++) {
                    // take() blocks while the queue is empty, so the UI thread waits here until an
                    // event object is back in the pool; history samples are fed before the current
                    // one, so the thread gets them in time order.
                    UserInputEvent currObj = mainGameUserInputPool.take();
                    currObj.initFromEventHistory(event, i);
                    gameThread.feedInput(currObj);
                }
            }

            // now, create our own object that will be processed by game thread
            synchronized (mainGameUserInputPool) {
                // add object information into pool, and notify the game
                // thread
                UserInputEvent curr = mainGameUserInputPool.take();
                curr.initFromEvent(event);
                gameThread.feedInput(curr);
            }
        } catch (InterruptedException e) {

        }

        // prevent overloading
        try {
            // Sleeping 16 ms per touch event limits handling to about 60 calls a second; returning
            // true consumes every touch.
            Thread.sleep(16);
        } catch (InterruptedException e) {

        }

        return true;
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    public void surfaceCreated(SurfaceHolder holder) {
        // start the thread here so that we don't busy-wait in run()
        // waiting for the surface to be created
        if (!gameThread.isAlive()) {
            // A Thread can't be started twice, so a new one is built whenever the current one
            // isn't alive; the constructor's thread was never started, so the first surface
            // creation replaces it too. Scores are loaded before start so the loop begins with
            // saved values.
            Log.i("SmileyPops", "View: recreating main game loop thread...");

            gameThread = new BubbleSmileysThread(this, mainPlayHandler);
            // call to preserve scores data loading
            ((SmileyPopsActivity) getContext()).loadScoresFromPrefs();
            gameThread.setRunning(true);
            gameThread.start();
        }

    }

    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    /**
     * creates the pool for game input objects
     */
    private void createInputObjectPool() {
        // Filled to its capacity of 20 objects, each constructed with the queue itself.
        mainGameUserInputPool = new ArrayBlockingQueue<UserInputEvent>(MAIN_INPUT_POOL_SIZE);

        for (int i = 0; i < MAIN_INPUT_POOL_SIZE; i++) {
            mainGameUserInputPool.add(new UserInputEvent(mainGameUserInputPool));
        }
    }

    public void setCurScore(int newCurScore, int gameMode) {
        gameThread.setCurScore(newCurScore, gameMode);
    }

    public int getCurScore(int gameMode) {
        return gameThread.getCurScore(gameMode);
    }

    public void setBestScore(int newBestScore, int gameMode) {
        gameThread.setBestScore(newBestScore, gameMode);
    }

    public int getBestScore(int gameMode) {
        return gameThread.getBestScore(gameMode);
    }

    public String getSmileysPositions() {
        return gameThread.getSmileysPositions();
    }

    public void restartGame(boolean resetScores) {
        gameThread.resetGameObjects(resetScores);
    }

    public BubbleSmileysThread getGameThread() {
        return gameThread;
    }

    public void updateScoreConstantly() {
        if (gameThread != null) {
            gameThread.getScoreByMode(Settings.currentGameMode).updateCurrentScoreInstantly();
        }
    }

    public void onShake() {
        if (gameThread != null) {
            gameThread.onShake();
        }
    }

    /**
     * Reports false when there is no game thread.
     */
    public boolean isMenuShown() {
        return (gameThread != null) ? gameThread.getMainMenu().visible : false;
    }

    public void showMenu() {
        if (gameThread != null) {
            gameThread.getMainMenu().visible = true;
            gameThread.getBubbleFactory().showMenuMode();
        }
    }

    /**
     * True only when a thread and its BubbleFactory exist and the board is in the INTERACTIVE
     * state.
     */
    public boolean isInteractive() {
        return (gameThread != null && gameThread.getBubbleFactory() != null)
				&& gameThread.getBubbleFactory().getCurrentState() == BubbleFactory.BoardState.INTERACTIVE;
    }
}
