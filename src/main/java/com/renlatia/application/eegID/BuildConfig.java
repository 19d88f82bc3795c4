package com.renlatia.application.eegID;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
