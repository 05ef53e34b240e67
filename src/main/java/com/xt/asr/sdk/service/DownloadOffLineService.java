/*
 * Foreground service that checks whether the offline recognition model folder already holds its
 * files in app storage and passes the result to a shared static handler. onCreate creates the
 * notification channel and builds the handler on the main looper. It then sends the handler one of
 * two message codes depending on that folder check; only the missing-model branch also listens for
 * network-state broadcasts. onStartCommand puts the service in the foreground with a stage-1
 * progress notification, and showForeground lets callers post the notification for another stage.
 * Progress text comes from the static downloadedBytes counter, which buildNotification reads
 * afresh on every call.
 */
package com.xt.asr.sdk.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.HandlerThread;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.xt.asr.sdk.R;
import com.xt.asr.sdk.api.ASRSdk;

import app.asr.download.DownloadOffLineHandler;
import app.asr.download.NetworkChangeReceiver;

import java.io.File;

/**
 * <pre>
 *     desc   : 下载 Service，离线模型下载类
 *
 * </pre>
 */
public class DownloadOffLineService extends Service {
    /**
     * Static and volatile, so a value assigned from any thread is seen by the next reader without
     * locking, and every instance shares it.
     */
    public static volatile String downloadUrl = "https://downloads.example/releases/1.0.1/sherpa-onnx-zipformer-zh-en-2023-11-22.zip";
    public static volatile int status;
    /**
     * Read by buildNotification for stage 1, which divides it by a fixed total to show a
     * percentage; nothing in this class resets it.
     */
    public static volatile long downloadedBytes;

    /**
     * Static, so each onCreate replaces it, and code that only holds the class reaches the latest
     * service's handler through it.
     */
    public static DownloadOffLineHandler handler;
    public File modelZipFile;
    /**
     * Final, so the instance registered in onCreate is the one unregistered in onDestroy.
     */
    public final NetworkChangeReceiver wifiReceiver = new NetworkChangeReceiver();
    public HandlerThread handlerThread;
    /**
     * Set only when onCreate registers the receiver, so onDestroy unregisters only in that case;
     * unregistering a receiver that was never registered throws IllegalArgumentException.
     */
    public boolean receiverRegistered = false;

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d("TAG-XtScannerLog-" + getClass().getName(), "onCreate");

        // NotificationChannel exists only from API 26, and notifications posted with this channel
        // id need the channel created first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // 26
            NotificationChannel channel = new NotificationChannel("XTDownloadPunctuationServiceChannel", "Download-PUNCTUATION-Model-Foreground-Service-Channel", NotificationManager.IMPORTANCE_LOW);
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
        }

        // Started here and quit in onDestroy; the handler below is built on the main looper, not
        // on this thread's looper.
        handlerThread = new HandlerThread("MyHandlerThread");
        handlerThread.start();

        handler = new DownloadOffLineHandler(this, getMainLooper());

