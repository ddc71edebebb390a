package com.nordano.smileypops.lib.logic;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;

import com.nordano.smileypops.lib.R;
import com.nordano.smileypops.lib.Settings;
import com.nordano.smileypops.lib.graphics.BitmapManager;
import com.nordano.utils.StatUtils;

import java.util.ArrayList;
import java.util.Random;

/**
 * One place (row i, column j) of the board and the smiley in it. Odd rows sit half a cell to the
 * right. The bubble knows its neighbours and the cells that lie on a line from it (to the right
 * and down both diagonals), and moves its smiley along a path of board places while it swaps or
 * falls.
 */
public class Bubble {

	/** Size of a cell and its smiley, and the board's top left corner, in dip. */
	public static final int SIZE_DIP = 32;
	public static final int ROW_HEIGHT_DIP = 28;
	public static final int BOARD_LEFT_DIP = 24;
	public static final int BOARD_TOP_DIP = 44;

	private static final float SWAP_STEP_DIP = 4;
	private static final float FALL_STEP_DIP = 7;
	private static final int selectionRef = R.drawable.selection_hdpi;

	public final int i;
	public final int j;
	public int pos;
	public final int xDip;
	public final int yDip;
	/** Touch area in pixels. */
	public final Rect rectArea;

	public boolean toDeleteSmiley = false;
	public int targetType = SmileyType.EMPTY;
	public boolean isAllowedToMove = false;

	public final ArrayList<Bubble> lineToRight = new ArrayList<Bubble>();
	public final ArrayList<Bubble> diagonalToRight = new ArrayList<Bubble>();
	public final ArrayList<Bubble> diagonalToLeft = new ArrayList<Bubble>();
	private final ArrayList<Bubble> neighbours = new ArrayList<Bubble>();

	private final BubbleFactory factory;
	private final SmileySprite smiley;
	private boolean selected = false;
	private ArrayList<Point> pathToMove;
	private int pathIndex;

	public Bubble(int i, int j, Random rand, BubbleFactory factory) {
		this.i = i;
		this.j = j;
		this.factory = factory;
		xDip = BOARD_LEFT_DIP + j * SIZE_DIP + (i % 2 == 1 ? SIZE_DIP / 2 : 0);
		yDip = BOARD_TOP_DIP + i * ROW_HEIGHT_DIP;
		rectArea = new Rect(StatUtils.dipToPixel_X(xDip), StatUtils.dipToPixel_Y(yDip),
				StatUtils.dipToPixel_X(xDip + SIZE_DIP), StatUtils.dipToPixel_Y(yDip + ROW_HEIGHT_DIP));
		smiley = new SmileySprite(this);
		smiley.setType(newTypeWithoutLine());
	}

	/**
	 * Bubbles are made row by row, so a new one looks back at the two cells before it in its row
	 * and on both diagonals, and picks again while its type would already make a line there.
	 */
	private int newTypeWithoutLine() {
		while (true) {
			int type = SmileyType.getNewRandomType();
			if (!makesLine(type, 0, -1) && !makesLine(type, -1, 0) && !makesLine(type, -1, 1)) {
				return type;
			}
			if (type == SmileyType.TYPE_STONE) {
				Settings.currentNumberOfStones--;
			}
		}
	}

	/**
	 * Walks two cells back from this one: dRow 0 along the row, dRow -1 up a diagonal, dCol -1
	 * up-left and 1 up-right (where the row offset decides whether the column changes).
	 */
	private boolean makesLine(int type, int dRow, int dCol) {
		int row = i;
		int col = j;
		for (int k = 0; k < 2; k++) {
			if (dRow == 0) {
				col--;
			} else {
				row--;
				if (dCol < 0 && row % 2 == 1) {
					col--;
				} else if (dCol > 0 && row % 2 == 0) {
					col++;
				}
			}
			if (row < 0 || col < 0 || col >= factory.cols || factory.get(row, col).getBubbleType() != type) {
				return false;
			}
		}
		return true;
	}

	public int getBubbleType() {
		return smiley.getType();
	}

	public void setBubbleType(int type) {
		smiley.setType(type);
	}

	public SmileySprite getSmiley() {
		return smiley;
	}

	public void addNeighbour(Bubble bubble) {
		if (bubble != null && !neighbours.contains(bubble)) {
			neighbours.add(bubble);
		}
	}

	public boolean isNeighbour(Bubble bubble) {
		return neighbours.contains(bubble);
	}

	public void setSelectionState(boolean selected) {
		this.selected = selected;
	}

	/**
	 * The path lists board places as points (x row, y column); a row of -1 is the place above the
	 * board where new smileys enter. The smiley starts at the first point and moves on from the
	 * second.
	 */
	public void setPathToMove(ArrayList<Point> path) {
		pathToMove = path;
		pathIndex = 1;
	}

	public ArrayList<Point> getPathToMove() {
		return pathToMove;
	}

	public void updateSwapping() {
		moveAlongPath(SWAP_STEP_DIP);
	}

	public void updateFalling() {
		moveAlongPath(FALL_STEP_DIP);
	}

	private void moveAlongPath(float stepDip) {
		if (pathToMove != null && pathIndex < pathToMove.size()) {
			Point point = pathToMove.get(pathIndex);
			Bubble target = factory.get(point.x, point.y);
			if (smiley.moveTowards(target.xDip, target.yDip, stepDip)) {
				pathIndex++;
			}
		}
		if (pathToMove == null || pathIndex >= pathToMove.size()) {
			smiley.moving = false;
			smiley.resetCoordinates();
		}
	}

	public void updateState(long timeMillis) {
		smiley.updateState(timeMillis);
	}

	public void draw(Canvas c) {
		smiley.draw(c);
		if (selected) {
			BitmapManager bitmapManager = BitmapManager.getInstance();
			if (bitmapManager != null) {
				bitmapManager.drawBitmap(c, selectionRef, smiley.getXDip(), smiley.getYDip());
			}
		}
	}
}
