/*
 * Records microphone audio inside an Android foreground service and passes it to a recognition
 * task on a worker thread. onCreate registers the notification channel on API 26 and above and
 * builds a handler on the main looper. onStartCommand posts the ongoing notification and enters
 * the foreground. The static startRecording, given the service instance, opens a 16 kHz mono
 * 16-bit recorder and starts SpeechRecognitionTask with a new stream from the shared recognizer.
 * The static volatile isRecording flag is the shared state: stopRecording clears it, waits for the
 * worker, then stops and releases the recorder, and onDestroy runs that before clearing the static
 * handler.
 */
package com.xt.asr.sdk.service;

import app.recognizer.Logger;
import app.recognizer.OnlineRecognizerHolder;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.k2fsa.sherpa.onnx.OnlineStream;
import com.xt.asr.sdk.R;
import com.xt.asr.sdk.api.ASRSdk;

import app.asr.download.ForegroundServiceHandler;
import app.asr.download.SpeechRecognitionTask;

/** 前台服务录音 */
public class ASRForegroundService extends Service {

  /**
   * Created by startRecording; released and set to null by stopRecording or when initialization
   * fails, so it is null whenever nothing records.
   */
  public AudioRecord audioRecord;
  public final int audioSource = MediaRecorder.AudioSource.MIC;
  // sampleRateInHz - the sample rate expressed in Hertz. 44100Hz is currently
  // the only
  //   rate that is guaranteed to work on all devices, but other rates such
  // as 22050,
  //   16000, and 11025 may work on some devices.
  public final int sampleRate = 16000;
  // channelConfig - describes the configuration of the audio channels.
  //   See CHANNEL_IN_MONO and CHANNEL_IN_STEREO. CHANNEL_IN_MONO is
  // guaranteed
  //   to work on all devices.
  public final int channelConfig = AudioFormat.CHANNEL_IN_MONO;
  // PCM（脉冲编码调制） 16位 单通道
  public final int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
  /**
   * Static, so one flag serves every instance, and volatile, so a write on one thread is seen by
   * others; it is the only guard against starting twice.
   */
  public static volatile boolean isRecording = false;
  /**
   * Worker running SpeechRecognitionTask for the current session; joined in stopRecording.
   */
  public Thread thread;
  /**
   * Assigned in onCreate and set to null in onDestroy, so it is null while no service instance is
   * alive.
   */
  public static ForegroundServiceHandler handler;

  /**
   * Returns without recording when the microphone permission is missing or the recorder fails to
   * initialize. OnlineRecognizerHolder.recognizer must be set before this call, because a stream
   * is created from it.
   */
  public static void startRecording(ASRForegroundService foregroundService) {

    if (isRecording) {
      Log.e(
          "TAG-XtScannerLog-" + foregroundService.getClass().getName(), "already started!");
      return;
    }
    // The recorder is given twice this minimum. For example, 1280 bytes is 640 16-bit samples,
    // which is 40 ms at 16000 Hz, so the buffer becomes 2560 bytes, or 80 ms.
    int numBytes =
        AudioRecord.getMinBufferSize(
            foregroundService.sampleRate,
            foregroundService.channelConfig,
            foregroundService.audioFormat);
    Log.d(
        "TAG-XtScannerLog-" + foregroundService.getClass().getName(),
        "buffer size in milliseconds: ${numBytes * 1000.0f / sampleRateInHz}");

    // Without the permission the method returns before any recorder exists, and isRecording stays
    // false.
    if (ActivityCompat.checkSelfPermission(foregroundService, Manifest.permission.RECORD_AUDIO)
        != PackageManager.PERMISSION_GRANTED) {
      if (isRecording) {
        isRecording = false;
      }
      return;
    }

    foregroundService.audioRecord =
        new AudioRecord(
            foregroundService.audioSource,
            foregroundService.sampleRate,
            foregroundService.channelConfig,
            foregroundService.audioFormat,
            numBytes * 2
            );

    Logger.log(
        foregroundService.getClass(),
        "TAG-XtScannerLog-",
        "state:" + foregroundService.audioRecord.getState());
    // A recorder the device refused cannot start; it is released and nothing records.
    if (foregroundService.audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
      foregroundService.audioRecord.release();
      foregroundService.audioRecord = null;
      return;
    }
    // isRecording is set only once startRecording has run, so every earlier return leaves it false
    // and a later call can try again.
    foregroundService.audioRecord.startRecording();
    isRecording = true;

    // Each recording session gets its own stream from the shared recognizer, handed to the task
    // together with the service.
    OnlineStream onlineStream = OnlineRecognizerHolder.recognizer.createStream("");
    foregroundService.thread = new Thread(new SpeechRecognitionTask(foregroundService, onlineStream));
    foregroundService.thread.start();
  }

