/*
 * Checks the progress bar: what rotations cost and pops give back, the time-attack drain, level
 * ups, spent shakes, the game's end and freestyle mode. Each test launches with GameDriver.launch.
 * Some set statics such as units left or shakes before starting a mode. units reads a private
 * counter in the progress bar by name through reflection. rotate plays a three-tap rotation, and
 * the tests then wait on the clock for the board's state, the counters or the sounds.
 */
package com.nordano.smileypops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.Menu;

import com.nordano.smileypops.lib.R;
import com.nordano.smileypops.lib.Settings;
import com.nordano.smileypops.lib.graphics.GameProgressBar;
import com.nordano.smileypops.lib.logic.BubbleFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Timer;
import java.util.TimerTask;

/** The progress bar's costs, gains and drain, level ups, shakes spent and the game's end. */
@RunWith(RobolectricTestRunner.class)
public class ProgressTest {

	/**
	 * Names of the private counters in GameProgressBar that units reads.
	 */
	private static final String SKILLED = "currentNumberOfUnitsLeftSkilledMode";
	private static final String TIME_ATTACK = "currentNumberOfUnitsLeftTimeAttackMode";

	private GameDriver game;

	@Before
	public void launch() {
		game = GameDriver.launch();
	}

	@After
	public void stopGame() {
		game.stop();
	}

	@Test
	public void classicRotationCostsUnitsAndPopsPayThem() {
		game.startMode(3);
		game.arrange(0);
		int start = units(SKILLED);
		rotate();
		game.runUntil(() -> units(SKILLED) < start && interactive());
		// A rotation that makes no line costs exactly ROTATION_TO_UNITS_RATIO units.
		assertEquals(start - GameProgressBar.ROTATION_TO_UNITS_RATIO, units(SKILLED));

		int beforePop = units(SKILLED);
		int score = game.thread().getCurScore(3);
		game.arrange(5, new int[] { 2, 0 }, new int[] { 3, 2 });
		rotate();
		game.runUntil(() -> game.thread().getCurScore(3) > score && interactive());
		// A rotation that pops leaves more than the bare cost would, so the pop paid units back.
		assertTrue(units(SKILLED) > beforePop - GameProgressBar.ROTATION_TO_UNITS_RATIO);
	}

	@Test
	public void timeAttackBarDrainsOverTime() {
		game.startMode(4);
		int start = units(TIME_ATTACK);
		// The wait is for a drain of a tenth of a second's worth of units, by integer division.
		game.runUntil(() -> units(TIME_ATTACK) < start - GameProgressBar.SECOND_TO_UNITS_RATIO / 10);
	}

	@Test
	public void emptyTimeAttackBarWaitsForTheTurnBackToEnd() {
		// Two shakes mean an empty bar spends one instead of ending the game.
		Settings.shakesTimeAttackMode = 2;
		game.startMode(4);
		game.arrange(0);
		rotate();
		// a rotation that makes no line turns back, and the clock runs again while it does
		TimerTask clock = (TimerTask) GameDriver.field(BubbleFactory.class, "timeAttackTask", game.board());
		BubbleFactory.BoardState[] afterTick = new BubbleFactory.BoardState[1];
		// The condition runs under the game lock. It acts only during the turn back while the
		// clock is not paused. Then it empties the bar and runs one clock tick on the test thread.
		// The state right after that tick must still be SWAPPING_BUBBLES, with no shake spent yet.
		game.runUntil(() -> {
			if (game.board().getCurrentState() != BubbleFactory.BoardState.SWAPPING_BUBBLES
					|| (Boolean) GameDriver.field(clock.getClass(), "paused", clock)) {
				return false;
			}
			game.board().getGameProgressBar().addProgressUnits(-units(TIME_ATTACK));
			clock.run();
			afterTick[0] = game.board().getCurrentState();
			return true;
		});
		assertEquals(BubbleFactory.BoardState.SWAPPING_BUBBLES, afterTick[0]);
		assertEquals(2, Settings.shakesTimeAttackMode);
		game.runUntil(() -> Settings.shakesTimeAttackMode == 1);
	}

