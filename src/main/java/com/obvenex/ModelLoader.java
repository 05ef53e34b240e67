/*
 * Holds the shared model state: the TtsHelper, a readiness flag, the URL the network probe checks,
 * and the latest status JSON from the handler's tick. loadModel is synchronized, so concurrent
 * calls run one at a time. It clears modelReady, declines when the directory has too few entries,
 * builds and initializes the helper, and only then sets modelReady.
 */
package com.obvenex;

import android.content.Context;
import android.util.Log;

import com.k2fsa.sherpa.onnx.TtsHelper;

import java.io.File;

public abstract class ModelLoader {
    public static volatile TtsHelper ttsHelper;
    public static volatile boolean modelReady = false;
    /**
     * NetworkCheckTask probes this URL; DownloadTask downloads from
     * DownloadForegroundService.downloadUrl instead.
     */
    public static volatile String modelUrl = "https://gitcode.com/example-user/example-repo/releases/download/1.0.0/kokoro-multi-lang-v1_0.zip";
    public static volatile String statusJson = "";
    public static synchronized void loadModel (Context context, String modelName)
    {
        Log.d(ModelLoader.class.getName(), "initModel start");
        // The flag is cleared first, so readers see false during initialization and after an early
        // return.
        modelReady = false;
        File modelDir = new File(context.getApplicationContext().getFilesDir() + "/" +modelName);
                
        // 模型目录存在但文件不全时不加载
        if (modelDir.exists()) {
            File[] files = modelDir.listFiles();
            if (files.length < 7) {
                return;
            }
        }
        
                    // The helper is published before initModel finishes, so callers should wait
                    // for modelReady.
                    ttsHelper = new TtsHelper(context);
        ttsHelper.initModel();
        
        Log.d(ModelLoader.class.getName(), "initModel end");
                    modelReady = true;
    }
}
