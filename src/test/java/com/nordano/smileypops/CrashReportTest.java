/*
 * Simulates crashes and restarts. setUp swaps the default uncaught handler for one that records
 * exceptions. A crash is delivered by calling whatever default handler is then set. Each start
 * after the first relaunches the game, so the reporter is set up again and checks for a saved
 * report. The tests answer the mail dialog and read the started intent to see which report was
 * offered.
 */
package com.nordano.smileypops;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** An uncaught exception is saved, and the next start offers to mail it. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

	private final List<GameDriver> games = new ArrayList<>();
	private final List<Throwable> handedOn = new ArrayList<>();
	/**
	 * The handler in place before the test, put back in tearDown so later tests and the runner
	 * keep it.
	 */
	private Thread.UncaughtExceptionHandler original;

	@Before
	public void setUp() {
		original = Thread.getDefaultUncaughtExceptionHandler();
		// the reporter hands every exception on to this one instead of ending the JVM
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
	}

	@After
	public void tearDown() {
		for (GameDriver game : games) {
			game.stop();
		}
		Thread.setDefaultUncaughtExceptionHandler(original);
	}

	private GameDriver start() {
		// Every started game is kept so tearDown can stop all of them.
		GameDriver game = games.isEmpty() ? GameDriver.launch() : GameDriver.relaunch();
		games.add(game);
		return game;
	}

	private void crash(String message) {
		// Goes through the current default handler, which after launch is the reporter, so the
		// save-and-forward path runs as for a real crash.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
				new RuntimeException(message));
	}

	@Test
	public void aCrashIsOfferedByMailOnTheNextStartOnce() {
		start();
		crash("boom");
		assertEquals("handed on once", 1, handedOn.size());

		GameDriver second = start();
		AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("the next start asks", asked);
		assertTrue(asked.isShowing());
		asked.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		Intent mail = shadowOf(second.activity()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { second.activity().getString(R.string.CrashReport_MailAddress) },
				mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("boom"));

		start();
		// The latest dialog is still the earlier one: the report file was deleted when first read,
		// so the third start shows nothing new.
		assertSame("a third start asks again", asked, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void noMailsNothingAndAfterRestartsACrashIsStillSavedAndHandedOnOnce() {
		start();
		crash("first");
		GameDriver second = start();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(second.activity()).getNextStartedActivity());

		// the reporter was set up twice now; it must still hand on to the old handler, once
		crash("second");
		assertEquals(2, handedOn.size());

		GameDriver third = start();
		AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue("the second crash is offered", asked.isShowing());
		asked.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		String text = shadowOf(third.activity()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text.contains("second"));
		// The declined report was deleted when first shown, so the mailed text holds only the
		// second crash.
		assertFalse("the refused report was removed", text.contains("first"));
	}
}
