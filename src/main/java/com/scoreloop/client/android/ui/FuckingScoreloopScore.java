/*
 * Wraps a Scoreloop Score built from a value and context map, and passes level and mode settings
 * through to it.
 */
package com.scoreloop.client.android.ui;

import com.scoreloop.client.android.core.model.Score;

import java.util.Map;

public class FuckingScoreloopScore {
	
    /**
     * Public and non-final, so callers can read or replace the wrapped Score directly.
     */
    public Score score;

	public FuckingScoreloopScore(double scoreValue, Map<String, Object> context) {
		score = new Score(scoreValue, context);
	}
	
	public void setLevel(int level) {
		score.setLevel(level);
	}
	
	public void setMode(int mode) {
		score.setMode(mode);
	}

}
