// Stand-in for the old AdMob SDK's ad request: keywords and a testing flag, sent nowhere.
package com.google.ads;

import java.util.LinkedHashSet;
import java.util.Set;

public class AdRequest {
    public enum ErrorCode { INVALID_REQUEST, NO_FILL, NETWORK_ERROR, INTERNAL_ERROR }

    private final Set<String> keywords = new LinkedHashSet<>();
    private boolean testing;

    public void addKeyword(String keyword) {
        keywords.add(keyword);
    }

    public void setTesting(boolean testing) {
        this.testing = testing;
    }
}
