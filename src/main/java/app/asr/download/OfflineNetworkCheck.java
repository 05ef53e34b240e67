/*
 * Probes whether the model download host answers and reports to the offline download handler. It
 * sends message 108 on success, or message 107 again five minutes later on any failure, so the
 * check repeats until the host is reachable.
 */
package app.asr.download;

import android.util.Log;

import com.xt.asr.sdk.service.DownloadOffLineService;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public final class OfflineNetworkCheck implements Runnable {
    public final DownloadOffLineHandler handler;

    public OfflineNetworkCheck(DownloadOffLineHandler handler) {
        this.handler = handler;
    }

    @Override
    public final void run() {
        try {
            // When the download URL names that host, the site's root is probed rather than the
            // file URL.
            URL url = DownloadOffLineService.downloadUrl.contains("gitcode") ?
                    new URL("https://gitcode.com") :
                    new URL(DownloadOffLineService.downloadUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // A HEAD request fetches no body, and both timeouts are 5000 ms, so a silent host ends
            // in an IOException rather than blocking this thread.
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            int responseCode = connection.getResponseCode();
            // 2xx and 3xx count as reachable: a 302 sends 108, while a 404 schedules a new check.
            if (responseCode >= 200 && responseCode < 400) {
                this.handler.sendEmptyMessage(108);
                Log.d("TAG-XtScannerLog-" + OfflineNetworkCheck.class.getName(), " check network success");
            } else {
                // An error answer is checked again later, as an unreachable network is.
                this.handler.sendEmptyMessageDelayed(107, 300000L);
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("TAG-XtScannerLog-" + OfflineNetworkCheck.class.getName(), " check network fail");
            // Retry the check after five minutes
            this.handler.sendEmptyMessageDelayed(107, 300000L);
        }
    }
}
