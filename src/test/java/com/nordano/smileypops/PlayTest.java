/*
 * Plays classic mode (mode 3) and checks rotation, popping, turn back, stones and the finger
 * trail. Each test launches, starts classic and runs for 200 ms. It then lays out a board through
 * GameDriver.arrange, with no lines except at chosen places. It plays with taps or with drag,
 * which moves the finger in small steps, and waits on the board's state or its bubble types.
 * linesInNextFrame counts the drawLine calls in one frame drawn by the game thread.
 */
package com.nordano.smileypops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.nordano.smileypops.lib.R;
import com.nordano.smileypops.lib.Settings;
import com.nordano.smileypops.lib.logic.Bubble;
import com.nordano.smileypops.lib.logic.BubbleFactory;
import com.nordano.smileypops.lib.logic.PopupScoreFactory;
import com.nordano.smileypops.lib.logic.Score;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Rotate, pop, turn back, stones and the finger trail, played in classic mode. */
@RunWith(RobolectricTestRunner.class)
public class PlayTest {

	private GameDriver game;

	@Before
	public void startClassic() {
		game = GameDriver.launch();
		game.startMode(3);
		game.runFor(200);
	}

	@After
	public void stopGame() {
		game.stop();
	}

	@Test
	public void tappedRotationThatMakesALinePopsAndRefills() {
		// rotating (2,2),(2,3),(3,2) brings the 5 of (3,2) to (2,2): row 2 starts 5,5,5
		game.arrange(5, new int[] { 2, 0 }, new int[] { 3, 2 });
		int scoreBefore = game.thread().getCurScore(3);

		game.tapBubble(2, 2);
		game.tapBubble(2, 3);
		game.tapBubble(3, 2);
		// Waiting on the score, not a fixed time, copes with the game thread running on real time.
		game.runUntil(() -> game.thread().getCurScore(3) > scoreBefore);

		Score score = game.thread().getScoreByMode(3);
		// The popups list is reached through two private fields; a non-empty list means the pop
		// made a score popup.
		PopupScoreFactory popups = (PopupScoreFactory) GameDriver.field(Score.class, "scoreFactory", score);
		assertFalse(((List<?>) GameDriver.field(PopupScoreFactory.class, "popups", popups)).isEmpty());
		assertTrue(shadowOf(GameDriver.soundPool()).wasResourcePlayed(R.raw.pop_single_delayed));

		// After the refill every type lies in 0..6. 6 is the stone type used in the stones test.
		game.runUntil(() -> game.board().getCurrentState() == BubbleFactory.BoardState.INTERACTIVE);
		for (Bubble bubble : game.board().getBubbles()) {
			assertTrue(bubble.getBubbleType() >= 0 && bubble.getBubbleType() <= 6);
		}
	}

	@Test
	public void draggedRotationWithoutALineTurnsBack() {
		game.arrange(0);
		String before = types();

		// Base types are (5,2) = 0, (5,3) = 1 and (6,3) = 3. After the rotation (5,2) holds 3,
		// (5,3) holds 0 and (6,3) holds 1.
		drag(new int[] { 5, 2 }, new int[] { 5, 3 }, new int[] { 6, 3 });
		game.runUntil(() -> !types().equals(before));
		// each takes the type of the one before it in the drag, the first the last's
		assertEquals(expectedType(6, 3), type(5, 2));
		assertEquals(expectedType(5, 2), type(5, 3));
		assertEquals(expectedType(5, 3), type(6, 3));

		// Turning back restores the saved types, and the board becomes interactive again.
		game.runUntil(() -> types().equals(before)
				&& game.board().getCurrentState() == BubbleFactory.BoardState.INTERACTIVE);
	}

	@Test
	public void stonesCannotBePickedAndVanishInTheBottomRow() {
		// Stones go at (4,5), in the middle of the board, and at (10,3), in the bottom row.
		game.arrange(6, new int[] { 4, 5 }, new int[] { 10, 3 });

		game.tapBubble(2, 2);
		game.tapBubble(4, 5);
		game.runFor(200);
		// After the stone tap the list of picked places is empty, so the rotation below starts
		// with no picks.
		assertTrue(((List<?>) GameDriver.field(BubbleFactory.class, "tripleToSwap", game.board())).isEmpty());
		assertTrue(shadowOf(GameDriver.soundPool()).wasResourcePlayed(R.raw.select_stone));

		// the next check of the board (after a rotation) takes the bottom stone away
		game.tapBubble(2, 2);
		game.tapBubble(2, 3);
		game.tapBubble(3, 2);
		game.runUntil(() -> type(10, 3) != 6
				&& game.board().getCurrentState() == BubbleFactory.BoardState.INTERACTIVE);
		// The stone outside the bottom row stays.
		assertEquals(6, type(4, 5));
	}

	@Test
	public void trailIsDrawnOverTheBoardOnlyWhenOn() {
		game.arrange(0);
		drag(new int[] { 5, 0 }, new int[] { 5, 1 }, new int[] { 5, 2 });
		assertTrue(linesInNextFrame() > 0);

		Settings.SHOW_TRAIL = false;
		// Settings is static and shared by every test in the process, so the finally block puts
		// the trail back on.
		try {
			drag(new int[] { 7, 0 }, new int[] { 7, 1 }, new int[] { 7, 2 });
			assertEquals(0, linesInNextFrame());
		} finally {
			Settings.SHOW_TRAIL = true;
		}
	}


	/**
	 * The same formula as in GameDriver.arrange; the two must change together.
	 */
	private static int expectedType(int i, int j) {
		return (j + 2 * i) % 6;
	}

	private int type(int i, int j) {
		return game.board().get(i, j).getBubbleType();
	}

	/**
	 * The types are joined as "t,t,t,..." so that whole boards can be compared with equals.
	 */
	private String types() {
		StringBuilder all = new StringBuilder();
		for (Bubble bubble : game.board().getBubbles()) {
			all.append(bubble.getBubbleType()).append(',');
		}
		return all.toString();
	}

	/** A finger going down on the first place, moving in small steps until it is on the last, then up. */
	private void drag(int[]... places) {
		Rect first = game.board().get(places[0][0], places[0][1]).rectArea;
		float x = first.centerX();
		float y = first.centerY();
		game.touch(MotionEvent.ACTION_DOWN, x, y);
		for (int k = 1; k < places.length; k++) {
			Rect next = game.board().get(places[k][0], places[k][1]).rectArea;
			float fromX = x;
			float fromY = y;
			int steps = (int) Math.ceil(Math.hypot(next.centerX() - x, next.centerY() - y) / 4);
			// On the last place the moves stop at the first point inside its rectangle, so the up
			// lands there and not at its centre.
			for (int s = 1; s <= steps && !(k == places.length - 1 && next.contains((int) x, (int) y)); s++) {
				// Each step is worked out from the segment's start, so rounding does not build up
				// along the way.
				x = fromX + (next.centerX() - fromX) * s / steps;
				y = fromY + (next.centerY() - fromY) * s / steps;
				game.touch(MotionEvent.ACTION_MOVE, x, y);
			}
		}
		game.touch(MotionEvent.ACTION_UP, x, y);
	}

	private int linesInNextFrame() {
		int[] lines = { 0 };
		// The anonymous canvas counts drawLine calls and draws nothing for them. The one-element
		// array lets the inner class change the count.
		Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
				lines[0]++;
			}
		};
		game.thread().doDraw(canvas);
		return lines[0];
	}

}
