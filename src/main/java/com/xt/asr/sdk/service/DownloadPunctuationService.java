/*
 * Foreground service for the punctuation model that checks whether its unpacked folder is in app
 * storage and reports the result to a shared static handler. onCreate creates the notification
 * channel, under the same channel id the offline-model service uses, and builds the handler on the
 * main looper. It sends code 7 or 9 depending on the folder check, and on the missing-model branch
 * it also registers a network-state receiver. onStartCommand enters the foreground with a stage-1
 * notification, and showForeground lets callers post the notification for a later stage. Progress
 * text is derived from the static downloadedBytes counter each time buildNotification runs.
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

import app.asr.download.PunctuationMessageHandler;
import app.asr.download.PunctuationNetworkChangeReceiver;

import java.io.File;

/**
 * <pre>
 *     desc   : 下载 Service，标点符号模型下载类
 *
 * </pre>
 */
public class DownloadPunctuationService extends Service {
    /**
     * Static and volatile: one value shared across instances, with writes from any thread visible
     * to later readers without locking.
     */
    public static volatile String downloadUrl = "https://downloads.example/releases/1.0.0/sherpa-onnx-punct-ct-transformer-zh-en-vocab272727-2024-04-12.zip";
    public static volatile int status;
    /**
     * Only buildNotification reads it here, for the stage-1 percentage; this class never resets
     * it.
     */
    public static volatile long downloadedBytes;

    /**
     * Reassigned on every onCreate; being static, it gives class-level code access to the current
     * service's handler.
     */
    public static PunctuationMessageHandler handler;
    public File modelZipFile;
    /**
     * Final, so registration and unregistration act on one receiver instance.
     */
    public final PunctuationNetworkChangeReceiver wifiReceiver = new PunctuationNetworkChangeReceiver();
    public HandlerThread handlerThread;
    /**
     * Tracks whether onCreate registered the receiver, because unregistering a receiver that was
     * never registered throws IllegalArgumentException.
     */
    public boolean receiverRegistered = false;

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d("TAG-XtScannerLog-" + getClass().getName(), "onCreate");

        // Channels exist only from API 26; the channel must exist before notifications posted with
        // its id appear.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // 26
            NotificationChannel channel = new NotificationChannel("XTDownloadPunctuationServiceChannel", "Download-PUNCTUATION-Model-Foreground-Service-Channel", NotificationManager.IMPORTANCE_LOW);
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
        }

        // Quit in onDestroy; the handler itself uses the main looper rather than this thread's
        // looper.
        handlerThread = new HandlerThread("MyHandlerThread");
        handlerThread.start();

        handler = new PunctuationMessageHandler(this, getMainLooper());

//        通过上次校验判断资源是否已经下载
        File modelFolder = new File(getFilesDir(), "sherpa-onnx-punct-ct-transformer-zh-en-vocab272727-2024-04-12");
        // The model counts as missing if the folder is absent, unlistable, or has at most three
        // entries; e.g. 3 files lead to message 7, 4 files to message 9.
        if (!modelFolder.exists() || modelFolder.listFiles() == null || modelFolder.listFiles().length <= 3) {
            handler.sendEmptyMessage(7);
            // 注册 BroadcastReceiver
            IntentFilter filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            // Unregistered in onDestroy.
            registerReceiver(wifiReceiver, filter);
            receiverRegistered = true;
        } else {
            handler.sendEmptyMessage(9);
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Rebuilt on every start command, so the shown percentage reflects downloadedBytes at that
        // moment.
        Notification notification = buildNotification(1);
        // Passing a foreground service type requires the API 29 overload; earlier releases take
        // the untyped form.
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
        // START_STICKY lets the system recreate the service after a kill, possibly with a null
        // intent; the intent is not used here.
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // No binder is offered, so the service can only be started, not bound.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (receiverRegistered) {
            unregisterReceiver(wifiReceiver);
        }
        // handlerThread is assigned in onCreate, so this needs onCreate to have run first.
        handlerThread.quit();

        Log.d("TAG-XtScannerLog-" + getClass().getName(), "onDestroy");
    }


    /**
     * Title and the texts for stages 2 to 4 come from ASRSdk overrides when non-empty, else from
     * string resources; stage 4 maps to the status_5 texts and unknown stages give empty text.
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
                    // Percentage is downloadedBytes divided by 272105472, one decimal place; e.g.
                    // 136052736 bytes gives (50.0%), formatted in the default locale.
                    content = getResources().getString(R.string.asr_xt_downloading_status_1)  + "(" + String.format("%.1f%%", (downloadedBytes / 272105472.0d) * 100.0d) + ")";
                }else{
                    content = ASRSdk.asr_xt_downloading_status_1 + "(" + String.format("%.1f%%", (downloadedBytes / 272105472.0d) * 100.0d) + ")";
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


        // A failed package lookup leaves applicationInfo null, and the notification is then built
        // without a small icon.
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
     * Takes the service instance explicitly and posts under id 108, a different id from the 109
     * used by onStartCommand.
     */
    public static void showForeground(DownloadPunctuationService service, int status) {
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
