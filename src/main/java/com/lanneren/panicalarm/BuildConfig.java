package com.lanneren.panicalarm;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
