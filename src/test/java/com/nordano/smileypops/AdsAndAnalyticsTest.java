/*
 * Robolectric tests on a launched game: the banner is the parent view's last child and is read
 * after the main looper has run, and analytics are read back from log records under one tag, so
 * the tests compare whole message sequences. Each test launches a fresh GameDriver and stops it
 * afterwards.
 */
package com.nordano.smileypops;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.google.ads.AdView;
import com.nordano.smileypops.lib.logic.BubbleFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The free build's banner follows resume and pause; analytics logs the session and modes. */
@RunWith(RobolectricTestRunner.class)
public class AdsAndAnalyticsTest {

	private GameDriver game;

	@Before
	public void setUp() {
		game = GameDriver.launch();
	}

	@After
	public void tearDown() {
		game.stop();
	}

	/**
	 * Messages in the order they were logged, so a sequence can be checked with one equals.
	 */
	private static List<String> analytics() {
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent")) {
			messages.add(item.msg);
		}
		return messages;
	}

	private View banner() {
		// The class check makes a layout change that puts another view last fail here rather than
		// report a wrong visibility.
		View last = game.parentView().getChildAt(game.parentView().getChildCount() - 1);
		assertEquals(AdView.class, last.getClass());
		return last;
	}

	@Test
	public void theBannerShowsOnResumeAndHidesOnPause() {
		assertEquals(View.VISIBLE, banner().getVisibility());

		game.controller.pause();
		// Visibility changes may be posted to the main thread; idling the looper runs them before
		// the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, banner().getVisibility());

		game.controller.resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, banner().getVisibility());
	}

	@Test
	public void theSessionStartsWithTheActivityAndEndsWhenItStops() {
		assertEquals(Arrays.asList("session start"), analytics());

		game.controller.pause().stop();
		assertEquals(Arrays.asList("session start", "session end"), analytics());
	}

	@Test
	public void eachModeButtonLogsItsMode() {
		// Modes 3, 4 and 5 are started in the order of the expected events below.
		for (int mode = 3; mode <= 5; mode++) {
			game.startMode(mode);
			// Waits until the board takes input, so the mode has fully started before back is
			// pressed.
			game.runUntil(() -> game.board().getCurrentState() == BubbleFactory.BoardState.INTERACTIVE);
			// back shows the main menu over the game again
			game.activity().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			game.runUntil(() -> game.thread().getMainMenu().visible);
		}
		assertEquals(Arrays.asList("session start", "event MODE_CLASSIC", "event MODE_TIME", "event MODE_FREESTYLE"),
				analytics());
	}
}
