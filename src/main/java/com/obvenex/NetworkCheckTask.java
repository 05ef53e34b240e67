/*
 * Checks reachability on its own thread with a HEAD request and 5 s connect and read timeouts. A
 * 2xx or 3xx answer posts code 4, which starts the download. Any other answer or an IOException
 * re-posts code 3 after a delay, and the handler runs a new check when it arrives.
 */
package com.obvenex;

import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public final class NetworkCheckTask implements Runnable {
    public final DownloadMessageHandler handler;
    public NetworkCheckTask(DownloadMessageHandler handler) {
        this.handler = handler;
    }
    @Override
    public void run() {
            try {
                // When modelUrl contains the literal tested here, that site's root page is probed
                // instead of the archive URL.
                URL url = new URL(ModelLoader.modelUrl.contains("gitcode") ? "https://gitcode.com" : ModelLoader.modelUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("HEAD");
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                int responseCode = connection.getResponseCode();
                // Redirect answers count as reachable; for example 302 posts code 4 and 404
                // schedules a retry.
                if(200 <= responseCode && responseCode< 400)
                {
                    handler.sendEmptyMessage(4);
                    Log.d(NetworkCheckTask.class.getName(), " check network success");
                }
                else
                {
                    // An error answer is checked again later, as an unreachable network is.
                    handler.sendEmptyMessageDelayed(3,60000*5);
                }
            } catch (IOException e) {
                e.printStackTrace();
                Log.d(NetworkCheckTask.class.getName(), " check network fail");
                // 60000*5 = 300000 ms, a five-minute wait before the next probe.
                handler.sendEmptyMessageDelayed(3,60000*5);
            }
    }
}
