/*
 * Robolectric tests that call the IndexKt module functions as the UTS runtime would. Before each
 * test, setUp registers an application context and the host activity with UTSAndroid, puts
 * placeholder recogniser files on disk and loads them. Results reach the completed list in one of
 * two ways: through complete, a Kotlin function value returning Unit, or through a UTSCallback
 * that records its first argument. closeScreen builds the recording screen from the intent the
 * module started and dismisses it with a press near the top-left corner.
 */
package uts.sdk.modules;

import static com.xt.asr.sdk.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.obvenex.ModelLoader;
import com.xt.asr.sdk.TestSupport;
import com.xt.asr.sdk.service.ASRForegroundService;
import com.xt.asr.sdk.ui.ASRActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.flags.asdddssds;
import app.recognizer.OnlineRecognizerHolder;
import io.dcloud.uts.UTSAndroid;
import io.dcloud.uts.UTSCallback;
import kotlin.Unit;
import uts.sdk.modules.zxAsrRecognize.ASROptions;
import uts.sdk.modules.zxAsrRecognize.ASROptionsJSONObject;
import uts.sdk.modules.zxAsrRecognize.IndexKt;
import uts.sdk.modules.zxAsrRecognize.TTSOptions;
import uts.sdk.modules.zxAsrRecognize.TTSOptionsJSONObject;
import uts.sdk.modules.zxAsrRecognize.UTSASRResultCallback;

/** Job 13: the zxAsrRecognize functions uni-app calls, run as uni-app runs them. */
@RunWith(RobolectricTestRunner.class)
public class PluginModulesTest {
    static final String FOLDER = "sherpa-onnx-streaming-zipformer-bilingual-zh-en-2023-02-20";

    Activity activity;
    /**
     * Written from SDK callbacks that can run off the test thread, so a copy-on-write list is
     * used.
     */
    final List<Object> completed = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSdk();
        asdddssds.jygjgh = true;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Registered so the module functions have an application context and a current activity;
        // screens are then started from activity.
        UTSAndroid.INSTANCE.setAppContext(activity.getApplicationContext());
        UTSAndroid.INSTANCE.setUniActivity(activity);
        TestSupport.modelDir(new File(activity.getFilesDir(), "sherpa/" + FOLDER), "1", "2", "3", "4", "5", "6", "7", "8");
        TestSupport.write(new File(activity.getFilesDir(), FOLDER + ".zip"), new byte[1]);
        OnlineRecognizerHolder.init(activity);
    }

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
        TestSupport.resetSdk();
    }

    Unit complete(Object result) {
        completed.add(result);
        // Kotlin function types expect a Unit result, so Unit.INSTANCE is returned.
        return Unit.INSTANCE;
    }

    UTSCallback utsCallback() {
        return new UTSCallback() {
            @Override
            public Object invoke(Object... args) {
                // Only the first argument is recorded, and null is returned to the caller.
                completed.add(args[0]);
                return null;
            }
        };
    }

    void closeScreen() {
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        ASRActivity screen = Robolectric.buildActivity(ASRActivity.class, intent).setup().get();
        screen.asrView.layout(0, 0, 1080, 1920);
        screen.asrView.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(1080, 1920, android.graphics.Bitmap.Config.ARGB_8888)));
        // A down at (10, 10) lands above the panel, which cancels the screen and answers "cancel".
        screen.asrView.onTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
    }

    @Test
    public void startASRWithUIHandsParamsOnAndTheResultReachesComplete() {
        // Malformed params are answered at once with the error string, while the call itself still
        // returns true.
        assertTrue(IndexKt.startASRWithUI(new ASROptions("not json", this::complete)));
        assertEquals("JSON data is error, please check", completed.get(0));

        assertTrue(IndexKt.startASRWithUI(new ASROptions("{}", this::complete)));
        closeScreen();
        assertEquals("cancel", JSONObject.parseObject((String) completed.get(1)).getString("status"));

        ASROptionsJSONObject options = new ASROptionsJSONObject();
        options.params = "{}";
        options.setComplete(utsCallback());
        // The ByJs variant takes its params and complete callback from an options object.
        assertTrue(IndexKt.startASRWithUIByJs(options));
        closeScreen();
        assertEquals("cancel", JSONObject.parseObject((String) completed.get(2)).getString("status"));

        // The result callback answers "no data" when it is given null.
        new UTSASRResultCallback(new ASROptions("{}", this::complete)).callback(null);
        assertEquals("no data", completed.get(3));
    }

    @Test
    public void startASRWithoutUIStoresTheResultsForGetRecognizeResult() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(TestSupport.microphone(TestSupport.tones(16000, 440, 300, 0, 200, 660, 300), 16000));
        // The no-UI start opens the screen, and that screen starts ASRForegroundService; the
        // service is run from the recorded intent.
        assertTrue(IndexKt.startASRWithoutUI("{}"));
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        ASRActivity screen = Robolectric.buildActivity(ASRActivity.class, intent).setup().get();
        Robolectric.buildService(ASRForegroundService.class, shadowOf(screen).getNextStartedService()).create().startCommand(0, 1);

        assertTrue(IndexKt.startASR());
        ShadowLooper.idleMainLooper();
        // getRecognizeResult is polled until it holds the final transcript. stopASRWithoutUI then
        // stops the service through the host activity.
        await(() -> "w44 w66".equals(IndexKt.getRecognizeResult()));
        IndexKt.stopASR();
        ShadowLooper.idleMainLooper();
        IndexKt.stopASRWithoutUI();
        assertEquals(ASRForegroundService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void startConvertResultsReachComplete() throws Exception {
        // Two named model files plus five placeholder names are enough for ModelLoader.loadModel
        // here, after which checkAndDownloadModel returns true.
        TestSupport.modelDir(new File(activity.getFilesDir(), "kokoro-multi-lang-v1_0"),
                "model.onnx", "voices.bin", "a", "b", "c", "d", "e");
        ModelLoader.loadModel(activity, "kokoro-multi-lang-v1_0");
        assertTrue(IndexKt.checkAndDownloadModel());

        // The first result is the path of a written audio file; the ByJs call with empty text
        // answers the empty-text message instead.
        IndexKt.startConvert("你好", 1, 1.0, new TTSOptions(this::complete));
        assertTrue(new File((String) completed.get(0)).exists());

        TTSOptionsJSONObject options = new TTSOptionsJSONObject();
        options.setComplete(utsCallback());
        IndexKt.startConvertByJs("", 1, 1.0, options);
        assertEquals("text should not be null", completed.get(1));
        IndexKt.stopConvert();
    }
}
