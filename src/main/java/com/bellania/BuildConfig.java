package com.bellania;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
