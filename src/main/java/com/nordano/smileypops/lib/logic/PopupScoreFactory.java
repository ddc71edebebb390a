package com.nordano.smileypops.lib.logic;

import android.graphics.Canvas;

import java.util.ArrayList;

/**
 * Keeps the "+score" popups that are on screen. Popups are added from the board (on the game
 * thread, or on the time-attack timer's thread for a reshuffle), so every method is synchronized.
 */
public class PopupScoreFactory {

	private ArrayList<PopupScore> popups = new ArrayList<PopupScore>();

	public synchronized void AddNewPopupScore(int value, int comboBonus, int chainBonus, int posX, int posY) {
		PopupScore popup = new PopupScore();
		popup.init(value, comboBonus, chainBonus, posX, posY);
		popups.add(popup);
	}

	/**
	 * Moves every popup one step and drops those whose animation has finished.
	 */
	public synchronized void updateState() {
		for (int i = popups.size() - 1; i >= 0; i--) {
			PopupScore popup = popups.get(i);
			popup.updateState();
			if (popup.isAnimationFinished()) {
				popup.cleanUp();
				popups.remove(i);
			}
		}
	}

	public synchronized void draw(Canvas canvas) {
		for (PopupScore popup : popups) {
			popup.draw(canvas);
		}
	}

	public synchronized void cleanUp() {
		for (PopupScore popup : popups) {
			popup.cleanUp();
		}
		popups.clear();
	}
}
