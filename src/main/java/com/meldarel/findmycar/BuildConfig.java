package com.meldarel.findmycar;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
