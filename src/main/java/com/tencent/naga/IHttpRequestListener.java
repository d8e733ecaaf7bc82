package com.tencent.naga;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the JSON response on success, or a type, code and message on error.
 */
public interface IHttpRequestListener {
    /**
     * 成功回调
     * @param jsonRsp
     * @throws JSONException
     */
    void onSuccess(JSONObject jsonRsp) throws JSONException;
    /**
     * 失败回调
     * @param type
     * @param errorCode
     * @param errorMessage
     */
    void onError(int type, int errorCode, String errorMessage);
}