	@Test
	public void leavingATimeAttackGameStopsItsTimer() {
		game.startMode(4);
		// The timer is read before New game (Menu.FIRST + 6). Afterwards scheduling on it throws
		// IllegalStateException, as a cancelled java.util.Timer does.
		Timer timer = (Timer) GameDriver.field(BubbleFactory.class, "timeAttackTimer", game.board());
		shadowOf(game.activity()).clickMenuItem(Menu.FIRST + 6);
		assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
			@Override
			public void run() {
			}
		}, 1000));
	}

	@Test
	public void fullBarRaisesTheLevelAndGivesAShake() {
		// Units start near full, so the line made by rotate() raises the level.
		Settings.numberOfUnitsLeftSkilledMode = 2990;
		Settings.shakesSkilledMode = 1;
		game.startMode(3);
		game.arrange(5, new int[] { 2, 0 }, new int[] { 3, 2 });
		rotate();
		game.runUntil(() -> Settings.currentLevel == 2);
		assertEquals(2, Settings.currentLevelSkilledMode);
		assertEquals(2, Settings.shakesSkilledMode);
		// The shake view shows the same count as Settings.
		assertEquals(2, game.board().getGameProgressBar().getShakeViewReference().getShakesLeft());
		assertTrue(shadowOf(GameDriver.soundPool()).wasResourcePlayed(R.raw.levelup));
	}

	@Test
	public void emptyBarWithAShakeLeftReshufflesAndSpendsIt() {
		// 50 units: one rotation that makes no line empties the bar.
		Settings.numberOfUnitsLeftSkilledMode = 50;
		Settings.shakesSkilledMode = 2;
		game.startMode(3);
		game.arrange(0);
		rotate();
		// The shake sound marks the reshuffle.
		game.runUntil(() -> shadowOf(GameDriver.soundPool()).wasResourcePlayed(R.raw.shake_laser));
		assertEquals(1, Settings.shakesSkilledMode);
		assertEquals(1, game.board().getGameProgressBar().getShakeViewReference().getShakesLeft());
		// the reshuffle is a fresh chance: a bar still empty would spend the next shake at once
		assertFalse(game.board().getGameProgressBar().isEmpty());
		// Waiting for either state lets a game that ends fail at assertTrue, instead of at the
		// twenty-second limit.
		game.runUntil(() -> interactive() || game.board().getCurrentState() == BubbleFactory.BoardState.GAME_FINISHED);
		assertTrue(interactive());
	}

	@Test
	public void emptyBarWithNoShakeLeftEndsTheGame() {
		Settings.numberOfUnitsLeftSkilledMode = 50;
		Settings.shakesSkilledMode = 0;
		game.startMode(3);
		game.arrange(0);
		rotate();
		game.runUntil(() -> game.board().getCurrentState() == BubbleFactory.BoardState.GAME_FINISHED);
		// When the board finishes, the latest dialog is not the game-over one yet. It shows only
		// after a delay, and 1100 ms of clock is enough.
		assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.game_over_score));

		game.runFor(1100);
		Dialog gameOver = ShadowDialog.getLatestDialog();
		assertNotNull(gameOver.findViewById(R.id.game_over_score));
		assertTrue(gameOver.isShowing());
	}

	@Test
	public void freestyleBarIsNeverEmpty() {
		// All counters at zero with no shakes would end any other mode at its first rotation.
		Settings.numberOfUnitsLeftSkilledMode = 0;
		Settings.numberOfUnitsLeftTimeAttackMode = 0;
		Settings.shakesSkilledMode = 0;
		game.startMode(5);
		game.arrange(0);
		String before = types();
		rotate();
		game.runUntil(() -> !types().equals(before));
		game.runUntil(() -> types().equals(before) && interactive());
		// 1100 ms is the time in which classic would show its game-over dialog.
		game.runFor(1100);
		assertFalse(game.board().getGameProgressBar().isEmpty());
		assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.game_over_score));
	}

	/** Taps (2,2), (2,3), (3,2): (2,2) takes the type of (3,2). */
	private void rotate() {
		game.tapBubble(2, 2);
		game.tapBubble(2, 3);
		game.tapBubble(3, 2);
	}


	private boolean interactive() {
		return game.board().getCurrentState() == BubbleFactory.BoardState.INTERACTIVE;
	}

	/**
	 * The counter name picks the field; the value is unboxed from Integer.
	 */
	private int units(String counter) {
		return (Integer) GameDriver.field(GameProgressBar.class, counter, game.board().getGameProgressBar());
	}

	private String types() {
		StringBuilder all = new StringBuilder();
		// Walks every place by flat index, from 0 to rows * cols - 1.
		for (int k = 0; k < game.board().rows * game.board().cols; k++) {
			all.append(game.board().get(k).getBubbleType()).append(',');
		}
		return all.toString();
	}
}
