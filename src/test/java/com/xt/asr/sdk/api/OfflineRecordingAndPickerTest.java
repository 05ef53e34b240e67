/*
 * Tests offline recording through RecordingService and recognition of an audio file chosen in
 * AudioPickerActivity, along with the TransparentPermissionActivity flow used when the microphone
 * permission is missing. setUp resets the SDK, sets the asdddssds.jygjgh and StatusFlags.initDone
 * flags and creates the offline model folder. Only tests that call OfflineRecognizerHolder.init
 * get a loaded recogniser. SDK callbacks add JSON strings to the shared answers list, and tests
 * read them by index or wait for them.
 */
package com.xt.asr.sdk.api;

import static com.xt.asr.sdk.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.provider.Settings;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.xt.asr.sdk.R;
import com.xt.asr.sdk.TestSupport;
import com.xt.asr.sdk.service.RecordingService;
import com.xt.asr.sdk.ui.AudioPickerActivity;
import com.xt.asr.sdk.ui.TransparentPermissionActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import app.flags.StatusFlags;
import app.flags.asdddssds;
import app.recognizer.OfflineRecognizerHolder;

/** Jobs 6-7: offline recording and picking an audio file, with the permission screen. */
@RunWith(RobolectricTestRunner.class)
public class OfflineRecordingAndPickerTest {
    Activity activity;
    ASRSdk sdk = new ASRSdk();
    /**
     * Copy-on-write, because answers can be added from another thread while the test thread polls
     * the list in await.
     */
    final List<String> answers = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSdk();
        asdddssds.jygjgh = true;
        StatusFlags.initDone = true;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        TestSupport.modelDir(new File(activity.getFilesDir(), "sherpa-onnx-zipformer-zh-en-2023-11-22"));
    }

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
        TestSupport.resetSdk();
    }

    JSONObject answer(int index) {
        return JSONObject.parseObject(answers.get(index));
    }

    @Test
    public void recordsTheMicrophoneThroughASecondStartAndRecognisesItWhenStopped() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        OfflineRecognizerHolder.init(activity);
        // The fake microphone plays the same two tones as the cached-file test but at 44100 Hz,
        // which the saved header is expected to keep.
        ShadowAudioRecord.setSource(TestSupport.microphone(TestSupport.tones(44100, 440, 300, 0, 200, 660, 300), 44100));
        // The manifest must declare the service with the microphone foreground type.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, activity.getPackageManager()
                .getServiceInfo(new ComponentName(activity, RecordingService.class), 0).getForegroundServiceType());
        RecordingService service = Robolectric.buildService(RecordingService.class).create().get();
        // Binding to RecordingService hands back this instance's binder, so the test can read its
        // isRecording field.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, RecordingService.class), service.onBind(null));

        assertNull(sdk.getAudioFile(activity));
        sdk.startOfflineRecord(activity, answers::add);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(service.isRecording);
        // A second start while recording leaves the service recording rather than stopping it.
        sdk.startOfflineRecord(activity, answers::add);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(service.isRecording);
        // Waits in real time so the recording captures the tones before it is stopped.
        Thread.sleep(1300);
        sdk.stopOfflineRecord();

        await(() -> !answers.isEmpty());
        File saved = new File(activity.getFilesDir(), "audio_saved.wav");
        assertEquals("success", answer(0).getString("status"));
        assertEquals("w44 w66", answer(0).getString("result"));
        assertEquals(saved.getAbsolutePath(), answer(0).getString("audioFile"));
        assertEquals(saved.getAbsolutePath(), sdk.getAudioFile(activity));
        // Reads the 44-byte canonical WAV header written to audio_saved.wav.
        byte[] header = new byte[44];
        try (RandomAccessFile file = new RandomAccessFile(saved, "r")) {
            file.readFully(header);
        }
        ByteBuffer b = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(header, 0, 4));
        // Offset 4 holds the file length minus the 8 bytes of RIFF tag and size field. Offset 40
        // holds the length minus the 44-byte header. For example, a 100044-byte file needs 100036
        // and 100000.
        assertEquals(saved.length() - 8, b.getInt(4));
        // Offset 24 is the sample rate and offset 34 the bits per sample.
        assertEquals(44100, b.getInt(24));
        assertEquals(16, b.getShort(34));
        assertEquals(saved.length() - 44, b.getInt(40));
    }

    @Test
    public void withoutTheMicrophonePermissionThePermissionScreenOpens() {
        // No permission was granted, so the answer arrives at once and the permission screen is
        // started for a result.
        sdk.startOfflineRecord(activity, answers::add);

        assertEquals("no microphone permission,please grant", answer(0).getString("status"));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(TransparentPermissionActivity.class.getName(), started.intent.getComponent().getClassName());
    }

    @Test
    public void withoutTheOfflineModelRecordingAndPickingAnswerNotInitialized() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The permission is granted but OfflineRecognizerHolder.init is never called, so both
        // calls answer with this status. Neither a service nor an activity is started.
        sdk.startOfflineRecord(activity, answers::add);
        sdk.startPickAudioFile(activity, answers::add);

        assertEquals("offline model is not initialized", answer(0).getString("status"));
        assertEquals("offline model is not initialized", answer(1).getString("status"));
        assertEquals(null, shadowOf(activity).getNextStartedService());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void permissionScreenAsksAndOnRefusalOffersTheSettings() {
        TransparentPermissionActivity screen = Robolectric.buildActivity(TransparentPermissionActivity.class).setup().get();
        // The screen requests the microphone permission as soon as it is set up.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);

        screen.onRequestPermissionsResult(TransparentPermissionActivity.REQUEST_RECORD_AUDIO,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.asr_xt_cancel), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The positive button leads to the app's details page in system settings, after which the
        // screen finishes with RESULT_CANCELED.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());

        TransparentPermissionActivity granted = Robolectric.buildActivity(TransparentPermissionActivity.class).setup().get();
        granted.onRequestPermissionsResult(TransparentPermissionActivity.REQUEST_RECORD_AUDIO,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(granted.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(granted).getResultCode());
    }

    /**
     * Loads the recogniser, starts the pick, and builds AudioPickerActivity from the very intent
     * the SDK started. The picker it returns has already launched its content chooser.
     */
    AudioPickerActivity openPicker() {
        OfflineRecognizerHolder.init(activity);
        sdk.startPickAudioFile(activity, answers::add);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AudioPickerActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(AudioPickerActivity.class, intent).setup().get();
    }

    @Test
    public void aPickedWavIsCopiedRecognisedShownReportedAndDeleted() throws Exception {
        File picked = TestSupport.write(new File(activity.getCacheDir(), "music/voice.wav"),
                TestSupport.wav(TestSupport.tones(16000, 500, 400), 16000, 16));
        AudioPickerActivity picker = openPicker();
        ShadowActivity.IntentForResult pick = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());

        // Answers the chooser with a file URI. The picker copies the file to its audioFilePath,
        // recognises it, shows the JSON answer in result_text_view, deletes the copy and finishes.
        shadowOf(picker).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        await(picker::isFinishing);

        // A single 500 Hz tone of 400 ms is expected to come back as w50.
        assertEquals("w50", answer(0).getString("result"));
        assertEquals(picker.audioFilePath, answer(0).getString("audioFile"));
        assertFalse(new File(picker.audioFilePath).exists());
        assertEquals(answers.get(0), ((TextView) picker.findViewById(R.id.result_text_view)).getText().toString());
    }

    @Test
    public void aCancelledPickReportsAndFinishes() {
        AudioPickerActivity picker = openPicker();
        ShadowActivity.IntentForResult pick = shadowOf(picker).getNextStartedActivityForResult();
        // A cancelled result with no data answers cancel and finishes without any waiting.
        shadowOf(picker).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);

        assertEquals("cancel", answer(0).getString("status"));
        assertTrue(picker.isFinishing());
    }
}
