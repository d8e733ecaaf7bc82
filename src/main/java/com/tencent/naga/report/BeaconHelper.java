/*
 * Builds string-keyed event parameters for update-check outcomes and hands them to whichever
 * listener is registered on the BeaconManager singleton; the success variant sends nothing.
 */
package com.tencent.naga.report;

import com.tencent.naga.CommonParams;

import java.util.HashMap;
import java.util.Map;

public class BeaconHelper {
    public static void reportCheckUpdateSuccessEnd(){
    }


    public static void reportCheckUpdateErrorEnd(String tagid, int tagVersion,
                                                 int errorType, int errorCode, String errorMsg){
        Map<String, String> params = new HashMap<String, String>();
        params.put("sessionId", CommonParams.sessionid);
        params.put("tagVersion", String.valueOf(tagVersion));
        params.put("tagId", tagid);
        // Dividing the nanoTime difference by 1000000 gives milliseconds, e.g. 2500000000 ns since
        // the stored timestamp reports 2500, so that timestamp must also come from
        // System.nanoTime.
        params.put("costTime", String.valueOf((System.nanoTime() - CommonParams.checkVersionTimestamp)/1000000));
        params.put("errorType", String.valueOf(errorType));
        params.put("errorCode", String.valueOf(errorCode));
        params.put("errorMsg", errorMsg);
        // A listener must already be set on BeaconManager, because the getter's result is called
        // directly.
        BeaconManager.getInstance().getBeaconListener().onBeaconReport("filesdk_checkversion_error_end", params);
    }
}
