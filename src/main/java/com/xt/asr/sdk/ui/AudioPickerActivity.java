/*
 * The picker opens as soon as the activity is created, and its answer comes back in
 * onActivityResult. A cancelled or empty pick is reported as status "cancel". Otherwise a
 * background thread copies the chosen content into the cache folder, runs
 * ASRSdk.asrFromAppCachedFile on the copy, runs TempFileDeleter and finishes. The cancel, a failed
 * copy and each recognition result all go through report, which does nothing while
 * ASRSdk.offlineCallback is null.
 */
package com.xt.asr.sdk.ui;

import ZenveRa.TempFileDeleter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.xt.asr.sdk.R;
import com.xt.asr.sdk.api.ASRCallback;
import com.xt.asr.sdk.api.ASRSdk;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Lets the user pick an audio file, recognises a copy of it for ASRSdk.offlineCallback, shows the
 * result and finishes.
 */
public class AudioPickerActivity extends Activity {
    public static final int REQUEST_PICK_AUDIO = 10012;
    public String audioFilePath;
    public ProgressBar progressBar;
    public TextView resultTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_picker);
        progressBar = findViewById(R.id.progress_bar);
        resultTextView = findViewById(R.id.result_text_view);
        // The name is fixed, so each pick overwrites the previous copy.
        audioFilePath = new File(getCacheDir(), "picked_audio.wav").getAbsolutePath();
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("audio/*");
        startActivityForResult(intent, REQUEST_PICK_AUDIO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes are left to the superclass handling above.
        if (requestCode != REQUEST_PICK_AUDIO) {
            return;
        }
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("status", "cancel");
            report(jsonObject.toJSONString());
            finish();
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        // Copying and recognising run off the main thread. View changes and finish go back through
        // runOnUiThread.
        new Thread(() -> {
            // The picked item comes as a content Uri read through the ContentResolver, while the
            // recogniser is given a file path, so the data is copied first.
            try (InputStream in = getContentResolver().openInputStream(data.getData());
                 OutputStream out = new FileOutputStream(audioFilePath)) {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } catch (Exception e) {
                JSONObject jsonObject = new JSONObject();
                // The exception message is put in the status text, and the thread returns without
                // recognising anything.
                jsonObject.put("status", "read file failed:" + e.getLocalizedMessage());
                report(jsonObject.toJSONString());
                runOnUiThread(this::finish);
                return;
            }
            new ASRSdk().asrFromAppCachedFile(this, audioFilePath, new ASRCallback() {
                @Override
                public void callback(String result) {
                    // The callback's thread is not fixed here, so the views are updated on the UI
                    // thread while report is called directly.
                    runOnUiThread(() -> {
                        progressBar.setVisibility(View.GONE);
                        resultTextView.setText(result);
                    });
                    report(result);
                }
            });
            // The deleter runs on this same background thread once asrFromAppCachedFile returns,
            // before the activity closes.
            new TempFileDeleter(this).run();
            runOnUiThread(this::finish);
        }).start();
    }

    private void report(String result) {
        if (ASRSdk.offlineCallback != null) {
            ASRSdk.offlineCallback.callback(result);
        }
    }
}
