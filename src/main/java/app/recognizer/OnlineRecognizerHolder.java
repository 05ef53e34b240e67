/*
 * Builds the shared streaming recognizer that AudioCaptureTask reads from. It uses 16 kHz,
 * 80-dimension features, modified beam search, an endpoint config and, when hotWords.txt exists in
 * the files directory, that file's path as hot words. Other threads read the volatile statics.
 */
package app.recognizer;

import android.content.Context;

import com.k2fsa.sherpa.onnx.FeatureConfigKt;
import com.k2fsa.sherpa.onnx.OnlineCtcFstDecoderConfig;
import com.k2fsa.sherpa.onnx.OnlineLMConfig;
import com.k2fsa.sherpa.onnx.OnlineRecognizer;
import com.k2fsa.sherpa.onnx.OnlineRecognizerConfig;
import com.k2fsa.sherpa.onnx.OnlineRecognizerKt;

import java.io.File;

import app.flags.asdddssds;

public abstract class OnlineRecognizerHolder {

    public static volatile OnlineRecognizer recognizer = null;
    public static volatile boolean ready = false;
    public static volatile boolean busy = false;
    public static volatile boolean pending = false;

    public static synchronized void init(Context context) {
        Logger.log(OnlineRecognizerHolder.class, "TAG-XtScannerLog-", "initModel start");
        ready = false;
        File file = new File(context.getApplicationContext().getFilesDir() + "/hotWords.txt");
        // When hotWords.txt is absent, the config gets an empty string here.
        String hotWords = "";
        if (file.exists()) {
            hotWords = file.getAbsolutePath();
        }
        OnlineRecognizerConfig config = new OnlineRecognizerConfig(
            FeatureConfigKt.getFeatureConfig(16000, 80),
            OnlineRecognizerKt.getModelConfig(0, context.getApplicationContext()),
            new OnlineLMConfig(),
            new OnlineCtcFstDecoderConfig(),
            OnlineRecognizerKt.getEndpointConfig(),
            true, "modified_beam_search", 4, hotWords, 1.5f, "", "", 0f
        );
        recognizer = new OnlineRecognizer(null, config);
        // Unlike the offline holder, recognizer is assigned before this check, so an early return
        // leaves a new recognizer in place while ready stays false and busy and pending keep their
        // old values.
        if (!asdddssds.jygjgh) {
            return;
        }
        Logger.log(OnlineRecognizerHolder.class, "TAG-XtScannerLog-", "initModel end");
        // Only a full run reaches here, where ready is set and busy and pending are both cleared.
        ready = true;
        busy = false;
        pending = false;
    }
}
