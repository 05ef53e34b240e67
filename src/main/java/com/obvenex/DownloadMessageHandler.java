/*
 * Runs on the looper it is given and acts on shared static download state in
 * DownloadForegroundService, chosen by message code. Code 3 starts a network probe on a new
 * thread, which answers by posting 4 (reachable) or a delayed 3 (retry). Code 4 either loads a
 * model that is already unpacked or hands a DownloadTask to the pool. Code 1 is a progress tick
 * that re-posts itself every 2 s and publishes a JSON status. Code 6 ends the ticks and the
 * foreground state. Status values used are 0 idle or failed, 1 downloading, 3 unpacking and 4
 * loaded.
 */
package com.obvenex;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.xt.ddttssdk.service.DownloadForegroundService;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public final class DownloadMessageHandler extends Handler {
    public final DownloadForegroundService service;

    public DownloadMessageHandler(DownloadForegroundService service,   Looper mainLooper) {
        super(mainLooper);
        this.service = service;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what)
        {
            case 1:
                // The next tick is posted first, so ticks repeat every 2000 ms until a
                // removeMessages(1) from case 4, case 6 or DownloadTask stops them.
                DownloadForegroundService.messageHandler.sendEmptyMessageDelayed(1,2000);
                // Progress is the current length of the archive being written; it reads 0 until
                // DownloadTask assigns modelFile.
                DownloadForegroundService.downloadedBytes = service.modelFile!=null?service.modelFile.length():0;
                JSONObject json = new JSONObject();
                try {
                    json.put("fileSizeSum", DownloadForegroundService.totalBytes);
                    json.put("downloadedFileSizeSum", DownloadForegroundService.downloadedBytes);
                    json.put("downloadStatus", DownloadForegroundService.status);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                // Gives, for example,
                // {"fileSizeSum":N,"downloadedFileSizeSum":M,"downloadStatus":1} for readers of
                // ModelLoader.
                ModelLoader.statusJson = json.toString();
                Log.d(DownloadForegroundService.class.getName(), ModelLoader.statusJson);
                DownloadForegroundService.updateForeground(service, DownloadForegroundService.status);
                break;
            case 2:
                break;
            case 3:
                Log.d(DownloadMessageHandler.class.getName(), "start check network");
                // The probe blocks for up to 5 s to connect and 5 s to read, so it runs off this
                // looper thread.
                new Thread(new NetworkCheckTask(this)).start();
                break;
            case 4:
                // Pending retry probes are dropped so a delayed code 3 cannot lead to a second
                // start.
                removeMessages(3);
                // Only idle or failed state (status 0 or below) starts work; a repeated code 4
                // during a download or after loading does nothing.
                if (DownloadForegroundService.status <= 0) {
                    Context applicationContext = service.getApplicationContext();
                    // Status is set to 1 here on the looper thread before the task runs, so a
                    // second code 4 queued meanwhile is ignored.
                    DownloadForegroundService.status = 1;
                    Log.d(DownloadForegroundService.class.getName(), "startDownload to check");
                    File modelDir = new File(applicationContext.getFilesDir()
                            + "/kokoro-multi-lang-v1_0");
                    // 模型已解压完整时直接加载，否则提交下载任务
                    if (modelDir.exists()) {
                        Log.d(DownloadForegroundService.class.getName(), "startDownload modelDir exist");
                        // More than 7 entries counts as unpacked; with exactly 7 entries this
                        // branch is skipped and the archive is downloaded again.
                        if (modelDir.listFiles().length > 7) {
                            Log.d(DownloadForegroundService.class.getName(),
                                    "startDownload init model:" + "kokoro-multi-lang-v1_0");
                            // The model is loaded synchronously on this looper thread.
                            ModelLoader.loadModel(service.getApplicationContext(), "kokoro-multi-lang-v1_0");
                            DownloadForegroundService.status = 4;
                            DownloadForegroundService.messageHandler.removeMessages(1);
                            // Code 6 ends the foreground state, and the return skips the download.
                            DownloadForegroundService.messageHandler.sendEmptyMessage(6);
                            return;
                        }
                    }
                    ThreadPoolHolder.getInstance().execute(new DownloadTask(service, applicationContext));
                    // Progress ticks begin 2 s after the task is submitted.
                    DownloadForegroundService.messageHandler.sendEmptyMessageDelayed(1, 2000);
                    return;
            }
                break;
            case 5:
                break;
            case 6:
                removeMessages(1);
                // Passing true also removes the notification.
                service.stopForeground(true);
                break;
            default:
                // Codes 2 and 5 are explicit no-ops; any other code goes to the base Handler.
                super.handleMessage(msg);
                break;
        }
    }
}
