// Stand-in for the Scoreloop client's submit callback: told once a score has been handed in.
package com.scoreloop.client.android.ui;

public interface OnScoreSubmitObserver {
    /** Status passed when the score was kept. */
    int STATUS_SUCCESS_SCORE = 1;

    void onScoreSubmit(int status, Exception error);
}
