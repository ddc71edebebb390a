// Stand-in for the Scoreloop client's leaderboard screen: lists the kept scores of one mode, best first.
package com.scoreloop.client.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

public class LeaderboardsScreenActivity extends Activity {
    public static final String EXTRA_MODE = "mode";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int mode = getIntent().getIntExtra(EXTRA_MODE, 3);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(16, 16, 16, 16);
        TextView title = new TextView(this);
        title.setText("High scores: " + modeName(mode));
        title.setTextSize(22);
        list.addView(title);
        // Only scores kept on this device through ScoreloopManager's SharedPreferences are listed,
        // whereas the Scoreloop service showed leaderboards fetched from its servers.
        List<Double> scores = ScoreloopManager.getScores(this, mode);
        if (scores.isEmpty()) {
            addRow(list, "No scores yet");
        }
        for (int i = 0; i < scores.size(); i++) {
            addRow(list, (i + 1) + ".  " + Math.round(scores.get(i)));
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        setContentView(scroll);
    }

    private void addRow(LinearLayout list, String text) {
        TextView row = new TextView(this);
        row.setText(text);
        row.setTextSize(18);
        list.addView(row);
    }

    public static String modeName(int mode) {
        switch (mode) {
            case 3: return "Classic";
            case 4: return "Time attack";
            case 5: return "Freestyle";
            default: return "Mode " + mode;
        }
    }
}
