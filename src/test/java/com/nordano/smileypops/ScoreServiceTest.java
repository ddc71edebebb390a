package com.nordano.smileypops;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.scoreloop.client.android.ui.LeaderboardsScreenActivity;
import com.scoreloop.client.android.ui.ProfileScreenActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The options menu opens the score service's leaderboard and profile screens. */
@RunWith(RobolectricTestRunner.class)
public class ScoreServiceTest {

	/**
	 * Menu ids are offsets from Menu.FIRST and must equal the ids the activity gives its menu
	 * items.
	 */
	private static final int MENU_HIGH_SCORES = Menu.FIRST + 2;
	private static final int MENU_PROFILE = Menu.FIRST + 3;
	private static final int MENU_SUBMIT = Menu.FIRST + 5;

	private GameDriver game;
	private ShadowActivity activity;

	@Before
	public void setUp() {
		game = GameDriver.launch();
		activity = shadowOf(game.activity());
		game.startMode(3);
	}

	@After
	public void tearDown() {
		game.stop();
	}

	private void submitBest(int best) {
		// The score is set inside runUntil's condition, which returns true at its first check.
		game.runUntil(() -> {
			game.thread().setBestScore(best, 3);
			return true;
		});
		activity.clickMenuItem(MENU_SUBMIT);
		game.runFor(100);
	}

	/**
	 * Collects text depth-first in child order, ignoring views that are neither text nor groups; a
	 * ScrollView holding a list of title and two rows gives three strings.
	 */
	private static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		if (view instanceof TextView) {
			texts.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}

	@Test
	public void highScoresListsEverySubmittedScoreOfTheModeBestFirst() {
		submitBest(120);
		submitBest(300);
		// Drains the queue so the next read returns the intent started by the high-scores click.
		while (activity.getNextStartedActivity() != null) {
			// the leaderboards opened after each submission
		}

		activity.clickMenuItem(MENU_HIGH_SCORES);
		Intent started = activity.getNextStartedActivity();
		assertEquals(LeaderboardsScreenActivity.class.getName(), started.getComponent().getClassName());

		// Built from the started intent so its mode extra reaches onCreate, which builds the rows.
		LeaderboardsScreenActivity board = Robolectric.buildActivity(LeaderboardsScreenActivity.class, started)
				.create().get();
		// 300 comes first though it was submitted second; the rows use a number, a dot and two
		// spaces.
		assertEquals(Arrays.asList("High scores: Classic", "1.  300", "2.  120"),
				texts(board.getWindow().getDecorView().findViewById(android.R.id.content)));
	}

	@Test
	public void profileOpensTheProfileScreen() {
		activity.clickMenuItem(MENU_PROFILE);
		assertEquals(ProfileScreenActivity.class.getName(),
				activity.getNextStartedActivity().getComponent().getClassName());
	}
}
