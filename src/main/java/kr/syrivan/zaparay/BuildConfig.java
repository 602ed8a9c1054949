package kr.syrivan.zaparay;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
