/*
 * Posts a JSON request to a check URL signed with an MD5 token of the same JSON, then reports the
 * outcome to an IHttpRequestListener. connectReq builds the URL with generateUrl, writes the body,
 * and reads the reply, which may be gzip-compressed. A reply whose code is 0 hands its data object
 * to onSuccess. Other server codes, non-200 statuses and IO or JSON exceptions go to onError with
 * an error type. getHeaderFields turns the response headers into text that is attached to the
 * error messages.
 */
package com.tencent.naga.network;

import android.util.Log;

import com.tencent.naga.IHttpRequestListener;
import com.tencent.naga.INagaListener;
import com.tencent.naga.util.MD5;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequestHelper {

    private static final String TAG = "HttpRequestHelper";

    /**
     * Runs all network I/O synchronously on the calling thread, so the listener callbacks also
     * fire on that thread before this method returns.
     */
    public static void connectReq(JSONObject params, String checkUrl, IHttpRequestListener listener) {

        // The token and the body both come from params.toString(), so params must not change
        // between the two calls or the token will no longer match the body.
        String url = generateUrl(params, checkUrl);
        Log.d(TAG, "开始访问check cgi url= " + url);

        // 连接
        HttpURLConnection urlConnection = null;
        BufferedReader reader = null;
        InputStreamReader inputStreamReader = null;

        JSONObject data = null;
        JSONObject json = null;

        try {
            URL raw = new URL(url);
            Log.d(TAG, " new URL 结束");
            urlConnection = (HttpURLConnection) raw.openConnection();

            Log.d(TAG, "openConnection结束");

            // 不允许使用缓存
            urlConnection.setUseCaches(false);

            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            urlConnection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            urlConnection.connect();
            OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8");
            BufferedWriter writer = new BufferedWriter(out);
            String body = params.toString();

            Log.d(TAG, "发起请求body: " + body);


            writer.write(body);
            // Closing the writer flushes the body to the server, and this must happen before
            // getResponseCode, which waits for the response.
            writer.close();

            int httpCode = urlConnection.getResponseCode();
            if (httpCode == HttpURLConnection.HTTP_OK) {

                // Only an exact "gzip" Content-Encoding is unwrapped; any other value is read as
                // plain text.
                if ("gzip".equals(urlConnection.getContentEncoding())) {
                    inputStreamReader = new InputStreamReader(new GZIPInputStream(urlConnection.getInputStream()));
                } else {
                    inputStreamReader = new InputStreamReader(urlConnection.getInputStream());
                }
                reader = new BufferedReader(inputStreamReader);
                StringBuilder resultBuffer = new StringBuilder();
                String tempLine;
                // readLine drops line terminators, so a multi-line reply is joined into one
                // string, which is harmless for JSON.
                while ((tempLine = reader.readLine()) != null) {
                    resultBuffer.append(tempLine);
                }

                String dataStr = resultBuffer.toString();
                Log.d(TAG, "返回的data内容： " + dataStr);

                json = new JSONObject(dataStr);
                // A reply without a "code" field makes getInt throw, which is reported through the
                // JSONException branch below.
                int errorCode = json.getInt("code");

                if (errorCode == 0) {
                    data = json.getJSONObject("data");
                    listener.onSuccess(data);
                } else {
                    // For code -10004 the subcode becomes the reported number, for example
                    // {"code":-10004,"subcode":3} gives onError(SERVER_ERROR, 3, ...). Any other
                    // non-zero code is reported as-is. A missing subcode makes getInt throw into
                    // the JSON catch.
                    if (json.optInt("code") == -10004) {

                        listener.onError(INagaListener.ErrorType.SERVER_ERROR.getType(), json.getInt("subcode"),
                                "服务器返回出错，code = " + json.optInt("code") + " subcode= " + json.optInt("subcode"));
                    } else {
                        listener.onError(INagaListener.ErrorType.SERVER_ERROR.getType(), json.getInt("code"),
                                "服务器返回出错，code = " + json.optInt("code") + " subcode= " + json.optInt("subcode"));
                    }

                }
                inputStreamReader.close();
            } else {
                // A non-200 status is reported with the status code as the number and the header
                // values as the message.
                listener.onError(INagaListener.ErrorType.HTTP_ERROR.getType(), httpCode,
                        getHeaderFields(urlConnection));
                Log.e(TAG, "请求出错 返回responseCode为 = " + httpCode);
            }
        } catch (IOException e) {
            // If the URL could not be opened, urlConnection is still null and the header text is
            // empty.
            listener.onError(INagaListener.ErrorType.SDK_ERROR.getType(),
                    INagaListener.SdkError.CHECK_VERSION_IOEXCEPTION.getType(), Log.getStackTraceString(e)
                            + " ,headFields: " + getHeaderFields(urlConnection));
            Log.e(TAG, "check Exception e = " + Log.getStackTraceString(e));

        } catch (JSONException e) {
            listener.onError(INagaListener.ErrorType.SDK_ERROR.getType(),
                    INagaListener.SdkError.CHECK_VERSION_JSONEXCEPTION.getType(), Log.getStackTraceString(e)
                            + " ,headFields: " + getHeaderFields(urlConnection));
            Log.e(TAG, "check Exception e = " + Log.getStackTraceString(e));

        } finally {

            // Disconnecting in finally releases the connection on the success path, on the error
            // paths and on the exception paths.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    private static String generateUrl(JSONObject params, String url) {
        StringBuilder builder = new StringBuilder(url);
        // Nothing is inserted before check_token, so the caller's url must already end with a
        // query separator such as ? or &.
        builder.append("check_token=").append(MD5.getMD5String(params.toString()));
        String fullUrl = builder.toString();
        Log.d(TAG, "checkurl= " + fullUrl);
        return fullUrl;
    }

    private static String getHeaderFields(URLConnection urlConnection) {
        if (urlConnection == null) {
            return "";
        }

        // Only the header values are kept, each list printed with its toString and followed by a
        // space, for example "[gzip] [application/json] ".
        Map<?, ?> keyValues = urlConnection.getHeaderFields();
        Log.d(TAG, "getHeaderFields结束");

        StringBuilder stringBuilder = new StringBuilder();
        if (keyValues != null) {
            for (Map.Entry<?, ?> pairs : keyValues.entrySet()) {
                if (pairs != null) {
                    stringBuilder.append(pairs.getValue() + " ");
                }
            }
        }

        return stringBuilder.toString();
    }
}
