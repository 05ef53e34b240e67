/*
 * Loads the punctuation transformer model from the files directory on one CPU thread with debug
 * output. It then publishes the punctuator through volatile statics. AudioCaptureTask checks ready
 * before calling addPunctuation.
 */
package app.recognizer;

import android.content.Context;

import com.k2fsa.sherpa.onnx.OfflinePunctuation;
import com.k2fsa.sherpa.onnx.OfflinePunctuationConfig;
import com.k2fsa.sherpa.onnx.OfflinePunctuationModelConfig;

import app.flags.asdddssds;

public abstract class PunctuationModel {

    public static volatile OfflinePunctuation punctuator = null;
    public static volatile boolean ready = false;

    /**
     * Unlike the recognizer holders, ready is not cleared at the start, so a repeat call keeps its
     * old value until it is set again.
     */
    public static synchronized void init(Context context) {
        Logger.log(PunctuationModel.class, "TAG-XtScannerLog-", "initModel start");
        String model = context.getFilesDir()
            + "/sherpa-onnx-punct-ct-transformer-zh-en-vocab272727-2024-04-12/model.onnx";
        int numThreads = 1;
        boolean debug = true;
        String provider = "cpu";
        OfflinePunctuationModelConfig config = new OfflinePunctuationModelConfig(
            model, numThreads, debug, provider
        );
        OfflinePunctuationConfig punctConfig =  new OfflinePunctuationConfig(config);
        // Returning here leaves punctuator and ready as they were, which means null and false on
        // the first call.
        if (!asdddssds.jygjgh) {
            return;
        }
        punctuator = new OfflinePunctuation(null, punctConfig);
        ready = true;
        // A fixed mixed Chinese and English sample goes through the new punctuator, and its output
        // is logged.
        String text = "这是一个测试你好吗How are you我很好thank you are you ok谢谢你";
        String textWithPunct =  punctuator.addPunctuation(text);
        Logger.log(PunctuationModel.class, "TAG-XtScannerLog-", "initModel str:" + textWithPunct);
    }
}
