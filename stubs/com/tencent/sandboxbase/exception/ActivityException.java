/*
 * Stand-in for the sandbox engine's error when it cannot start a plugin activity.
 */
package com.tencent.sandboxbase.exception;

public class ActivityException extends RuntimeException {
    private final int mErrorCode;
    private final String mErrorMsg;

    public ActivityException(int errorCode, String errorMsg) {
        super(errorMsg);
        mErrorCode = errorCode;
        mErrorMsg = errorMsg;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMsg() {
        return mErrorMsg;
    }
}
