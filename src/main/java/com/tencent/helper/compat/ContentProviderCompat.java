/*
 * Forwards a provider call straight to the context's ContentResolver, passing uri, method, arg and
 * extras unchanged and returning its Bundle.
 */
package com.tencent.helper.compat;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

/**
 * 通过ContentResolver调用ContentProvider的call方法
 */
public class ContentProviderCompat {

    public static Bundle call(Context context, Uri uri, String method, String arg, Bundle extras) {
        return context.getContentResolver().call(uri, method, arg, extras);
    }
}
