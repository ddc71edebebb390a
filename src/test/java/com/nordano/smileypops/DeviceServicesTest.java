/*
 * Launches the game and flips one toggle in the settings dialog opened from the main menu. It then
 * pops a line in classic mode and checks what the shadow SoundPool and Vibrator recorded. Each
 * test waits for the other effect of the pop, so the pop is known to have happened before the
 * missing effect is checked. A last test checks that Encryptor round-trips a value with its seed
 * and throws for a wrong seed or for text it did not produce.
 */
package com.nordano.smileypops;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Vibrator;

import com.nordano.smileypops.lib.Settings;
import com.nordano.smileypops.lib.logic.BubbleFactory;
import com.nordano.utils.Encryptor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVibrator;

import java.lang.reflect.Field;

/** Sound and vibration follow the settings; the score encoding refuses what it did not make. */
@RunWith(RobolectricTestRunner.class)
public class DeviceServicesTest {

	private GameDriver game;

	@After
	public void tearDown() {
		if (game != null) {
			game.stop();
		}
	}

	/**
	 * The application's vibrator as a Robolectric shadow, which keeps the last pattern and whether
	 * it is vibrating.
	 */
	private static ShadowVibrator vibrator() {
		return shadowOf((Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE));
	}

	/** Opens the settings dialog from the main menu, clicks one toggle and OK. */
	private void toggleInSettings(int toggleId) {
		game.tapMenuButton(3);
		// Lets the game run so the dialog exists before getLatestDialog reads it.
		game.runFor(100);
		Dialog settings = ShadowDialog.getLatestDialog();
		settings.findViewById(toggleId).performClick();
		settings.findViewById(R.id.MenuButtonOK).performClick();
		game.runFor(100);
	}

	/** Starts a classic game and rotates (4,3), (5,3), (5,2) so that row 4 gets 0 0 0 at 2..4. */
	private void popOneLine() {
		game.startMode(3);
		game.runUntil(() -> game.board().getCurrentState() == BubbleFactory.BoardState.INTERACTIVE);
		game.arrange(0, new int[] { 4, 2 });
		game.tapBubble(4, 3);
		game.tapBubble(5, 3);
		game.tapBubble(5, 2);
	}

	@Test
	public void withSoundOffAMenuTapAndAPopPlayNothing() throws Exception {
		game = GameDriver.launch();
		game.runFor(200);
		toggleInSettings(R.id.SoundCheckBox);
		assertFalse(Settings.soundOn);
		// Clears what launch and the menu taps played, so only sounds after the toggle count.
		shadowOf(GameDriver.soundPool()).clearPlayed();

		popOneLine();
		// With sound off, the vibration is the sign that the pop has happened.
		game.runUntil(() -> vibrator().getPattern() != null);

		// Checks every raw resource by reflection, so no sound id has to be listed here.
		for (Field sound : R.raw.class.getFields()) {
			assertFalse(sound.getName() + " played",
					shadowOf(GameDriver.soundPool()).wasResourcePlayed(sound.getInt(null)));
		}
		// Vibration is still on: VibratorManager.vibrate(wait, ms) builds {wait, ms}, here a wait
		// of 140 then 25.
		assertArrayEquals(new long[] { 140, 25 }, vibrator().getPattern());
	}

	@Test
	public void withVibrateOffAPopDoesNotVibrate() {
		game = GameDriver.launch();
		game.runFor(200);
		toggleInSettings(R.id.VibrateCheckBox);
		assertFalse(Settings.vibrateOn);

		popOneLine();
		// The pop sound shows that the line has popped; only then does a missing vibration mean
		// anything.
		game.runUntil(() -> shadowOf(GameDriver.soundPool()).wasResourcePlayed(R.raw.pop_single_delayed));

		assertNull(vibrator().getPattern());
		assertFalse(vibrator().isVibrating());
	}

	@Test
	public void encryptorOnlyOpensItsOwnTextWithItsSeed() throws Exception {
		String sealed = Encryptor.encrypt("seed-curScore3", "12345");
		assertNotEquals("12345", sealed);
		assertEquals("12345", Encryptor.decrypt("seed-curScore3", sealed));

		// the activity's loaders take an exception as "nothing saved"
		String[][] refused = { { "seed-curScore4", sealed }, { "seed-curScore3", "NULL" },
				{ "seed-curScore3", "0" } };
		// Each attempt must throw; returning any text fails the test and names the seed, the input
		// and the result.
		for (String[] attempt : refused) {
			try {
				String plain = Encryptor.decrypt(attempt[0], attempt[1]);
				fail(attempt[0] + " opened " + attempt[1] + " as " + plain);
			} catch (Exception expected) {
			}
		}
	}
}
