// Stand-in for the Scoreloop client's manager: keeps submitted scores on the device, per mode.
package com.scoreloop.client.android.ui;

import android.content.Context;
import android.content.SharedPreferences;

import com.scoreloop.client.android.core.model.Score;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ScoreloopManager {
    /** SharedPreferences file holding one comma-separated list of results per mode. */
    public static final String PREFS_NAME = "score_service";
    public static final int STATUS_SUCCESS_SCORE = OnScoreSubmitObserver.STATUS_SUCCESS_SCORE;

    private Context context;
    private OnScoreSubmitObserver observer;

    void setContext(Context context) {
        Context app = context == null ? null : context.getApplicationContext();
        this.context = app != null ? app : context;
    }

    public void setOnScoreSubmitObserver(OnScoreSubmitObserver observer) {
        this.observer = observer;
    }

    /** Keeps the score under its mode (0 when unset), then tells the observer. */
    public void onGamePlayEnded(Score score, Boolean showSubmitScreen) {
        if (context != null && score != null && score.getResult() != null) {
            int mode = score.getMode() == null ? 0 : score.getMode();
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String old = prefs.getString(key(mode), "");
            String value = old.isEmpty() ? String.valueOf(score.getResult()) : old + "," + score.getResult();
            prefs.edit().putString(key(mode), value).commit();
        }
        if (observer != null) {
            observer.onScoreSubmit(STATUS_SUCCESS_SCORE, null);
        }
    }

    /** The kept results of a mode, best first. */
    public static List<Double> getScores(Context context, int mode) {
        List<Double> scores = new ArrayList<>();
        String text = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key(mode), "");
        for (String part : text.split(",")) {
            try {
                scores.add(Double.valueOf(part.trim()));
            } catch (NumberFormatException ignored) {
                // empty or damaged entry
            }
        }
        Collections.sort(scores, Collections.reverseOrder());
        return scores;
    }

    private static String key(int mode) {
        return "mode_" + mode;
    }
}
