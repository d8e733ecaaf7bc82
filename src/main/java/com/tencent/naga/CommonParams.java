/*
 * Static app and session values shared process-wide; NagaSdk.init fills the app fields.
 */
package com.tencent.naga;

import java.util.HashMap;

public class CommonParams {
    public static long appId;
    public static long appVersionCode;
    public static String appVersionName;
    public static String uniqueId;
    public static String sessionid;
    /**
     * Monotonic nanoTime taken when the class loads, not a wall-clock time.
     */
    public static long checkVersionTimestamp = System.nanoTime();
    /* 预留字段 */
    public static HashMap<String, String> extras = new HashMap<String, String>();
}
