/*
 * Runs as an Android foreground service that fetches a model archive split into fourteen zip
 * parts, joins them and unpacks the result into the app's files directory. startDownload queues
 * one task per part on a shared thread pool. downloadFile streams one part to disk, records its
 * File in the matching zipPart field and bumps shared counters under the service's lock; when the
 * count reaches fourteen, startMergeIfComplete launches mergeAndExtractModel on its own thread.
 * Progress lives in public static volatile fields, so it is shared by every thread and outlives
 * any one instance. onCreate must run before startDownload, because it creates messageHandler,
 * which startDownload dereferences.
 */
package com.xt.asr.sdk.service;

import app.recognizer.Logger;
import app.recognizer.OnlineRecognizerHolder;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.HandlerThread;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.xt.asr.sdk.R;
import com.xt.asr.sdk.api.ASRSdk;

import app.asr.download.DownloadPart1Task;
import app.asr.download.DownloadPart2Task;
import app.asr.download.DownloadPart3Task;
import app.asr.download.DownloadPart4Task;
import app.asr.download.DownloadPart5Task;
import app.asr.download.DownloadPart6Task;
import app.asr.download.DownloadPart7Task;
import app.asr.download.DownloadPart8Task;
import app.asr.download.DownloadPart9Task;
import app.asr.download.DownloadPart10Task;
import app.asr.download.DownloadPart11Task;
import app.asr.download.DownloadPart12Task;
import app.asr.download.DownloadPart13Task;
import app.asr.download.DownloadPart14Task;
import app.asr.download.ModelDownloadHandler;
import app.asr.download.RedownloadCheckTask;
import app.asr.download.WifiStateReceiver;

import app.asr.ModelFileMerger;
import com.obvenex.ThreadPoolHolder;
import com.obvenex.ZipExtractor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;

/**
 * 运行在前台
 */
public class DownloadForegroundService extends Service {


    static {
        // Default part links in ascending order, .001 through .014; startDownload swaps in the
        // SDK's own array only when it holds exactly fourteen entries.
        downloadUrls = new String[]{
                "https://gitee.com/example-dev/asr-lib-sdk/releases/download/1.0.2/sherpa-onnx-streaming-zipformer-bilingual-zh-en-2023-02-20part.zip.001",
                "https://gitee.com/example-dev/asr-lib-sdk/releases/download/1.0.2/sherpa-onnx-streaming-zipformer-bilingual-zh-en-2023-02-20part.zip.002",
                "https://gitee.com/example-dev/asr-lib-sdk/releases/download/1.0.2/sherpa-onnx-streaming-zipformer-bilingual-zh-en-2023-02-20part.zip.003",
                "https://gitee.com/example-dev/asr-lib-sdk/releases/download/1.0.2/sherpa-onnx-streaming-zipformer-bilingual-zh-en-2023-02-20part.zip.004",
                "https://gitee.com/example-dev/asr-lib-sdk/releases/download/1.0.2/sherpa-onnx-streaming-zipformer-bilingual-zh-en-2023-02-20part.zip.005",
                "https://gitee.com/example-dev/asr-lib-sdk/releases/download/1.0.2/sherpa-onnx-streaming-zipformer-bilingual-zh-en-2023-02-20part.zip.006",
                "https://gitee.com/example-dev/asr-lib-sdk/releases/download/1.0.2/sherpa-onnx-streaming-zipformer-bilingual-zh-en-2023-02-20part.zip.007",
                "https://gitee.com/example-dev/asr-lib-sdk/releases/download/1.0.2/sherpa-onnx-streaming-zipformer-bilingual-zh-en-2023-02-20part.zip.008",
                "https://gitee.com/example-dev/asr-lib-sdk/releases/download/1.0.2/sherpa-onnx-streaming-zipformer-bilingual-zh-en-2023-02-20part.zip.009",
                "https://gitee.com/example-dev/asr-lib-sdk/releases/download/1.0.2/sherpa-onnx-streaming-zipformer-bilingual-zh-en-2023-02-20part.zip.010",
                "https://gitee.com/example-dev/asr-lib-sdk/releases/download/1.0.2/sherpa-onnx-streaming-zipformer-bilingual-zh-en-2023-02-20part.zip.011",
                "https://gitee.com/example-dev/asr-lib-sdk/releases/download/1.0.2/sherpa-onnx-streaming-zipformer-bilingual-zh-en-2023-02-20part.zip.012",
                "https://gitee.com/example-dev/asr-lib-sdk/releases/download/1.0.2/sherpa-onnx-streaming-zipformer-bilingual-zh-en-2023-02-20part.zip.013",
                "https://gitee.com/example-dev/asr-lib-sdk/releases/download/1.0.2/sherpa-onnx-streaming-zipformer-bilingual-zh-en-2023-02-20part.zip.014",
        };
    }

