/*
 * Robolectric tests of SandboxDebugActivity's plugin list, using test APKs built into target. Each
 * test awaits the app start, then places APKs on external storage or installs them through
 * PluginManagerProxy. It opens the activity, idles the main looper until the list shows the
 * expected rows, and then drives a row's buttons. tearDown deletes every engine-installed package
 * and clears the ClassLoaderUtils load callback, so state held by the shared proxy does not carry
 * into the next test.
 */
package com.example.TestPlugin.version2;

import static com.example.TestPlugin.base.AppStart.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.Button;

import com.example.TestPlugin.base.AppStart;
import com.tencent.sandbox.PluginLauncher;
import com.tencent.sandbox.stub.PluginManagerProxy;
import com.tencent.sandbox.util.ClassLoaderUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SandboxDebugActivityTest {
    private static final String DEMO = "com.example.plugin.demo";
    private static final String OTHER = "com.example.plugin.other";

    private Application app;
    private SandboxDebugActivity activity;

    @Before
    public void setUp() throws Exception {
        app = AppStart.await();
    }

    @After
    public void tearDown() {
        // Removes every package the proxy reports as installed, because the same proxy from
        // getProxy() serves every test.
        for (PackageInfo info : PluginManagerProxy.getProxy().getInstalledPackages(0)) {
            PluginManagerProxy.getProxy().deletePackage(info.packageName, 0);
        }
        ClassLoaderUtils.setLoadCallback(null);
    }

    /**
     * Copies a built APK from target to a relative path under external storage, creating parent
     * folders; the copy fails if the destination already exists.
     */
    private static void placeApk(String apk, String path) throws Exception {
        File to = new File(Environment.getExternalStorageDirectory(), path);
        to.getParentFile().mkdirs();
        Files.copy(new File("target", apk).toPath(), to.toPath());
    }

    /**
     * Installs directly through the engine, bypassing the screen, and returns the engine's result
     * code, which the first test expects to be 1.
     */
    private static int engineInstall(String apk) {
        return PluginManagerProxy.getProxy().installPackage(new File("target", apk).getAbsolutePath(), 0);
    }

    private void open(Callable<Boolean> loaded) throws Exception {
        activity = Robolectric.buildActivity(SandboxDebugActivity.class).setup().get();
        idleUntil(loaded);
    }

    /**
     * Linear search of mApkItems for the first row with this package name, giving null when there
     * is none; if rows are duplicated, the first one wins.
     */
    private ApkItem row(String packageName) {
        for (int i = 0; i < activity.mApkItems.size(); i++) {
            ApkItem item = activity.mApkItems.get(i);
            if (packageName.equals(item.packageName)) {
                return item;
            }
        }
        return null;
    }

    private boolean installed(String packageName) {
        ApkItem item = row(packageName);
        return item != null && item.isInstalled;
    }

    /** The row's buttons: 安装, 卸载, 打开. */
    private Button button(String packageName, int index) {
        ViewGroup view = (ViewGroup) activity.adapter.getView(row(packageName));
        // Child 0 of the row view is not a button, so button index i sits at child i + 1.
        return (Button) view.getChildAt(index + 1);
    }

    @Test
    public void listsEngineInstalledPluginsThenApksOnExternalStorage() throws Exception {
        assertEquals(1, engineInstall("plugin-other.apk"));
        placeApk("plugin-demo.apk", "demo.apk");
        placeApk("plugin-demo.apk", "tencent/tassistant/apk/demo.apk");
        placeApk("plugin-other.apk", "tencent/tassistant/apk/other.apk");
        Files.write(new File(Environment.getExternalStorageDirectory(), "notes.txt").toPath(), new byte[]{1});
        // an APK that did not finish downloading is left out of the list
        Files.write(new File(Environment.getExternalStorageDirectory(), "partial.apk").toPath(), new byte[]{'P', 'K', 3, 4});

        // Three rows are expected: the installed other plugin, plus demo from demo.apk and from
        // the nested apk folder. other.apk adds no second row because its package is already
        // installed, and the text file and the partial APK are skipped.
        open(() -> activity.adapter.getCount() == 3);

        // Installed plugins come before the files found on storage.
        assertEquals(OTHER, activity.adapter.getItem(0).packageName);
        assertTrue(activity.adapter.getItem(0).isInstalled);
        for (int i = 1; i < 3; i++) {
            assertEquals(DEMO, activity.adapter.getItem(i).packageName);
            assertEquals("Demo Plugin", activity.adapter.getItem(i).name);
            assertFalse(activity.adapter.getItem(i).isInstalled);
        }
    }

    @Test
    public void installTurnsTheRowInstalled() throws Exception {
        placeApk("plugin-demo.apk", "demo.apk");
        open(() -> row(DEMO) != null);
        assertFalse(button(DEMO, 1).isClickable());

        // Clicking install and idling until the row is marked installed; afterwards install is
        // disabled and uninstall and open are enabled.
        button(DEMO, 0).performClick();
        idleUntil(() -> installed(DEMO));

        assertTrue(PluginManagerProxy.getProxy().isPluginPackage(DEMO));
        assertFalse(button(DEMO, 0).isClickable());
        assertTrue(button(DEMO, 1).isClickable());
        assertTrue(button(DEMO, 2).isClickable());
    }

    @Test
    public void uninstallRefreshesTheList() throws Exception {
        engineInstall("plugin-demo.apk");
        placeApk("plugin-demo.apk", "demo.apk");
        open(() -> installed(DEMO));

        button(DEMO, 1).performClick();
        // After uninstall the row stays but is no longer installed, because demo.apk is still on
        // storage; the count of one shows that no duplicate row appears.
        idleUntil(() -> row(DEMO) != null && !row(DEMO).isInstalled);

        assertFalse(PluginManagerProxy.getProxy().isPluginPackage(DEMO));
        assertEquals(1, activity.adapter.getCount());
    }

    @Test
    public void openStartsThePluginThroughTheLauncherProvider() throws Exception {
        engineInstall("plugin-demo.apk");
        ComponentName main = new ComponentName(DEMO, DEMO + ".MainActivity");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registers a launcher activity for the plugin package in the shadow package manager, so
        // the open button has something to start.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        open(() -> installed(DEMO));

        button(DEMO, 2).performClick();

        // The toast carries the provider's result code and message, and the started intent names
        // the plugin's main activity.
        assertEquals("ret == 500\nmsg == 启动成功", ShadowToast.getTextOfLatestToast());
        assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());

        // Direct PluginLauncher calls: a package without a launcher activity gets 503, and a uri
        // that nothing handles gets 501.
        Bundle notLaunchable = PluginLauncher.startActivity(app, OTHER);
        assertEquals(503, notLaunchable.getInt("result_code"));
        Bundle unhandled = PluginLauncher.startActivity(app, DEMO, "msdk://nothing/handles/this");
        assertEquals(501, unhandled.getInt("result_code"));
    }

    @Test
    public void screenOpenedBeforeLoadingLoadsTheEngineThenTheList() throws Exception {
        // Resets ClassLoaderUtils' private static state by reflection, so the activity opens
        // before the engine is loaded and must load it before listing.
        Field state = ClassLoaderUtils.class.getDeclaredField("state");
        state.setAccessible(true);
        state.setInt(null, ClassLoaderUtils.UN_INIT);
        placeApk("plugin-demo.apk", "demo.apk");

        open(() -> row(DEMO) != null);

        assertEquals(ClassLoaderUtils.READY, ClassLoaderUtils.getState());
    }
}