//        通过上次校验判断资源是否已经下载
        File modelFolder = new File(getFilesDir(), "sherpa-onnx-zipformer-zh-en-2023-11-22");
        // Treats the model as absent when the folder is missing, cannot be listed, or holds three
        // entries or fewer; e.g. a folder with 3 files sends 107, one with 4 files sends 109.
        if (!modelFolder.exists() || modelFolder.listFiles() == null || modelFolder.listFiles().length <= 3) {
            handler.sendEmptyMessage(107);
            // 注册 BroadcastReceiver
            IntentFilter filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            // Registered only on this branch, and unregistered in onDestroy.
            registerReceiver(wifiReceiver, filter);
            receiverRegistered = true;
        } else {
            handler.sendEmptyMessage(109);
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command rebuilds the stage-1 notification from the current downloadedBytes,
        // so a repeated start shows the progress reached so far.
        Notification notification = buildNotification(1);
        // The three-argument startForeground with a service type exists from API 29; older
        // releases use the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                    109,
                    notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(
                    109,
                    notification);
        }
        // START_STICKY asks the system to recreate the service after it is killed; the recreated
        // service may get a null intent, which this method never reads.
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service only runs when started.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (receiverRegistered) {
            unregisterReceiver(wifiReceiver);
        }
        // Relies on onCreate having run, since that is where handlerThread is assigned.
        handlerThread.quit();

        Log.d("TAG-XtScannerLog-" + getClass().getName(), "onDestroy");
    }


    /**
     * Title and the texts for stages 2, 3 and 4 prefer non-empty override strings in ASRSdk and
     * fall back to string resources; stage 4 uses the status_5 texts, and any other stage leaves
     * the text empty.
     */
    public Notification buildNotification(int stage) {
        PackageManager packageManager;
        ApplicationInfo applicationInfo;
        String packageName;

        packageName = this.getPackageName();
        packageManager = this.getPackageManager();
        String title;
        if (TextUtils.isEmpty(ASRSdk.asr_xt_forgroundservice_title_hint)) {
            title = getResources().getString(R.string.asr_xt_forgroundservice_title_hint);
        } else {
            title = ASRSdk.asr_xt_forgroundservice_title_hint;
        }


        String content = "";
        switch (stage) {
            case 1:
                if(TextUtils.isEmpty(ASRSdk.asr_xt_downloading_status_1)){
                    // Progress is downloadedBytes over 310595584 with one decimal; e.g. 155297792
                    // bytes gives (50.0%). String.format uses the default locale, so the decimal
                    // mark follows it.
                    content = getResources().getString(R.string.asr_xt_downloading_status_1)  + "(" + String.format("%.1f%%", (downloadedBytes / 310595584.0d) * 100.0d) + ")";
                }else{
                    content = ASRSdk.asr_xt_downloading_status_1 + "(" + String.format("%.1f%%", (downloadedBytes / 310595584.0d) * 100.0d) + ")";
                }
                break;
            case 2:
                if(TextUtils.isEmpty(ASRSdk.asr_xt_downloading_status_2)){
                    content = getResources().getString(R.string.asr_xt_downloading_status_2);
                }else{
                    content = ASRSdk.asr_xt_downloading_status_2;
                }
                break;
            case 3:
                if(TextUtils.isEmpty(ASRSdk.asr_xt_downloading_status_3)){
                    content = getResources().getString(R.string.asr_xt_downloading_status_3);
                }else{
                    content = ASRSdk.asr_xt_downloading_status_3;
                }
                break;
            case 4:
                if(TextUtils.isEmpty(ASRSdk.asr_xt_downloading_status_5)){
                    content = getResources().getString(R.string.asr_xt_downloading_status_5);
                }else{
                    content = ASRSdk.asr_xt_downloading_status_5;
                }
                break;
        }


        // When the package lookup fails, the notification is built without setSmallIcon.
        try {
            // 获取包的信息，得到当前包的图标
            applicationInfo = packageManager.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("TAG-XtScannerLog-" + getClass().getName(), "e:" + e.getLocalizedMessage());
            applicationInfo = null;
        }
        Notification notification;
        if (applicationInfo == null) {
            notification = new NotificationCompat.Builder(this, "XTDownloadPunctuationServiceChannel")
                    .setContentTitle(title)
                    .setContentText(content)
                    .build();
        } else {
            notification = new NotificationCompat.Builder(this, "XTDownloadPunctuationServiceChannel")
                    .setContentTitle(title)
                    .setContentText(content)
                    .setSmallIcon(applicationInfo.icon)
                    .build();
        }
        return notification;
    }

    /**
     * Static helper taking the service instance; it posts the stage notification under id 108,
     * while onStartCommand uses id 109.
     */
    public static void showForeground(DownloadOffLineService service, int status) {
        Notification notification = service.buildNotification(status);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            service.startForeground(
                    108,
                    notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            service.startForeground(
                    108,
                    notification);
        }
    }
}