    /**
     * Static, so it survives between service instances; onCreate empties it each time the service
     * is created.
     */
    public static final HashSet<String> activeDownloads = new HashSet<>();
    // 全局维护状态
    public static volatile String statusText = "";
    /**
     * Read by buildNotification to compute the stage-1 percentage; nothing in this class writes
     * it.
     */
    public static volatile long progressBytes = 0; // 已下载字节数
    /**
     * Reset to 0 in onCreate, then grown by each finished part's on-disk length inside the
     * service's lock.
     */
    public static volatile long downloadFileSizeSum = 0;
    // 全局线程计数器
    public static volatile int completedFileCount = 0;
    // 标志是否需要重新下载
    public static volatile boolean downloadFailed = false;
    // 下载状态标志
    public static volatile boolean downloading = false;
    /**
     * Set to 1 once the part tasks are queued, 2 while merging, 3 while extracting and 4 once the
     * recognizer is initialized.
     */
    public static volatile int downloadStage = 0;
    /**
     * Created in onCreate and bound to the main looper, so it stays null until the service has
     * been created.
     */
    public static ModelDownloadHandler messageHandler;
    /**
     * Filled by the static block and replaced wholesale by startDownload when the SDK supplies its
     * own fourteen links.
     */
    public static String[] downloadUrls;

    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired, since
     * unregistering a receiver that was never registered throws IllegalArgumentException.
     */
    public final WifiStateReceiver wifiStateReceiver = new WifiStateReceiver();

    /**
     * Started in onCreate and quit in onDestroy; the handler below runs on the main looper, not on
     * this thread.
     */
    public HandlerThread workerThread;

    /**
     * Android creates services through a public no-argument constructor, so this one must stay.
     */
    public DownloadForegroundService() {
    }

