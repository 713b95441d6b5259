package com.dormera.monster.haohanhaiyang;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
