/*
 * Robolectric tests of SandboxApplication's start in two process roles: the main process, awaited
 * through AppStart, and another process simulated by faking the running process name and calling
 * attachBaseContext and onCreate by hand. Both check that the class loader state reaches READY,
 * that the provider authorities are set, and that PluginManagerProxy is connected with the
 * expected host context.
 */
package com.example.TestPlugin.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Process;

import com.tencent.naga.CommonParams;
import com.tencent.naga.report.BeaconManager;
import com.tencent.sandbox.stub.PluginManagerProxy;
import com.tencent.sandbox.util.ClassLoaderUtils;
import com.tencent.sandboxbase.DynamicHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SandboxApplicationTest {

    @Test
    public void mainProcessStartInitsUpdatesLoadsEngineAndConnects() throws Exception {
        SandboxApplication app = AppStart.await();

        assertEquals(ClassLoaderUtils.READY, ClassLoaderUtils.getState());
        assertEquals("com.tencent.testplugin.sandbox_stub", DynamicHelper.AUTHORITY_NAME);
        assertEquals("com.tencent.testplugin.fileprovider", DynamicHelper.FILE_PROVIDER_AUTHORITY_NAME);
        assertSame(app.getBaseContext(), PluginManagerProxy.getProxy().getHostContext());
        assertEquals(true, PluginManagerProxy.getProxy().isConnected());
        assertEquals("1.0", CommonParams.appVersionName);
        assertEquals(1L, CommonParams.appVersionCode);
        assertNotNull(BeaconManager.getInstance().getBeaconListener());
    }

    @Test
    public void otherProcessLoadsDexAndConnectsDuringOnCreate() throws Exception {
        SandboxApplication app = AppStart.await();
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // Lists the current pid under a name with a colon suffix, so the app sees itself as
        // running outside the main process.
        shadowOf(am).setProcesses(Collections.singletonList(
                new ActivityManager.RunningAppProcessInfo("com.tencent.testplugin:sandbox", Process.myPid(), null)));
        // Cleared so the assertion below proves that the second start sets the authority again
        // instead of keeping the value from the first.
        DynamicHelper.AUTHORITY_NAME = null;
        // A fresh wrapper gives the assertSame a context that differs from the first app's base
        // context.
        Context base = new ContextWrapper(app.getBaseContext());

        SandboxApplication other = new SandboxApplication();
        other.attachBaseContext(base);
        other.onCreate();

        assertEquals(ClassLoaderUtils.READY, ClassLoaderUtils.getState());
        assertEquals("com.tencent.testplugin.sandbox_stub", DynamicHelper.AUTHORITY_NAME);
        assertSame(base, PluginManagerProxy.getProxy().getHostContext());
        assertEquals(true, PluginManagerProxy.getProxy().isConnected());
    }
}
