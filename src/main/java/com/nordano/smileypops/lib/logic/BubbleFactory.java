/*
 * Runs a hexagon-style grid of smiley cells through its whole game cycle: picking three cells that
 * touch each other, rotating their types, marking lines of three or more matching cells, scoring
 * them, and refilling the empty cells with falling smileys. The game loop calls updateState and
 * draw each frame, and touch handlers feed processTouch, processTouchDown and processDrag.
 * currentState drives the cycle: INTERACTIVE, then SWAPPING_BUBBLES, then deleteBubbles, then
 * DELETING_BUBBLES, then FALLING_BUBBLES, then deleteBubbles again, repeating until no line
 * remains and the board is INTERACTIVE again. The progress bar, a Timer for game mode 4 and the
 * static Settings fields (level, stone count) are shared with the rest of the game, and a board
 * with an empty bar either reshuffles or ends.
 */
package com.nordano.smileypops.lib.logic;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;

import com.nordano.smileypops.lib.BubbleSmileysSurfaceView;
import com.nordano.smileypops.lib.R;
import com.nordano.smileypops.lib.Settings;
import com.nordano.smileypops.lib.SmileyPopsActivity;
import com.nordano.smileypops.lib.graphics.BitmapManager;
import com.nordano.smileypops.lib.graphics.GameProgressBar;
import com.nordano.utils.SoundManager;
import com.nordano.utils.StatUtils;
import com.nordano.utils.VibratorManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class BubbleFactory {

	private static final int wrapSingleRef = R.raw.pop_single_delayed;
	private static final int wrapMultipleRef = R.raw.pop_multiple_delayed;
	private static final int shakeLaserRef = R.raw.shake_laser;
	private static final int selectStoneRef = R.raw.select_stone;

	public enum TouchMode {
		TOUCH, DRAG
	};

	public TouchMode touchMode;
	public int rows = Settings.ROWS;
	public int cols = Settings.COLUMNS;
	/**
	 * Number of deletion passes in the current cascade: deleteBubbles raises it on each pass that
	 * removes cells and sets it back to 0 when the board settles with no line, so the value after
	 * the swap's own match is 1 and each chained refill match adds one.
	 */
	private int chainCount = 0;

	private final int shakeItBitmapRef = R.drawable.text_whoa_whoa_hdpi;
	/**
	 * The position is in dip units and is handed unchanged to BitmapManager.drawBitmap while the
	 * shake animation runs.
	 */
	private final Point shakeItPosDip = new Point(110, 200);
	private boolean isShakeItAnimationRunning = false;
	/**
	 * A value of -1 means the start time is not known yet, and updateState replaces it with the
	 * first frame time it sees after a reshuffle.
	 */
	private long shakeItAnimationStartTime = 0;
	private final int SHAKE_IT_ANIMATION_LENGTH_MS = 1000;
	
	public static boolean gameFinished = false;
	public enum BoardState {
		INTERACTIVE, FALLING_BUBBLES, SWAPPING_BUBBLES, DELETING_BUBBLES, GAME_FINISHED
	};

	private BubbleSmileysSurfaceView gameView;

	private Score score = null;

	private final long FALLING_SOUND_LENGTH_MS = 171;
	/**
	 * Starting at -1 makes the first check in updateFallingBubbles pass for any frame time over
	 * 170, so the fall sound plays at once.
	 */
	private long fallingSoundStartTime = -1;

	public SoundManager soundManager;
	protected VibratorManager vibratorManager;
	public BitmapManager bitmapManager;
	private Random rand;
	
	/**
	 * Builds every cell in row-major order, so cell (i, j) sits at index cols*i + j in both
	 * bubbles and allPathPoints. Steps that read the grid run only after it is full.
	 * shouldRestorePositions false also resets the level to 1 in initGameMode.
	 */
	public BubbleFactory(Handler mainPlayHandler,
			BubbleSmileysSurfaceView gameView, Score score, boolean shouldRestorePositions) {
		this.shouldResetLevels = !shouldRestorePositions;
		this.gameView = gameView;
		this.mainPlayHandler = mainPlayHandler;
		this.score = score;
		soundManager = SoundManager.getInstance();
		vibratorManager = VibratorManager.getInstance();
		bitmapManager = BitmapManager.getInstance(); 
		rand = new Random();
		needRefill = false;
		toDeleteTypes = new ArrayList<Integer>();
		allPathPoints = new ArrayList<Point>();
		minorPathPoints = new ArrayList<Point>();
		// Reset before the cells are built; restoreSmileysPositions counts it again from the saved
		// types when positions are restored.
		Settings.currentNumberOfStones = 0;
		bubbles = new ArrayList<Bubble>();
		int pos = 0;
		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < cols; j++) {
				Bubble newBubble = new Bubble(i, j, rand, this);
				newBubble.pos = pos;
				pos++;
				bubbles.add(newBubble);
				// Point.x holds the row and Point.y the column, and paths are lists of these
				// points, not pixel positions.
				allPathPoints.add(new Point(i, j));
			}
		}
		for (int j = 0; j < cols; j++) {
			// One virtual point per column in row -1, above the top row; refillBubbles uses it as
			// the start of the path for a new smiley falling into row 0.
			minorPathPoints.add(new Point(-1, j));
		}
		currentState = BoardState.INTERACTIVE;
		tripleToSwap = new ArrayList<Bubble>();
		tripleToSwapReversed = new ArrayList<Bubble>();
		// Must run after the loop because it looks up cells on every side of each cell through
		// get(i, j).
		setNeighbours();
		// Needs the finished grid, since the clip edge is taken from cell (0, 0).
		initAreaToDraw();
		initGameMode();
		if (soundManager != null)
			soundManager.playShortSound(R.raw.gamestart);
		setToDelete = new HashSet<Integer>();
		// Runs last, so the restored types overwrite the types the Bubble constructor gave each
		// cell.
		if(shouldRestorePositions)
			restoreSmileysPositions();
	}

	private Handler mainPlayHandler;

	/**
	 * Works only while INTERACTIVE. Every stone and a random set of
	 * SMILEYS_NUMBER_TO_DELETE_WHEN_RESHUFFLE cells are marked, and then the normal delete, refill
	 * and fall cycle runs. That setting must not exceed the cell count, or positions.get throws.
	 */
	public void reshuffleSmileys() {
		if(currentState != BoardState.INTERACTIVE) return;
		if(bubbles == null || bubbles.isEmpty()) return;
		if (score != null) {
			score.bonusForStones = false;
		}
		// Zeroing is correct because every stone is marked below; countUnmarked in deleteBubbles
		// then skips those stones, so the count cannot go below zero.
		Settings.currentNumberOfStones = 0;
		int size = bubbles.size();
		final ArrayList<Integer> positions = new ArrayList<Integer>(size);
		for (int i = 0; i < size; i++) {
			positions.add(i, i);
			Bubble currentBubble = bubbles.get(i);
			if (currentBubble.getBubbleType() == SmileyType.TYPE_STONE) {
				currentBubble.toDeleteSmiley = true;
			}
		}
		// Shuffling the list of indices 0..size-1 and taking its first entries picks distinct
		// random cells, so no cell is counted twice.
		Collections.shuffle(positions);
		for (int i = 0; i < Settings.SMILEYS_NUMBER_TO_DELETE_WHEN_RESHUFFLE; i++) {
			Bubble currentBubble = bubbles.get(positions.get(i));
			currentBubble.toDeleteSmiley = true;
		}
		// Forces deleteBubbles into its deleting branch even if the marked cells form no line.
		needRefill = true;
		playShakeLaser();
		isShakeItAnimationRunning = true;
		// The animation's start time is fixed on the next updateState tick, so its 1000 ms are
		// counted in frame time.
		shakeItAnimationStartTime = -1;
		deleteBubbles(true);
	}

	/**
	 * Returns null for an index at or past the end of the list, and for an empty or missing list.
	 */
	public Bubble get(int position) {
		if(bubbles != null && !bubbles.isEmpty() && position < bubbles.size())
			return bubbles.get(position);
		else
			return null;
	}
	
	public Bubble get(int i, int j) {
		// Row-major lookup: with cols equal to 8, cell (2, 3) maps to index 2*8 + 3 = 19.
		int ind = cols * i + j;
		if (bubbles != null && !bubbles.isEmpty() && ind < bubbles.size())
			return bubbles.get(ind);
		else
			return null;
	}

	private ArrayList<Bubble> bubbles;
	
	public void updateState(long timeMilis) {
		// While the menu flag is set, nothing advances: no cell animation, no state step, no level
		// update and no shake timing.
		if(menuIsOn) {
			return;
		}
		/** update bubbles state. */
		for (int i = 0, size = bubbles.size(); i < size; i++) {
			Bubble bubble = bubbles.get(i);
			bubble.updateState(timeMilis);
		}
		// Each per-cell update runs first, and then the handler for the current state checks
		// whether all movement has finished. GAME_FINISHED and INTERACTIVE have no handler here.
		switch (currentState) {
		case FALLING_BUBBLES:
			updateFallingBubbles(timeMilis);
			break;
		case SWAPPING_BUBBLES:
			updateSwappingBubbles();
			break;
		case DELETING_BUBBLES:
			updateDeletingBubbles();
			break;
		}
		
		gameLevel.updateState(timeMilis);
		if(isShakeItAnimationRunning) {
			if(shakeItAnimationStartTime < 0)
				shakeItAnimationStartTime = timeMilis;
			if((timeMilis - shakeItAnimationStartTime) > SHAKE_IT_ANIMATION_LENGTH_MS) {
				isShakeItAnimationRunning = false;
			}
		}
		
	}

	private Path areaToDraw;
	
	public void draw(Canvas c, Paint p) {
		c.save();
		// The clip region starts just below the top of row 0, so new smileys placed above row 0
		// stay hidden until they fall into view.
		c.clipPath(areaToDraw);
		/** draw bubbles. */
		for (int i = 0, size = bubbles.size(); i < size; i++) {
			Bubble bubble = bubbles.get(i);
			bubble.draw(c);
		}
		c.restore();
	}

	public void drawShakeItAnimation(Canvas c) {
		if(isShakeItAnimationRunning) {
			bitmapManager.drawBitmap(c, shakeItBitmapRef, shakeItPosDip.x, shakeItPosDip.y);
		}
	}
	
	public void drawProgressBar(Canvas c, Paint p) {
		gameProgressBar.draw(c, p);
	}
	
	public void drawGameLevel(Canvas c, Paint p) {
		gameLevel.draw(c, p);
	}
	
	/**
	 * Each frame moves the three rotating smileys one step. Once none of them is moving, the
	 * selection is cleared and deleteBubbles looks for lines the rotation made.
	 */
	public void updateSwappingBubbles() {
		for (Bubble bubble : tripleToSwap) {
			bubble.updateSwapping();
		}
		boolean stop = true;
		for (Bubble bubble : tripleToSwap) {
			if (bubble.getSmiley().moving)
				stop = false;
		}
		if (stop) {
			// resetTripleToSwap sets the state back to INTERACTIVE, and deleteBubbles then
			// replaces it with DELETING_BUBBLES, or starts the reverse swap if no line was made.
			resetTripleToSwap();
			deleteBubbles(true);
		}
	}

	/**
	 * Waits until the deletion animations of all bubbles are over and then
	 * refills the empty places.
	 */
	public void updateDeletingBubbles() {
		boolean stop = true;
		for (int i = 0, size = bubbles.size(); i < size; i++) {
			Bubble bubble = bubbles.get(i);
			if (bubble.getSmiley().isDeleting())
				stop = false;
		}
		// Refilling waits until every deletion animation has finished, so cells never fall into a
		// slot whose old smiley is still being drawn.
		if (stop) {
			refillBubbles();
		}
	}

	/**
	 * Moves every falling smiley one step. When none is left moving, deleteBubbles checks the new
	 * layout, which is how cascades chain, and the fall sound is stopped.
	 */
	public void updateFallingBubbles(long timeMilis) {
		boolean stop = true;
		for (int i = 0, size = bubbles.size(); i < size; i++) {
			Bubble bubble = bubbles.get(i);
			if (bubble.getSmiley().moving) {
				bubble.updateFalling();
				stop = false;
			}
		}
		if (stop) {
			deleteBubbles(true);
			if(soundManager != null)
				soundManager.stopShortSound(R.raw.fall2);
		} else {
			if(soundManager != null)
				if(fallingSoundStartTime + FALLING_SOUND_LENGTH_MS < timeMilis) {
					soundManager.playShortSound(R.raw.fall2);
					fallingSoundStartTime = timeMilis;
				}
		}
	}

	/**
	 * Builds each cell's neighbour set and three scan lines, each of which starts with the cell
	 * itself: lineToRight, diagonalToRight and diagonalToLeft. deleteBubbles reads entries 1 and 2
	 * of each line as the next two cells. Rows are offset, so the cells touching a cell in the
	 * rows above and below depend on whether the row is even or odd.
	 */
	public void setNeighbours() {
		for(Bubble bubble : bubbles) {
			final int i = bubble.i;
			final int j = bubble.j;
			if (j + 1 < cols)
				bubble.addNeighbour(get(i, j + 1));
			if (j - 1 >= 0)
				bubble.addNeighbour(get(i, j - 1));
			// On even rows, the touching cells in the rows above and below are in columns j and
			// j-1; on odd rows, they are in columns j and j+1.
			if (i % 2 == 0) {
				if (i + 1 < rows) {
					bubble.addNeighbour(get(i + 1, j));
					if (j - 1 >= 0)
						bubble.addNeighbour(get(i + 1, j - 1));
				}
				if (i - 1 >= 0) {
					bubble.addNeighbour(get(i - 1, j));
					if (j - 1 >= 0)
						bubble.addNeighbour(get(i - 1, j - 1));
				}
				// The down-right diagonal moves one column right after each odd row. From (0, 2)
				// it visits (0,2), (1,2), (2,3), (3,3), (4,4), and it stops adding cells once the
				// column passes cols-1.
				int mJ = 0;
				for (int k = i; k < rows; k++) {
					if (j + mJ < cols) {
						bubble.diagonalToRight.add(get(k, j + mJ));
						if (k % 2 == 1)
							mJ += 1;
					}
				}
				mJ = 0;
				// The down-left diagonal moves one column left after each even row. From (0, 2) it
				// visits (0,2), (1,1), (2,1), (3,0), (4,0), and it stops adding cells once the
				// column drops below 0.
				for (int k = i; k < rows; k++) {
					if (j + mJ >= 0) {
						bubble.diagonalToLeft.add(get(k, j + mJ));
						if (k % 2 == 0)
							mJ -= 1;
					}
				}
			} else {
				if (i + 1 < rows) {
					bubble.addNeighbour(get(i + 1, j));
					if (j + 1 < cols)
						bubble.addNeighbour(get(i + 1, j + 1));
				}
				if (i - 1 >= 0) {
					bubble.addNeighbour(get(i - 1, j));
					if (j + 1 < cols)
						bubble.addNeighbour(get(i - 1, j + 1));
				}
				int mJ = 0;
				for (int k = i; k < rows; k++) {
					if (j + mJ < cols) {
						bubble.diagonalToRight.add(get(k, j + mJ));
						if (k % 2 == 1)
							mJ += 1;
					}
				}
				mJ = 0;
				for (int k = i; k < rows; k++) {
					if (j + mJ >= 0) {
						bubble.diagonalToLeft.add(get(k, j + mJ));
						if (k % 2 == 0)
							mJ -= 1;
					}
				}
			}
			// Cells from j to the last column of the row; lines only go rightward and downward, so
			// every line is found from its first cell.
			for (int k = j; k < cols; k++)
				bubble.lineToRight.add(get(i, k));
		}
	}

	/**
	 * Linear scan that returns the first cell whose rectangle holds the point, or null if the
	 * point is outside every cell.
	 */
	public Bubble getTouchedBubble(int touchX, int touchY) {
		for (int i = 0, size = bubbles.size(); i < size; i++) {
			Bubble bubble = bubbles.get(i);
			Rect areaToCheck = bubble.rectArea;
			if (areaToCheck.contains(touchX, touchY))
				return bubble;
		}
		return null;
	}

	/**
	 * Whether a swap of three bubbles is in progress.
	 */
	private boolean isSwaping;

	/**
	 * Indicate the gesture in process. True - if user drag bubbles, false - if
	 * user tap on bubble(s).
	 */
	private boolean dragging = false;

	/**
	 * Bubble array contains the smileys getting rotated/swapped arounds.
	 */
	private ArrayList<Bubble> tripleToSwap;
	private ArrayList<Bubble> tripleToSwapReversed;

	/**
	 * Defines whether the board is animating (falling, swapping, deleting),
	 * waiting for interaction or finished.
	 */
	private BoardState currentState;

	/**
	 * Swap direction and the state, which determine 2 functions with swaping -
	 * regular swap and back swapping (the swap, when 3 smiles have been broken
	 * and had to be returned back). Swap direction, true - regular swap, false -
	 * back swapping.
	 */
	private boolean swapingForward;

	/**
	 * Tap on the smiley.
	 */
	public boolean processTouch(int touchX, int touchY, int touchMoveX,
			int touchMoveY) {
		/** on touch, touch mode is set as touch mode. */
		touchMode = TouchMode.TOUCH;
		boolean processed = false;
		Bubble touchedBubble = getTouchedBubble(touchX, touchY);
		// A tap counts only if the press and the release both fall inside the same cell's
		// rectangle.
		if (touchedBubble != null
				&& touchedBubble.rectArea.contains(touchMoveX, touchMoveY)) {
			processed = true;
			/**
			 * If new bubble is tapped, it gets inserted into list. Bubble list
			 * is modified as needed.
			 */
			if (currentState == BoardState.INTERACTIVE) {
				switch (touchedBubble.getBubbleType()) {
				// Tapping a stone never selects it: the stone sound plays, the whole selection is
				// dropped, and the method returns false.
				case SmileyType.TYPE_STONE:
					processed = false;
					playSelectStone();
					resetTripleToSwap();
					break;
				default:
					processed = true;
					switch (tripleToSwap.size()) {
					case 0:
						tripleToSwap.add(touchedBubble);
						touchedBubble.setSelectionState(true);
						break;
					// With one cell selected, a touching cell is added. Any other cell starts a
					// new selection, and tapping the selected cell again changes nothing.
					case 1:
						if (touchedBubble.isNeighbour(tripleToSwap.get(0))) {
							tripleToSwap.add(touchedBubble);
							touchedBubble.setSelectionState(true);
						} else {
							if (touchedBubble != tripleToSwap.get(0)) {
								resetTripleToSwap();
								tripleToSwap.add(touchedBubble);
								touchedBubble.setSelectionState(true);
							}
						}
						break;
					// With two cells selected, a third cell that touches both completes a triangle
					// and starts the rotation. A cell that touches only the second cell keeps that
					// pair, with the second cell now first. Any other cell starts over from
					// itself.
					case 2:
						Bubble secondBubble = tripleToSwap.get(1);
						if (formTriple(tripleToSwap.get(0), secondBubble,
								touchedBubble)) {
							tripleToSwap.add(touchedBubble);
							touchedBubble.setSelectionState(true);
							swapingForward = true;
							swapTriple();
						} else {
							if (touchedBubble.isNeighbour(secondBubble)) {
								resetTripleToSwap();
								tripleToSwap.add(secondBubble);
								secondBubble.setSelectionState(true);
								tripleToSwap.add(touchedBubble);
								touchedBubble.setSelectionState(true);

							} else {
								resetTripleToSwap();
								tripleToSwap.add(touchedBubble);
								touchedBubble.setSelectionState(true);
							}
						}
						break;
					default:
						resetTripleToSwap();
						break;
					}
					break;
				}
			}
		}
		return processed;
	}

	/**
	 * On a press, an empty selection starts drag mode. With one cell selected, a press on that
	 * cell or on one touching it keeps the selection, so a tap can extend it, and any other press
	 * starts a new drag. With two cells selected, nothing changes.
	 */
	public void processTouchDown(int touchX, int touchY, int touchMoveX,
			int touchMoveY) {
		/** If new bubble is tapped, it gets inserted into list. */
		Bubble touchedBubble = getTouchedBubble(touchX, touchY);
		if (currentState == BoardState.INTERACTIVE && touchedBubble != null) {
			switch (tripleToSwap.size()) {
			case 0:
				// Add bubble into list.
				touchMode = TouchMode.DRAG;
				processDrag(touchX, touchY, touchMoveX, touchMoveY);
				break;
			case 1:
				/** check if this bubble is a neighbour and if not - reset the list. */
				if (touchedBubble.isNeighbour(tripleToSwap.get(0))
						|| touchedBubble == tripleToSwap.get(0)) {

				} else {
					// Clears the old single selection first, so processDrag sees an empty list and
					// may select the pressed cell.
					resetTripleToSwap();
					touchMode = TouchMode.DRAG;
					processDrag(touchX, touchY, touchMoveX, touchMoveY);
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Drops the selection: paths are cleared, highlights removed and smiley offsets reset. It
	 * always sets the state to INTERACTIVE, so callers that need a different state must set it
	 * afterwards.
	 */
	public void resetTripleToSwap() {
		dragging = false;
		if (tripleToSwap != null && !tripleToSwap.isEmpty()) {
			for (Bubble b : tripleToSwap) {
				b.setPathToMove(null);
				b.setSelectionState(false);
				b.getSmiley().resetCoordinates();
			}
		}
		tripleToSwap.clear();
		currentState = BoardState.INTERACTIVE;
	}

	/**
	 * Check if we can swap three bubbles.
	 */
	private boolean formTriple(Bubble b1, Bubble b2, Bubble b3) {
		// Three cells can rotate only if each pair of them touches, that is, they form a triangle
		// of the offset grid.
		return (b1.isNeighbour(b2) && b2.isNeighbour(b3) && b3.isNeighbour(b1));
	}

	/**
	 * Rotates the three types one step: b1 takes b3's type, b2 takes b1's and b3 takes b2's. Each
	 * smiley animates from its source cell to its new cell. The triple is also saved in reverse
	 * order for the undo swap.
	 */
	private void swapTriple() {
		if (tripleToSwap != null && tripleToSwap.size() == 3) {
			if (soundManager != null) {
				soundManager.playShortSound(R.raw.swapwistle);
			}
			isSwaping = true;
			tripleToSwapReversed.clear();
			Bubble b1 = tripleToSwap.get(0);
			Bubble b2 = tripleToSwap.get(1);
			Bubble b3 = tripleToSwap.get(2);
			// Rotating (b3, b2, b1) undoes the swap. With types T1, T2, T3, the forward pass gives
			// b1=T3, b2=T1, b3=T2. The reverse pass sets b3 to b1's T3, b2 to b3's T2 and b1 to
			// b2's T1, which restores the start.
			tripleToSwapReversed.add(b3);
			tripleToSwapReversed.add(b2);
			tripleToSwapReversed.add(b1);
			b1.getSmiley().moving = true;
			b2.getSmiley().moving = true;
			b3.getSmiley().moving = true;
			// All three target types are read before any type is set, so no cell reads a type
			// already rotated this call.
			b1.targetType = b3.getSmiley().getType();
			b2.targetType = b1.getSmiley().getType();
			b3.targetType = b2.getSmiley().getType();
			ArrayList<Point> path1 = new ArrayList<Point>();
			path1.add(allPathPoints.get(b3.i * cols + b3.j));
			path1.add(allPathPoints.get(b1.i * cols + b1.j));
			b1.setPathToMove(path1);
			ArrayList<Point> path2 = new ArrayList<Point>();
			path2.add(allPathPoints.get(b1.i * cols + b1.j));
			path2.add(allPathPoints.get(b2.i * cols + b2.j));
			b2.setPathToMove(path2);
			ArrayList<Point> path3 = new ArrayList<Point>();
			path3.add(allPathPoints.get(b2.i * cols + b2.j));
			path3.add(allPathPoints.get(b3.i * cols + b3.j));
			b3.setPathToMove(path3);
			b1.setBubbleType(b1.targetType);
			b2.setBubbleType(b2.targetType);
			b3.setBubbleType(b3.targetType);
			// Each smiley's drawing position is placed back at the cell its type came from, so the
			// path animation starts at the source.
			b1.getSmiley().resetCoordinatesByBubble(b3);
			b3.getSmiley().resetCoordinatesByBubble(b2);
			b2.getSmiley().resetCoordinatesByBubble(b1);
			if (swapingForward) {
				// Only a forward swap costs anything, so the automatic undo swap is free. In mode
				// 3, each rotation removes ROTATION_TO_UNITS_RATIO units from the progress bar.
				if (Settings.currentGameMode == 3) {
					gameProgressBar.addProgressUnits(GameProgressBar.ROTATION_TO_UNITS_RATIO * -1);
				} else if (Settings.currentGameMode == 4) {
					// In mode 4, the timer stops while the board moves. If the bar is already
					// empty, a shake is spent and the board reshuffled, or the game ends, and the
					// return skips the rotation.
					pauseTimeAttackTimer();
					if(gameProgressBar.isEmpty()) {
						//shake it baby!
						if(gameProgressBar.getShakeViewReference().isShakesLeft()) {
							gameProgressBar.getShakeViewReference().addShakes(-1);
							gameProgressBar.getShakeViewReference().saveShakesToSettings();
							gameProgressBar.reset();
							// reshuffleSmileys does nothing unless the state is INTERACTIVE, so
							// the state is set first.
							currentState = BoardState.INTERACTIVE;
							reshuffleSmileys();
						} else {
							timeAttackTimer.cancel();
							// resetTripleToSwap sets the state to INTERACTIVE, so it must run
							// before finishGame sets GAME_FINISHED.
							resetTripleToSwap();
							finishGame();
						}
						return;
					}
				}
			}

			currentState = BoardState.SWAPPING_BUBBLES;
		}
	}

	/**
	 * A drag selects cells as the finger passes over them, using the same triangle rules as a tap.
	 * The selection can only grow while the board is INTERACTIVE. Unlike a tap, a second cell that
	 * does not touch the first is ignored rather than starting a new selection.
	 */
	public boolean processDrag(int touchX, int touchY, int touchMoveX,
			int touchMoveY) {

		boolean processed = false;

		double distance = StatUtils.distance(touchX, touchY, touchMoveX,
				touchMoveY);
		// Moves under 10 units from the start point are ignored, so a small tremor during a tap
		// does not count as a drag.
		if (distance < 10)
			return false;

		// During a rotation the list holds three cells and the state is SWAPPING_BUBBLES, so this
		// check keeps a drag from changing the selection.
		if (tripleToSwap == null || currentState != BoardState.INTERACTIVE)
			return false;
		/**
		 * Start of the process Drag mode. (ACTION_MOVE fired outside of
		 * ACTION_DOWN(the spot where dragging begun)).
		 */

		if (!dragging) {
			dragging = true;
			processed = false;
		}

		switch (tripleToSwap.size()) {
		case 0:
			/**
			 * Added x,y to list, from which dragging will start.
			 */
			Bubble touchedBubble = getTouchedBubble(touchX, touchY);
			if (touchedBubble != null) {
				switch (touchedBubble.getBubbleType()) {
				case SmileyType.TYPE_STONE:
					processed = false;
					playSelectStone();
					resetTripleToSwap();
					return processed;
				default:
					tripleToSwap.add(touchedBubble);
					touchedBubble.setSelectionState(true);
					break;
				}
			}
			processed = true;
			break;
		case 1:
			Bubble b1 = tripleToSwap.get(0);
			/**
			 * Add bubble into list.
			 */
			Bubble touchedBubble2 = getTouchedBubble(touchX, touchY);
			// Passing over the already selected cell or a cell that does not touch it changes
			// nothing. A stone ends the drag and clears the selection.
			if (touchedBubble2 != null) {
				if (touchedBubble2 != b1) {
					switch (touchedBubble2.getBubbleType()) {
					case SmileyType.TYPE_STONE:
						processed = false;
						playSelectStone();
						resetTripleToSwap();
						return processed;
					default:
						if (touchedBubble2.isNeighbour(b1)) {
							tripleToSwap.add(touchedBubble2);
							touchedBubble2.setSelectionState(true);
						}
						break;
					}
				}
			}
			processed = true;
			break;
		case 2:
			Bubble c1 = tripleToSwap.get(0);
			Bubble c2 = tripleToSwap.get(1);
			Bubble touchedBubble3 = getTouchedBubble(touchX, touchY);
			/** If any two bubbles are selected - try to make a swap. */
			if (touchedBubble3 != null) {
				// Moving back over either selected cell is ignored, so a drag can pass over them
				// without resetting the selection.
				if (touchedBubble3 != c1 && touchedBubble3 != c2) {
					switch (touchedBubble3.getBubbleType()) {
					case SmileyType.TYPE_STONE:
						processed = false;
						playSelectStone();
						resetTripleToSwap();
						return processed;
					default:
						if (formTriple(c1, c2, touchedBubble3)) {
							tripleToSwap.add(touchedBubble3);
							touchedBubble3.setSelectionState(true);

							swapingForward = true;
							swapTriple();
						} else {
							if (touchedBubble3.isNeighbour(c2)) {
								resetTripleToSwap();
								tripleToSwap.add(c2);
								c2.setSelectionState(true);
								tripleToSwap.add(touchedBubble3);
								touchedBubble3.setSelectionState(true);
							} else {
								resetTripleToSwap();
								tripleToSwap.add(touchedBubble3);
								touchedBubble3.setSelectionState(true);
							}
						}
					}
				}
			}
			processed = true;
			break;
		}
		return processed;
	}

	/** How many of the bubbles are not yet marked for deletion: a stone is counted off once. */
	private static int countUnmarked(Bubble... line) {
		int unmarked = 0;
		for (Bubble b : line) {
			if (!b.toDeleteSmiley)
				unmarked++;
		}
		return unmarked;
	}

	/**
	 * Marks every line of three or more equal types in the three scan directions, removes the
	 * marked cells, and scores them. If anything was removed, the state becomes DELETING_BUBBLES.
	 * If not, the board goes back to INTERACTIVE, an empty bar is handled, and a failed forward
	 * swap is undone.
	 */
	public void deleteBubbles(boolean shouldUpdateProgress) {
		System.gc();
		int allDeletedSmileysNumber = 0;
		toDeleteTypes.clear();
		/** Mark lines of three or more equal smileys for deletion. */
		for (Bubble bubble : bubbles) {
			// Stops each smiley's current animation before the scan, so the matched cells start
			// their delete animation from rest.
			bubble.getSmiley().stopAnimation();
			int currentType = bubble.getBubbleType();
			if (bubble.lineToRight != null) {
				int size = bubble.lineToRight.size();
				if (size > 2) {
					Bubble firstToRight = bubble.lineToRight.get(1);
					Bubble secondToRight = bubble.lineToRight.get(2);
					if (currentType == firstToRight.getBubbleType()
							&& currentType == secondToRight.getBubbleType()) {
						// A stone already marked by another line is not counted again, so the
						// stone count drops once per stone.
						if (currentType == SmileyType.TYPE_STONE)
							Settings.currentNumberOfStones -= countUnmarked(bubble, firstToRight, secondToRight);
						bubble.toDeleteSmiley = true;
						firstToRight.toDeleteSmiley = true;
						secondToRight.toDeleteSmiley = true;
						needRefill = true;
						toDeleteTypes.add(currentType);
						// Extends the match past three while the types stay equal: a run of five
						// marks entries 0 to 4 of the line.
						if (size > 3) {
							int k = 3;
							while ((k < size)
									&& (bubble.lineToRight.get(k).getBubbleType() == currentType)) {
								if (currentType == SmileyType.TYPE_STONE && !bubble.lineToRight.get(k).toDeleteSmiley)
									Settings.currentNumberOfStones--;
								bubble.lineToRight.get(k).toDeleteSmiley = true;
								k++;
							}
						}
					}
				}
			}
			if (bubble.diagonalToRight != null) {
				int size = bubble.diagonalToRight.size();
				if (size > 2) {
					Bubble firstToRight = bubble.diagonalToRight.get(1);
					Bubble secondToRight = bubble.diagonalToRight.get(2);
					if (currentType == firstToRight.getBubbleType()
							&& currentType == secondToRight.getBubbleType()) {
						if (currentType == SmileyType.TYPE_STONE)
							Settings.currentNumberOfStones -= countUnmarked(bubble, firstToRight, secondToRight);
						bubble.toDeleteSmiley = true;
						firstToRight.toDeleteSmiley = true;
						secondToRight.toDeleteSmiley = true;
						needRefill = true;
						toDeleteTypes.add(currentType);
						if (size > 3) {
							int k = 3;
							while ((k < size)
									&& (bubble.diagonalToRight.get(k)
											.getBubbleType() == currentType)) {
								if (currentType == SmileyType.TYPE_STONE && !bubble.diagonalToRight.get(k).toDeleteSmiley)
									Settings.currentNumberOfStones--;
								bubble.diagonalToRight.get(k).toDeleteSmiley = true;
								k++;
							}
						}
					}
				}
			}
			if (bubble.diagonalToLeft != null) {
				int size = bubble.diagonalToLeft.size();
				if (size > 2) {
					Bubble firstToRight = bubble.diagonalToLeft.get(1);
					Bubble secondToRight = bubble.diagonalToLeft.get(2);
					if (currentType == firstToRight.getBubbleType()
							&& currentType == secondToRight.getBubbleType()) {
						if (currentType == SmileyType.TYPE_STONE)
							Settings.currentNumberOfStones -= countUnmarked(bubble, firstToRight, secondToRight);
						bubble.toDeleteSmiley = true;
						firstToRight.toDeleteSmiley = true;
						secondToRight.toDeleteSmiley = true;
						needRefill = true;
						toDeleteTypes.add(currentType);
						if (size > 3) {
							int k = 3;
							while ((k < size)
									&& (bubble.diagonalToLeft.get(k)
											.getBubbleType() == currentType)) {
								if (currentType == SmileyType.TYPE_STONE && !bubble.diagonalToLeft.get(k).toDeleteSmiley)
									Settings.currentNumberOfStones--;
								bubble.diagonalToLeft.get(k).toDeleteSmiley = true;
								k++;
							}
						}
					}
				}
			}
			// A stone that reaches the bottom row is removed even without a line, and it
			// also triggers a refill.
			if (currentType == SmileyType.TYPE_STONE && bubble.i == rows - 1) {
				// The flag check keeps a stone already marked by a line from lowering the stone
				// count a second time.
				if (!bubble.toDeleteSmiley) {
					bubble.toDeleteSmiley = true;
					needRefill = true;
					Settings.currentNumberOfStones--;
				}
			}
		}
		setToDelete.clear();
		// The list has one entry per matched line, so the set gives the number of distinct types
		// matched. For example, two red lines and one blue line give 2.
		setToDelete.addAll(toDeleteTypes);
		int deletedTypesCount = setToDelete.size();
		int deletedStones = 0;
		int scorePosDipX = 0;
		int scorePosDipY = 0;
		
		for(Bubble bubble : bubbles) {
			if(bubble.toDeleteSmiley) {
				int currentType = bubble.getBubbleType();
				if (currentType == SmileyType.TYPE_STONE)
					deletedStones++;
	
				bubble.getSmiley().setMode(SmileySprite.MODE_DELETE);
				bubble.getSmiley().setType(SmileyType.EMPTY);
				bubble.getSmiley().prepareToBeDeleted();
				bubble.toDeleteSmiley = false;
				allDeletedSmileysNumber++;
				// Positions are summed here and divided by the number of removed cells further
				// down, which gives the centre point passed to the score.
				scorePosDipX += bubble.xDip;
				scorePosDipY += bubble.yDip;
			}
		}
		
		/**
		 * pause time attack mode timer after deleting bubbles (counter starts
		 * again after the refill is done).
		 */
		if (Settings.currentGameMode == 4) {
			// In mode 4, the timer is paused whether or not cells were removed, and it resumes
			// only in the settled branch below.
			pauseTimeAttackTimer();
		}
		if (needRefill) {
	
			chainCount++;
	
			// More than one distinct matched type counts as a combo and plays the combo sounds
			// with the longer 50 ms vibration. A single type gets 25 ms.
			if (deletedTypesCount > 1) {
				playComboWrap();
				if (soundManager != null) {
					soundManager.playShortSound(R.raw.comboempty);
				}
				vibrate(140, 50);
			}
			
			else {
				playSingleWrap();
				vibrate(140, 25);
			}
			
			if (chainCount > 1 && soundManager != null)
				soundManager.playShortSound(R.raw.chainempty);
	
			if(allDeletedSmileysNumber > 0) {
				// The check guards the divisions. A reshuffle can enter this branch with
				// needRefill set even if no cell was marked.
				scorePosDipX /= allDeletedSmileysNumber;
				scorePosDipY /= allDeletedSmileysNumber;
			}
			
			// incrementScore returns the points added, and the progress bar receives them
			// converted at POINT_TO_UNIT_RATIO.
			int scoreIncrement = score.incrementScore(allDeletedSmileysNumber,
					deletedTypesCount, chainCount, deletedStones, scorePosDipX, scorePosDipY);
			if (shouldUpdateProgress) {
				gameProgressBar.addProgressUnits((int) (scoreIncrement * GameProgressBar.POINT_TO_UNIT_RATIO));
			}
			
			currentState = BoardState.DELETING_BUBBLES;
			swapingForward = false;
			isSwaping = false;
	
		} else {
			// The board has settled, so in mode 4 the timer runs again until the next swap.
			if (Settings.currentGameMode == 4) {
				resumeTimeAttackTimer();
			}
			/**
			 * Returns to interactive mode (when can control the bubbles manually)
			 * if no more bubbles to refill, for further following actions waiting.
			 */
			currentState = BoardState.INTERACTIVE;
			chainCount = 0;
			System.gc();
			// An empty bar is checked only once the board is still. A shake left triggers a
			// reshuffle; otherwise the game ends.
			if(gameProgressBar.isEmpty()) {
				//shake it baby!
				if(gameProgressBar.getShakeViewReference().isShakesLeft()) {
					gameProgressBar.getShakeViewReference().addShakes(-1);
					gameProgressBar.getShakeViewReference().saveShakesToSettings();
					gameProgressBar.reset();
					currentState = BoardState.INTERACTIVE;
					reshuffleSmileys();
				} else {
					finishGame();
				}
			} else {
				// Only a forward swap that made no line is undone. The undo call runs with
				// swapingForward false, so it costs no progress and is never undone in turn.
				if (isSwaping && swapingForward) {
					swapingForward = false;
					isSwaping = false;
					// tripleToSwap was cleared in updateSwappingBubbles, so it is filled here with
					// the saved reverse order before swapTriple runs.
					if(tripleToSwapReversed != null && tripleToSwapReversed.size() == 3) {
						Bubble b1 = tripleToSwapReversed.get(0);
						Bubble b2 = tripleToSwapReversed.get(1);
						Bubble b3 = tripleToSwapReversed.get(2);
						
						tripleToSwap.add(b1);
						tripleToSwap.add(b2);
						tripleToSwap.add(b3);
						swapTriple();
					}
				}
			}
		}

	}

	/** used in refill bubbles function. */
	private boolean needRefill;
	private ArrayList<Point> minorPathPoints;

	/**
	 * Moves the remaining smileys down into the empty places and lets new
	 * random smileys fall in from the top.
	 */
	public void refillBubbles() {
		// Cleared first, so the next deleteBubbles pass sets it again only if the new layout has
		// more lines.
		needRefill = false;
		// Scans bottom to top, so each empty cell takes the nearest smiley above it. That source
		// becomes EMPTY and is filled in turn when the scan reaches its row.
		for (int i = rows - 1; i >= 0; i--) {
			for (int j = 0; j < cols; j++) {
				Bubble bubble = get(i, j);
				// isAllowedToMove is true only for an empty cell in the bottom row or above a cell
				// that is not empty, and false for every other cell.
				bubble.isAllowedToMove = false;
				if (bubble.getBubbleType() == SmileyType.EMPTY) {
					if (i == rows - 1) {
						bubble.isAllowedToMove = true;
					} else
					if (get(i + 1, j).getBubbleType() != SmileyType.EMPTY) {
						bubble.isAllowedToMove = true;
					}
					boolean filled = false;
					if (i != 0) {
						// Example: if (5, j) and (4, j) are empty and (3, j) is not, (5, j) takes
						// (3, j)'s type along the path (3,j), (4,j), (5,j). (3, j) becomes EMPTY,
						// and (4, j) then takes from row 2 or above.
						for (int rowUp = i - 1; rowUp >= 0; rowUp--) {
							Bubble toCompare = get(rowUp, j);
							if (toCompare.getBubbleType() != SmileyType.EMPTY) {
								bubble.getSmiley().moving = true;
								bubble.targetType = toCompare.getBubbleType();
								toCompare.setBubbleType(SmileyType.EMPTY);
								ArrayList<Point> path = new ArrayList<Point>();
								for (int k = rowUp; k <= i; k++) {
									path.add(allPathPoints.get(cols * k + j));
								}
								bubble.setPathToMove(path);
								filled = true;
								break;
							}
						}
						// No smiley is left above in this column, so a new random type drops in
						// from the virtual row -1 through every row down to this cell.
						if (!filled) {
							bubble.getSmiley().moving = true;
							bubble.targetType = SmileyType.getNewRandomType();
							ArrayList<Point> path = new ArrayList<Point>();
							path.add(new Point(-1, j));
							for (int k = 0; k <= i; k++) {
								path.add(allPathPoints.get(cols * k + j));
							}
							bubble.setPathToMove(path);
						}
					} else {
						// In row 0, the new smiley falls the single step from the virtual point
						// above the column.
						bubble.getSmiley().moving = true;
						bubble.targetType = SmileyType.getNewRandomType();
						ArrayList<Point> path = new ArrayList<Point>();
						path.add(minorPathPoints.get(j));
						path.add(allPathPoints.get(cols * i + j));
						bubble.setPathToMove(path);
					}
				}
			}
		}
		// Types are set and start positions placed before the state changes, so the first
		// FALLING_BUBBLES frame already draws cells at their sources.
		prepareToMoveDown();
		currentState = BoardState.FALLING_BUBBLES;
	}

	/**
	 * For each cell that got a path, its type is set to the target type and its smiley is placed
	 * at the path's first cell. A path starting in row -1 instead starts one smiley length right
	 * of and three lengths above its row-0 cell, which is outside the clip region.
	 */
	public void prepareToMoveDown() {
		// Set mode to fall.
		for (Bubble bubble : bubbles) {
			SmileySprite s = bubble.getSmiley();
			s.setMode(SmileySprite.MODE_NORMAL);
			if (s.moving && bubble.getPathToMove()!= null) {
				bubble.setBubbleType(bubble.targetType);
				Point firstPathPoint = bubble.getPathToMove().get(0);
				if (firstPathPoint.x == -1) {
					Point zeroLevel = bubble.getPathToMove().get(1);
					Bubble zeroLevelBubble = get(zeroLevel.x, zeroLevel.y);
					s.setPosMoving(zeroLevelBubble.xDip + s.lengthDip,
							zeroLevelBubble.yDip - s.lengthDip * 3);
				}
				else {
					Bubble firstLevelBubble = get(firstPathPoint.x, firstPathPoint.y);
					s.setPosMoving(firstLevelBubble.xDip, firstLevelBubble.yDip);
				}
			}
		}
	}

	public boolean isDragging() {
		return dragging;
	}

	public void setDragging(boolean dragging) {
		this.dragging = dragging;
	}

	public BoardState getCurrentState() {
		return currentState;
	}

	public void setCurrentState(BoardState currentState) {
		this.currentState = currentState;
	}

	/**
	 * Plays the sound of a single deletion.
	 */
	private void playSingleWrap() {
		if (soundManager != null)
			soundManager.playShortSound(wrapSingleRef);
	}

	/**
	 * Plays the sound of a combo deletion.
	 */
	private void playComboWrap() {
		if (soundManager != null)
			soundManager.playShortSound(wrapMultipleRef);
	}

	/**
	 * Plays the sound of a reshuffle.
	 */
	private void playShakeLaser() {
		if (soundManager != null)
			soundManager.playShortSound(shakeLaserRef);
	}

	/**
	 * Plays the sound of a stone being selected.
	 */
	private void playSelectStone() {
		if (soundManager != null)
			soundManager.playShortSound(selectStoneRef);
	}

	/**
	 * The wait and the duration go straight to VibratorManager; the calls above use a 140 ms wait
	 * with 25 ms or 50 ms of vibration.
	 */
	private void vibrate(long wait, long ms) {
		if (vibratorManager != null)
			vibratorManager.vibrate(wait, ms);
	}

	public ArrayList<Bubble> getBubbles() {
		return bubbles;
	}

	private ArrayList<Point> allPathPoints;
	private ArrayList<Integer> toDeleteTypes;

	private Set<Integer> setToDelete;

	/**
	 * Timer task for mode 4. It runs every 100 ms and, while not paused, drains one tenth of
	 * SECOND_TO_UNITS_RATIO per tick, so one second of ticks drains about SECOND_TO_UNITS_RATIO
	 * units. swapTriple and deleteBubbles pause it, and it resumes only when deleteBubbles finds
	 * the board settled.
	 */
	private class TimeAttackTask extends TimerTask {
		
		private boolean paused = false;
		
		public TimeAttackTask() {
			paused = false;
		}
		
		public void pause() {
			paused = true;
		}
		
		public void resume() {
			paused = false;
		}
		
		@Override
		public void run() {
			// The game thread holds the surface holder while it updates and draws, so the board
			// never changes under it.
			synchronized (gameView.getHolder()) {
				if(paused) {
					return;
				} else {
					gameProgressBar.addProgressUnits(
							GameProgressBar.SECOND_TO_UNITS_RATIO * -1 / 10);
					// While the board moves, an empty bar waits for deleteBubbles to check it once
					// the board settles.
					if(gameProgressBar.isEmpty() && currentState == BoardState.INTERACTIVE) {
						//shake it baby!
					
						if(gameProgressBar.getShakeViewReference().isShakesLeft()) {
							// Pausing first stops further ticks from draining the fresh bar while
							// the reshuffle animates; deleteBubbles resumes the task once the
							// board settles.
							paused = true;
							gameProgressBar.getShakeViewReference().addShakes(-1);
							gameProgressBar.getShakeViewReference().saveShakesToSettings();
							gameProgressBar.reset();
							reshuffleSmileys();
						} else {
							// The Timer is cancelled, so no later tick reaches this board after
							// the game has ended.
							paused = false;
							timeAttackTimer.cancel();
							finishGame();
						}
					}
				}
			}
		}
	};
	
	private TimeAttackTask timeAttackTask;
	private Timer timeAttackTimer;
	private boolean menuIsOn;
	private GameProgressBar gameProgressBar;
	private GameLevel gameLevel;
	private boolean shouldResetLevels;
	private String smileyTypesToSave;

	/**
	 * Builds the clip path for draw: a rectangle from 5 dip below row 0's top down to a fixed
	 * lower bound, 320 dip wide. The final segment runs along x = 0 and adds no area.
	 */
	private void initAreaToDraw() {
		int heightPix = StatUtils.dipToPixel_Y(get(0, 0).yDip + 5);
		int widthPix = StatUtils.dipToPixel_X(320);
		areaToDraw = new Path();
		areaToDraw.setLastPoint(0, heightPix);
		areaToDraw.lineTo(widthPix, heightPix);
		areaToDraw.lineTo(widthPix, 1000);
		areaToDraw.lineTo(0, 1000);
		areaToDraw.lineTo(0, 0);
	}
	
	/**
	 * Loads the level saved for the current mode, or level 1 when positions are not being
	 * restored, and readies the level and progress bar. Mode 4 gets a fresh Timer; modes 3 and 5
	 * cancel any left over.
	 */
	private void initGameMode() {
		
		switch(Settings.currentGameMode) {
		case 3:
			Settings.currentLevel = Settings.currentLevelSkilledMode;
			break;
		case 4:
			Settings.currentLevel = Settings.currentLevelTimeAttackMode;
			break;
		default:
			break;
		}
		
		if(shouldResetLevels)
			Settings.currentLevel = 1;
		
		if(gameLevel == null) {
			gameLevel = new GameLevel();
		}
		
		gameLevel.init(Settings.currentLevel);
		
		if (gameProgressBar == null) {
			gameProgressBar = new GameProgressBar(gameLevel);
		} else {
			gameProgressBar.reset();
		}
		
		if (Settings.currentGameMode == 4) {
			// A cancelled java.util.Timer cannot schedule again, so both the Timer and its task
			// are replaced.
			if (timeAttackTimer != null) {
				timeAttackTimer.cancel();
				timeAttackTimer = null;
				timeAttackTask = null;
			}
			timeAttackTimer = new Timer();
			timeAttackTask = new TimeAttackTask();
			timeAttackTimer.schedule(timeAttackTask, 5, 100);
		} else if(Settings.currentGameMode == 3) {
			if(timeAttackTimer != null) {
				timeAttackTimer.cancel();
			}
		} else if(Settings.currentGameMode == 5) {
			if(timeAttackTimer != null) {
				timeAttackTimer.cancel();
			}			
		}
	}
	
	/**
	 * GAME_FINISHED has no case in updateState and is not INTERACTIVE, so the board stops moving
	 * and touches are ignored. The score display is brought up to date at once.
	 */
	public void finishGame() {
		currentState = BoardState.GAME_FINISHED;
		swapingForward = false;
		isSwaping = false;
		score.updateCurrentScoreInstantly();
		try {
			if(soundManager != null)
				soundManager.playShortSound(R.raw.gameover);
		} catch (Exception e) {}
		if(mainPlayHandler != null) {
			try {
				// MESSAGE_GAME_OVER reaches the handler one second after the game-over sound.
				// Failures of sound and handler are ignored so the state still ends as GAME_FINISHED.
				mainPlayHandler.sendEmptyMessageDelayed(SmileyPopsActivity.MESSAGE_GAME_OVER, 1000);
			} catch (Exception e) {
				
			}
		}
	}
	
	/**
	 * Both of these only change a flag read by the running task, and they do nothing before the
	 * mode-4 task exists.
	 */
	public void pauseTimeAttackTimer() {
		if(timeAttackTask != null)
			timeAttackTask.pause();
	};

	public void resumeTimeAttackTimer() {
		if(timeAttackTask != null)
			timeAttackTask.resume();
	}

	/** For a board that is left: its Timer stops for good, and a new board makes its own. */
	public void cancelTimeAttackTimer() {
		if(timeAttackTimer != null)
			timeAttackTimer.cancel();
	}
	
	/**
	 * Saves the board as one decimal string of the cell types in row-major order, keeping it both
	 * in the field for the current mode and as the return value.
	 */
	public String getSmileysPositions() {
		smileyTypesToSave = "";
		if(bubbles != null) {
			int size = bubbles.size();
			for(int i=0; i<size; i++) {
				Bubble bubble = bubbles.get(i);
				// restoreSmileysPositions reads one character per cell, so this format holds only
				// while every type is a single digit.
				String type = Integer.toString(bubble.getBubbleType());
				smileyTypesToSave = smileyTypesToSave + type;
			}
			switch (Settings.currentGameMode) {
			case 3:
				SmileyPopsActivity.SmileyPos_Skilled = smileyTypesToSave;
				break;
			case 4:
				SmileyPopsActivity.SmileyPos_TimeAttack = smileyTypesToSave;
				break;
			case 5:
				SmileyPopsActivity.SmileyPos_Freestyle = smileyTypesToSave;
				break;
			default:
				break;
			}
		}
		return smileyTypesToSave;
	}

	/**
	 * Restores the types saved for the current mode and recounts the stones.
	 */
	public void restoreSmileysPositions() {
		
		// Modes other than 3, 4 and 5 keep this one-character string, and its length cannot match
		// a grid of more than one cell, so nothing is restored.
		String smileyTypes = "0";
		switch (Settings.currentGameMode) {
		case 3:
			smileyTypes = SmileyPopsActivity.SmileyPos_Skilled;
			break;
		case 4:
			smileyTypes = SmileyPopsActivity.SmileyPos_TimeAttack;
			break;
		case 5:
			smileyTypes = SmileyPopsActivity.SmileyPos_Freestyle;
			break;
		default:
			break;
		}
		if(bubbles != null) {
			int size = bubbles.size();
			// A saved string whose length differs from the cell count is ignored, and the cells
			// keep their current types.
			if(smileyTypes.length() == size) {
				Settings.currentNumberOfStones = 0;
				  for(int i=0; i<size; i++) {
					  Bubble bubble = bubbles.get(i);
					  // Turns the digit character back into its type number, for example '3' minus
					  // '0' gives 3.
					  int type = smileyTypes.charAt(i) - '0';
					  if(type == SmileyType.TYPE_STONE)
						  Settings.currentNumberOfStones++;
					  bubble.setBubbleType(type);
				  }
			} 
		}
	}

	public GameProgressBar getGameProgressBar() {
		return this.gameProgressBar;
	}

	public void setSoundManager(SoundManager soundManager) {
		this.soundManager = soundManager;
	}

	/**
	 * Freezes updateState and, in mode 4, pauses the timer task.
	 */
	public void showMenuMode() {
		menuIsOn = true;
		switch(Settings.currentGameMode) {
		case 4:
			pauseTimeAttackTimer();
			break;
		}
	};
	
	/**
	 * Only clears the flag. The mode-4 timer stays paused until deleteBubbles next finds the board
	 * settled.
	 */
	public void hideMenuMode() {
		menuIsOn = false;
	}
}
