/*
 * Robolectric tests for two host-side entry points of the sandbox. A provider call must hand back
 * the plugin manager binder, and PluginLauncher.sendIPCEvent must deliver one event to a plugin's
 * pipe service and then unbind. Both tests start from the Application that AppStart.await returns.
 * The second test supplies its own pipe binder through the shadow application, so no plugin has to
 * be installed, and it runs the main looper before asserting.
 */
package com.tencent.sandbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.example.TestPlugin.base.AppStart;
import com.tencent.helper.compat.ContentProviderCompat;
import com.tencent.pipe.IPipeInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PluginLauncherTest {
    private static final String DEMO = "com.example.plugin.demo";

    @Test
    public void providerHandsBackThePluginManagerBinder() throws Exception {
        Application app = AppStart.await();

        Bundle bundle = ContentProviderCompat.call(app, Uri.parse("content://com.tencent.testplugin.sandbox.launcher"),
                "getPluginManager", null, null);

        // assertSame checks identity, so the bundle must carry the very object
        // PluginManagerService hands out, not an equal one.
        assertSame(PluginManagerService.getPluginPackageManager(app), bundle.getBinder("_binder_"));
    }

    @Test
    public void ipcEventReachesThePluginsPipe() throws Exception {
        Application app = AppStart.await();
        final List<Object> received = new ArrayList<>();
        IPipeInterface.Stub pipe = new IPipeInterface.Stub() {
            @Override
            public Map sendEvent(int event, Map params) {
                received.add(event);
                received.add(params);
                return null;
            }
        };
        // From here, a bindService whose intent has this action and package connects to the fake
        // pipe instead of failing.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.tencent.pipe.IPipeInterface").setPackage(DEMO),
                new ComponentName(DEMO, DEMO + ".PipeService"), pipe);
        HashMap<String, String> map = new HashMap<>();
        map.put(IPipeInterface.KEY_OPEN_ID, "42");

        PluginLauncher.sendIPCEvent(app, DEMO, IPipeInterface.EVENT_PAY_CALLBACK, map);
        // Robolectric delivers the service connection on the main looper, so without idling,
        // received would still be empty at the asserts.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.<Object>asList(IPipeInterface.EVENT_PAY_CALLBACK, map), received);
        // Exactly one unbound connection shows that the pipe was released after the single event
        // was sent.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }
}
