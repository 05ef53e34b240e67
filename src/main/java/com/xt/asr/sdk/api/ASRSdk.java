/*
 * Exposes speech recognition through one facade whose settings and readiness flags live mostly in
 * static fields shared process-wide. It configures where the online, offline and punctuation
 * models are downloaded from, starts the foreground services that fetch them, and reports their
 * progress as JSON strings. Recognition runs either through the streaming online recognizer, via a
 * launched activity or messages to ASRForegroundService, or through the offline recognizer, fed
 * from a microphone recording, a picked file or a 16 kHz 16-bit WAV file. The recording and picker
 * entry points need the matching check...DownloadAndLoadModels call to have loaded a model first.
 * Results go back to the caller's ASRCallback, mostly as JSON with a "status" key.
 */
package com.xt.asr.sdk.api;

import app.model.FlagSnapshot;
import app.model.MutableFlags;

import app.recognizer.AsrLauncher;
import app.recognizer.Logger;
import app.recognizer.OfflineRecognizerHolder;
import app.recognizer.OnlineRecognizerHolder;
import app.recognizer.PunctuationModel;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.k2fsa.sherpa.onnx.OfflineStream;
import com.xt.asr.sdk.R;
import com.xt.asr.sdk.service.ASRForegroundService;
import com.xt.asr.sdk.service.DownloadForegroundService;
import com.xt.asr.sdk.service.DownloadOffLineService;
import com.xt.asr.sdk.service.DownloadPunctuationService;
import com.xt.asr.sdk.ui.AudioPickerActivity;
import com.xt.asr.sdk.ui.TransparentPermissionActivity;

import app.asr.download.RecognitionListener;
import app.asr.download.RecordingServiceBinder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;

import app.activityresult.ActivityResultCallback;

import app.asr.AsrCallbackHolder;

/**
 * Holds only audioRecorder per instance, so stopOfflineRecord must be called on the same instance
 * that called startOfflineRecord; every other field is static and shared by all instances.
 */
public class ASRSdk {
    /**
     * Records the showStatus passed to the last checkDownloadAndLoadModels call; volatile so reads
     * from other threads see the latest value.
     */
    public static volatile boolean showDownloadStatus = false;
    /**
     * Set by checkOfflineASRDownloadAndLoadModels; startOfflineRecord and startPickAudioFile show
     * a toast only when it is true and the offline model is not ready.
     */
    public static volatile boolean offlineshowStatus = false;


    /**
     * Default single-URL download source for the online model; setOwnDownloadUrls overwrites it,
     * or leaves it null when it accepts a 14-part list.
     */
    public static volatile String downloadUrl = "https://downloads.example/models/releases/download/1.0.0/sherpa-onnx-streaming-zipformer-bilingual-zh-en-2023-02-20.zip";
    /**
     * Non-null only after setOwnDownloadUrls accepted exactly 14 parts.
     */
    public static volatile String[] modelUrls;
    /**
     * True while downloadUrl holds one validated URL; setOwnDownloadUrls clears it first and sets
     * it again only on the single-URL path.
     */
    public static volatile boolean downloadUrlSet = true;
    public static volatile boolean showNotification = true;
    /**
     * Last hot-word string fully written to disk; setHotWords compares against it to skip
     * rewriting identical input.
     */
    private static volatile String hotwordsSaved = "";

    /**
     * Text fields filled only by setResourceString; they stay null until it is called.
     */
    public static volatile String asr_xt_start_record_hint;
    public static volatile String asr_xt_recording_hint;
    public static volatile String asr_xt_downloading_status_1;
    public static volatile String asr_xt_downloading_status_2;
    public static volatile String asr_xt_downloading_status_3;
    public static volatile String asr_xt_downloading_status_4;
    public static volatile String asr_xt_downloading_status_5;
    public static volatile String asr_xt_forgroundservice_title_hint;


    /**
     * Binder of the current offline recording, kept so stopOfflineRecord and a later
     * startOfflineRecord can stop and unbind it.
     */
    RecordingServiceBinder audioRecorder;


