/*
 * These tests check persistence across a simulated process restart. The game is changed through
 * GameDriver and the Settings statics, then left through pause and stop so the activity saves. The
 * statics are then reset to their first values and the game is launched again, and each value is
 * compared. The second test edits the saved preferences between runs, checking that a score entry
 * the game does not accept loads as zero while the untouched entries keep their values.
 */
package com.nordano.smileypops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.SeekBar;

import com.nordano.smileypops.lib.R;

import com.nordano.smileypops.lib.Settings;
import com.nordano.smileypops.lib.SmileyPopsActivity;
import com.nordano.smileypops.lib.graphics.GameProgressBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** What is saved on pause comes back on the next start. */
@RunWith(RobolectricTestRunner.class)
public class SavedStateTest {

	private GameDriver game;

	@After
	public void tearDown() {
		game.stop();
	}

	/** Leaves the game as the user does: pause and stop save the state. */
	private void leave() {
		// The save happens during pause and stop, so this order must come before any read of what
		// was stored.
		game.controller.pause().stop();
		game.stop();
	}

	/** Starts the game in a new process: the statics hold their first values again. */
	private void startInANewProcess() {
		// Settings fields are statics that outlive the activity in one JVM; without this reset the
		// asserts after restart would pass from memory rather than from what was saved.
		Settings.soundOn = true;
		Settings.vibrateOn = true;
		Settings.SHOW_TRAIL = true;
		Settings.musicOn = true;
		Settings.currentMusic = 0;
		Settings.SHAKE_SENSITIVITY = 50;
		Settings.currentGameMode = 3;
		Settings.currentLevelTimeAttackMode = 1;
		Settings.shakesTimeAttackMode = 3;
		SmileyPopsActivity.SmileyPos_TimeAttack = "4";
		game = GameDriver.launch();
	}

	private int timeAttackUnits() {
		GameProgressBar bar = game.board().getGameProgressBar();
		// The unit count is a private field read by reflection and unboxed from Integer.
		return (Integer) GameDriver.field(GameProgressBar.class, "currentNumberOfUnitsLeftTimeAttackMode", bar);
	}

	@Test
	public void settingsScoresAndTheGameComeBackOnTheNextStart() {
		game = GameDriver.launch();
		game.startMode(4);
		// A known board gives a positions string that can be compared after the restart.
		game.fillWithoutLines();
		game.thread().setCurScore(340, 4);
		game.thread().setBestScore(900, 4);
		game.thread().setBestScore(777, 3);
		// Lowered so the value taken after leaving differs from 1500, which the restart check
		// requires.
		game.board().getGameProgressBar().addProgressUnits(-700);
		game.board().getGameProgressBar().getShakeViewReference().addShakes(-2);
		// The shake count is copied into Settings before leaving; after the restart 1 is expected,
		// not the 3 the reset put back.
		game.board().getGameProgressBar().getShakeViewReference().saveShakesToSettings();
		// Level 3 of time attack is expected back as Settings.currentLevel once mode 4 is
		// restored.
		Settings.currentLevelTimeAttackMode = 3;
		Settings.soundOn = false;
		Settings.vibrateOn = false;
		Settings.SHOW_TRAIL = false;
		Settings.musicOn = false;
		Settings.currentMusic = 3;
		Settings.SHAKE_SENSITIVITY = 80;
		String board = game.thread().getSmileysPositions();

		leave();
		// Read after leave so it is the value the save wrote.
		int units = timeAttackUnits();
		startInANewProcess();

		assertFalse(Settings.soundOn);
		assertFalse(Settings.vibrateOn);
		assertFalse(Settings.SHOW_TRAIL);
		assertFalse(Settings.musicOn);
		assertEquals(3, Settings.currentMusic);
		assertEquals(80, Settings.SHAKE_SENSITIVITY);
		assertEquals(4, Settings.currentGameMode);
		assertEquals(340, game.thread().getCurScore(4));
		assertEquals(900, game.thread().getBestScore(4));
		assertEquals(777, game.thread().getBestScore(3));
		assertEquals(3, Settings.currentLevel);
		assertEquals(1, game.board().getGameProgressBar().getShakeViewReference().getShakesLeft());
		assertNotEquals(1500, units);
		assertEquals(units, timeAttackUnits());
		assertEquals(board, game.thread().getSmileysPositions());

		// Menu button 3 opens the settings dialog, which must show the restored sound-off drawable
		// and sensitivity 80.
		game.tapMenuButton(3);
		game.runFor(100);
		Dialog settings = ShadowDialog.getLatestDialog();
		assertEquals(R.drawable.settings_sound_off,
				shadowOf(settings.findViewById(R.id.SoundCheckBox).getBackground()).getCreatedFromResId());
		assertEquals(80, ((SeekBar) settings.findViewById(R.id.SensitivitySeekBar)).getProgress());
	}

	@Test
	public void aTamperedScoreReadsAsZero() {
		game = GameDriver.launch();
		game.thread().setCurScore(500, 3);
		game.thread().setCurScore(70, 4);
		game.thread().setBestScore(90, 4);
		leave();
		SharedPreferences prefs = RuntimeEnvironment.getApplication()
				.getSharedPreferences("SmileyPops", Context.MODE_PRIVATE);
		String saved = prefs.getString("CurScore23", "");
		// Flips the ninth character between A and B, so the string changes whatever it held; a
		// saved value shorter than nine characters would throw here.
		char c = saved.charAt(8);
		String altered = saved.substring(0, 8) + (c == 'A' ? 'B' : 'A') + saved.substring(9);
		// A plain digit string is not accepted either, so best of mode 4 reads 0, while current
		// score of mode 4 stays 70, showing each entry is judged on its own.
		prefs.edit().putString("CurScore23", altered).putString("BestScore24", "99999").commit();

		startInANewProcess();
		assertEquals(0, game.thread().getCurScore(3));
		assertEquals(70, game.thread().getCurScore(4));
		assertEquals(0, game.thread().getBestScore(4));
	}
}
