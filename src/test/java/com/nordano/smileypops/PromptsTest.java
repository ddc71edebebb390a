/*
 * These tests check which dialog the game opens on start as the stored launch count grows. Each
 * test writes a count into the "SmileyPops" preferences, launches through GameDriver and
 * relaunches to reach the next start. The expected dialogs are help on the first launch, the
 * sequel dialog (sp2Dialog) from the second and the rate-me alert on the fifth. Each of these
 * dialogs should appear only once.
 */
package com.nordano.smileypops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.nordano.smileypops.lib.R;
import com.nordano.smileypops.lib.SmileyPopsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Help on the first launch, the rate-me and sequel prompts. */
@RunWith(RobolectricTestRunner.class)
public class PromptsTest {

	private GameDriver game;

	@After
	public void tearDown() {
		game.stop();
	}

	/**
	 * Stores the number of launches already made, so 3 makes the next launch the fourth; commit
	 * writes synchronously, so the value is on disk before GameDriver.launch reads it.
	 */
	private static void setLaunchesSoFar(int launches) {
		RuntimeEnvironment.getApplication().getSharedPreferences("SmileyPops", Context.MODE_PRIVATE).edit()
				.putInt("SmileyPopsLaunchNumber", launches).commit();
	}

	/** Leaves the running game as the user does and starts the game again. */
	private void launchAgain() {
		// Pause then stop is the order Android follows when the user leaves, so the launch count
		// and shown-once flags are saved before the next activity reads them.
		game.controller.pause().stop();
		game.stop();
		game = GameDriver.relaunch();
	}

	private boolean showing(String dialog) {
		// Help and sequel are private fields of SmileyPopsActivity read by name through
		// GameDriver.field, so renaming either field there breaks these tests.
		return ((Dialog) GameDriver.field(SmileyPopsActivity.class, dialog, game.activity())).isShowing();
	}

	private Intent nextStarted() {
		// Gives the game time after the click to start the market activity before the shadow's
		// queue of started intents is read.
		game.runFor(50);
		return shadowOf(game.activity()).getNextStartedActivity();
	}

	@Test
	public void helpOpensByItselfOnTheFirstLaunchOnly() {
		game = GameDriver.launch();
		assertTrue(showing("helpDialog"));
		assertFalse(showing("sp2Dialog"));
		// Only the rate-me prompt is an AlertDialog, so no latest alert means no rate prompt on
		// the first launch.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		launchAgain();
		assertFalse(showing("helpDialog"));
	}

	@Test
	public void rateMeOnTheFifthLaunchOnceWithAMarketLink() {
		// Three launches stored make this the fourth, with no prompt; launchAgain makes the fifth,
		// where the rate alert appears.
		setLaunchesSoFar(3);
		game = GameDriver.launch();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		launchAgain();
		AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(rate.isShowing());
		assertEquals(game.activity().getString(R.string.rateme_prompt), shadowOf(rate).getMessage().toString());
		rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent market = nextStarted();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.nordano.smileypops", market.getDataString());

		launchAgain();
		// Still the same alert object on the sixth launch, so no new rate prompt was built.
		assertSame(rate, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void sequelPromptFromTheSecondLaunchOnceWithAMarketLink() {
		// One stored launch makes this the second, the first to show the sequel dialog.
		setLaunchesSoFar(1);
		game = GameDriver.launch();
		assertTrue(showing("sp2Dialog"));
		assertFalse(showing("helpDialog"));
		Dialog sequel = (Dialog) GameDriver.field(SmileyPopsActivity.class, "sp2Dialog", game.activity());
		// The sequel dialog's confirm button carries the id btn_help_ok.
		sequel.findViewById(R.id.btn_help_ok).performClick();
		Intent market = nextStarted();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.nordano.smileypops2", market.getDataString());

		launchAgain();
		assertFalse(showing("sp2Dialog"));
	}

	@Test
	public void rateMeAndSequelNeverOnTheSameStart() {
		// Four stored make this the fifth launch: rate-me shows and the sequel waits until the
		// sixth.
		setLaunchesSoFar(4);
		game = GameDriver.launch();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertFalse(showing("sp2Dialog"));

		launchAgain();
		assertTrue(showing("sp2Dialog"));
	}
}
