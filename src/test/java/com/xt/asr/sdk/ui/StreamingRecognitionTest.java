/*
 * Robolectric tests that drive ASRSdk through ASRActivity and its ASRView, and through
 * ASRForegroundService with no UI, and check the answers delivered to the callback. Before each
 * test, setUp resets static SDK state, grants the microphone permission and points every shadow
 * AudioRecord at a generated tone sequence, which the tests expect to be recognised as "w44" and
 * then "w44 w66". Helpers put model files on disk and can load them through
 * OnlineRecognizerHolder. openScreen captures the activity intent the SDK started and builds
 * ASRActivity from it. Touches are synthesised only after a draw, because the view exposes its
 * button positions once it has been laid out and drawn.
 */
package com.xt.asr.sdk.ui;

import static com.xt.asr.sdk.TestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioRecord;
import android.os.Parcel;
import android.view.MotionEvent;

import com.alibaba.fastjson.JSONObject;
import com.xt.asr.sdk.R;
import com.xt.asr.sdk.TestSupport;
import com.xt.asr.sdk.api.ASRSdk;
import com.xt.asr.sdk.service.ASRForegroundService;
import com.xt.asr.sdk.service.DownloadForegroundService;
import com.xt.asr.sdk.ui.view.ASRView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.flags.asdddssds;
import app.recognizer.OnlineRecognizerHolder;

/** Jobs 8-10: streaming recognition with the built-in UI and without UI, custom texts. */
@RunWith(RobolectricTestRunner.class)
public class StreamingRecognitionTest {
    /**
     * Directory name for the placeholder model files, and also the stem of the placeholder zip
     * written beside that directory.
     */
    static final String FOLDER = "sherpa-onnx-streaming-zipformer-bilingual-zh-en-2023-02-20";

