/*
 * Foreground service that keeps a model download running and shows its stage in a notification.
 * onCreate resets the shared static download state, creates the notification channel, builds the
 * message handler and queues message 3, and registers a receiver for network state changes;
 * onDestroy unregisters the receiver and stops the handler thread. onStartCommand enters
 * foreground with notification 108. updateForeground later replaces that notification with text
 * for another stage. Static fields let other classes read and write the download state without
 * holding the service.
 */
package com.xt.ddttssdk.service;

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

import androidx.core.app.NotificationCompat;

import com.obvenex.DownloadMessageHandler;
import com.obvenex.ModelLoader;
import com.obvenex.WifiStateReceiver;
import com.xt.ddttssdk.R;
import com.xt.ddttssdk.api.TtsSDK;

import java.io.File;
import java.util.HashSet;

public class DownloadForegroundService extends Service {

    public File modelFile;
    /**
     * onCreate overwrites this default with ModelLoader.modelUrl, so the literal applies only
     * until the service is created.
     */
    public static volatile String downloadUrl = "https://models.example/releases/download/1.0.0/kokoro-multi-lang-v1_0.zip";
    public static volatile long downloadedBytes =0;

    /**
     * Cleared in every onCreate, so a restarted service begins with an empty set.
     */
    public static final HashSet<String> urls = new HashSet<>();

    /**
     * Denominator of the percentage in the stage-1 notification; onCreate resets it to the same
     * value.
     */
    public static long totalBytes = 334724191;

    public static volatile int status = 0;

    /**
     * Replaced on every onCreate with a handler bound to the new service instance.
     */
    public static DownloadMessageHandler messageHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        downloadUrl = ModelLoader.modelUrl;
        totalBytes = 334724191;
        urls.clear();

        // Channels exist only from Android O; on older versions NotificationCompat ignores the
        // channel id given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("XTDownloadForegroundServiceChannel", "Download-ASR-Model-Foreground-Service-Channel", NotificationManager.IMPORTANCE_LOW);
            NotificationManager notificationManager = this.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }

        downloadedBytes = 0;

        handlerThread = new HandlerThread("MyHandlerThread");
        handlerThread.start();
        // The handler is built on the main looper, so its messages are handled on the main thread,
        // not on handlerThread.
        messageHandler = new DownloadMessageHandler(this, getMainLooper());
        messageHandler.sendEmptyMessage(3);

        // NETWORK_STATE_CHANGED_ACTION broadcasts reach WifiStateReceiver until onDestroy
        // unregisters it.
        registerReceiver(wifiReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
    }

    public final WifiStateReceiver wifiReceiver = new WifiStateReceiver();
    public HandlerThread handlerThread;

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(wifiReceiver);
        handlerThread.quit();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients that bind get no interface; the service is meant to be
        // started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = buildNotification(DOWNLOAD_STAGE_STARTING);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android Q the foreground type is declared as data sync; the same id 108 is used
            // in both branches and in updateForeground, so later calls replace this notification.
            startForeground(108, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(108, notification);
        }

        // START_STICKY asks the system to recreate the service after it is killed, calling
        // onStartCommand again, possibly with a null intent.
        return START_STICKY;
    }

    /**
     * Stage codes for buildNotification; any other value yields an empty body.
     */
    private static final int DOWNLOAD_STAGE_STARTING = 1;
    private static final int DOWNLOAD_STAGE_PROCESSING = 2;
    private static final int DOWNLOAD_STAGE_UNZIPPING = 3;
    private static final int DOWNLOAD_STAGE_FINISH = 4;

    public final Notification buildNotification(int downloadStage) {
        String packageName = getPackageName();
        PackageManager packageManager = getPackageManager();
        // Each text prefers the TtsSDK override string and falls back to the packaged resource
        // when the override is null or empty.
        String title = TextUtils.isEmpty(TtsSDK.asr_xt_forgroundservice_title_hint) ? getResources().getString(R.string.tts_xt_forgroundservice_title_hint) : TtsSDK.asr_xt_forgroundservice_title_hint;
        String body;
        switch (downloadStage) {
            case DOWNLOAD_STAGE_STARTING:
                // The numerator is fixed at 0, so with a positive totalBytes this reads 0.0%: 0 /
                // 334724191 × 100 = 0.0. The format uses the default locale, which may print a
                // comma.
                body = (TextUtils.isEmpty(TtsSDK.asr_xt_downloading_status_1) ? getResources().getString(R.string.tts_xt_downloading_status_1) : TtsSDK.asr_xt_downloading_status_1) + "(" + String.format("%.1f%%", (double) 0 / totalBytes * 100.0) + ")";
                break;
            case DOWNLOAD_STAGE_PROCESSING:
                body = TextUtils.isEmpty(TtsSDK.asr_xt_downloading_status_2) ? getResources().getString(R.string.tts_xt_downloading_status_2) : TtsSDK.asr_xt_downloading_status_2;
                break;
            case DOWNLOAD_STAGE_UNZIPPING:
                body = TextUtils.isEmpty(TtsSDK.asr_xt_downloading_status_3) ? getResources().getString(R.string.tts_xt_downloading_status_3) : TtsSDK.asr_xt_downloading_status_3;
                break;
            case DOWNLOAD_STAGE_FINISH:
                body = TextUtils.isEmpty(TtsSDK.asr_xt_downloading_status_5) ? getResources().getString(R.string.tts_xt_downloading_status_5) : TtsSDK.asr_xt_downloading_status_5;
                break;
            default:
                body = "";
        }
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = packageManager.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(this.getClass().getName(), e.getLocalizedMessage());
        }

        Notification notification;
        // If the package lookup failed, the notification is built without a small icon.
        if (applicationInfo == null) {
            notification = new NotificationCompat.Builder(this, "XTDownloadForegroundServiceChannel").setContentTitle(title).setContentText(body).build();
        } else {
            notification = new NotificationCompat.Builder(this, "XTDownloadForegroundServiceChannel").setContentTitle(title).setContentText(body).setSmallIcon(applicationInfo.icon).build();
        }
        return notification;
    }

    // 更新前台服务状态的方法
    public static void updateForeground(DownloadForegroundService service, int stage) {
        // Reposting with id 108 replaces the current notification rather than adding a second one.
        Notification notification = service.buildNotification(stage);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            service.startForeground(108, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            service.startForeground(108, notification);
        }
    }
}
