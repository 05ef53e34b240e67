/*
 * Handler for the punctuation model download, running on the looper it is given. Code 7 starts a
 * network check and code 8 decides whether a download is needed. Code 9 loads the model once it is
 * on disk. Code 5 polls the zip size for the notification every two seconds, and code 10 stops
 * that polling and leaves foreground. Status and byte counts are static fields of the service,
 * which the downloader also writes.
 */
package app.asr.download;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.xt.asr.sdk.service.DownloadPunctuationService;

import java.io.File;

import app.recognizer.Logger;
import app.recognizer.PunctuationModel;

public final class PunctuationMessageHandler extends Handler {
    public final DownloadPunctuationService service;

    public PunctuationMessageHandler(final DownloadPunctuationService service, final Looper looper) {
        super(looper);
        this.service = service;
    }

    @Override
    public final void handleMessage(final Message msg) {
        Logger.log(PunctuationMessageHandler.class, "TAG-XtScannerLog-", "Received message :" + msg.what);
        File modelZipFile;
        switch (msg.what) {
            case 5:
                modelZipFile = service.modelZipFile;
                // Progress is the current size of the zip being written; until the downloader has
                // set the file, the count is 0.
                DownloadPunctuationService.downloadedBytes = modelZipFile != null ? modelZipFile.length() : 0L;
                DownloadPunctuationService.showForeground(service, DownloadPunctuationService.status);
                // A fresh Message is built each time because the looper recycles a message after
                // handling it, so the current one cannot be reposted.
                Message next = new Message();
                next.what = 5;
                this.sendMessageDelayed(next, 2000L);
                break;
            case 6:
                break;
            case 7:
                Log.d("TAG-XtScannerLog-" + PunctuationMessageHandler.class.getName(), "start check network");
                new Thread(new PunctuationNetworkCheck(this)).start();
                break;
            case 8: {
                var downloadUrl = DownloadPunctuationService.downloadUrl;
                // The downloader sets status 1 while fetching and 2 then 3 afterwards, so these
                // values mean work is under way and no second download starts; 0 (failed) and 4
                // (done) pass through.
                if (!(DownloadPunctuationService.status == 1 || DownloadPunctuationService.status == 2 || DownloadPunctuationService.status == 3)) {
                    var outputDir = new File(service.getFilesDir(), "sherpa-onnx-punct-ct-transformer-zh-en-vocab272727-2024-04-12");
                    // A model folder with more than three entries counts as installed, so the
                    // model is only loaded, not fetched again.
                    if (outputDir.exists() && outputDir.listFiles() != null && outputDir.listFiles().length > 3) {
                        Log.d("TAG-XtScannerLog-" + service.getClass().getName(), "startDownloadSingle is in downloading");
                        if (!PunctuationModel.ready)
                            PunctuationModel.init(service.getApplicationContext());
                    } else {
                        new Thread(new PunctuationModelDownloader(service, downloadUrl)).start();
                    }
                } else {
                    Log.d("TAG-XtScannerLog-" + service.getClass().getName(), "startDownloadSingle is in downloading");
                }
                break;
            }
            case 9:
                Logger.log(PunctuationMessageHandler.class, "TAG-XtScannerLog-", "model downloaded");
                // The ready check avoids a second init when the model is already loaded.
                if (!PunctuationModel.ready) PunctuationModel.init(service.getApplicationContext());

                break;
            case 10:
                this.removeMessages(5);
                service.stopForeground(true);
                break;
            default:
                super.handleMessage(msg);
                break;
        }
    }
}
