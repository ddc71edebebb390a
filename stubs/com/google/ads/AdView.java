// Stand-in for the old AdMob SDK's banner view: a grey "Ad" slot of the banner size that loads nothing.
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView implements Ad {
    private AdListener adListener;
    private AdRequest lastRequest;

    public AdView(Activity activity, AdSize adSize, String publisherId) {
        super(activity);
        float density = activity.getResources().getDisplayMetrics().density;
        setMinWidth((int) (adSize.getWidth() * density));
        setMinHeight((int) (adSize.getHeight() * density));
        setBackgroundColor(Color.GRAY);
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
        setText("Ad");
    }

    public void setAdListener(AdListener listener) { this.adListener = listener; }

    /** Keeps the request; there is no network, so no ad arrives and no callback fires. */
    public void loadAd(AdRequest request) { this.lastRequest = request; }
}
