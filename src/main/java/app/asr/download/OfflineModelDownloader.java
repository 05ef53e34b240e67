/*
 * Downloads the offline model archive into the service's files directory, unpacks it there and
 * initializes the offline recognizer. Progress and outcome go through the static status field and
 * handler of DownloadOffLineService. Status is 1 while downloading, 4 once the recognizer is
 * ready, and 0 after any failure. Any exception in downloading, extracting or initializing takes
 * the same fetchAgain path, which schedules a new network check.
 */
package app.asr.download;

import android.util.Log;

import com.xt.asr.sdk.service.DownloadOffLineService;

import app.recognizer.Logger;
import app.recognizer.OfflineRecognizerHolder;
import com.obvenex.ZipExtractor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class OfflineModelDownloader implements Runnable {
    public final DownloadOffLineService offlineService;
    public final String downloadUrl;

    public OfflineModelDownloader(DownloadOffLineService service, String downloadUrl) {
        this.offlineService = service;
        this.downloadUrl = downloadUrl;
    }

    @Override
    public final void run() {
        String fileName = "sherpa-onnx-zipformer-zh-en-2023-11-22.zip";
        DownloadOffLineService.status = 1;
        // This pending message 105 is removed again both on success and by fetchAgain.
        DownloadOffLineService.handler.sendEmptyMessageDelayed(105, 2000L);
        Logger.log(this.offlineService.getClass(), "TAG-XtScannerLog-", "downloadFile--:" + fileName + " start!" + this.downloadUrl);
        FileOutputStream fileOutputStream = null;
        InputStream inputStream = null;
        try {
            URL url = new URL(this.downloadUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Redirects are handled by hand below, so only one hop is followed. A response without
            // a Location header makes new URL(null) throw, which lands in the catch and retries.
            conn.setInstanceFollowRedirects(false);
            conn.connect();
            int status = conn.getResponseCode();
            // Follow a single redirect by hand
            if (status == HttpURLConnection.HTTP_MOVED_TEMP || status == HttpURLConnection.HTTP_MOVED_PERM
                    || status == HttpURLConnection.HTTP_SEE_OTHER || status == 307 || status == 308) {
                String redirectUrl = conn.getHeaderField("Location");
                conn.disconnect();
                conn = (HttpURLConnection) new URL(redirectUrl).openConnection();
            }
            this.offlineService.modelZipFile = new File(this.offlineService.getFilesDir(), fileName);
            // getInputStream connects the new connection. A 4xx or 5xx answer throws IOException
            // here and triggers fetchAgain.
            inputStream = conn.getInputStream();
            // Overwrites any earlier copy of the archive at the same path.
            fileOutputStream = new FileOutputStream(this.offlineService.modelZipFile);
            byte[] buffer = new byte[65536];
            while (true) {
                int n = inputStream.read(buffer);
                if (n == -1) {
                    break;
                }
                fileOutputStream.write(buffer, 0, n);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Returning here skips extraction, and the finally block still closes both streams
            // before the method exits.
            fetchAgain();
            return;
        } finally {
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        DownloadOffLineService.status = 2;
        DownloadOffLineService.status = 3;
        try {
            // The archive is extracted into the files directory itself, beside the zip.
            ZipExtractor.extractZip(new File(this.offlineService.getFilesDir(), fileName), this.offlineService.getFilesDir());
            Log.d("TAG-XtScannerLog-" + OfflineModelDownloader.class.getName(), "downloadFile-- outputDir:" + this.offlineService.getFilesDir().getAbsolutePath());
            OfflineRecognizerHolder.init(this.offlineService.getApplicationContext());
            // Status 4 is set before message 110 is sent, so whatever handles 110 already sees 4.
            DownloadOffLineService.status = 4;
            DownloadOffLineService.handler.removeMessages(105);
            DownloadOffLineService.handler.sendEmptyMessage(110);
        } catch (Exception e) {
            e.printStackTrace();
            // A broken archive is fetched again, as a failed download is.
            fetchAgain();
        }
    }

    /** Checks the network again, which starts a new download, and stops the progress updates. */
    private void fetchAgain() {
        DownloadOffLineService.handler.removeMessages(107);
        DownloadOffLineService.handler.sendEmptyMessage(107);
        DownloadOffLineService.handler.removeMessages(105);
        DownloadOffLineService.status = 0;
    }
}
