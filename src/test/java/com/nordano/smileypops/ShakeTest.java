/*
 * These tests register a fake accelerometer with Robolectric's SensorManager shadow and push
 * events of chosen force and timestamp. The game tests then check the shake count in Settings, the
 * laser sound and the board positions string. The last test drives ShakeListener directly over a
 * table of sensitivities. It pins the force threshold at each sensitivity and the gap needed
 * between two shakes.
 */
package com.nordano.smileypops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.SeekBar;

import com.nordano.smileypops.lib.Settings;
import com.nordano.smileypops.lib.logic.BubbleFactory;
import com.nordano.utils.ShakeListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

/** Shaking the device reshuffles the board and spends a shake. */
@RunWith(RobolectricTestRunner.class)
public class ShakeTest {

	private GameDriver game;
	private Sensor accelerometer;
	private long clockNs = 0;

	@Before
	public void setUp() {
		// Added before any launch so the listeners the game registers find an accelerometer.
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensorManager()).addSensor(accelerometer);
	}

	@After
	public void tearDown() {
		// The threshold test never launches a game, leaving game null.
		if (game != null) {
			game.stop();
		}
	}

	private static SensorManager sensorManager() {
		return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
	}

	/** An accelerometer event of the given force in g, 10 s after the previous one. */
	private void shake(float g) {
		// A 10 s step keeps every event well past the minimum gap between shakes, so each strong
		// event can count.
		clockNs += 10_000_000_000L;
		// Force goes on the z axis in m/s², so 5 g is about 49.
		shadowOf(sensorManager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] { 0, 0, g * SensorManager.GRAVITY_EARTH })
				.setTimestamp(clockNs).build());
	}

	private boolean laserPlayed() {
		return shadowOf(GameDriver.soundPool()).wasResourcePlayed(R.raw.shake_laser);
	}

	private void runUntilIdle() {
		game.runUntil(() -> game.board().getCurrentState() == BubbleFactory.BoardState.INTERACTIVE);
	}

	@Test
	public void aStrongShakeInAGameReshufflesAndSpendsOneShake() {
		game = GameDriver.launch();
		game.runFor(300);

		// Over the main menu a shake is spent but plays no laser.
		shake(5f);
		assertEquals("a shake over the main menu is spent", 3, Settings.shakesSkilledMode);
		assertFalse(laserPlayed());

		game.startMode(3);
		runUntilIdle();
		game.fillWithoutLines();
		String before = game.board().getSmileysPositions();

		shake(5f);
		assertEquals(2, Settings.shakesSkilledMode);
		assertTrue(laserPlayed());
		// Lets the reshuffle finish before positions are compared.
		game.runFor(300);
		runUntilIdle();
		assertNotEquals(before, game.board().getSmileysPositions());
	}

	@Test
	public void aSmallerShakeAtLowSensitivityDoesNothing() {
		game = GameDriver.launch();
		game.startMode(3);
		runUntilIdle();

		// Menu.FIRST is 1, so this is the item with id Menu.FIRST + 1, which opens the settings
		// dialog.
		shadowOf(game.activity()).clickMenuItem(1 + 1);
		Dialog settings = ShadowDialog.getLatestDialog();
		((SeekBar) settings.findViewById(R.id.SensitivitySeekBar)).setProgress(0);
		// OK applies the seek bar, setting Settings.SHAKE_SENSITIVITY to 0.
		settings.findViewById(R.id.MenuButtonOK).performClick();
		game.runFor(100);
		game.fillWithoutLines();
		String before = game.board().getSmileysPositions();

		// 2.5 g is below the 3.0 g threshold that sensitivity 0 has in the table below.
		shake(2.5f);
		game.runFor(300);
		assertEquals(0, Settings.SHAKE_SENSITIVITY);
		assertEquals(3, Settings.shakesSkilledMode);
		assertFalse(laserPlayed());
		assertEquals(before, game.board().getSmileysPositions());
	}

	@Test
	public void theThresholdFallsAsSensitivityRisesAndShakesAreASecondApart() {
		// A one-element array lets the lambda change the count.
		int[] shakes = new int[1];
		ShakeListener listener = new ShakeListener(RuntimeEnvironment.getApplication());
		listener.setOnShakeListener(() -> shakes[0]++);
		listener.resume();
		// sensitivity, a force just below its threshold and one just above (3.0 g down to 1.3 g)
		float[][] cases = { { 0, 2.95f, 3.05f }, { 50, 2.1f, 2.2f }, { 100, 1.25f, 1.35f },
				{ -20, 2.95f, 3.05f }, { 200, 1.25f, 1.35f } };
		// The threshold falls linearly: at 50 it lies between 2.1 and 2.2, near (3.0 + 1.3) / 2 =
		// 2.15; -20 and 200 behave like 0 and 100, so out-of-range values are clamped.
		for (float[] c : cases) {
			ShakeListener.setSensitivity((int) c[0]);
			// Reset per case, so each case expects exactly one shake from its stronger event.
			shakes[0] = 0;
			shake(c[1]);
			assertEquals("below the threshold at " + c[0], 0, shakes[0]);
			shake(c[2]);
			assertEquals("above the threshold at " + c[0], 1, shakes[0]);
		}
		// Only 0.5 s after the last counted shake, and 40 m/s² (about 4 g) is over every
		// threshold, yet it must not count.
		clockNs += 500_000_000L;
		shadowOf(sensorManager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] { 0, 0, 40 }).setTimestamp(clockNs).build());
		assertEquals("a second shake within a second", 1, shakes[0]);
		listener.pause();
		// The sensitivity is static and shared across tests, so it goes back to the game's
		// setting.
		ShakeListener.setSensitivity(Settings.SHAKE_SENSITIVITY);
	}
}