    Activity activity;
    ASRSdk sdk = new ASRSdk();
    /**
     * SDK callbacks can add answers off the test thread while await polls this list, so a
     * copy-on-write list gives consistent reads.
     */
    final List<String> answers = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Static SDK state such as the isRecording flags outlives each test instance, so it is
        // reset both before and after every test.
        TestSupport.resetSdk();
        // Sets the flag asdddssds.jygjgh to true; PluginModulesTest sets the same flag in its own
        // setUp.
        asdddssds.jygjgh = true;
        // Clears any custom texts, so the hint and the notification use the string resources
        // unless a test calls setResourceString.
        ASRSdk.asr_xt_start_record_hint = null;
        ASRSdk.asr_xt_recording_hint = null;
        ASRSdk.asr_xt_forgroundservice_title_hint = null;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Every AudioRecord created during the test reads this generated tone sequence instead of
        // a real device.
        ShadowAudioRecord.setSource(TestSupport.microphone(TestSupport.tones(16000, 440, 300, 0, 200, 660, 300), 16000));
    }

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
        TestSupport.resetSdk();
    }

    void installModelFiles() throws Exception {
        // Creates eight placeholder files plus a one-byte zip. badJsonAndMissingFilesAreAnswered
        // shows that without them startASRWithUI returns false and starts
        // DownloadForegroundService instead of the screen.
        TestSupport.modelDir(new File(activity.getFilesDir(), "sherpa/" + FOLDER), "1", "2", "3", "4", "5", "6", "7", "8");
        TestSupport.write(new File(activity.getFilesDir(), FOLDER + ".zip"), new byte[1]);
    }

    void installModel() throws Exception {
        installModelFiles();
        // Loads the recogniser from those files. theScreenAsksForTheMicrophone... calls
        // installModelFiles alone so that it can hold the load back.
        OnlineRecognizerHolder.init(activity);
    }

    /**
     * Both start methods return true and then start ASRActivity for a result from the host
     * activity. The captured intent is replayed through setup, so the built screen sees the same
     * extras the SDK put there.
     */
    ASRActivity openScreen(String json, boolean withoutUi) {
        if (withoutUi) {
            assertTrue(sdk.startASRWithoutUI(activity, json, answers::add));
        } else {
            assertTrue(sdk.startASRWithUI(activity, json, answers::add));
        }
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ASRActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ASRActivity.class, intent).setup().get();
    }

    /**
     * Lays out the view at 1080x1920 and draws it to a bitmap. Tests draw again after a state
     * change, before they tap buttons for that state.
     */
    static void draw(ASRView view) {
        view.layout(0, 0, 1080, 1920);
        view.draw(new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)));
    }

    static void touch(ASRView view, int action, float x, float y) {
        // Builds an event with down and event time 0 and meta state 0, and calls onTouchEvent
        // directly, bypassing normal dispatch.
        view.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /**
     * A tap is a down followed by an up at the same point.
     */
    static void tap(ASRView view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    @Test
    public void holdToTalkThenSelectSendsTheRecognisedText() throws Exception {
        installModel();
        ASRActivity screen = openScreen("{}", false);
        ASRView view = screen.asrView;
        draw(view);
        assertEquals(screen.getString(R.string.asr_xt_start_record_hint), view.hintText);

        // The +75 offset (+50 for the other buttons) places the touch a fixed distance right of
        // and below each stored button coordinate. Pressing moves the view to state 2 and starts
        // recording.
        touch(view, MotionEvent.ACTION_DOWN, view.recordX + 75, view.recordY + 75);
        assertEquals(2, view.state);
        assertTrue(ASRActivity.isRecording);
        // Recognition runs off the main thread, so the test polls until the hint shows the full
        // partial transcript before it releases.
        await(() -> "w44 w66".equals(view.hintText));
        touch(view, MotionEvent.ACTION_UP, view.recordX + 75, view.recordY + 75);
        assertFalse(ASRActivity.isRecording);
        assertEquals(3, view.state);

        draw(view);
        // Select delivers the answer through a posted task, so the main looper is idled before
        // answers is read; the answer is JSON with status and result.
        tap(view, view.selectX + 50, view.selectY + 50);
        ShadowLooper.idleMainLooper();
        JSONObject answer = JSONObject.parseObject(answers.get(0));
        assertEquals("success", answer.getString("status"));
        assertEquals("w44 w66", answer.getString("result"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void slidingOffOrACancelledGestureStopsAndClearReturnsToIdle() throws Exception {
        installModel();
        ASRView view = openScreen("{}", false).asrView;
        draw(view);
        touch(view, MotionEvent.ACTION_DOWN, view.recordX + 75, view.recordY + 75);
        await(() -> view.hintText.startsWith("w44"));
        // Sliding 200 pixels left of the record button ends recording in the same way a release
        // does, leaving state 3.
        touch(view, MotionEvent.ACTION_MOVE, view.recordX - 200, view.recordY + 75);
        assertFalse(ASRActivity.isRecording);
        assertEquals(3, view.state);

        draw(view);
        // Clear returns the view to idle state 1 with an empty hint, and sends no answer.
        tap(view, view.clearX + 50, view.clearY + 50);
        assertEquals(1, view.state);
        assertEquals("", view.hintText);
        assertTrue(answers.isEmpty());

        touch(view, MotionEvent.ACTION_DOWN, view.recordX + 75, view.recordY + 75);
        assertTrue(ASRActivity.isRecording);
        // ACTION_CANCEL also stops recording. Only "not still recording" (state other than 2) is
        // checked.
        touch(view, MotionEvent.ACTION_CANCEL, view.recordX + 75, view.recordY + 75);
        assertFalse(ASRActivity.isRecording);
        assertNotEquals(2, view.state);
    }

    /** A microphone the device refuses to set up. */
    @Implements(AudioRecord.class)
    public static class RefusedMicrophone {
        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channels, int format) {
            return 1280;
        }

        @Implementation
        protected int native_setup(Object record, Object attributes, int[] sampleRate, int channelMask, int indexMask,
                int format, int size, int[] session, Parcel source, long nativeRecord, int history, int flags) {
            return AudioRecord.ERROR;
        }
    }

    @Test
    @Config(shadows = RefusedMicrophone.class)
    public void aRefusedMicrophoneIsReleasedAndNothingRecords() throws Exception {
        installModel();
        // Both the service, after startASR, and the screen, after a press, must end with
        // isRecording false and a null audioRecord when setup fails.
        ASRForegroundService service = Robolectric.buildService(ASRForegroundService.class).create().startCommand(0, 1).get();
        assertTrue(sdk.startASR());
        ShadowLooper.idleMainLooper();
        assertFalse(ASRForegroundService.isRecording);
        assertNull(service.audioRecord);

        ASRActivity screen = openScreen("{}", false);
        ASRView view = screen.asrView;
        draw(view);
        touch(view, MotionEvent.ACTION_DOWN, view.recordX + 75, view.recordY + 75);
        assertFalse(ASRActivity.isRecording);
        assertNull(screen.audioRecord);
    }

    @Test
    public void closeAndATapAboveThePanelCancel() throws Exception {
        installModel();
        ASRActivity screen = openScreen("{}", false);
        draw(screen.asrView);
        // The close button answers status "cancel".
        tap(screen.asrView, screen.asrView.closeX + 50, screen.asrView.closeY + 50);
        assertEquals("cancel", JSONObject.parseObject(answers.get(0)).getString("status"));

        ASRActivity second = openScreen("{}", false);
        draw(second.asrView);
        // A press at (500, 100), above the panel, also answers "cancel" and finishes the screen
        // once the looper runs.
        touch(second.asrView, MotionEvent.ACTION_DOWN, 500, 100);
        ShadowLooper.idleMainLooper();
        assertEquals("cancel", JSONObject.parseObject(answers.get(1)).getString("status"));
        assertTrue(second.isFinishing());
    }

    @Test
    public void theScreenAsksForTheMicrophoneAndRecordsOnlyOnceTheModelIsLoaded() throws Exception {
        // Denying the permission first makes the screen request RECORD_AUDIO when it opens. It is
        // granted right after, while the model load is still held back.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        installModelFiles();
        ASRView view;
        synchronized (OnlineRecognizerHolder.class) { // holds the background load
            ASRActivity screen = openScreen("{}", false);
            assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
                    shadowOf(screen).getLastRequestedPermission().requestedPermissions);
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
            view = screen.asrView;
            draw(view);
            touch(view, MotionEvent.ACTION_DOWN, view.recordX + 75, view.recordY + 75);
            // Pressing record while the recogniser is not ready starts nothing.
            assertFalse(ASRActivity.isRecording);
            touch(view, MotionEvent.ACTION_UP, view.recordX + 75, view.recordY + 75);
        }
        await(() -> OnlineRecognizerHolder.ready);
        draw(view);
        // Once the load has finished, a clear tap resets the view before the second press, which
        // does record.
        tap(view, view.clearX + 50, view.clearY + 50);
        touch(view, MotionEvent.ACTION_DOWN, view.recordX + 75, view.recordY + 75);
        assertTrue(ASRActivity.isRecording);
        touch(view, MotionEvent.ACTION_UP, view.recordX + 75, view.recordY + 75);
    }

    @Test
    public void badJsonAndMissingFilesAreAnswered() throws Exception {
        // With no model files, the call returns false and starts DownloadForegroundService instead
        // of opening the screen.
        assertFalse(sdk.startASRWithUI(activity, "{}", answers::add));
        assertEquals(DownloadForegroundService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());

        installModel();
        // Malformed JSON still returns true. Each call answers the same error string once, for the
        // UI and the no-UI entry alike.
        assertTrue(sdk.startASRWithUI(activity, "not json", answers::add));
        assertTrue(sdk.startASRWithUI(activity, "{\"lang\": ", answers::add));
        assertTrue(sdk.startASRWithoutUI(activity, "{\"mode\": ", answers::add));
        assertEquals(Collections.nCopies(3, "JSON data is error, please check"), answers);
    }

    @Test
    public void withoutUiTheServiceRecordsOnStartAndStopsOnStop() throws Exception {
        // startASR returns false before the model is loaded and the service is running.
        assertFalse(sdk.startASR());
        installModel();
        ASRActivity screen = openScreen("{}", true);
        // In no-UI mode the screen finishes at once, after starting ASRForegroundService. The
        // manifest declares that service with the microphone foreground type.
        assertTrue(screen.isFinishing());
        Intent started = shadowOf(screen).getNextStartedService();
        assertEquals(ASRForegroundService.class.getName(), started.getComponent().getClassName());
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
                activity.getPackageManager().getServiceInfo(started.getComponent(), 0).getForegroundServiceType());
        // The service is built from the captured intent, because Robolectric records started
        // services without running them.
        ServiceController<ASRForegroundService> service = Robolectric.buildService(ASRForegroundService.class, started).create().startCommand(0, 1);

        assertTrue(sdk.startASR());
        ShadowLooper.idleMainLooper();
        assertTrue(ASRForegroundService.isRecording);
        await(() -> answers.contains("w44 w66"));
        // Results are delivered as they grow: the partial "w44" arrives before the final "w44
        // w66".
        assertTrue(answers.indexOf("w44") < answers.indexOf("w44 w66"));
        sdk.stopASR();
        ShadowLooper.idleMainLooper();
        assertFalse(ASRForegroundService.isRecording);

        // stopASRWithoutUI stops the service through the host activity; destroy then ends the
        // controller's lifecycle.
        sdk.stopASRWithoutUI(activity);
        assertEquals(ASRForegroundService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        service.destroy();
    }

    @Test
    public void customTextsReplaceTheResourcesAndMissingKeysFallBack() throws Exception {
        installModel();
        // The three keys override the start hint, the notification title and the notification
        // text. The view picks up the new hint on its next draw, and a newly started service picks
        // up the new notification text.
        sdk.setResourceString("{\"asr_xt_start_record_hint\":\"Hold to talk\",\"asr_xt_recording_hint\":\"Listening\","
                + "\"asr_xt_forgroundservice_title_hint\":\"Speech\"}");
        ASRView view = openScreen("{}", false).asrView;
        draw(view);
        assertEquals("Hold to talk", view.hintText);
        ASRForegroundService service = Robolectric.buildService(ASRForegroundService.class).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Speech", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Listening", notification.extras.getString(Notification.EXTRA_TEXT));

        // An empty object removes the overrides, so the hint and the notification text fall back
        // to the string resources.
        sdk.setResourceString("{}");
        draw(view);
        assertEquals(activity.getString(R.string.asr_xt_start_record_hint), view.hintText);
        service = Robolectric.buildService(ASRForegroundService.class).create().startCommand(0, 1).get();
        notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(activity.getString(R.string.asr_xt_recording_hint), notification.extras.getString(Notification.EXTRA_TEXT));
    }
}
