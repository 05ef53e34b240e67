/*
 * Downloads the streaming model as a single zip into app storage, extracts it into the "sherpa"
 * folder and initializes the online recognizer. Progress is published through
 * DownloadForegroundService's static downloadStage and statusText fields and through its shared
 * messageHandler. Any failure in the transfer or in the extraction posts message 3 and stops. On
 * success, stage 4 and message 6 are reported.
 */
package app.asr.download;

import android.util.Log;

import com.xt.asr.sdk.R;
import com.xt.asr.sdk.service.DownloadForegroundService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import com.obvenex.ZipExtractor;
import app.recognizer.Logger;
import app.recognizer.OnlineRecognizerHolder;

public final class ModelDownloadTask implements Runnable {
    public final DownloadForegroundService service;
    public final String url;

    public ModelDownloadTask(DownloadForegroundService service, String url) {
        this.service = service;
        this.url = url;
    }

    @Override
    public void run() {
        // Stage 1 is set before any network work, and message 1 is queued 2 seconds later on the
        // shared handler.
        DownloadForegroundService.downloadStage = 1;
        DownloadForegroundService.messageHandler.sendEmptyMessageDelayed(1, 1000 * 2);

        HttpURLConnection connection = null;
        InputStream input = null;
        FileOutputStream output = null;

        Logger.log(service.getClass(), "TAG-XtScannerLog-", "downloadFile--:sherpa-onnx-streaming-zipformer-bilingual-zh-en-2023-02-20.zip start!" + url);
        try {
            URL urlObj = new URL(url);
            connection = (HttpURLConnection) urlObj.openConnection();
            // Redirects are turned off here so that the code itself can read the Location header.
            // Only one hop is handled, because the replacement connection keeps the default
            // redirect setting.
            connection.setInstanceFollowRedirects(false);
            // 连接到资源
            connection.connect();

            // 检查是否是重定向响应
            int responseCode = connection.getResponseCode();
            // The codes checked are 302, 301, 303, 307 and 308.
            if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_MOVED_PERM
                    || responseCode == HttpURLConnection.HTTP_SEE_OTHER || responseCode == 307 || responseCode == 308) {
                // 获取重定向的 URL
                String newUrl = connection.getHeaderField("Location");
                connection.disconnect();
                // 使用新的 URL 重新连接
                urlObj = new URL(newUrl);
                connection = (HttpURLConnection) urlObj.openConnection();
            }
            // The archive path is stored on the service so that other code can reach the same
            // file.
            service.singleZipFile = new File(service.getFilesDir(), "sherpa-onnx-streaming-zipformer-bilingual-zh-en-2023-02-20.zip");

            // 获取输入流
            input = connection.getInputStream();
            // 创建输出文件
            output = new FileOutputStream(service.singleZipFile);

            // Data is copied in 64 KB chunks until read returns -1 at end of stream.
            byte[] data = new byte[1024 * 64]; // 缓冲区大小
            int count;
            while ((count = input.read(data)) != -1) {
                // 写入到输出文件
                output.write(data, 0, count);
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Removing any queued 3 before sending one leaves at most one failure message pending.
            // The finally block still closes both streams before the return takes effect.
            DownloadForegroundService.messageHandler.removeMessages(3);
            DownloadForegroundService.messageHandler.sendEmptyMessage(3);
            return;
        } finally {
            try {
                if (output != null) {
                    output.close();
                }
                if (input != null) {
                    input.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        DownloadForegroundService.downloadStage = 2;
        DownloadForegroundService.statusText = service.getResources().getString(R.string.asr_xt_downloading_status_2);
        // Stage 3 and its status text stand while the archive is extracted; the stage 2 values set
        // just before are replaced at once.
        DownloadForegroundService.downloadStage = 3;
        DownloadForegroundService.statusText = service.getResources().getString(R.string.asr_xt_downloading_status_3);
        File outputDir = new File(service.getFilesDir(), "sherpa");
        if (!outputDir.exists()) {
            outputDir.mkdirs();
        }
        // 解压模型文件并初始化识别器
        try {
            // The archive is reopened by path rather than through singleZipFile, and both name the
            // same file.
            ZipExtractor.extractZip(
                    new File(service.getFilesDir(), "sherpa-onnx-streaming-zipformer-bilingual-zh-en-2023-02-20.zip"),
                    outputDir
            );
            Log.d("TAG-XtScannerLog-" + getClass().getName(), "downloadFile-- outputDir:" + outputDir.getAbsolutePath());
            OnlineRecognizerHolder.init(service.getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
            // A broken archive is fetched again, as a failed download is.
            DownloadForegroundService.messageHandler.removeMessages(3);
            DownloadForegroundService.messageHandler.sendEmptyMessage(3);
            return;
        }
        // Stage 4 and the cleared downloading flag mark completion before message 6 is sent.
        DownloadForegroundService.downloadStage = 4;
        DownloadForegroundService.downloading = false;
        DownloadForegroundService.messageHandler.sendEmptyMessage(6);
    }
}
