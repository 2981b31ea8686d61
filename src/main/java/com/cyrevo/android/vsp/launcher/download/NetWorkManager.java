/*
 * Keeps the device's network kind in networkType for other code to read. init reads it once from
 * ConnectivityManager, then re-reads it through a receiver on the given context each time a
 * connectivity broadcast arrives.
 */
package com.cyrevo.android.vsp.launcher.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态: networkType is 0 with no network, 3 on a mobile network and 1 on any other.
 */
public final class NetWorkManager {
    private static NetWorkManager instance = new NetWorkManager();
    public int networkType;

    private NetWorkManager() {
    }

    public static NetWorkManager getInstance() {
        return instance;
    }

    /**
     * Reads the current network and keeps networkType current on each connectivity change.
     */
    public final void init(Context context) {
        // Captured by the receiver below, so every later update asks this same manager.
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        update(cm);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                update(cm);
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private void update(ConnectivityManager cm) {
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network and one not yet connected both give 0; e.g. a connected Wi-Fi network
        // gives 1 and a connected mobile network 3.
        if (info == null || !info.isConnected()) {
            networkType = 0;
        } else {
            networkType = info.getType() == ConnectivityManager.TYPE_MOBILE ? 3 : 1;
        }
    }
}
