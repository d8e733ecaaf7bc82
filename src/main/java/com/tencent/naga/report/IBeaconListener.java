/*
 * Callback through which beacon events leave the SDK as an event code plus string parameters.
 */
package com.tencent.naga.report;

import java.util.Map;

public interface IBeaconListener {
    void onBeaconReport(String eventCode, Map<String, String> params);
}
