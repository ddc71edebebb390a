/*
 * Opens the settings, music and mode dialogs through the activity's options menu. It checks both
 * the dialog views and the Settings statics and game objects they change. Private fields of the
 * game thread and SoundManager are read through GameDriver.field, and a button's state is read
 * from the resource id of its background drawable. Each test launches its own game and tearDown
 * stops it; runFor after OK lets posted work finish before the checks.
 */
package com.nordano.smileypops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaPlayer;
import android.view.Menu;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nordano.smileypops.lib.BubbleSmileysThread;
import com.nordano.smileypops.lib.R;
import com.nordano.smileypops.lib.Settings;
import com.nordano.smileypops.lib.logic.BubbleFactory;
import com.nordano.utils.SoundManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The settings, music and game mode dialogs, opened from the options menu. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

	/**
	 * Must equal the ids the activity gives its options menu items: mode first, settings second,
	 * counted from Menu.FIRST.
	 */
	private static final int MENU_MODE = Menu.FIRST + 0;
	private static final int MENU_SETTINGS = Menu.FIRST + 1;

	private GameDriver game;

	@After
	public void tearDown() {
		game.stop();
	}

	private Dialog openFromMenu(int item) {
		shadowOf(game.activity()).clickMenuItem(item);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	/**
	 * Reads the game thread's private paused flag by reflection; these tests expect opening a
	 * dialog to set it and OK to clear it.
	 */
	private boolean paused() {
		return (Boolean) GameDriver.field(BubbleSmileysThread.class, "paused", game.thread());
	}

	/**
	 * Resource id the background drawable was made from, which tells the on and off images apart.
	 */
	private static int image(View button) {
		return shadowOf(button.getBackground()).getCreatedFromResId();
	}

	@Test
	public void settingsTogglesSensitivityAndOk() {
		game = GameDriver.launch();
		game.startMode(3);
		Dialog dialog = openFromMenu(MENU_SETTINGS);
		assertTrue(paused());
		View sound = dialog.findViewById(R.id.SoundCheckBox);
		View vibrate = dialog.findViewById(R.id.VibrateCheckBox);
		View trail = dialog.findViewById(R.id.TrailCheckBox);
		assertEquals(R.drawable.settings_sound_on, image(sound));

		// Each click flips both the static setting and the image; the fourth click turns sound
		// back on, so the toggle is shown working both ways.
		sound.performClick();
		vibrate.performClick();
		trail.performClick();
		assertFalse(Settings.soundOn);
		assertFalse(Settings.vibrateOn);
		assertFalse(Settings.SHOW_TRAIL);
		assertEquals(R.drawable.settings_sound_off, image(sound));
		assertEquals(R.drawable.settings_vibrate_off, image(vibrate));
		assertEquals(R.drawable.settings_trail_off, image(trail));
		sound.performClick();
		assertTrue(Settings.soundOn);
		assertEquals(R.drawable.settings_sound_on, image(sound));

		SeekBar bar = (SeekBar) dialog.findViewById(R.id.SensitivitySeekBar);
		TextView label = (TextView) dialog.findViewById(R.id.seekbar_text);
		// Values on each side of the two label boundaries, 39/40 and 74/75, so the words go low,
		// medium, medium, high; the setting follows every change of the bar.
		int[] values = { 39, 40, 74, 75 };
		String[] words = { "low", "medium", "medium", "high" };
		for (int k = 0; k < values.length; k++) {
			bar.setProgress(values[k]);
			assertEquals(values[k], Settings.SHAKE_SENSITIVITY);
			assertEquals("Shake sensitivity: " + words[k] + " (" + values[k] + ")", label.getText().toString());
		}

		dialog.findViewById(R.id.MenuButtonOK).performClick();
		game.runFor(100);
		assertFalse(dialog.isShowing());
		assertFalse(paused());
	}

	@Test
	public void musicDialogStartsAndStopsTheMusic() {
		// Gives every media source a duration of 60000 and no preparation delay, so the shadow
		// MediaPlayer can be created and play.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		game = GameDriver.launch();
		game.startMode(3);

		Dialog settings = openFromMenu(MENU_SETTINGS);
		// The music toggle closes the settings dialog and opens the music dialog in its place.
		settings.findViewById(R.id.MusicCheckBox).performClick();
		Dialog music = ShadowDialog.getLatestDialog();
		assertFalse(settings.isShowing());
		assertTrue(music.isShowing());
		// btnmus_jazzz sets currentMusic to 1, which getMusicId maps to R.raw.jazzz.
		music.findViewById(R.id.btnmus_jazzz).performClick();
		music.findViewById(R.id.MenuButtonOKm).performClick();
		game.runFor(100);

		assertFalse(music.isShowing());
		assertEquals(1, Settings.currentMusic);
		assertTrue(Settings.musicOn);
		SoundManager sound = SoundManager.getInstance();
		// musicId and mediaPlayer are private in SoundManager, so they are read by reflection.
		assertEquals(R.raw.jazzz, GameDriver.field(SoundManager.class, "musicId", sound));
		MediaPlayer player = (MediaPlayer) GameDriver.field(SoundManager.class, "mediaPlayer", sound);
		assertTrue(player.isPlaying());

		openFromMenu(MENU_SETTINGS).findViewById(R.id.MusicCheckBox).performClick();
		music = ShadowDialog.getLatestDialog();
		// The music dialog reopens with the saved choice checked.
		assertTrue(((CompoundButton) music.findViewById(R.id.btnmus_jazzz)).isChecked());
		music.findViewById(R.id.btnmus_nomus).performClick();
		music.findViewById(R.id.MenuButtonOKm).performClick();
		game.runFor(100);

		assertFalse(Settings.musicOn);
		// The player kept from before is checked, because releaseMusic sets the field itself to
		// null.
		assertFalse(player.isPlaying());
	}

	@Test
	public void modeDialogRestartsInTheChosenModeAndKeepsEachModesGame() {
		game = GameDriver.launch();
		game.startMode(3);
		game.fillWithoutLines();
		String classicBoard = game.thread().getSmileysPositions();
		BubbleFactory classic = game.board();

		Dialog dialog = openFromMenu(MENU_MODE);
		// Classic is checked as btn_mode_skill; choosing btn_mode_timeattack and OK gives mode 4.
		assertTrue(((CompoundButton) dialog.findViewById(R.id.btn_mode_skill)).isChecked());
		assertFalse(((CompoundButton) dialog.findViewById(R.id.btn_mode_timeattack)).isChecked());
		dialog.findViewById(R.id.btn_mode_timeattack).performClick();
		dialog.findViewById(R.id.MenuButtonOK).performClick();
		game.runFor(100);

		assertFalse(dialog.isShowing());
		assertEquals(4, Settings.currentGameMode);
		// Switching mode builds a new board rather than changing the classic one.
		assertNotSame(classic, game.board());
		assertFalse(paused());

		dialog = openFromMenu(MENU_MODE);
		assertTrue(((CompoundButton) dialog.findViewById(R.id.btn_mode_timeattack)).isChecked());
		dialog.findViewById(R.id.btn_mode_skill).performClick();
		dialog.findViewById(R.id.MenuButtonOK).performClick();
		assertEquals(3, Settings.currentGameMode);
		// Checked with no wait: returning to classic restores the positions taken before the
		// switch during the OK click, so each mode's board is kept apart.
		assertEquals(classicBoard, game.thread().getSmileysPositions());
	}

	@Test
	public void dismissingOrOkOnTheSameModeDoesNotRestart() {
		game = GameDriver.launch();
		game.startMode(5);
		// A score of 40 for mode 5 marks this game; it must survive both a cancel and an OK on the
		// same mode.
		game.thread().setCurScore(40, 5);
		BubbleFactory board = game.board();

		Dialog dialog = openFromMenu(MENU_MODE);
		dialog.findViewById(R.id.btn_mode_timeattack).performClick();
		// Cancel drops the pending choice, although a different mode was clicked.
		dialog.cancel();
		game.runFor(100);
		assertEquals(5, Settings.currentGameMode);
		assertSame(board, game.board());

		dialog = openFromMenu(MENU_MODE);
		// Mode 5 shows as btn_mode_free; OK with no change keeps the board and score and resumes
		// the thread.
		assertTrue(((CompoundButton) dialog.findViewById(R.id.btn_mode_free)).isChecked());
		dialog.findViewById(R.id.MenuButtonOK).performClick();
		game.runFor(100);

		assertFalse(dialog.isShowing());
		assertSame(board, game.board());
		assertEquals(40, game.thread().getCurScore(5));
		assertFalse(paused());
	}
}
