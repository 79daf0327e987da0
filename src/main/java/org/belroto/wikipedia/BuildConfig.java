package org.belroto.wikipedia;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
