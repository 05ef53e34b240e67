/*
 * Probes whether the punctuation model host answers and reports to the punctuation handler. It
 * sends message 8 on success, or message 7 again five minutes later on any failure, so the check
 * repeats until the host is reachable.
 */
package app.asr.download;

import android.util.Log;

import com.xt.asr.sdk.service.DownloadPunctuationService;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public final class PunctuationNetworkCheck implements Runnable {
    public final PunctuationMessageHandler handler;

    public PunctuationNetworkCheck(PunctuationMessageHandler handler) {
        this.handler = handler;
    }

    @Override
    public final void run() {
        try {
            // When the download URL names that host, the site's root is probed rather than the
            // file URL.
            URL url = DownloadPunctuationService.downloadUrl.contains("gitcode") ?
                    new URL("https://gitcode.com") :
                    new URL(DownloadPunctuationService.downloadUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // A HEAD request fetches no body, and both timeouts are 5000 ms, so a silent host ends
            // in an IOException rather than blocking this thread.
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            int responseCode = connection.getResponseCode();
            // 2xx and 3xx count as reachable, so a 302 sends 8 while a 404 schedules a new check.
            // A malformed URL throws MalformedURLException, an IOException, and also retries.
            if (responseCode >= 200 && responseCode < 400) {
                this.handler.sendEmptyMessage(8);
                Log.d("TAG-XtScannerLog-" + PunctuationNetworkCheck.class.getName(), " check network success");
            } else {
                // An error answer is checked again later, as an unreachable network is.
                this.handler.sendEmptyMessageDelayed(7, 300000L);
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("TAG-XtScannerLog-" + PunctuationNetworkCheck.class.getName(), " check network fail");
            // Retry the check after five minutes
            this.handler.sendEmptyMessageDelayed(7, 300000L);
        }
    }
}
