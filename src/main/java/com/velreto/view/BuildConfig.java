package com.velreto.view;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