    /**
     * Replaced by each startOfflineRecord or startPickAudioFile call; the recording listener reads
     * this field when it delivers, so a newer start redirects results of an older recording to the
     * newer callback.
     */
    public static volatile ASRCallback offlineCallback;


    /**
     * Each key is read with getString, so a key missing from the JSON sets its field to null and
     * overwrites any earlier value.
     */
    public void setResourceString(String json) {
        JSONObject jsonObject = JSONObject.parseObject(json);
        asr_xt_start_record_hint = jsonObject.getString("asr_xt_start_record_hint");
        asr_xt_recording_hint = jsonObject.getString("asr_xt_recording_hint");
        asr_xt_downloading_status_1 = jsonObject.getString("asr_xt_downloading_status_1");
        asr_xt_downloading_status_2 = jsonObject.getString("asr_xt_downloading_status_2");
        asr_xt_downloading_status_3 = jsonObject.getString("asr_xt_downloading_status_3");
        asr_xt_downloading_status_4 = jsonObject.getString("asr_xt_downloading_status_4");
        asr_xt_downloading_status_5 = jsonObject.getString("asr_xt_downloading_status_5");
        asr_xt_forgroundservice_title_hint = jsonObject.getString("asr_xt_forgroundservice_title_hint");

    }

    //获取录音缓存文件audio_saved.wav的绝对路径，文件不存在时返回null
    public String getAudioFile(Activity activity) {
        // Same fixed name the offline recording listener reports as "audioFile", so this returns
        // the last saved recording.
        File file = new File(activity.getFilesDir(), "audio_saved.wav");
        if (!file.exists()) {
            return null;
        }
        return file.getAbsolutePath();
    }

