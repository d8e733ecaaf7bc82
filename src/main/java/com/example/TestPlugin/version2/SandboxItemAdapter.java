/*
 * Renders the shared ApkItem list as rows, each with a label and install, uninstall and open
 * buttons, and turns taps into plugin manager calls. The list is set once through setApkItems and
 * read directly by getCount, getItem and getView, so it must be set before the ListView first asks
 * for rows. Install blocks on a new thread between a waiting dialog shown and then dismissed on
 * the UI thread. Uninstall and open run on the UI thread, and open also registers one
 * process-death callback.
 */
package com.example.TestPlugin.version2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.sandbox.PluginLauncher;
import com.tencent.sandbox.stub.PluginManagerProxy;
import com.tencent.sandboxbase.IPluginCallback;

import java.util.ArrayList;

public class SandboxItemAdapter extends ArrayAdapter<ApkItem> {
    /**
     * Not owned here: the activity changes this list and calls notifyDataSetChanged. It is null
     * until setApkItems runs, and getCount would fail before that.
     */
    private ArrayList<ApkItem> mApkItems;

    private Context mContext;
    private final String TAG = "SandboxItemAdapter";
    private ProgressDialog waitingDialog;
    /**
     * Created on the first open and then kept, so the sandbox receives it only once per adapter.
     */
    private IPluginCallback mProcessDiedCallback;

    public SandboxItemAdapter(@NonNull Context context, int resource) {
        super(context, resource);
        mContext = context;
        waitingDialog = new ProgressDialog(mContext);
    }


    @Override
    public int getCount() {
        return mApkItems.size();
    }

    @Override
    public ApkItem getItem(int position) {
        return mApkItems.get(position);
    }

    /**
     * convertView is ignored, and a new row is built on every call.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        return getView(mApkItems.get(position));
    }

    public View getView(final ApkItem item) {
        LinearLayout linearLayout = new LinearLayout(mContext);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView textView = new TextView(mContext);
        // Width 0 with weight 1 lets the label take all the space left after the three fixed-width
        // buttons.
        textView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        textView.setText(item.name);
        linearLayout.addView(textView);

        Button installButton = new Button(mContext);
        installButton.setText("安装");
        setButtonStyle(installButton);
        installButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(mContext, "安装:" + item.name, Toast.LENGTH_SHORT).show();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        long startParse = System.currentTimeMillis();
                        Log.d(TAG, "start install: " + item.name + "/" + item.filePath + "/" + item.flag);
                        // The dialog calls are posted to the UI thread, and both posts come from
                        // this thread in order, so dismiss is queued after show.
                        showWaitingDialog();
                        // A blocking call, which is why the click handler moves it to a new
                        // thread; its return code is only logged.
                        int ret = PluginManagerProxy.getProxy().installPackage(item.filePath, item.flag);
                        dismissDialog();
                        long end = System.currentTimeMillis();
                        Log.d(TAG, "start install: " + ret + "/time: " + (end - startParse));
                    }
                }).start();
            }
        });
        linearLayout.addView(installButton);

        Button uninstallButton = new Button(mContext);
        uninstallButton.setText("卸载");
        setButtonStyle(uninstallButton);
        uninstallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(mContext, "卸载:" + item.packageName, Toast.LENGTH_SHORT).show();
                Log.d(TAG, "start un install" + item.packageName);
                // Runs on the UI thread, and the list itself is not changed here.
                PluginManagerProxy.getProxy().deletePackage(item.packageName, 0);
            }
        });
        linearLayout.addView(uninstallButton);

        Button openButton = new Button(mContext);
        openButton.setText("打开");
        setButtonStyle(openButton);
        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "start open");
                Toast.makeText(mContext, "打开:" + item.packageName, Toast.LENGTH_SHORT).show();
                // The outcome comes back as a Bundle, read through the result_code and
                // result_message keys.
                Bundle bundle = PluginLauncher.startActivity(mContext, item.packageName);
                int res = bundle.getInt("result_code");
                String msg = bundle.getString("result_message");
                Toast.makeText(mContext, "ret == " + res + "\nmsg == " + msg, Toast.LENGTH_LONG).show();

                //监听进程死亡, one callback for this adapter however often open is tapped
                if (mProcessDiedCallback == null) {
                    mProcessDiedCallback = new IPluginCallback() {
                        @Override
                        public void onProcessDied(int uid, int pid, @NonNull String packageName) {
                            Log.i(TAG, "收到进程死亡回调，packageName == " + packageName + "/");
                        }
                    };
                    PluginManagerProxy.getProxy().registerSandboxCallback(mProcessDiedCallback);
                }


            }
        });
        linearLayout.addView(openButton);

        // setOnClickListener makes a button clickable again, so the unavailable actions are disabled here
        if (item.isInstalled) {
            // Installed rows allow only uninstall and open; the others allow only install.
            installButton.setClickable(false);

            uninstallButton.setClickable(true);
            uninstallButton.setBackgroundColor(Color.GREEN);

            openButton.setClickable(true);
            openButton.setBackgroundColor(Color.GREEN);
        } else {
            uninstallButton.setClickable(false);
            openButton.setClickable(false);

            installButton.setClickable(true);
            installButton.setBackgroundColor(Color.GREEN);
        }

        return linearLayout;
    }

    /**
     * Every button starts unclickable and red, and getView then enables the actions that apply and
     * turns them green. Width is 150 px with a 20 px right margin. Vertical padding is 20 + 20 / 2
     * = 30 px, against 20 px horizontally.
     */
    private void setButtonStyle(Button button) {
        button.setClickable(false);
        button.setBackgroundColor(Color.RED);
        int padding = 20;
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(150, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.rightMargin = padding;
        button.setLayoutParams(layoutParams);
        button.setPadding(padding, padding + padding / 2, padding, padding + padding / 2);
    }

    public void setApkItems(ArrayList<ApkItem> apkItems) {
        mApkItems = apkItems;
    }

    private void showWaitingDialog() {
        // Only an Activity context can post to its UI thread; with any other context, no dialog is
        // shown.
        if(mContext instanceof Activity) {
            ((Activity)mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    waitingDialog.setTitle("安装插件");
                    waitingDialog.setMessage("给老子等着，不想等就优化安装速度...");
                    waitingDialog.setIndeterminate(true);
                    waitingDialog.setCancelable(false);
                    waitingDialog.show();
                }
            });
        }
    }

    private void dismissDialog() {
        // Same Activity check as showWaitingDialog, so a dialog that was never shown is never
        // dismissed either.
        if(mContext instanceof Activity) {
            ((Activity)mContext).runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    if(waitingDialog != null) {
                        waitingDialog.dismiss();
                    }
                }
            });
        }
    }
}
