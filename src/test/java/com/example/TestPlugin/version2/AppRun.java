/*
 * Tool run as a test: it copies the APKs from the folder named by the apks property onto external
 * storage and opens the launcher activity. It waits until the adapter holds at least as many rows
 * as readable APKs were copied, then prints each row as tab-separated label, package and install
 * state.
 */
package com.example.TestPlugin.version2;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.example.TestPlugin.base.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * Starts the app as a phone would and prints the screen's rows: the APK files of the folder in
 * -Dapks go on external storage, the launcher activity opens and its list loads.
 * Run: mvn -B test -Dtest=AppRun -Dapks=FOLDER
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    @Test
    public void run() throws Exception {
        Application app = AppStart.await();
        int apks = 0;
        // With no apks property the current directory is scanned; listFiles gives null for a
        // missing folder, which copies nothing and expects zero rows.
        File[] files = new File(System.getProperty("apks", ".")).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().toLowerCase().endsWith(".apk")) {
                    // Files.copy without options throws if a file of that name is already on
                    // external storage.
                    Files.copy(file.toPath(), new File(Environment.getExternalStorageDirectory(), file.getName()).toPath());
                    // only an APK that can be read gets a row
                    if (app.getPackageManager().getPackageArchiveInfo(file.getPath(), 0) != null) {
                        apks++;
                    }
                }
            }
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the manifest's launch intent, but the cast below requires it to be
        // SandboxDebugActivity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        final SandboxDebugActivity screen = (SandboxDebugActivity) Robolectric.buildActivity(launcher, launch).setup().get();
        final int expected = apks;
        AppStart.idleUntil(() -> screen.adapter.getCount() >= expected);

        System.out.println("label\tpackage\tstate");
        for (int i = 0; i < screen.adapter.getCount(); i++) {
            ApkItem item = screen.adapter.getItem(i);
            System.out.println(item.name + "\t" + item.packageName + "\t" + (item.isInstalled ? "installed" : "not installed"));
        }
    }
}
