/*
 * Front end for text-to-speech: it checks and triggers the model download, stores display strings,
 * and forwards conversion requests to a shared helper. Model readiness, the download URL, the
 * status JSON and the helper all live as static state on ModelLoader, so every TtsSDK instance
 * sees the same model. Conversion goes through ModelLoader.ttsHelper and so depends on the model
 * having been loaded; getModelState reports progress until then.
 */
package com.xt.ddttssdk.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.obvenex.ModelLoader;
import com.k2fsa.sherpa.onnx.TtsHelper;
import com.xt.ddttssdk.R;
import com.xt.ddttssdk.service.DownloadForegroundService;

import org.json.JSONException;
import org.json.JSONObject;

public class TtsSDK {

    /**
     * Set by setResourceString and kept in volatile statics so a value written on one thread is
     * seen by others; each is null until set.
     */
    public static volatile String asr_xt_start_record_hint;
    public static volatile String asr_xt_recording_hint;
    public static volatile String asr_xt_downloading_status_1;
    public static volatile String asr_xt_downloading_status_2;
    public static volatile String asr_xt_downloading_status_3;
    public static volatile String asr_xt_downloading_status_4;
    public static volatile String asr_xt_downloading_status_5;
    public static volatile String asr_xt_forgroundservice_title_hint;

    public void init(Context context) {

    }

    TtsHelper helper;

    /**
     * Returns true only when the model is already ready; otherwise it starts the download service
     * and returns false, so completion has to be read through getModelState. From Android 8 the
     * service is started as a foreground service, which must then call startForeground itself.
     */
    public boolean checkAndDownloadModel(Activity context, boolean showToast) {
        if (ModelLoader.modelReady) {
            if (showToast) {
                Toast.makeText(context, "模型加载成功", Toast.LENGTH_SHORT).show();
            }

            return true;
        }

        Intent intent = new Intent(context, DownloadForegroundService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The downloading toast appears only on this branch, so below Android 8 a download
            // starts without one.
            if (showToast) {
                Toast.makeText(context, context.getResources().getString(R.string.tts_xt_downloading_status_1), Toast.LENGTH_SHORT).show();
            }
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }

        return false;
    }

    public void setPrivateDownloadServer(String json, String id) {
        // Stored as the static ModelLoader.modelUrl, so it is shared by all instances.
        ModelLoader.modelUrl = json;
    }

    public void setResourceString(String json) {
        // fastjson returns null for absent keys, so a partial JSON sets the missing strings to
        // null.
        com.alibaba.fastjson.JSONObject jsonObject = com.alibaba.fastjson.JSONObject.parseObject(json);
        asr_xt_start_record_hint = jsonObject.getString("asr_xt_start_record_hint");
        asr_xt_recording_hint = jsonObject.getString("asr_xt_recording_hint");

        asr_xt_downloading_status_1 = jsonObject.getString("asr_xt_downloading_status_1");
        asr_xt_downloading_status_2 = jsonObject.getString("asr_xt_downloading_status_2");
        asr_xt_downloading_status_3 = jsonObject.getString("asr_xt_downloading_status_3");
        asr_xt_downloading_status_4 = jsonObject.getString("asr_xt_downloading_status_4");
        asr_xt_downloading_status_5 = jsonObject.getString("asr_xt_downloading_status_5");
        asr_xt_forgroundservice_title_hint = jsonObject.getString("asr_xt_forgroundservice_title_hint");
    }

    public void needSupportEnglish(Boolean needEnglish) {

    }

    public String getModelState() {
        String ret = "";

        // Once ready, a fixed status is built with downloaded size equal to total size and
        // downloadStatus 4; otherwise ModelLoader.statusJson is returned unchanged.
        if (ModelLoader.modelReady) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("fileSizeSum", "334724191");
                jsonObject.put("downloadedFileSizeSum", "334724191");
                jsonObject.put("downloadStatus", "4");

                ret = jsonObject.toString();
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }

        } else {
            ret = ModelLoader.statusJson;
        }

        return ret;
    }

    /**
     * 开始转换
     *
     * @param text     文本
     * @param id       0-52
     * @param speed    速度, 负数不是合法的
     * @param callback 转换结果回调
     */
    public void startConvert(String text, int id, double speed, TtsCallback callback) {
        Log.d(TtsSDK.class.getName(), "text:" + text + " sid:" + id + " speed:" + speed);
        // Checks run in order, text, then id in 0 to 52, then speed, and each failure goes to the
        // callback and ends the call, so the callback must be non-null; only negative speed is
        // rejected.
        if (TextUtils.isEmpty(text)) {
            callback.callback("text should not be null");
            return;
        }
        if (id < 0 || id > 52) {
            callback.callback("id should be 0-52");
            return;
        }
        if (speed < 0) {
            callback.callback("speed should be > 0");
            return;
        }
        try {
            ModelLoader.ttsHelper.convertTextPlayAudio(text, id, (float) speed, callback);
        } catch (Exception | Error e) {
            callback.callback("convert fail :" + e.getLocalizedMessage());
            return;
        }
    }

    public String getTTSAudioFile() {
        // Dereferences ModelLoader.ttsHelper directly, so it needs the helper to be set.
        return ModelLoader.ttsHelper.getAudioFile();
    }

    /**
     * 停止语音转换
     */
    public void stopConvert() {
        // Does nothing while ModelLoader.ttsHelper is null.
        if (ModelLoader.ttsHelper != null) {
            ModelLoader.ttsHelper.stopPlayback();
        }
    }
}
