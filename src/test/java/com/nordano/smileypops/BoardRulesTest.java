package com.nordano.smileypops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.nordano.smileypops.lib.Settings;
import com.nordano.smileypops.lib.SmileyPopsActivity;
import com.nordano.smileypops.lib.logic.Bubble;
import com.nordano.smileypops.lib.logic.BubbleFactory;
import com.nordano.smileypops.lib.logic.GameMode;
import com.nordano.smileypops.lib.logic.Score;
import com.nordano.smileypops.lib.logic.SmileyType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Set;
import java.util.TreeSet;

/** The rules that play, progress and saving rest on: lines, the stone limit, the score formula, saved positions. */
@RunWith(RobolectricTestRunner.class)
public class BoardRulesTest {

	private GameDriver game;

	@Before
	public void launchAndHoldTheGameThread() {
		game = GameDriver.launch();
		// the boards below are worked by the test alone
		game.stop();
		Settings.currentGameMode = 3;
	}

	@After
	public void stopGame() {
		game.stop();
		Settings.SCORE_MULTIPLIER = 1f;
	}

	@Test
	public void linesOfThreeOrMorePopInARowAndOnBothDiagonalsButPairsDoNot() {
		assertEquals(places("4,1", "4,2", "4,3", "4,4"), popped("4,1", "4,2", "4,3", "4,4"));
		// diagonal to the right: from an even row straight down, from an odd row one to the right
		assertEquals(places("6,2", "7,2", "8,3"), popped("6,2", "7,2", "8,3"));
		// diagonal to the left: from an even row one to the left, from an odd row straight down
		assertEquals(places("6,6", "7,5", "8,5"), popped("6,6", "7,5", "8,5"));
		assertEquals(places(), popped("2,5", "2,6"));
		assertEquals(places(), popped("1,2", "2,2"));
	}

	@Test
	public void noStoneComesOnceTheModesLimitIsReached() {
		for (int mode = 3; mode <= 5; mode++) {
			Settings.currentGameMode = mode;
			Settings.currentNumberOfStones = 0;
			int stones = 0;
			for (int k = 0; k < 3000; k++) {
				if (SmileyType.getNewRandomType() == SmileyType.TYPE_STONE) {
					stones++;
				}
			}
			assertEquals(GameMode.GET_MAX_STONES(mode), stones);
			assertEquals(GameMode.GET_MAX_STONES(mode), Settings.currentNumberOfStones);
		}
	}

	@Test
	public void scoreCountsBaseComboChainAndStonesTimesTheMultiplier() {
		Score score = new Score();
		Settings.SCORE_MULTIPLIER = 1f;
		assertEquals(3, score.incrementScore(3, 1, 1, 0, 0, 0));
		assertEquals(10, score.incrementScore(5, 0, 1, 0, 0, 0));

		Settings.SCORE_MULTIPLIER = 1.5f;
		// base (4*3/2 + 10 for one stone) * 1.5 = 24, combo (3-1)*5*1.5 = 15, chain (2-1)*3*1.5 = 4
		assertEquals(43, score.incrementScore(4, 3, 2, 1, 0, 0));
		score.bonusForStones = false;
		assertEquals(19, score.incrementScore(4, 3, 2, 1, 0, 0));
		assertEquals(43, score.incrementScore(4, 3, 2, 1, 0, 0));
		assertEquals(3 + 10 + 43 + 19 + 43, score.getCurScore());
	}

	@Test
	public void savedPositionsAreTakenUpByANewBoardUnlessTheLengthIsWrong() {
		BubbleFactory board = game.board();
		game.fillWithoutLines();
		board.get(3, 3).setBubbleType(SmileyType.TYPE_STONE);
		board.get(9, 6).setBubbleType(SmileyType.TYPE_STONE);
		String saved = board.getSmileysPositions();
		assertEquals(board.rows * board.cols, saved.length());

		Settings.currentNumberOfStones = 0;
		BubbleFactory restored = new BubbleFactory(null, game.view(), new Score(), true);
		assertEquals(saved, restored.getSmileysPositions());
		assertEquals(2, Settings.currentNumberOfStones);

		SmileyPopsActivity.SmileyPos_Skilled = saved.substring(1);
		BubbleFactory random = new BubbleFactory(null, game.view(), new Score(), true);
		String fresh = random.getSmileysPositions();
		assertNotEquals(saved, fresh);
		assertTrue(fresh.matches("[0-6]{" + saved.length() + "}"));
	}

	/** Places ("i,j") left empty when a fresh board without lines, with these places set to 0, is checked. */
	private Set<String> popped(String... places) {
		BubbleFactory board = new BubbleFactory(null, game.view(), new Score(), false);
		for (Bubble bubble : board.getBubbles()) {
			bubble.setBubbleType((bubble.j + 2 * bubble.i) % 6);
		}
		for (String place : places) {
			String[] ij = place.split(",");
			board.get(Integer.parseInt(ij[0]), Integer.parseInt(ij[1])).setBubbleType(0);
		}
		board.deleteBubbles(false);
		Set<String> empty = new TreeSet<String>();
		for (Bubble bubble : board.getBubbles()) {
			if (bubble.getBubbleType() == SmileyType.EMPTY) {
				empty.add(bubble.i + "," + bubble.j);
			}
		}
		return empty;
	}

	private static Set<String> places(String... places) {
		return new TreeSet<String>(java.util.Arrays.asList(places));
	}
}
