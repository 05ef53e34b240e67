/*
 * Pings a fixed host with a HEAD request and 5-second timeouts before a single archive part is
 * fetched again. If the status is 2xx or 3xx, it posts message 5 with the part index to
 * DownloadForegroundService's handler. On any other status or on an IOException it only logs, and
 * nothing is rescheduled from here.
 */
package app.asr.download;

import android.os.Message;
import android.util.Log;

import com.xt.asr.sdk.service.DownloadForegroundService;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public final class RedownloadCheckTask implements Runnable {
    public final int partIndex;

    public RedownloadCheckTask(int partIndex) {
        this.partIndex = partIndex;
    }

    @Override
    public void run() {
        try {
            // 指定要 ping 的 URL 地址
            URL url = new URL("https://gitee.com");

            // 打开连接
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // 设置请求方法
            connection.setRequestMethod("HEAD");
            // 设置连接超时时间
            connection.setConnectTimeout(5000);
            // 设置读取超时时间
            connection.setReadTimeout(5000);
            // 获取响应码
            int responseCode = connection.getResponseCode();

            // 如果响应码在 200 到 399 之间，表示网络正常
            if (responseCode >= 200 && responseCode < 400) {
                Log.d("TAG-XtScannerLog-" + getClass().getName(), " re-download check network success");
                Message message = new Message();
                message.what = 5;
                message.arg1 = partIndex;
                // arg1 carries the 1-based part index, so the handler knows which part to download
                // again.
                DownloadForegroundService.messageHandler.sendMessage(message);
            }

        } catch (IOException e) {
            // 处理异常
            e.printStackTrace();
            Log.d("TAG-XtScannerLog-" + getClass().getName(), "re-download check network fail");
        }
    }
}
