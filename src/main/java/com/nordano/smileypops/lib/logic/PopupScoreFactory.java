package com.nordano.smileypops.lib.logic;

import android.graphics.Canvas;

import java.util.ArrayList;

/**
 * Keeps the "+score" popups that are on screen. Its callers hold the game thread's lock, which
 * the time-attack timer also takes for a reshuffle.
 */
public class PopupScoreFactory {

	private ArrayList<PopupScore> popups = new ArrayList<PopupScore>();

	public void AddNewPopupScore(int value, int comboBonus, int chainBonus, int posX, int posY) {
		PopupScore popup = new PopupScore();
		popup.init(value, comboBonus, chainBonus, posX, posY);
		popups.add(popup);
	}

	/**
	 * Moves every popup one step and drops those whose animation has finished.
	 */
	public void updateState() {
		for (int i = popups.size() - 1; i >= 0; i--) {
			PopupScore popup = popups.get(i);
			popup.updateState();
			if (popup.isAnimationFinished()) {
				popup.cleanUp();
				popups.remove(i);
			}
		}
	}

	public void draw(Canvas canvas) {
		for (PopupScore popup : popups) {
			popup.draw(canvas);
		}
	}

	public void cleanUp() {
		for (PopupScore popup : popups) {
			popup.cleanUp();
		}
		popups.clear();
	}
}
