/*
 * Tests the main menu: its mode buttons, its settings and help buttons, and the pressed look of a
 * held button. Before each test a first launch runs for 200 ms, so the menu is drawn and the help
 * dialog shown at launch is already open. startMode maps modes 3, 4 and 5 to menu buttons 0, 1 and
 * 2. Each test stops the game thread afterwards.
 */
package com.nordano.smileypops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.nordano.smileypops.lib.MainMenu;
import com.nordano.smileypops.lib.R;
import com.nordano.smileypops.lib.Settings;
import com.nordano.smileypops.lib.logic.BubbleFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The main menu's buttons start the modes, open the dialogs and show a held press. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	private GameDriver game;

	@Before
	public void launch() {
		game = GameDriver.launch();
		game.runFor(200);
	}

	@After
	public void stopGame() {
		game.stop();
	}

	@Test
	public void modeButtonsStartTheirModeOnAFreshBoard() {
		// the first launch starts in classic, so the other modes go first
		int[] modes = { 4, 5, 3 };
		for (int mode : modes) {
			BubbleFactory before = game.board();
			game.startMode(mode);
			// startMode waits only for the menu to hide. The board object is replaced after that,
			// so this second wait is needed before the state of the new board is checked.
			game.runUntil(() -> game.board() != before);
			assertEquals(mode, Settings.currentGameMode);
			assertFalse(game.thread().getMainMenu().visible);
			assertEquals(BubbleFactory.BoardState.INTERACTIVE, game.board().getCurrentState());
			// back brings the menu over the game again
			game.activity().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			assertTrue(game.thread().getMainMenu().visible);
		}
	}

	@Test
	public void settingsAndHelpButtonsOpenTheirDialogs() {
		// The help dialog from the first launch is closed first, so that later reads of the latest
		// dialog find the settings and help dialogs.
		Dialog firstHelp = ShadowDialog.getLatestDialog();
		firstHelp.findViewById(R.id.btn_help_ok).performClick();
		assertFalse(firstHelp.isShowing());

		game.tapMenuButton(3);
		game.runFor(100);
		Dialog settings = ShadowDialog.getLatestDialog();
		assertTrue(settings.isShowing());
		assertNotNull(settings.findViewById(R.id.SoundCheckBox));
		settings.findViewById(R.id.MenuButtonOK).performClick();
		game.runFor(100);

		game.tapMenuButton(4);
		game.runFor(100);
		Dialog help = ShadowDialog.getLatestDialog();
		assertTrue(help.isShowing());
		assertNotNull(help.findViewById(R.id.btn_help_ok));
		// Help opens over the menu and leaves the menu visible under it.
		assertTrue(game.thread().getMainMenu().visible);
	}

	@Test
	public void heldButtonShowsPressedImageAndPlaysHitSound() {
		MainMenu menu = game.thread().getMainMenu();
		// A down event only, at the time-attack button's point (button 1), with no up to follow.
		game.touch(MotionEvent.ACTION_DOWN, 160, 145 + 20);
		// The pressed image is read from a private field. The wait lets the game thread handle the
		// touch first.
		game.runUntil(() -> (Integer) GameDriver.field(MainMenu.class, "playTimeAttackButtonRefCurrent", menu)
				== R.drawable.menu_btn_time_attack_pressed);
		assertTrue(shadowOf(GameDriver.soundPool()).wasResourcePlayed(R.raw.hit_button));
		// The untouched classic button keeps its normal image.
		assertEquals(R.drawable.menu_btn_classical_mode,
				GameDriver.field(MainMenu.class, "playClassicModeButtonRefCurrent", menu));
		// without the finger going up nothing starts
		game.runFor(200);
		assertTrue(menu.visible);
	}
}