    //对应用缓存的16kHz 16bit WAV文件进行离线识别
    public void asrFromAppCachedFile(Activity activity, String savedFilePath, ASRCallback callback) {
        // The JSON object is built inside the try so existence and header errors can reuse it; if
        // new File throws, as it does for a null path, the error goes out as plain text because no
        // JSON object exists yet.
        JSONObject jsonObject = null;
        File file = null;
        try {
            file = new File(savedFilePath);
            jsonObject = new JSONObject();
            if (!file.exists()) {
                jsonObject.put("status", "File does not exist");
                callback.callback(jsonObject.toJSONString());
                return;
            }
        } catch (Exception e) {
            callback.callback("read file failed:" + e.getLocalizedMessage());
            return;
        }
        // Try-with-resources closes the stream on every return below.
        try (FileInputStream fis = new FileInputStream(file)) {
            // Read the WAV header (44 bytes)
            byte[] header = new byte[44];
            // An empty file makes read return -1 and a file under 44 bytes returns fewer, so both
            // are rejected here.
            int bytesRead = fis.read(header);
            if (bytesRead != 44) {
                jsonObject.put("status", "Invalid WAV file (too short)");
                callback.callback(jsonObject.toJSONString());
                return;
            }

            // Verify RIFF header
            String riff = new String(header, 0, 4);
            // Only the RIFF tag is checked; the fields read below rely on the fixed 44-byte header
            // layout, with the format fields at fixed offsets.
            if (!"RIFF".equals(riff)) {
                jsonObject.put("status", "Invalid WAV file ");
                callback.callback(jsonObject.toJSONString());
                return;
            }

            // Read sample rate (bytes 24-27)
            int sampleRate = (header[24] & 0xFF) |
                    ((header[25] & 0xFF) << 8) |
                    ((header[26] & 0xFF) << 16) |
                    ((header[27] & 0xFF) << 24);

            // Verify sample rate
            if (sampleRate != 16000) {
                // The rate is assembled little-endian from bytes 24-27, each masked with 0xFF so a
                // byte such as 0x80 (-128 in Java) does not sign-extend; 16000 is stored as 80 3E
                // 00 00, giving 128 + 62*256 = 16000. Any other rate, say 44100, is rejected with
                // that number in the message.
                jsonObject.put("status", "Invalid sample rate. Expected 16000Hz, got " + sampleRate + "Hz");
                callback.callback(jsonObject.toJSONString());
                return;
            }

            // Check if bits per sample is 16
            int bitsPerSample = (header[34] & 0xFF) | ((header[35] & 0xFF) << 8);
            // Bits per sample come from bytes 34-35, little-endian; 8-bit, 24-bit and 32-bit files
            // are refused.
            if (bitsPerSample != 16) {
                jsonObject.put("status", "Only 16-bit WAV files are supported");
                callback.callback(jsonObject.toJSONString());
                return;
            }

            // Read audio data
            byte[] audioData = new byte[(int) (file.length() - 44)];
            // Everything after the 44-byte header is treated as sample data; a 32,044-byte file
            // gives 32,000 bytes, 16,000 samples, which is one second at 16 kHz.
            fis.read(audioData);

            // Convert to float samples
            float[] samples = new float[audioData.length / 2];
            // Each sample joins a masked low byte with an unmasked high byte, whose shift
            // sign-extends, so the short is signed; dividing by 32768 maps bytes 00 80 to -1.0 and
            // FF 7F to about 0.99997. With an odd byte count the last byte is dropped by the
            // integer division above.
            for (int i = 0; i < samples.length; i++) {
                // Convert 16-bit PCM to float (-1.0 to 1.0)
                short sample = (short) ((audioData[i * 2] & 0xFF) |
                        (audioData[i * 2 + 1] << 8));
                samples[i] = sample / 32768.0f;
            }

            // Recognize the samples with the offline recognizer
            Log.d("TAG-XtScannerLog-" + getClass().getName(), "Process the samples");
            // Precondition: the shared offline recognizer must already be loaded, since
            // OfflineRecognizerHolder.ready is not checked on this path; each call decodes the
            // whole file as one utterance on a fresh stream.
            OfflineStream offlineStream = OfflineRecognizerHolder.recognizer.createStream();
            offlineStream.acceptWaveform(samples, sampleRate);

            OfflineRecognizerHolder.recognizer.decode(offlineStream);
            String result = OfflineRecognizerHolder.recognizer.getResult(offlineStream).getText();

            // Punctuation is added only when that model is loaded; otherwise the raw recognizer
            // text is returned.
            if (PunctuationModel.ready) {
                result = PunctuationModel.punctuator.addPunctuation(result);
            }

            // Call the callback with the result
            Log.d("TAG-XtScannerLog-" + getClass().getName(), "Process the samples " + result);
            // On success the JSON carries "status", "result" and the absolute "audioFile" path.
            if (callback != null) {
                jsonObject.put("status", "success");
                jsonObject.put("result", result);
                jsonObject.put("audioFile", file.getAbsolutePath());
                callback.callback(jsonObject.toJSONString());
            }

        } catch (IOException e) {
            // Read failures after the header checks are reported through the same JSON "status"
            // key.
            jsonObject.put("status", "Error reading file: " + e.getMessage());
            callback.callback(jsonObject.toJSONString());
        }
    }