  @Override
  public final void onCreate() {
    super.onCreate();
    Log.d("TAG-XtScannerLog-" + ASRForegroundService.this.getClass().getName(), "onCreate");

    // Notification channels exist only from API 26. The channel id must match the one used by the
    // builders in onStartCommand.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel =
          new NotificationChannel(
              "XTASRForegroundServiceChannel",
              "XT-ASR-Foreground-Service-Channel",
              NotificationManager.IMPORTANCE_LOW);

      NotificationManager manager = getSystemService(NotificationManager.class);
      manager.createNotificationChannel(channel);
    }

    handler = new ForegroundServiceHandler(this, getMainLooper());
  }

  @Override
  public final void onDestroy() {
    super.onDestroy();
    Log.d("TAG-XtScannerLog-" + ASRForegroundService.this.getClass().getName(), "onDestroy");
    stopRecording();
    handler = null;
  }

  @Override
  public final int onStartCommand(Intent intent, int flags, int startId) {

    // Package info only decides whether a small icon is set. A failed lookup is logged and leaves
    // it null.
    String packageName = getPackageName();
    PackageManager packageManager = getPackageManager();
    ApplicationInfo applicationInfo = null;
    try {
      applicationInfo = packageManager.getApplicationInfo(packageName, 0);
    } catch (PackageManager.NameNotFoundException e) {
      Log.e(
          "TAG-XtScannerLog-" + ASRForegroundService.this.getClass().getName(),
          "e:" + e.getLocalizedMessage());
    }

    // A non-empty value set on ASRSdk takes precedence. Null or empty falls back to the bundled
    // string resource.
    String title =
        TextUtils.isEmpty(ASRSdk.asr_xt_forgroundservice_title_hint)
            ? getResources().getString(R.string.asr_xt_forgroundservice_title_hint)
            : ASRSdk.asr_xt_forgroundservice_title_hint;
    String text =
        TextUtils.isEmpty(ASRSdk.asr_xt_recording_hint)
            ? getResources().getString(R.string.asr_xt_recording_hint)
            : ASRSdk.asr_xt_recording_hint;

    Notification notification;
    if (applicationInfo == null) {
      notification =
          new NotificationCompat.Builder(ASRForegroundService.this, "XTASRForegroundServiceChannel")
              .setContentTitle(title)
              .setContentText(text)
              .build();
    } else {
      notification =
          new NotificationCompat.Builder(ASRForegroundService.this, "XTASRForegroundServiceChannel")
              .setContentTitle(title)
              .setContentText(text)
              .setSmallIcon(android.R.drawable.ic_btn_speak_now)
              .build();
    }

    // From API 29 the microphone foreground-service type is passed as well. Both branches use
    // notification id 101.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(101, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
    } else {
      startForeground(101, notification);
    }
    // START_STICKY asks the system to recreate the service after it is killed.
    return START_STICKY;
  }

  public final void stopRecording() {
    // Has no effect when not recording, so a second call, such as from onDestroy after an explicit
    // stop, does nothing.
    if (isRecording) {
      isRecording = false;

      if (thread != null) {
        try {
          // The wait is capped at 2 seconds. The recorder below is stopped and released whether or
          // not the thread has finished.
          thread.join(2000); // 等待线程结束（最多等待2秒）
        } catch (InterruptedException e) {
          Log.e("TAG-XtScannerLog-" + ASRForegroundService.this.getClass().getName(), "Thread interrupted" + e);
        }
      }

      if (audioRecord != null) {
        audioRecord.stop();
        audioRecord.release();
        // Nulling the field lets the next startRecording build a fresh recorder.
        audioRecord = null;
      }
    }
  }

  @Override
  public final IBinder onBind(Intent intent) {
    // Only started, never bound; binding yields no interface.
    return null;
  }
}
