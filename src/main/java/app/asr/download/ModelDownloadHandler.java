/*
 * Handler that drives the split-archive model download on the looper it is given, and chooses its
 * action by message code. Code 3 starts a network check on a new thread. Code 4 chooses between
 * the fourteen-part download and a single-archive download. Code 2, once wifi is back after a
 * failure, restarts any part that is missing or has the wrong length. Code 5 fetches one part by
 * number. Code 1 refreshes the notification every two seconds until code 6 cancels it. Stage and
 * progress live in static fields of the service, which the download tasks share.
 */
package app.asr.download;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.xt.asr.sdk.R;
import com.xt.asr.sdk.api.ASRSdk;
import com.xt.asr.sdk.service.DownloadForegroundService;

import java.io.File;

import com.obvenex.ThreadPoolHolder;
import app.recognizer.Logger;

public final class ModelDownloadHandler extends Handler {
    public final DownloadForegroundService service;

    public ModelDownloadHandler(final DownloadForegroundService service, final Looper looper) {
        super(looper);
        this.service = service;
    }

    @Override
    public final void handleMessage(final Message msg) {
        Logger.log(ModelDownloadHandler.class, "TAG-XtScannerLog-", "Received message :" + msg.what);
        switch (msg.what) {
            case 1:
                // Reposts itself first, so the notification keeps refreshing every 2 s until
                // message 6 removes the pending copy.
                DownloadForegroundService.messageHandler.sendEmptyMessageDelayed(1, 2000L);
                if (DownloadForegroundService.downloadStage == 1) {
                    DownloadForegroundService.progressBytes = service.getDownloadFileSize();
                    // The total shown is the whole archive: 13 parts of 36700160 bytes plus a last
                    // part of 27830413 bytes gives 13 × 36700160 + 27830413 = 504932493.
                    DownloadForegroundService.statusText = (TextUtils.isEmpty(ASRSdk.asr_xt_downloading_status_1) ? service.getResources().getString(R.string.asr_xt_downloading_status_1) : ASRSdk.asr_xt_downloading_status_1) + "(" + DownloadForegroundService.progressBytes + "/504932493)";
                }
                DownloadForegroundService.showForeground(service, DownloadForegroundService.downloadStage);
                break;
            case 2:
                File partFile;
                int index;
                Log.d("TAG-XtScannerLog-" + service.getClass().getName(), "wifi connected");
                // A resume happens only after a recorded failure; otherwise the wifi message does
                // nothing.
                if (DownloadForegroundService.downloadFailed) {
                    for (index = 1; index <= 14; ++index) {
                        // File names pad the index to three digits: index 7 gives suffix .007 and
                        // index 11 gives .011, matching the names the part tasks write.
                        if (index <= 9) {
                            partFile = new File(service.getApplicationContext().getFilesDir() + "/" + "sherpa-onnx-streaming-zipformer-bilingual-zh-en-2023-02-20part.zip.00" + index);
                        } else {
                            partFile = new File(service.getApplicationContext().getFilesDir() + "/" + "sherpa-onnx-streaming-zipformer-bilingual-zh-en-2023-02-20part.zip.0" + index);
                        }
                        if (!partFile.exists()) {
                            Log.d("TAG-XtScannerLog-" + service.getClass().getName(), "wifi connected to start download");
                            ThreadPoolHolder.getInstance().execute(new DownloadPartTask(service, index));
                        } else {
                            long partLength = partFile.length();
                            Logger.log(service.getClass(), "TAG-XtScannerLog-", "fileIsFullDownload:" + partLength + " index:" + index);
                            // Parts 1 to 13 must be exactly 36700160 bytes and part 14 exactly
                            // 27830413. Any other length, shorter or longer, queues that part
                            // again. Parts with the right size are skipped.
                            if ((index != 14 && partLength != 36700160) || (index == 14 && partLength != 27830413)) {
                                Log.d("TAG-XtScannerLog-" + service.getClass().getName(), "wifi connected to start download");
                                ThreadPoolHolder.getInstance().execute(new DownloadPartTask(service, index));
                            }
                        }
                    }
                }
                break;
            case 3:
                Log.d("TAG-XtScannerLog-" + ModelDownloadHandler.class.getName(), "start check network");
                new Thread(new NetworkCheckTask(this)).start();
                break;
            case 4:
                // Drops any still-queued message 3, so no further network check starts once the
                // download is chosen.
                this.removeMessages(3);
                // Exactly fourteen URLs select the multi-part download. A list of any other length
                // falls through to the single URL if one is set. With neither, the multi-part path
                // runs anyway.
                if (ASRSdk.modelUrls != null && ASRSdk.modelUrls.length == 14) {
                    DownloadForegroundService.startDownload(service, service.getApplicationContext());
                } else if (!TextUtils.isEmpty(ASRSdk.downloadUrl)) {
                    if (ASRSdk.showDownloadStatus) {
                        if (ASRSdk.downloadUrlSet)
                            Toast.makeText(this.service.getApplicationContext(), "download start with private single link", Toast.LENGTH_SHORT).show();
                        else
                            Toast.makeText(this.service.getApplicationContext(), "download start with single link", Toast.LENGTH_SHORT).show();
                    }
                    var downloadUrl = ASRSdk.downloadUrl;
                    Log.d("TAG-XtScannerLog-" + service.getClass().getName(), "startDownloadSingle:" + downloadUrl);
                    // The single archive is downloaded on its own new thread, not in the shared
                    // pool that runs the part tasks.
                    new Thread(new ModelDownloadTask(service, downloadUrl)).start();
                } else DownloadForegroundService.startDownload(service, service.getApplicationContext());
                break;
            case 5:
                // arg1 carries the one-based part number, the same numbering the part files use.
                ThreadPoolHolder.getInstance().execute(new DownloadPartTask(service, msg.arg1));
                break;
            case 6:
                // Cancels the pending refresh first so the two-second loop stops, then leaves
                // foreground and removes the notification.
                this.removeMessages(1);
                service.stopForeground(true);
                break;
            default:
                super.handleMessage(msg);
                break;
        }
    }
}
