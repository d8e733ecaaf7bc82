/*
 * Single shared instance that forwards IPC events, with their context, package name, event code
 * and property map, to PipeSender's instance.
 */
package com.tencent.helper.pipe;

import android.content.Context;

import java.util.Map;

/**
 * 代理{@link PipeSender}
 */
public class PipeSenderProxy {
    /**
     * Created when the class loads, so getProxy never returns null.
     */
    private static PipeSenderProxy sProxy = new PipeSenderProxy();

    private PipeSenderProxy() {}

    public static PipeSenderProxy getProxy() {
        return sProxy;
    }

    /**
     * 发送IPC事件
     * @param context
     * @param packageName
     * @param event
     * @param props
     */
    public void sendIPCEvent(final Context context, String packageName, int event, Map props) {
        PipeSender.getInstance().sendIPCEvent(context, packageName, event, props);
    }
}
