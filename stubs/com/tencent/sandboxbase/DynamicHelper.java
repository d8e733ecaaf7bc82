/*
 * Stand-in for the sandbox engine's build settings, filled by ClassLoaderUtils.syncBuildConfig.
 */
package com.tencent.sandboxbase;

public class DynamicHelper {
    public static String AUTHORITY_NAME;
    public static String FILE_PROVIDER_AUTHORITY_NAME;
}
