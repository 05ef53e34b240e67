/*
 * Downloads the punctuation model zip on a background thread, extracts it into the app's files
 * folder and loads the model. It reports through static state on the service: status is 1 while
 * downloading, 3 after the download, 4 when done, or back to 0 on failure. It starts the handler's
 * two-second progress poll (message 5). On success it stops that poll and sends message 10 to
 * leave foreground. On any failure it queues message 7, so a network check can start another
 * attempt.
 */
package app.asr.download;

import android.util.Log;

import com.xt.asr.sdk.service.DownloadPunctuationService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import com.obvenex.ZipExtractor;
import app.recognizer.Logger;
import app.recognizer.PunctuationModel;

public final class PunctuationModelDownloader implements Runnable {
    public final String downloadUrl;
    public final DownloadPunctuationService service;

    public PunctuationModelDownloader(final DownloadPunctuationService service, final String downloadUrl) {
        this.service = service;
        this.downloadUrl = downloadUrl;
    }

    @Override
    public final void run() {
        DownloadPunctuationService.status = 1;
        // The first poll runs two seconds in and then reschedules itself until removed.
        DownloadPunctuationService.handler.sendEmptyMessageDelayed(5, 2000L);
        Logger.log(service.getClass(), "TAG-XtScannerLog-", "downloadFile--:" + "sherpa-onnx-punct-ct-transformer-zh-en-vocab272727-2024-04-12.zip start!" + this.downloadUrl);
        File outFile = null;
        FileOutputStream fos = null;
        InputStream inputStream = null;

        try {
            URL url = new URL(this.downloadUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Automatic redirects are off so a 3xx reply can be followed by hand; only a single
            // hop is followed here, on a fresh connection to the Location URL.
            connection.setInstanceFollowRedirects(false);
            connection.connect();

            // 处理 302 重定向
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_MOVED_TEMP || code == HttpURLConnection.HTTP_MOVED_PERM
                    || code == HttpURLConnection.HTTP_SEE_OTHER || code == 307 || code == 308) {
                String newUrl = connection.getHeaderField("Location");
                connection.disconnect();
                connection = (HttpURLConnection) new URL(newUrl).openConnection();
            }

            // 获取文件输入流
            outFile = service.modelZipFile = new File(service.getFilesDir(), "sherpa-onnx-punct-ct-transformer-zh-en-vocab272727-2024-04-12.zip");
            // modelZipFile is set before writing so the handler's progress poll can measure the
            // file while it grows.
            inputStream = connection.getInputStream();
            fos = new FileOutputStream(outFile);
            // 64 KiB buffer; read returns -1 only at end of stream, so a short read just writes
            // fewer bytes.
            byte[] buffer = new byte[64 * 1024];
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
            }

        } catch (Exception e) {
            // An HTTP error status makes getInputStream throw, so it also ends up here; the
            // finally block closes the streams before the return completes.
            e.printStackTrace();
            fetchAgain();
            return;
        } finally {
            // 关闭流
            try {
                if (fos != null) fos.close();
                if (inputStream != null) inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Status passes straight through 2 to 3; message 8 treats both as busy.
        DownloadPunctuationService.status = 2;
        DownloadPunctuationService.status = 3;

        // 解压
        try {
            ZipExtractor.extractZip(outFile, service.getFilesDir());
            Log.d("TAG-XtScannerLog-" + PunctuationModelDownloader.class.getName(), "downloadFile-- outputDir:" + service.getFilesDir().getAbsolutePath());
            PunctuationModel.init(service.getApplicationContext());
            // Status 4 marks success; a later message 8 finds the extracted folder and only loads
            // the model.
            DownloadPunctuationService.status = 4;
            DownloadPunctuationService.handler.removeMessages(5);
            DownloadPunctuationService.handler.sendEmptyMessage(10);
        } catch (Exception e) {
            e.printStackTrace();
            // A broken archive is fetched again, as a failed download is.
            fetchAgain();
        }
    }

    /** Checks the network again, which starts a new download, and stops the progress updates. */
    private void fetchAgain() {
        // Removing first keeps at most one network check queued.
        DownloadPunctuationService.handler.removeMessages(7);
        DownloadPunctuationService.handler.sendEmptyMessage(7);
        DownloadPunctuationService.handler.removeMessages(5);
        // Status 0 lets the next message 8 start a fresh download.
        DownloadPunctuationService.status = 0;
    }
}
