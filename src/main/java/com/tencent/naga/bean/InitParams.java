/*
 * Caller-filled settings that NagaSdk.init copies into CommonParams.
 */
package com.tencent.naga.bean;

import java.util.HashMap;

public class InitParams {
    public long appId;
    public String uniqueId;
    /* 预留字段 */
    public HashMap<String, String> extras = new HashMap<String, String>();
}