    /**
     * Picks the link set, queues all fourteen part tasks and moves the stage to 1; the tasks run
     * in parallel and may finish in any order.
     */
    public static void startDownload(DownloadForegroundService downloadForegroundService, Context context) {
        // Only an array of exactly fourteen links is used; with thirteen or fifteen, the default
        // links stay in place and the open-links toast is shown instead.
        if (ASRSdk.modelUrls != null && ASRSdk.modelUrls.length == 14) {
            downloadUrls = ASRSdk.modelUrls;
            if (ASRSdk.showDownloadStatus) {
                android.widget.Toast.makeText(context, "download start with private links", android.widget.Toast.LENGTH_SHORT).show();
            }
        } else {
            if (ASRSdk.showDownloadStatus) {
                android.widget.Toast.makeText(context, "download start with open links", android.widget.Toast.LENGTH_SHORT).show();
            }
        }


        // Each task receives this service so it can reach downloadFile's shared state and the
        // zipPart fields.
        ThreadPoolHolder.getInstance().execute(new DownloadPart1Task(downloadForegroundService));
        ThreadPoolHolder.getInstance().execute(new DownloadPart2Task(downloadForegroundService));
        ThreadPoolHolder.getInstance().execute(new DownloadPart3Task(downloadForegroundService));
        ThreadPoolHolder.getInstance().execute(new DownloadPart4Task(downloadForegroundService));
        ThreadPoolHolder.getInstance().execute(new DownloadPart5Task(downloadForegroundService));
        ThreadPoolHolder.getInstance().execute(new DownloadPart6Task(downloadForegroundService));
        ThreadPoolHolder.getInstance().execute(new DownloadPart7Task(downloadForegroundService));
        ThreadPoolHolder.getInstance().execute(new DownloadPart8Task(downloadForegroundService));
        ThreadPoolHolder.getInstance().execute(new DownloadPart9Task(downloadForegroundService));
        ThreadPoolHolder.getInstance().execute(new DownloadPart10Task(downloadForegroundService));
        ThreadPoolHolder.getInstance().execute(new DownloadPart11Task(downloadForegroundService));
        ThreadPoolHolder.getInstance().execute(new DownloadPart12Task(downloadForegroundService));
        ThreadPoolHolder.getInstance().execute(new DownloadPart13Task(downloadForegroundService));
        ThreadPoolHolder.getInstance().execute(new DownloadPart14Task(downloadForegroundService));

        // The stage is set after queuing, and message 1 is posted with a 2000 ms delay rather than
        // at once.
        downloadStage = 1;
        messageHandler.sendEmptyMessageDelayed(1, 2000L);
    }

    /**
     * 获取已下载文件的总大小（以字节为单位）
     */
    public final long getDownloadFileSize() {
        // A non-empty ASRSdk.downloadUrl selects single-file mode, where only singleZipFile counts
        // and an unset file gives 0.
        if (!TextUtils.isEmpty(ASRSdk.downloadUrl)) {
            if (null == singleZipFile) return 0;
            return singleZipFile.length();
        }
        // Sums whichever part fields are set; a part still being written counts its bytes so far.
        // For example, with only parts 1 and 2 assigned at 10 and 20 bytes, the result is 30.
        long totalSize = 0;
        if (zipPart1 != null) {
            totalSize += zipPart1.length();
        }
        if (zipPart2 != null) {
            totalSize += zipPart2.length();
        }
        if (zipPart3 != null) {
            totalSize += zipPart3.length();
        }
        if (zipPart4 != null) {
            totalSize += zipPart4.length();
        }
        if (zipPart5 != null) {
            totalSize += zipPart5.length();
        }
        if (zipPart6 != null) {
            totalSize += zipPart6.length();
        }
        if (zipPart7 != null) {
            totalSize += zipPart7.length();
        }
        if (zipPart8 != null) {
            totalSize += zipPart8.length();
        }
        if (zipPart9 != null) {
            totalSize += zipPart9.length();
        }
        if (zipPart10 != null) {
            totalSize += zipPart10.length();
        }
        if (zipPart11 != null) {
            totalSize += zipPart11.length();
        }
        if (zipPart12 != null) {
            totalSize += zipPart12.length();
        }
        if (zipPart13 != null) {
            totalSize += zipPart13.length();
        }
        if (zipPart14 != null) {
            totalSize += zipPart14.length();
        }
        return totalSize;
    }

    /**
     * Consulted only by getDownloadFileSize when ASRSdk.downloadUrl is non-empty.
     */
    public File singleZipFile;
    /**
     * Each zipPartN is set by downloadFile before writing begins, so it can point at a file that
     * is still incomplete.
     */
    public File zipPart1;
    public File zipPart2;
    public File zipPart3;
    public File zipPart4;
    public File zipPart5;
    public File zipPart6;
    public File zipPart7;
    public File zipPart8;
    public File zipPart9;
    public File zipPart10;
    public File zipPart11;
    public File zipPart12;
    public File zipPart13;
    public File zipPart14;

