/*
 * Watches connectivity broadcasts and asks NagaSdk to retry once when the network returns after a
 * loss.
 */
package com.tencent.naga.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

import com.tencent.naga.NagaSdk;

public class NetBroadcastReceiver extends BroadcastReceiver {
	/**
	 * false means a disconnect was seen; e.g. losing the network sets it false, and the next
	 * connected broadcast calls retry and sets it true, so later connected broadcasts do nothing.
	 */
	private boolean update = true; //判断网络断开后重新连接

	@Override
	public void onReceive(Context context, Intent intent) {
        Log.i("NetBroadcastReceiver", "NetBroadcastReceiver changed");
		if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)){
			//判断是否断开后连接
			if(!update && NetUtils.isNetworkAvailable(context)){
				NagaSdk.getInstance().retry();
				update = true;
				Log.e("NetBroadcastReceiver", "网络发生变化: 有网络重连");
			}else{
				//检查网络是否断开
				if(!NetUtils.isNetworkAvailable(context)){
					update = false;
				}
			}
		}
	}

}
