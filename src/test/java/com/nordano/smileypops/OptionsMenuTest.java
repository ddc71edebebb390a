/*
 * Tests the options menu of a game in progress. Clicks go through Robolectric's clickMenuItem,
 * using ids built as Menu.FIRST plus an offset. New game must reset the score, the board and the
 * level. The menu is offered only after a mode has started, and its high-score and profile items
 * open their screens. Submit sends the score and opens the leaderboard for the current mode.
 */
package com.nordano.smileypops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;

import com.nordano.smileypops.lib.Settings;
import com.nordano.smileypops.lib.logic.BubbleFactory;
import com.scoreloop.client.android.ui.LeaderboardsScreenActivity;
import com.scoreloop.client.android.ui.ProfileScreenActivity;
import com.scoreloop.client.android.ui.ScoreloopManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import java.util.Collections;

/** The options menu of a game in progress. */
@RunWith(RobolectricTestRunner.class)
public class OptionsMenuTest {

	/**
	 * These offsets must match the activity's own menu numbering, or the clicks do not reach its
	 * items.
	 */
	private static final int MENU_HIGH_SCORES = Menu.FIRST + 2;
	private static final int MENU_PROFILE = Menu.FIRST + 3;
	private static final int MENU_SUBMIT = Menu.FIRST + 5;
	private static final int MENU_NEW_GAME = Menu.FIRST + 6;

	private GameDriver game;

	@After
	public void tearDown() {
		game.stop();
	}

	@Test
	public void newGameStartsAfresh() {
		game = GameDriver.launch();
		game.startMode(3);
		game.fillWithoutLines();
		game.thread().setCurScore(120, 3);
		// The level is set to 4, so a new game that puts it back to 1 shows up in
		// Settings.currentLevel.
		Settings.currentLevelSkilledMode = 4;
		BubbleFactory old = game.board();
		// Saving the layout as text lets the new board be compared by its contents, not only as a
		// different object.
		String oldBoard = game.thread().getSmileysPositions();

		shadowOf(game.activity()).clickMenuItem(MENU_NEW_GAME);
		game.runFor(200);

		assertEquals(0, game.thread().getCurScore(3));
		assertNotSame(old, game.board());
		assertNotEquals(oldBoard, game.thread().getSmileysPositions());
		assertEquals(1, Settings.currentLevel);
	}

	@Test
	public void menuShowsOnlyInGameAndOpensHighScoresAndProfile() {
		game = GameDriver.launch();
		// Before any mode starts, onPrepareOptionsMenu returns false, so no menu appears over the
		// main menu. After startMode it returns true.
		assertFalse(game.activity().onPrepareOptionsMenu(new RoboMenu(game.activity())));
		game.startMode(4);
		assertTrue(game.activity().onPrepareOptionsMenu(new RoboMenu(game.activity())));

		shadowOf(game.activity()).clickMenuItem(MENU_HIGH_SCORES);
		Intent scores = shadowOf(game.activity()).getNextStartedActivity();
		assertEquals(LeaderboardsScreenActivity.class.getName(), scores.getComponent().getClassName());
		// The "mode" extra carries the game mode, here 4 for time attack, so the leaderboard opens
		// on that mode's list.
		assertEquals(4, scores.getIntExtra("mode", -1));

		shadowOf(game.activity()).clickMenuItem(MENU_PROFILE);
		Intent profile = shadowOf(game.activity()).getNextStartedActivity();
		assertEquals(ProfileScreenActivity.class.getName(), profile.getComponent().getClassName());
	}

	@Test
	public void submitScoreSubmitsTheBestAndOpensTheLeaderboard() {
		game = GameDriver.launch();
		game.startMode(3);
		game.thread().setBestScore(200, 3);
		game.thread().setCurScore(260, 3);

		// No clock run follows, so the click itself both records the score and starts the
		// leaderboard.
		shadowOf(game.activity()).clickMenuItem(MENU_SUBMIT);

		// The one score recorded is 260, the current score, which is above the best of 200. It
		// comes back as a double.
		assertEquals(Collections.singletonList(260.0), ScoreloopManager.getScores(game.activity(), 3));
		Intent scores = shadowOf(game.activity()).getNextStartedActivity();
		assertEquals(LeaderboardsScreenActivity.class.getName(), scores.getComponent().getClassName());
		assertEquals(3, scores.getIntExtra("mode", -1));
	}
}
