/*
 * Tests the game-over dialog in classic mode (mode 3). The first test reaches the dialog through
 * play: a board with no lines, an almost empty bar and no shakes. The second sends the activity's
 * game-over message straight to its handler. Each test sets the game thread's best and current
 * scores first. It then runs the clock until gameOverShown finds the dialog, reads the dialog's
 * text views and clicks one of its buttons. tearDown stops the game thread so that it does not
 * keep running into the next test.
 */
package com.nordano.smileypops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nordano.smileypops.lib.R;
import com.nordano.smileypops.lib.Settings;
import com.nordano.smileypops.lib.SmileyPopsActivity;
import com.nordano.smileypops.lib.logic.BubbleFactory;
import com.scoreloop.client.android.ui.LeaderboardsScreenActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The game-over dialog. */
@RunWith(RobolectricTestRunner.class)
public class GameOverTest {

	private GameDriver game;

	@After
	public void tearDown() {
		game.stop();
	}

	/**
	 * The latest dialog is not always the game-over one, since the help dialog opened at launch
	 * can be the latest. Only a showing dialog that holds the score view counts.
	 */
	private static boolean gameOverShown() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.game_over_score) != null;
	}

	/**
	 * The cast is unchecked, so an id the dialog lacks ends in a NullPointerException rather than
	 * a failed assertion.
	 */
	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void classicEndsWithAnEmptyBarAndNoShakesAndNewGameStartsAfresh() {
		game = GameDriver.launch();
		Settings.numberOfUnitsLeftSkilledMode = 50;
		// With no shakes left, an empty bar ends the game instead of reshuffling the board.
		Settings.shakesSkilledMode = 0;
		game.startMode(3);
		game.fillWithoutLines();
		// Best 200 and current 199 give the "99%" shown: 199 / 200 is 99.5 percent, so the shown
		// percent is rounded down.
		game.thread().setBestScore(200, 3);
		game.thread().setCurScore(199, 3);
		// The board is kept here because New game puts a new board object in place, and the later
		// checks compare against this one.
		BubbleFactory ended = game.board();

		// a rotation that makes no line costs more than the 50 units left
		game.tapBubble(0, 0);
		game.tapBubble(0, 1);
		game.tapBubble(1, 0);
		game.runUntil(GameOverTest::gameOverShown);

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(BubbleFactory.BoardState.GAME_FINISHED, ended.getCurrentState());
		assertEquals("Score: 199", text(dialog, R.id.game_over_score));
		assertEquals("99% of your best", text(dialog, R.id.game_over_score_percent));
		// Below the best the submit button is gone; the second test shows it at 300 of 300.
		assertEquals(View.GONE, dialog.findViewById(R.id.btn_submit_score).getVisibility());

		// The click runs the listener on the test thread; runFor then gives the game thread and
		// the looper time to bring in the new game.
		dialog.findViewById(R.id.btn_new_game).performClick();
		game.runFor(100);
		assertFalse(dialog.isShowing());
		assertNotSame(ended, game.board());
		assertEquals(BubbleFactory.BoardState.INTERACTIVE, game.board().getCurrentState());
		assertEquals(0, game.thread().getCurScore(3));
		// A new game gives the shakes back: 0 before, 3 after.
		assertEquals(3, Settings.shakesSkilledMode);
	}

	@Test
	public void submitAtTheBestOpensTheLeaderboardWithTheScoreAndRestartsOnReturn() {
		game = GameDriver.launch();
		game.startMode(3);
		game.thread().setBestScore(300, 3);
		game.thread().setCurScore(300, 3);
		// Reaching the activity's private handler by reflection starts the game-over path without
		// playing until the bar runs out.
		Handler handler = (Handler) GameDriver.field(SmileyPopsActivity.class, "playGameHandler", game.activity());
		handler.sendEmptyMessage(SmileyPopsActivity.MESSAGE_GAME_OVER);
		game.runUntil(GameOverTest::gameOverShown);

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Score: 300", text(dialog, R.id.game_over_score));
		assertEquals("100% of your best", text(dialog, R.id.game_over_score_percent));
		View submit = dialog.findViewById(R.id.btn_submit_score);
		assertEquals(View.VISIBLE, submit.getVisibility());
		submit.performClick();
		game.runFor(100);
		assertFalse(dialog.isShowing());
		// Submitting keeps the score; it goes back to 0 only once the activity resumes, as checked
		// at the end.
		assertEquals(300, game.thread().getCurScore(3));

		// Robolectric records started activities instead of running them, so the leaderboard is
		// built here from the recorded intent.
		Intent intent = shadowOf(game.activity()).getNextStartedActivity();
		assertEquals(LeaderboardsScreenActivity.class.getName(), intent.getComponent().getClassName());
		LeaderboardsScreenActivity scores = Robolectric.buildActivity(LeaderboardsScreenActivity.class, intent)
				.setup().get();
		ViewGroup content = scores.findViewById(android.R.id.content);
		// The list is two levels under the content view, and its child at index 1 is read as the
		// first score row.
		ViewGroup list = (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
		assertEquals("1.  300", ((TextView) list.getChildAt(1)).getText().toString());

		// A pause and resume stands in for coming back from the leaderboard; the restart to score
		// 0 happens here.
		game.controller.pause().resume();
		game.runFor(100);
		assertEquals(0, game.thread().getCurScore(3));
	}
}
