package com.talnotor.soft;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
