package com.raltaria.shitousdk;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
