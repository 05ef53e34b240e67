/*
 * Forwards Wi-Fi reconnects to the TTS SDK's DownloadForegroundService. The broadcast's
 * NetworkInfo extra is checked, and a message is sent only for a connected state while
 * messageHandler is set.
 */
package com.obvenex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.xt.ddttssdk.service.DownloadForegroundService;

/**
 * Sends message 2 to the download service's handler when the Wi-Fi network is connected again.
 */
public final class WifiStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        // A missing extra, a disconnect, or a null messageHandler each turn the broadcast into a
        // no-op.
        if (info != null && info.isConnected() && DownloadForegroundService.messageHandler != null) {
            DownloadForegroundService.messageHandler.sendEmptyMessage(2);
        }
    }
}
