package org.bratelio.silencer;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
