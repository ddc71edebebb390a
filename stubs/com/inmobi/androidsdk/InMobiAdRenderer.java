// Stand-in for the InMobi SDK's ad renderer: there is no ad network here, so it has no view.
package com.inmobi.androidsdk;

import android.view.View;

public class InMobiAdRenderer {
    public View getViewArea() {
        return null;
    }
}
