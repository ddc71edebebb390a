/*
 * Drives one classic game through three back presses. The first saves the board positions and
 * shows the main menu over the same board. The second opens the exit dialog, whose remain button
 * closes it and keeps the game. The third reopens it so the exit button finishes the activity.
 */
package com.nordano.smileypops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;

import com.nordano.smileypops.lib.R;
import com.nordano.smileypops.lib.logic.BubbleFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The back key in a game. */
@RunWith(RobolectricTestRunner.class)
public class BackKeyTest {

	private GameDriver game;

	@After
	public void tearDown() {
		game.stop();
	}

	/** A whole press, down and up, as the device sends it. */
	private boolean pressBack() {
		// Only the down event's result is returned; the up event is still sent so the activity
		// sees a complete press.
		boolean handled = game.activity().dispatchKeyEvent(
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		game.activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		return handled;
	}

	@Test
	public void backSavesAndShowsTheMenuThenTheExitDialogStaysOrExits() {
		game = GameDriver.launch();
		game.startMode(3);
		game.fillWithoutLines();
		BubbleFactory board = game.board();
		String positions = game.thread().getSmileysPositions();

		assertTrue(pressBack());
		assertTrue(game.thread().getMainMenu().visible);
		assertSame(board, game.board());
		// The string in preferences must equal the positions taken before the press, so it was
		// back itself that wrote the save.
		assertEquals(positions, game.activity().getSharedPreferences("SmileyPops", Context.MODE_PRIVATE)
				.getString("CurrentPositions23", null));

		pressBack();
		Dialog exit = ShadowDialog.getLatestDialog();
		assertTrue(exit.isShowing());
		assertFalse(game.activity().isFinishing());
		exit.findViewById(R.id.btn_remain_in_game).performClick();
		// Lets the game run briefly so the dismissal takes effect before the checks.
		game.runFor(100);
		assertFalse(exit.isShowing());
		assertFalse(game.activity().isFinishing());
		assertSame(board, game.board());

		pressBack();
		assertTrue(exit.isShowing());
		exit.findViewById(R.id.btn_exit_game).performClick();
		assertTrue(game.activity().isFinishing());
	}
}
