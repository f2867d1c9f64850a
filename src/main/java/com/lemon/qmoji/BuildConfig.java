package com.lemon.qmoji;

/** What the Android build generates for this app; this build is a release build. */
public final class BuildConfig {
    public static final boolean DEBUG = false;
}
