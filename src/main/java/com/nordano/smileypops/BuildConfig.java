package com.nordano.smileypops;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
