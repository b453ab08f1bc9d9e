package com.talderel.xiaoling;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
