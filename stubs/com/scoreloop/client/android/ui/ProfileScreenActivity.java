// Stand-in for the Scoreloop client's profile screen: a short text built in code.
package com.scoreloop.client.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class ProfileScreenActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Profile\n\nScores are kept on this device only.");
        text.setTextSize(18);
        text.setPadding(16, 16, 16, 16);
        setContentView(text);
    }
}
