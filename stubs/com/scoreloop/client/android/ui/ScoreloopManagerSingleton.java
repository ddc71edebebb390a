// Stand-in for the Scoreloop client's manager holder: init once with a context, then get() the manager.
package com.scoreloop.client.android.ui;

import android.content.Context;

public final class ScoreloopManagerSingleton {
    private static final ScoreloopManager MANAGER = new ScoreloopManager();

    private ScoreloopManagerSingleton() {
    }

    /** Remembers where scores are kept; the secret is not needed here. */
    public static void init(Context context, String secret) {
        MANAGER.setContext(context);
    }

    public static ScoreloopManager get() {
        return MANAGER;
    }
}