    /**
     * Reads the file line by line, joins the lines with single spaces and only logs the result;
     * read errors are printed, not thrown.
     */
    private void verifyFileContent(File file) {
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            StringBuilder content = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                content.append(line);
                content.append(" ");
            }
            Log.d("TAG-XtScannerLog-" + getClass().getName(), "File content verification: " + content.toString());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    //开启离线ASR
    public void startOfflineRecord(Activity activity, ASRCallback callback) {
        // Stored before the permission check so the permission and readiness errors below also
        // reach this callback.
        offlineCallback = callback;
        // The permission result goes to the calling activity's onActivityResult with this code,
        // not back into this method.
        int requestCode = 10010;
        int permissionStatus = ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO);
        // Without the microphone permission the caller gets an error, the permission activity is
        // opened and nothing is recorded; the caller must call again once permission is granted.
        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            if (offlineCallback != null) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("status", "no microphone permission,please grant");
                offlineCallback.callback(jsonObject.toJSONString());
            }
            Intent intent = new Intent(activity, TransparentPermissionActivity.class);
            activity.startActivityForResult(intent, requestCode);
            return;
        }

        // Recording is refused until checkOfflineASRDownloadAndLoadModels has loaded the offline
        // model.
        if (!OfflineRecognizerHolder.ready) {
            if (offlineshowStatus) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, activity.getResources().getString(R.string.asr_xt_downloading_status_5),
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }
            if (offlineCallback != null) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("status", "offline model is not initialized");
                offlineCallback.callback(jsonObject.toJSONString());
            }
            return;
        }
        // A recorder still bound from an earlier start is unbound before it is replaced.
        if (audioRecorder != null && audioRecorder.bound) {
            audioRecorder.bound = false;
            audioRecorder.context.unbindService(audioRecorder.connection);
        }
        // Each acceptWaveform call decodes the whole buffer it receives as one utterance on a new
        // offline stream, then punctuates it if that model is loaded.
        audioRecorder = new RecordingServiceBinder(activity, new RecognitionListener() {

            @Override
            public void acceptWaveform(float[] samples, int sampleRate) {
                Log.d("TAG-XtScannerLog-" + getClass().getName(), "acceptWaveform");
                OfflineStream offlineStream = OfflineRecognizerHolder.recognizer.createStream();
                offlineStream.acceptWaveform(samples, sampleRate);

                OfflineRecognizerHolder.recognizer.decode(offlineStream);
                String text = OfflineRecognizerHolder.recognizer.getResult(offlineStream).getText();

                if (PunctuationModel.ready) {
                    text = PunctuationModel.punctuator.addPunctuation(text);
                }
                Logger.log(getClass(), "TAG-XtScannerLog-", "acceptWaveform " + text);
                if (offlineCallback != null) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("status", "success");
                    jsonObject.put("result", text);
                    // "audioFile" is added only when the saved recording exists; it is the same
                    // file getAudioFile returns.
                    File savedFile = new File(activity.getApplicationContext().getFilesDir(), "audio_saved.wav");
                    if (savedFile.exists()) {
                        jsonObject.put("audioFile", savedFile.getAbsolutePath());
                    }
                    offlineCallback.callback(jsonObject.toJSONString());
                }
            }

            @Override
            public void onError(String msg) {
                Log.d("TAG-XtScannerLog-" + getClass().getName(), "onError");
                if (offlineCallback != null) {
                    JSONObject jsonObject = new JSONObject();
                    // The recorder's error message is passed through unchanged as the "status"
                    // value.
                    jsonObject.put("status", msg);
                    offlineCallback.callback(jsonObject.toJSONString());
                }

            }

            @Override
            public void onRecordingComplete(String message) {
                // Only logs; recognized text is delivered through acceptWaveform.
                Log.d("TAG-XtScannerLog-" + getClass().getName(), "onRecordingComplete");

            }
        });
        audioRecorder.start();
    }


    //关闭离线ASR
    public void stopOfflineRecord() {
        // No recorder can have been started while the offline model is not ready, so there is
        // nothing to stop.
        if (!OfflineRecognizerHolder.ready) {
            return;
        }
        if (audioRecorder != null) {
            if (audioRecorder.bound) {
                // The stop flag is set through the bound service, so it must come before
                // unbinding.
                if (audioRecorder.recordingService != null) {
                    audioRecorder.recordingService.isRecording = false;
                }
            }
            // bound is cleared before unbindService, so a second stop call does not unbind the
            // same connection again.
            if (audioRecorder.bound) {
                audioRecorder.bound = false;
                audioRecorder.context.unbindService(audioRecorder.connection);
            }
        }

    }


    /**
     * Same readiness rule as startOfflineRecord; nothing is returned here, and the callback is
     * kept only in the static offlineCallback field.
     */
    public void startPickAudioFile(Activity activity, ASRCallback callback) {
        offlineCallback = callback;
        if (!OfflineRecognizerHolder.ready) {
            if (offlineshowStatus) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, activity.getResources().getString(R.string.asr_xt_downloading_status_5),
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }
            if (offlineCallback != null) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("status", "offline model is not initialized");
                offlineCallback.callback(jsonObject.toJSONString());
            }
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(activity, AudioPickerActivity.class);
                activity.startActivity(intent);
            }
        });
    }




    private static boolean isValidUrl(String urlString) {
        try {
            URL url = new URL(urlString);
            url.toURI();
            String protocol = url.getProtocol();
            return "http".equals(protocol) || "https".equals(protocol);
        } catch (Exception e) {
            return false;
        }
    }


    //设置ASR模型路径 返回ture表示设置成功 false表示设置失败
    //参数是用"##URL##"连接的模型路径
    public synchronized boolean setOwnDownloadUrls(Activity activity, String url) {
        // All three fields are cleared first, so a rejected input leaves no URL configured rather
        // than the previous one.
        modelUrls = null;
        downloadUrl = null;
        downloadUrlSet = false;
        // One URL gives one part; 14 URLs joined by 13 separators give 14 parts; any other count
        // is refused.
        String[] urls = url.split("##URL##");
        if (urls.length == 1) {
            if (isValidUrl(url)) {
                downloadUrlSet = true;
                downloadUrl = url;
                return true;
            }
            return false;
        }
        // The 14 parts are stored as given; downloadUrl stays null and downloadUrlSet false on
        // this path.
        if (urls.length != 14) {
            return false;
        }
        modelUrls = urls;
        return true;
    }


    /**
     * An invalid URL leaves the service's previous download URL in place and returns false.
     */
    public synchronized boolean setOwnOfflineASRDownloadUrls(Activity activity, String modelUrl) {
        if (isValidUrl(modelUrl)) {
            DownloadOffLineService.downloadUrl = modelUrl;
            return true;
        }
        return false;
    }

    public synchronized boolean setOwnPunctuationDownloadUrls(Activity activity, String modelUrl) {
        if (isValidUrl(modelUrl)) {
            DownloadPunctuationService.downloadUrl = modelUrl;
            return true;
        }
        return false;
    }


    // 用于获取在线ASR模型下载状态
    /*
     * 1 正在下载模型
     * 3 模型文件已就绪，正在加载模型
     * 4 模型加载完毕
     * 其他值为下载服务的当前状态
     * 返回值
     * {
     * "downloadStatus": 1,
     * "downloadModelWholeSize": "模型总大小 byte单位，仅在downloadStatus为1时返回",
     * "downloadingModelSize": "已下载的模型大小 byte单位，仅在downloadStatus为1时返回",
     * }
     */
    public String getDownloadModelStatus(Activity activity) {
        // Disk is checked first: extracted model present and recognizer loaded gives 4, present
        // but not loaded gives 3; otherwise the download service's stage is reported.
        JSONObject jsonObject = new JSONObject();
        if (checkFileExist(activity)) {
            if (OnlineRecognizerHolder.ready) {
                jsonObject.put("downloadStatus", 4);
                return jsonObject.toJSONString();
            }
            jsonObject.put("downloadStatus", 3);
            return jsonObject.toJSONString();
        }
        // Progress is only meaningful at stage 1; a caller gets the fraction as
        // downloadingModelSize divided by the fixed total, so 252,466,246 downloaded bytes is
        // about 50%.
        jsonObject.put("downloadStatus", DownloadForegroundService.downloadStage);
        if (DownloadForegroundService.downloadStage == 1) {
            //模型总大小
            jsonObject.put("downloadModelWholeSize", 504932493L);
            //下载中已经下载完的模型大小
            jsonObject.put("downloadingModelSize", DownloadForegroundService.progressBytes);
        }
        return jsonObject.toJSONString();
    }


    // 用于获取离线ASR模型下载状态
    /*
     * 1 正在下载模型
     * 4 模型加载完毕
     * 其他值为下载服务的当前状态
     * 返回值
     * {
     * "downloadStatus": 1,
     * "downloadModelWholeSize": "模型总大小 byte单位，仅在downloadStatus为1时返回",
     * "downloadingModelSize": "已下载的模型大小 byte单位，仅在downloadStatus为1时返回",
     * }
     */
    public String getOfflineASRDownloadModelStatus(Activity activity) {
        JSONObject jsonObject = new JSONObject();
        // Unlike the online status there is no stage 3; readiness comes only from the
        // loaded-recognizer flag.
        if (OfflineRecognizerHolder.ready) {
            jsonObject.put("downloadStatus", 4);
            return jsonObject.toJSONString();
        }
        jsonObject.put("downloadStatus", DownloadOffLineService.status);
        if (DownloadOffLineService.status == 1) {
            //模型总大小
            jsonObject.put("downloadModelWholeSize", 310595584L);
            //下载中已经下载完的模型大小
            jsonObject.put("downloadingModelSize", DownloadOffLineService.downloadedBytes);
        }
        return jsonObject.toJSONString();
    }

    //用于获取标点符号模型下载状态
    /*
     * 1 正在下载模型
     * 4 模型加载完毕
     * 其他值为下载服务的当前状态
     * 返回值
     * {
     * "downloadStatus": 1,
     * "downloadModelWholeSize": "模型总大小 byte单位，仅在downloadStatus为1时返回",
     * "downloadingModelSize": "已下载的模型大小 byte单位，仅在downloadStatus为1时返回",
     * }
     */
    public String getPunctuationDownloadModelStatus(Activity activity) {
        JSONObject jsonObject = new JSONObject();
        if (PunctuationModel.ready) {
            jsonObject.put("downloadStatus", 4);
            return jsonObject.toJSONString();
        }
        // The status comes straight from the punctuation download service unless the model is
        // already loaded.
        jsonObject.put("downloadStatus", DownloadPunctuationService.status);
        if (DownloadPunctuationService.status == 1) {
            //模型总大小
            jsonObject.put("downloadModelWholeSize", 272105472L);
            //下载中已经下载完的模型大小
            jsonObject.put("downloadingModelSize", DownloadPunctuationService.downloadedBytes);
        }
        return jsonObject.toJSONString();
    }


    //离线ASR模型下载和初始化
    // 有初始化成功，返回ture
    public synchronized boolean checkOfflineASRDownloadAndLoadModels(Activity activity, boolean showStatus) {
        // The flag is stored even when the model is already loaded, so it always reflects the
        // latest call.
        offlineshowStatus = showStatus;
        if (OfflineRecognizerHolder.ready) {
            return true;
        }
        // Each call while not ready starts the service again; false means "not ready yet", and
        // callers poll getOfflineASRDownloadModelStatus.
        Intent intent = new Intent(activity, DownloadOffLineService.class);
        // From Android 8 a service started from the background must be started with
        // startForegroundService and must then promote itself to the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //Android 8+
            activity.startForegroundService(intent);
        } else {
            activity.startService(intent);
        }
        return false;
    }

    //标点符号模型下载和初始化
    // 有初始化成功，返回ture
    public synchronized boolean checkPunctuationDownloadAndLoadModels(Activity activity, boolean showStatus) {
        // showStatus is ignored here; readiness depends only on the loaded punctuation model.
        if (PunctuationModel.ready) {
            return true;
        }
        Intent intent = new Intent(activity, DownloadPunctuationService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //Android 8+
            activity.startForegroundService(intent);
        } else {
            activity.startService(intent);
        }
        return false;
    }


    //获取标点符号添加后的内容
    //未初始化成功的话，会返回错误信息
    public String addPunctuation(String script) {
        // When the model is not loaded this fixed message is returned in place of the punctuated
        // text.
        if (!PunctuationModel.ready) {
            return "please download and initialize punctuation model";
        }
        return PunctuationModel.punctuator.addPunctuation(script);
    }

    //设置热词的txt文件，输入的热词之间用"##"分隔，写入文件时每个热词占一行
    public void setHotWords(Activity activity, String hotWords) {
        // Empty input or input equal to the last saved string is skipped; pending is set before
        // the write so the next checkDownloadAndLoadModels reloads the online recognizer even when
        // it is already loaded.
        if (!TextUtils.isEmpty(hotWords) && !hotwordsSaved.equals(hotWords)) {
            OnlineRecognizerHolder.pending = true;
            final File hotWordsFile = new File(activity.getFilesDir() + "/hotWords.txt");
            // The file is written on a background thread; hotwordsSaved changes only after every
            // word has been written.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    //存在就先删除
                    if (hotWordsFile.exists()) {
                        // An existing hot-word file is replaced, not appended to.
                        hotWordsFile.delete();
                        try {
                            hotWordsFile.createNewFile();
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                    }
                    // "alpha##beta##gamma" becomes three lines, with no line break after the last
                    // word.
                    String[] words = hotWords.split("##");
                    Logger.log(getClass(), "TAG-XtScannerLog-", "hotWords:" + hotWords);
                    try {
                        int i = 0;
                        BufferedWriter writer = new BufferedWriter(new FileWriter(hotWordsFile));
                        for (String word : words) {
                            i++;
                            Log.d("TAG-XtScannerLog-" + getClass().getName(), "write words:" + word);
                            writer.write(word);
                            if (i != words.length) {
                                writer.newLine();
                            }
                        }
                        hotwordsSaved = hotWords;
                        writer.flush();
                        writer.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    private boolean checkFileExist(Activity activity) {
        // Both the downloaded zip and its extracted directory must exist before the online model
        // counts as present.
        String filepath = activity.getApplicationContext().getFilesDir() + "/" + "sherpa-onnx-streaming-zipformer-bilingual-zh-en-2023-02-20.zip";
        Log.d("TAG-XtScannerLog-" + getClass().getName(), "downloadFile-- checkFileExist filePath:" + filepath);
        File file = new File(filepath);
        if (!file.exists()) {
            return false;
        }
        filepath = activity.getApplicationContext().getFilesDir() + "/sherpa/" + "sherpa-onnx-streaming-zipformer-bilingual-zh-en-2023-02-20";
        file = new File(filepath);
        if (!file.exists()) {
            return false;
        }
        // An extracted directory needs at least 9 entries, so one holding 8 fails; if that path is
        // a plain file the check passes.
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files == null || files.length == 0) {
                return false;
            }
            int size = 0;
            for (File f : files) {
                Log.d("TAG-XtScannerLog-" + getClass().getName(), "downloadFile-- checkFileExist f:" + f.getAbsolutePath());
                size++;
            }
            if (size < 9) {
                return false;
            }
        }
        return true;
    }


    //模型下载和初始化
    // 有初始化成功，返回ture
    public synchronized boolean checkDownloadAndLoadModels(Activity activity, boolean showStatus) {
        // The flag is stored before any check so other components see the latest choice even when
        // this returns early.
        showDownloadStatus = showStatus;
        Log.d("TAG-XtScannerLog-" + getClass().getName(), "checkDownloadAndLoadModels");
        if (checkFileExist(activity)) {
            // Loading runs when the recognizer is not loaded or new hot words are pending; busy
            // keeps a second load from starting while one runs.
            if (!OnlineRecognizerHolder.ready || OnlineRecognizerHolder.pending) {
                if (OnlineRecognizerHolder.busy) {
                    if (showStatus) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, activity.getResources().getString(R.string.asr_xt_downloading_status_5),
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    return false;
                }
                // busy is set on the calling thread inside this synchronized method before the
                // loader thread starts, so a concurrent call already sees it.
                OnlineRecognizerHolder.busy = true;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        OnlineRecognizerHolder.init(activity);
                    }
                }).start();
            }
            // true means the model files are present, not that loading has finished; loading may
            // still be running on its thread.
            return true;
        }
        // With the files missing, the download is started on the UI thread unless one is already
        // running, in which case only its status text is shown.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logger.log(getClass(), "TAG-XtScannerLog-", "checkDownloadAndLoadModels modelPreparing" + DownloadForegroundService.downloading);
                if (!DownloadForegroundService.downloading) {
                    if (showStatus) {
                        Toast.makeText(activity, activity.getResources().getString(R.string.asr_xt_downloading_status_1),
                                Toast.LENGTH_SHORT).show();
                    }
                    Intent intent = new Intent(activity, DownloadForegroundService.class);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        //Android 8+
                        activity.startForegroundService(intent);
                    } else {
                        activity.startService(intent);
                    }
                } else {
                    if (showStatus) {
                        Toast.makeText(activity, DownloadForegroundService.statusText,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        return false;
    }


    //使用内置ui 对应的api进行语音识别
    public boolean startASRWithUI(Activity activity, String jsonData, ASRCallback callback) {

        // Passing false suppresses toasts; false here means the model files are not on disk yet
        // and a download was triggered.
        if (!checkDownloadAndLoadModels(activity, false)) {
            return false;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An exception and a null parse result both end in the plain-text error below.
                JSONObject jsonObject = null;
                try {
                    jsonObject = JSONObject.parseObject(jsonData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (jsonObject == null) {
                    callback.callback("JSON data is error, please check");
                    return;
                }
                startASRNormal(activity, jsonObject, callback, false);
            }
        });
        return true;
    }

    //不使用内置ui 进行语音识别
    public boolean startASRWithoutUI(Activity activity, String jsonData, ASRCallback callback) {

        if (!checkDownloadAndLoadModels(activity, false)) {
            return false;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JSONObject jsonObject = null;
                try {
                    jsonObject = JSONObject.parseObject(jsonData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (jsonObject == null) {
                    callback.callback("JSON data is error, please check");
                    return;
                }
                startASRNormal(activity, jsonObject, callback, true);
            }
        });
        return true;
    }

    /**
     * The flag is wrapped in a snapshot and the callback kept in the static AsrCallbackHolder for
     * the launched UI; the result listener here only logs.
     */
    private void startASRNormal(Activity activity, JSONObject jsonObj, ASRCallback callback, boolean isWithoutAPP) {
        MutableFlags mutableFlags = new MutableFlags();
        mutableFlags.flag = isWithoutAPP;
        FlagSnapshot flags = new FlagSnapshot(mutableFlags);
        AsrCallbackHolder.callback = callback;
        AsrLauncher.launch(activity, flags, new ActivityResultCallback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                Log.d("TAG-XtScannerLog-" + getClass().getName(), "finishSuccess onActivityResult");
                // A result without data is ignored, whatever its code.
                if (data == null) {
                    return;
                }
                String msg = "";
                // Code 0 reads the success extra, 1 the error extra and 2 means cancel; any other
                // code leaves msg empty.
                switch (resultCode) {
                    case 0:
                        msg = data.getStringExtra("INTENT_KEY_RESULT_SUCCESS");
                        break;
                    case 1:
                        //出错
                        msg = data.getStringExtra("INTENT_KEY_RESULT_ERROR");
                        break;
                    case 2:
                        msg = "cancel";
                        break;
                }
                Logger.log(getClass(), "TAG-XtScannerLog-", "resultCode:" + resultCode + " results:" + msg);
            }
        });
    }

    //停止不使用内置ui的语音识别
    public void stopASRWithoutUI(Activity activity) {
        // Stopping ASRForegroundService is what ends a recognition started without the built-in
        // UI.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(activity, ASRForegroundService.class);
                activity.stopService(intent);
            }
        });
    }


    //用于开始使用后台service进行语音识别
    public boolean startASR() {
        // When the service has not created its handler yet, no message is sent but true is still
        // returned.
        if (!OnlineRecognizerHolder.ready) {
            return false;
        }
        if (ASRForegroundService.handler != null) {
            // A pending message 1 is removed before sending, so repeated calls leave one queued.
            if (ASRForegroundService.handler.hasMessages(1)) {
                ASRForegroundService.handler.removeMessages(1);
            }
            ASRForegroundService.handler.sendEmptyMessage(1);
        }
        return true;
    }


    //用于结束使用后台service进行语音识别
    public void stopASR() {
        if (ASRForegroundService.handler != null) {
            // A message 1 not yet handled is dropped before message 2 is sent.
            if (ASRForegroundService.handler.hasMessages(1)) {
                ASRForegroundService.handler.removeMessages(1);
            }
            ASRForegroundService.handler.sendEmptyMessage(2);
        }
    }
}
