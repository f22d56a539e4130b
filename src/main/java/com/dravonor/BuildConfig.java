package com.dravonor;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
