/*
 * Builds the shared offline recognizer used for a second pass. It first places replace.fst in the
 * app's files directory. Together with the zipformer model's dict and lexicon, that file
 * configures homophone replacement. The recognizer uses 16 kHz, 80-dimension features and greedy
 * search. The holder publishes the recognizer through two volatile statics, and readers should
 * check ready before using recognizer.
 */
package app.recognizer;

import android.content.Context;
import android.util.Log;

import com.k2fsa.sherpa.onnx.FeatureConfigKt;
import com.k2fsa.sherpa.onnx.HomophoneReplacerConfig;
import com.k2fsa.sherpa.onnx.OfflineRecognizer;
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig;
import com.k2fsa.sherpa.onnx.OfflineRecognizerKt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import app.flags.asdddssds;

public abstract class OfflineRecognizerHolder {

    public static volatile OfflineRecognizer recognizer = null;
    public static volatile boolean ready = false;

    /**
     * Synchronized, so overlapping init calls run one after another instead of interleaving their
     * writes to recognizer and ready.
     */
    public static synchronized void init(Context context) {
        Logger.log(OnlineRecognizerHolder.class, "TAG-XtScannerLog-", "initModel start");

        // Cleared first so that readers see false for the whole rebuild and whenever init returns
        // early.
        ready = false;
        File file = new File(context.getApplicationContext().getFilesDir() + "/hotWords.txt");
        String hotWords = "";
        if (file.exists()) {
            hotWords = file.getAbsolutePath();
        }
        File replaceFile = new File(context.getFilesDir(), "replace.fst");
        String replacePath;
        // Resources open in order, so a missing asset throws before replaceFile is opened and any
        // earlier copy is not truncated.
        try (InputStream is = context.getAssets().open("replace.fst");
             FileOutputStream os = new FileOutputStream(replaceFile)) {

            byte[] buffer = new byte[1024];
            int read;
            // Copies in 1024-byte chunks until read returns -1 at the end of the asset; each call
            // overwrites any earlier copy.
            while ((read = is.read(buffer)) > 0) {
                os.write(buffer, 0, read);
            }
            Log.d("TAG-XtScannerLog-" + OfflineRecognizerHolder.class.getName(),
                  "Successfully copied replace.fst to " + replaceFile.getAbsolutePath());

            // This is the same location replaceFile was written to.
            replacePath = context.getFilesDir() + "/replace.fst";
        } catch (IOException e) {
            if (e.getMessage().contains("Unable to find asset file")) {
                Logger.log(OfflineRecognizerHolder.class, "TAG-XtScannerLog-", "replace.fst not found in assets");
            } else {
                Logger.log(OfflineRecognizerHolder.class, "TAG-XtScannerLog-", "Failed to copy replace.fst" + e);
            }

            // fallback to zipformer path
            replacePath = context.getFilesDir() + "/sherpa-onnx-zipformer-zh-en-2023-11-22/replace.fst";
        }
        String dictPath = context.getFilesDir() + "/sherpa-onnx-zipformer-zh-en-2023-11-22/dict";
        String lexiconPath = context.getFilesDir() + "/sherpa-onnx-zipformer-zh-en-2023-11-22/lexicon.txt";
        HomophoneReplacerConfig replacerConfig = new HomophoneReplacerConfig(dictPath, lexiconPath, replacePath);
        int modelIndex = 23;
        Log.d("TAG-XtScannerLog-" + OfflineRecognizerHolder.class.getName(), "Select model type " + modelIndex + " for the second pass");

        OfflineRecognizerConfig config = new OfflineRecognizerConfig(
            FeatureConfigKt.getFeatureConfig(16000, 80),
            OfflineRecognizerKt.getOfflineModelConfig(modelIndex, context),
            replacerConfig,
            "greedy_search",
            4, "", 1.5f, "", "",  0f
        );
        // On this early return, recognizer keeps whatever it held before (null on the first call)
        // and ready stays false.
        if (!asdddssds.jygjgh) {
            return;
        }
        recognizer =  new OfflineRecognizer(null, config);
        Logger.log(OfflineRecognizerHolder.class, "TAG-XtScannerLog-", "initModel end");
        // Set after recognizer is assigned; both are volatile, so a thread that reads ready as
        // true also sees the new recognizer.
        ready = true;
    }
}
