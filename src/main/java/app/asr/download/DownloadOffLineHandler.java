/*
 * Drives the offline model download through integer message codes handled on the given Looper,
 * sharing progress and status with DownloadOffLineService through its static fields. Code 105
 * samples the archive size into downloadedBytes, refreshes the foreground notification and reposts
 * itself every 2 seconds; code 110 removes that pending poll and stops foreground mode. Code 107
 * runs OfflineNetworkCheck on a new thread. Code 108 either starts OfflineModelDownloader or
 * initializes the offline recognizer, depending on status and on the model folder. Code 109
 * initializes the recognizer once the model has arrived.
 */
package app.asr.download;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.xt.asr.sdk.service.DownloadOffLineService;

import java.io.File;

import app.recognizer.Logger;
import app.recognizer.OfflineRecognizerHolder;

public final class DownloadOffLineHandler extends Handler {
    public final DownloadOffLineService service;

    public DownloadOffLineHandler(DownloadOffLineService service, Looper looper) {
        super(looper);
        this.service = service;
    }

    @Override
    public void handleMessage(Message msg) {
        Logger.log(this.getClass(), "TAG-XtScannerLog-", "Received message :" + msg.what);
        switch (msg.what) {
            case 105: {
                // 检查文件大小
                long downloadedBytes = 0;
                // The archive field may still be null before a download has created it, so
                // progress is reported as 0 bytes.
                if (service.modelZipFile != null) {
                    downloadedBytes = service.modelZipFile.length();
                }
                DownloadOffLineService.downloadedBytes = downloadedBytes;
                DownloadOffLineService.showForeground(service, DownloadOffLineService.status);

                // A new Message is built rather than reposting msg, which the Looper recycles once
                // this call returns.
                Message m = new Message();
                m.what = 105;
                // The poll keeps itself alive at 2-second intervals until code 110 removes the
                // pending 105.
                sendMessageDelayed(m, 2000);

                break;
            }
            case 106:
                break;
            case 107: {
                Log.d("TAG-XtScannerLog-" + getClass().getName(), "start check network");
                new Thread(new OfflineNetworkCheck(this)).start();
                break;
            }
            case 108: {
                String downloadUrl = DownloadOffLineService.downloadUrl;
                // With status 1, 2 or 3 this case only logs; any other status goes on to inspect
                // the model folder.
                if (DownloadOffLineService.status != 1 && DownloadOffLineService.status != 2
                        && DownloadOffLineService.status != 3) {
                    File modelFolder = new File(service.getFilesDir(), "sherpa-onnx-zipformer-zh-en-2023-11-22");
                    // 模型目录不存在或文件不完整时重新下载
                    if (!modelFolder.exists() || modelFolder.listFiles() == null || modelFolder.listFiles().length <= 3) {
                        new Thread(new OfflineModelDownloader(service, downloadUrl)).start();
                        break;
                    }
                    Log.d("TAG-XtScannerLog-" + service.getClass().getName(), "startDownloadSingle is in downloading");
                    // The folder looks complete, so the recognizer is initialized here, and the
                    // ready flag keeps it from being initialized twice.
                    if (!OfflineRecognizerHolder.ready) {
                        OfflineRecognizerHolder.init(service.getApplicationContext());
                    }
                    break;
                }
                Log.d("TAG-XtScannerLog-" + service.getClass().getName(), "startDownloadSingle is in downloading");
            }
            break;

            case 109: {
                Logger.log(this.getClass(), "TAG-XtScannerLog-", "model downloaded");
                if (!OfflineRecognizerHolder.ready) {
                    OfflineRecognizerHolder.init(service.getApplicationContext());
                }
                break;
            }
            case 110: {
                // Without this removal, the pending 105 poll would keep refreshing a notification
                // after foreground mode has ended.
                removeMessages(105);
                service.stopForeground(true);
                break;
            }

            default: {
                super.handleMessage(msg);
                break;
            }
        }
    }
}
