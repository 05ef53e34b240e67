/*
 * Checks whether the model host can be reached by sending a HEAD request with 5-second connect and
 * read timeouts. On success it posts message 4 to the given handler. On an error status or an
 * IOException, it posts message 3 after 300000 ms, which is 5 minutes.
 */
package app.asr.download;

import android.text.TextUtils;
import android.util.Log;

import com.xt.asr.sdk.api.ASRSdk;
import com.xt.asr.sdk.service.DownloadForegroundService;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public final class NetworkCheckTask implements Runnable {

    public final ModelDownloadHandler handler;

    public NetworkCheckTask(ModelDownloadHandler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {

        try {
            // 指定要 ping 的 URL 地址
            String pingUrl;

            // The probe URL is chosen in a fixed order: the first of exactly 14 configured model
            // URLs, then a non-empty configured download URL, then the first built-in part URL.
            if (ASRSdk.modelUrls != null && ASRSdk.modelUrls.length == 14) {
                pingUrl = ASRSdk.modelUrls[0];
            } else if (!TextUtils.isEmpty(ASRSdk.downloadUrl)) {
                pingUrl = ASRSdk.downloadUrl;
            } else {
                pingUrl = DownloadForegroundService.downloadUrls[0];
            }

            URL url;
            // For any URL containing "gitcode", the probe goes to the site root rather than to the
            // file itself.
            if (pingUrl.contains("gitcode")) {
                url = new URL("https://gitcode.com");
            } else {
                url = new URL(pingUrl);
            }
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
                // Any 2xx or 3xx status counts as reachable; for example, a 302 still posts
                // message 4.
                handler.sendEmptyMessage(4);
                Log.d("TAG-XtScannerLog-" + getClass().getName(), " check network success");

            } else {
                // An error answer is checked again later, as an unreachable network is.
                handler.sendEmptyMessageDelayed(3, 300000L);
            }

        } catch (IOException e) {
            // 处理异常
            e.printStackTrace();
            Log.d("TAG-XtScannerLog-" + getClass().getName(), " check network fail");
            handler.sendEmptyMessageDelayed(3, 300000L);
        }
    }
}
