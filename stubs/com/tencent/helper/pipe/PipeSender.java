/*
 * Stand-in for the sandbox engine's pipe sender: it binds the plugin's pipe service, hands it one
 * event and unbinds.
 */
package com.tencent.helper.pipe;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.tencent.pipe.IPipeInterface;

import java.util.Map;

public class PipeSender {
    private static final String TAG = "PipeSender";
    private static final PipeSender sInstance = new PipeSender();

    public static PipeSender getInstance() {
        return sInstance;
    }

    public void sendIPCEvent(final Context context, String packageName, final int event, final Map map) {
        Intent intent = new Intent(IPipeInterface.class.getName());
        intent.setPackage(packageName);
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                try {
                    IPipeInterface.Stub.asInterface(service).sendEvent(event, map);
                } catch (RemoteException e) {
                    Log.e(TAG, Log.getStackTraceString(e));
                }
                context.unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            Log.e(TAG, "no pipe service in " + packageName);
        }
    }
}
