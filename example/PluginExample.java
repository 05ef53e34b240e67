import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import io.dcloud.uts.UTSAndroid;
import kotlin.Unit;
import uts.sdk.modules.liangerTts.Result;
import uts.sdk.modules.liangerTts.TTS;
import uts.sdk.modules.zxAsrRecognize.ASROptions;
import uts.sdk.modules.zxAsrRecognize.IndexKt;
import uts.sdk.modules.zxAsrRecognize.TTSOptions;

/**
 * The host's part, as uni-app plays it: it hands the runtime its context and activity, then calls
 * the plug-in's functions and prints what comes back. Run with the README's example command.
 * No model is downloaded here (no network), so the SDK answers that it is not ready yet.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {

    @Test
    public void run() {
        // setup() takes the activity through create, start and resume. The runtime must hold the
        // context and activity before any plug-in call, because each function reads
        // UTSAndroid.getUniActivity().
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UTSAndroid.INSTANCE.setAppContext(activity.getApplicationContext());
        UTSAndroid.INSTANCE.setUniActivity(activity);

        print("checkDownloadAndLoadModels", IndexKt.checkDownloadAndLoadModels());
        // Kotlin function types called from Java must return a value, so each callback returns
        // Unit.INSTANCE.
        print("startASRWithUI", IndexKt.startASRWithUI(new ASROptions("{\"lang\":\"zh\"}", res -> {
            print("startASRWithUI complete", res);
            return Unit.INSTANCE;
        })));
        print("startASRWithoutUI", IndexKt.startASRWithoutUI("{}"));
        print("startASR", IndexKt.startASR());
        IndexKt.stopASR();
        IndexKt.setRecognizeResult("{\"status\":\"success\",\"result\":\"hello\"}");
        print("getRecognizeResult", IndexKt.getRecognizeResult());
        print("checkAndDownloadModel", IndexKt.checkAndDownloadModel());
        IndexKt.startConvert("", 0, 1.0, new TTSOptions(res -> {
            print("startConvert complete", res);
            return Unit.INSTANCE;
        }));
        IndexKt.stopConvert();

        TTS tts = new TTS();
        // Runs the main looper's queued work before the TTS state is read.
        ShadowLooper.idleMainLooper();
        print("TTS.isSuccess", describe(tts.isSuccess()));
        print("TTS.speak", describe(tts.speak("你好")));
        tts.close();
    }

    /**
     * Flattens a Result for printing; a null message or data prints as "null".
     */
    static String describe(Result result) {
        return "{code: " + result.getCode() + ", msg: " + result.getMsg() + ", data: " + result.getData() + "}";
    }

    static void print(String name, Object value) {
        System.out.println("[example] " + name + " -> " + value);
    }
}
