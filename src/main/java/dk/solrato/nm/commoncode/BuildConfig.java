package dk.solrato.nm.commoncode;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
