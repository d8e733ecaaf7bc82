package com.tencent.sandboxloader;

/**
 * The loader module's build constants.
 */
public final class BuildConfig {
    public static final boolean DEBUG = true;
}
