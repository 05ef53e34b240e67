/*
 * The activity works in one of two modes, chosen by the FlagSnapshot serialized into the launching
 * intent. With its flag set, it starts ASRForegroundService and closes. Otherwise it shows
 * ASRView, routes the view's results to a ResultReporter and asks for the microphone when needed.
 * startRecording and stopRecording are static and take the activity. The static isRecording flag
 * blocks a second start while a session runs and makes a second stop return at once. Recording
 * also needs OnlineRecognizerHolder to report ready.
 */
package com.xt.asr.sdk.ui;

import ZenveRa.AudioCaptureTask;
import ZenveRa.ResultReporter;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.k2fsa.sherpa.onnx.OnlineStream;
import com.xt.asr.sdk.R;
import com.xt.asr.sdk.service.ASRForegroundService;
import com.xt.asr.sdk.ui.view.ASRView;

import app.model.FlagSnapshot;
import app.recognizer.OnlineRecognizerHolder;

/**
 * Press-to-talk screen with ASRView. With the snapshot's flag set it only starts
 * ASRForegroundService for recognition without UI and finishes.
 */
public class ASRActivity extends Activity {
    /**
     * The recorder below is opened at this rate as mono 16-bit PCM.
     */
    public final int sampleRate = 16000;
    public AudioRecord audioRecord;
    public ASRView asrView;
    public Thread thread;
    public static volatile boolean isRecording = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra and a false flag both lead to the screen with the view.
        FlagSnapshot flags = (FlagSnapshot) getIntent().getSerializableExtra("INTENT_KEY_CONFIG_MODEL");
        if (flags != null && flags.flag) {
            Intent intent = new Intent(this, ASRForegroundService.class);
            // From Android 8, startForegroundService is the call that lets a service be started to
            // run in the foreground. The service must then call startForeground itself.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
            // The return after finish keeps a closing activity from setting its layout.
            finish();
            return;
        }
        setContentView(R.layout.activity_asr_ui);
        asrView = findViewById(R.id.asr_view);
        asrView.setAsrViewCallback(new ResultReporter(this));
        // This only asks for the permission. startRecording checks it again, so after a refusal
        // each start returns without recording.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, TransparentPermissionActivity.REQUEST_RECORD_AUDIO);
        }
    }

    /**
     * Starts the microphone and a capture thread that feeds a fresh stream of the online recognizer.
     */
    public static void startRecording(ASRActivity activity) {
        // The recognizer may still be loading in the background, as in ASRSdk.startASR.
        if (isRecording || !OnlineRecognizerHolder.ready) {
            return;
        }
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            Log.e("TAG-XtScannerLog-" + ASRActivity.class.getName(), "no microphone permission");
            return;
        }
        // The buffer is twice the platform minimum. If the minimum is 1280 bytes, the recorder
        // gets 2560.
        int numBytes = AudioRecord.getMinBufferSize(activity.sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        activity.audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, activity.sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, numBytes * 2);
        // A recorder that failed to initialise is released at once, and isRecording stays false.
        if (activity.audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            activity.audioRecord.release();
            activity.audioRecord = null;
            return;
        }
        activity.audioRecord.startRecording();
        // The flag is set only after the recorder has started and before the capture thread
        // exists.
        isRecording = true;
        OnlineStream stream = OnlineRecognizerHolder.recognizer.createStream("");
        activity.thread = new Thread(new AudioCaptureTask(activity, stream));
        activity.thread.start();
    }

    /**
     * Lets the capture thread finish its last read, then releases the microphone.
     */
    public static void stopRecording(ASRActivity activity) {
        if (!isRecording) {
            return;
        }
        // The flag is cleared first. The join then waits up to 2 s for the capture thread before
        // the recorder it reads from is stopped and released.
        isRecording = false;
        if (activity.thread != null) {
            try {
                activity.thread.join(2000);
            } catch (InterruptedException e) {
                Log.e("TAG-XtScannerLog-" + ASRActivity.class.getName(), "Thread interrupted" + e);
            }
        }
        if (activity.audioRecord != null) {
            activity.audioRecord.stop();
            activity.audioRecord.release();
            activity.audioRecord = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving the screen mid-recording frees the microphone. When nothing is recording, this
        // returns at once.
        stopRecording(this);
    }
}