    @Override
    public final void onCreate() {
        super.onCreate();

        // The log tag is the fixed prefix plus the class name, the same pattern used throughout
        // this class.
        Log.d("TAG-XtScannerLog-".concat(getClass().getName()), "onCreate");
        // Clearing here, together with resetting the counters below, gives each new service
        // instance a fresh start.
        activeDownloads.clear();
        // Android 8.0+ 需要创建通知渠道
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This channel id must match the one passed to NotificationCompat.Builder in
            // buildNotification, or the notification has no valid channel on Android 8.0+.
            String channelId = "XTDownloadForegroundServiceChannel";
            // IMPORTANCE_LOW shows the notification without sound.
            NotificationChannel channel = new NotificationChannel(channelId, "Download-ASR-Model-Foreground-Service-Channel", NotificationManager.IMPORTANCE_LOW);
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
        }
        // Counters are reset before any part task can run, because startDownload needs
        // messageHandler, which is created only below.
        downloadFileSizeSum = 0;
        completedFileCount = 0;
        downloading = true;

        workerThread = new HandlerThread("MyHandlerThread");
        workerThread.start();
        // Message 3 is posted immediately; mergeAndExtractModel posts the same message again after
        // a failed merge.
        messageHandler = new ModelDownloadHandler(this, getMainLooper());
        messageHandler.sendEmptyMessage(3);
        // 注册Wifi监听
        IntentFilter intentFilter = new IntentFilter("android.net.wifi.STATE_CHANGE");
        // Listens for the platform Wi-Fi STATE_CHANGE broadcast for the lifetime of the service.
        registerReceiver(wifiStateReceiver, intentFilter);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Must come after a successful registration in onCreate; see the receiver field.
        unregisterReceiver(wifiStateReceiver);
        // quit drops any messages still pending on the worker thread's looper.
        workerThread.quit();
        Log.d("TAG-XtScannerLog-".concat(getClass().getName()), "onDestroy");
    }


    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // 创建并启动前台服务
        Notification notification = buildNotification(1);
        // From Android 10, the service declares its foreground type explicitly as data sync.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Id 108 is also used by showForeground, so later stage updates replace this
            // notification rather than adding new ones.
            startForeground(108, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(108, notification);
        }
        // START_STICKY asks the system to recreate the service after it is killed; onCreate then
        // resets the shared counters again.
        return START_STICKY;
    }

    @Nullable
    @Override
    public final IBinder onBind(Intent intent) {
        // Binding is not supported; clients can only start the service.
        return null;
    }


    /**
     * 下载文件方法
     */
    public static void downloadFile(DownloadForegroundService downloadForegroundService, String urlString, String outputFileName, int zipIndex) {
        // Downloads one part to getFilesDir()/outputFileName, stores the File in the zipPart field
        // chosen by zipIndex, and on success counts it and may trigger the merge.
        Logger.log(downloadForegroundService.getClass(), "TAG-XtScannerLog-", "downloadFile--:" + outputFileName + " start!");
        InputStream in = null;
        FileOutputStream out = null;
        try {

            HttpURLConnection connection = (HttpURLConnection) new URL(urlString).openConnection();
            // 禁用HttpURLConnection的自动重定向，我们将手动处理重定向
            connection.setInstanceFollowRedirects(false);
            connection.connect();
            // 处理重定向
            int responseCode = connection.getResponseCode();
            // Handles 301, 302, 303, 307 and 308 by following the Location header once; the new
            // connection is not checked for a further redirect.
            if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_MOVED_PERM
                    || responseCode == HttpURLConnection.HTTP_SEE_OTHER || responseCode == 307 || responseCode == 308) {
                String newUrl = connection.getHeaderField("Location");
                connection.disconnect();
                // 创建新的连接
                connection = (HttpURLConnection) new URL(newUrl).openConnection();
            }
            // Writing to this path overwrites any earlier copy, so a retried part starts again
            // from zero bytes.
            File outputFile = new File(downloadForegroundService.getFilesDir(), outputFileName);
            in = connection.getInputStream();
            // 保存特定文件的路径
            switch (zipIndex) {
                // Values 1 through 14 map to zipPart1 through zipPart14; any other index still
                // downloads the file but records it in no field.
                case 1:
                    downloadForegroundService.zipPart1 = outputFile;
                    break;
                case 2:
                    downloadForegroundService.zipPart2 = outputFile;
                    break;
                case 3:
                    downloadForegroundService.zipPart3 = outputFile;
                    break;
                case 4:
                    downloadForegroundService.zipPart4 = outputFile;
                    break;
                case 5:
                    downloadForegroundService.zipPart5 = outputFile;
                    break;
                case 6:
                    downloadForegroundService.zipPart6 = outputFile;
                    break;
                case 7:
                    downloadForegroundService.zipPart7 = outputFile;
                    break;
                case 8:
                    downloadForegroundService.zipPart8 = outputFile;
                    break;
                case 9:
                    downloadForegroundService.zipPart9 = outputFile;
                    break;
                case 10:
                    downloadForegroundService.zipPart10 = outputFile;
                    break;
                case 11:
                    downloadForegroundService.zipPart11 = outputFile;
                    break;
                case 12:
                    downloadForegroundService.zipPart12 = outputFile;
                    break;
                case 13:
                    downloadForegroundService.zipPart13 = outputFile;
                    break;
                case 14:
                    downloadForegroundService.zipPart14 = outputFile;
                    break;
                default:
                    break;
            }
            // Opening the stream truncates an existing file.
            out = new FileOutputStream(outputFile);
            // A 64 KB buffer; each read may fill less than that, so only bytesRead bytes are
            // written.
            byte[] buffer = new byte[65536]; // 使用 64KB
            int bytesRead;
            while ((bytesRead = in.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);
            }
            // 下载完成后记录文件大小
            // 当前线程完成后标记并尝试触发合并操作; parts finish on parallel threads, so both are
            // updated under the service's lock.
            synchronized (downloadForegroundService) {
                // Parts finish on different pool threads; the lock keeps two finishing parts from
                // losing an increment of the sum or the count.
                downloadFileSizeSum += outputFile.length();
                completedFileCount++;
            }
            Log.d("TAG-XtScannerLog-".concat(downloadForegroundService.getClass().getName()), "downloadFile--:" + outputFileName + " success! downloadFileSizeSum:" + downloadFileSizeSum);
            Log.d("TAG-XtScannerLog-".concat(downloadForegroundService.getClass().getName()), "downloadFile--:" + outputFileName + " success! getDownloadFileSize():" + downloadForegroundService.getDownloadFileSize());
            //检查线程是否全部完成
            downloadForegroundService.startMergeIfComplete();
        } catch (Exception e) {
            // Any failure lands here, including an HTTP error status, since
            // HttpURLConnection.getInputStream throws an IOException for error responses.
            Log.d("TAG-XtScannerLog-".concat(downloadForegroundService.getClass().getName()), "downloadFile--:" + outputFileName + " failed! size:");
            Log.e("TAG-XtScannerLog-".concat(downloadForegroundService.getClass().getName()), e.getLocalizedMessage());
            // 获取锁，标记下载失败
            synchronized (downloadForegroundService) {
                // The failure is flagged, and a recheck task for this part's index is started on a
                // new thread, while the lock is still held.
                downloadFailed = true;
                // Redownload logic
                new Thread(new RedownloadCheckTask(zipIndex)).start();
            }

        } finally {
            // out is closed before in; both are closed whether the download succeeded or failed.
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 全局合并任务方法：当14个分块全部下载完成后，触发后续合并操作
     */
    public final synchronized void startMergeIfComplete() {
        // 检查14个线程是否全部完成
        if (completedFileCount >= 14) {
            // Runs on a new thread so the download thread that completed the last part can return
            // without waiting for the merge and extraction.
            new Thread(this::mergeAndExtractModel).start();
        }
    }

    /**
     * 合并分块文件并解压模型
     */
    // 合并文件操作
    public final void mergeAndExtractModel() {
        // Stage 2 and the merging status are set before the merge starts, so progress readers see
        // the change right away.
        downloadStage = 2;
        statusText = getResources().getString(R.string.asr_xt_downloading_status_2);
        try {
            // The merger receives the fourteen part paths in ascending order, .001 to .014, all
            // under getFilesDir.
            ModelFileMerger merger = new ModelFileMerger(getApplicationContext());
            File outputFile = merger.mergeFiles(new String[]{new File(getFilesDir(), "sherpa-onnx-streaming-zipformer-bilingual-zh-en-2023-02-20part.zip.001").getAbsolutePath(), new File(getFilesDir(), "sherpa-onnx-streaming-zipformer-bilingual-zh-en-2023-02-20part.zip.002").getAbsolutePath(), new File(getFilesDir(), "sherpa-onnx-streaming-zipformer-bilingual-zh-en-2023-02-20part.zip.003").getAbsolutePath(), new File(getFilesDir(), "sherpa-onnx-streaming-zipformer-bilingual-zh-en-2023-02-20part.zip.004").getAbsolutePath(), new File(getFilesDir(), "sherpa-onnx-streaming-zipformer-bilingual-zh-en-2023-02-20part.zip.005").getAbsolutePath(), new File(getFilesDir(), "sherpa-onnx-streaming-zipformer-bilingual-zh-en-2023-02-20part.zip.006").getAbsolutePath(), new File(getFilesDir(), "sherpa-onnx-streaming-zipformer-bilingual-zh-en-2023-02-20part.zip.007").getAbsolutePath(), new File(getFilesDir(), "sherpa-onnx-streaming-zipformer-bilingual-zh-en-2023-02-20part.zip.008").getAbsolutePath(), new File(getFilesDir(), "sherpa-onnx-streaming-zipformer-bilingual-zh-en-2023-02-20part.zip.009").getAbsolutePath(), new File(getFilesDir(), "sherpa-onnx-streaming-zipformer-bilingual-zh-en-2023-02-20part.zip.010").getAbsolutePath(), new File(getFilesDir(), "sherpa-onnx-streaming-zipformer-bilingual-zh-en-2023-02-20part.zip.011").getAbsolutePath(), new File(getFilesDir(), "sherpa-onnx-streaming-zipformer-bilingual-zh-en-2023-02-20part.zip.012").getAbsolutePath(), new File(getFilesDir(), "sherpa-onnx-streaming-zipformer-bilingual-zh-en-2023-02-20part.zip.013").getAbsolutePath(), new File(getFilesDir(), "sherpa-onnx-streaming-zipformer-bilingual-zh-en-2023-02-20part.zip.014").getAbsolutePath()});

            Log.d("TAG-XtScannerLog-".concat(getClass().getName()), "downloadFile-- mergedFile:" + outputFile.getAbsolutePath());

            // 合并完成后，解压模型
            downloadStage = 3;
            // Stage 3 marks extraction.
            statusText = getResources().getString(R.string.asr_xt_downloading_status_3);
            // The outer archive is unpacked into this directory, and then the zip it contains at
            // sherpa/...zip is unpacked into the same directory, so the second step depends on the
            // first having produced that file.
            File modelDir = new File(getFilesDir(), "sherpa");
            if (!modelDir.exists()) {
                modelDir.mkdirs();
            }
            // 解压合并后的文件
            ZipExtractor.extractZip(outputFile, modelDir);
            // 再解压其中的zip
            ZipExtractor.extractZip(new File(getFilesDir(), "sherpa/sherpa-onnx-streaming-zipformer-bilingual-zh-en-2023-02-20.zip"), modelDir);

            // After this log, the recognizer is initialized from the extracted files, and only
            // then is the stage set to 4.
            Log.d("TAG-XtScannerLog-".concat(getClass().getName()), "downloadFile-- outputDir:" + modelDir.getAbsolutePath());

            // 初始化Online模型实例
            OnlineRecognizerHolder.init(getApplicationContext());
            // 下载完成
            downloadStage = 4;
            // Clearing downloading and posting message 6 marks the end of a successful run.
            downloading = false;
            messageHandler.sendEmptyMessage(6);
        } catch (IOException e) {
            // Only IOException is caught; on failure the completed count is reset to 0 so the
            // parts can be counted again from scratch.
            e.printStackTrace();
            // The parts are fetched again from the network check, and counted afresh.
            completedFileCount = 0;
            // Any pending message 3 is removed first, so exactly one is queued after the failure.
            messageHandler.removeMessages(3);
            messageHandler.sendEmptyMessage(3);
        }
    }

    /**
     * Builds the foreground notification for a stage from 1 to 4; any other value gives empty body
     * text.
     */
    public final Notification buildNotification(int stage) {
        String packageName = getPackageName();
        PackageManager pm = getPackageManager();
        // A non-empty SDK string overrides the bundled resource; the same rule applies to each
        // stage text below.
        String title = TextUtils.isEmpty(ASRSdk.asr_xt_forgroundservice_title_hint) ? getResources().getString(R.string.asr_xt_forgroundservice_title_hint) : ASRSdk.asr_xt_forgroundservice_title_hint;
        String text = "";
        switch (stage) {
            case 1: {
                String app = TextUtils.isEmpty(ASRSdk.asr_xt_downloading_status_1) ? getResources().getString(R.string.asr_xt_downloading_status_1) : ASRSdk.asr_xt_downloading_status_1;
                // Percentage is progressBytes divided by the fixed constant times 100, to one
                // decimal place. For example, progressBytes 0 gives "(0.0%)". String.format uses
                // the default locale, so the decimal mark can be a comma.
                text = app + '(' + String.format("%.1f%%", (progressBytes / 5.04932493E08) * 100) + ')';
            }
            break;
            case 2: {
                text = TextUtils.isEmpty(ASRSdk.asr_xt_downloading_status_2) ? getResources().getString(R.string.asr_xt_downloading_status_2) : ASRSdk.asr_xt_downloading_status_2;
            }
            break;
            case 3: {
                text = TextUtils.isEmpty(ASRSdk.asr_xt_downloading_status_3) ? getResources().getString(R.string.asr_xt_downloading_status_3) : ASRSdk.asr_xt_downloading_status_3;
            }
            break;
            case 4: {
                // Stage 4 uses the status_5 strings rather than a status_4 string.
                text = TextUtils.isEmpty(ASRSdk.asr_xt_downloading_status_5) ? getResources().getString(R.string.asr_xt_downloading_status_5) : ASRSdk.asr_xt_downloading_status_5;
            }
            break;
            default:
                break;
        }
        // Application info is looked up only to reuse the app's icon as the small icon.
        ApplicationInfo ai = null;
        try {
            ai = pm.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("TAG-XtScannerLog-".concat(getClass().getName()), "e:" + e.getLocalizedMessage());
        }
        // If the lookup fails, the notification is built with no small icon set.
        if (null == ai) {
            return new NotificationCompat.Builder(this, "XTDownloadForegroundServiceChannel")
                    .setContentTitle(title)
                    .setContentText(text)
                    .build();
        } else {
            // 构建通知
            return new NotificationCompat.Builder(this, "XTDownloadForegroundServiceChannel")
                    .setContentTitle(title)
                    .setContentText(text)
                    .setSmallIcon(ai.icon)
                    .build();
        }
    }

    // 显示通知
    public static void showForeground(DownloadForegroundService context, int stage) {
        // Rebuilds the notification for the given stage and reposts it under id 108, replacing the
        // one shown from onStartCommand.
        Notification notification = context.buildNotification(stage);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            context.startForeground(108, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            context.startForeground(108, notification);
        }
    }
}
