/*
 * Robolectric tests for TtsSDK. They cover fetching, extracting and loading the model from a local
 * TestSupport.Server, converting text to a WAV file, playing it through the shadow AudioTrack, and
 * rejecting bad input. The server serves a zip of placeholder model files. A latch in server.holds
 * freezes a GET part-way through, so status can be read mid-download, and removing an entry from
 * server.files makes requests fail. Each check that returns false starts
 * DownloadForegroundService, which the tests run by hand. The speaker listener counts the bytes
 * written to AudioTrack and slows each write, so a stop can land mid-playback.
 */
package com.xt.ddttssdk.api;

import static com.xt.asr.sdk.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.obvenex.ModelLoader;
import com.xt.asr.sdk.TestSupport;
import com.xt.ddttssdk.service.DownloadForegroundService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Jobs 11-12: TTS model download and load, text conversion, audio file, stop. */
@RunWith(RobolectricTestRunner.class)
public class TtsSDKTest {
    static final String FOLDER = "kokoro-multi-lang-v1_0";
    /**
     * These names go into the served archive and into any pre-created model folder.
     */
    static final String[] FILES = {"model.onnx", "voices.bin", "lexicon-us-en.txt", "lexicon-zh.txt", "date-zh.fst",
            "number-zh.fst", "phone-zh.fst"};

    Activity activity;
    TtsSDK sdk = new TtsSDK();
    TestSupport.Server server;
    final List<String> answers = new CopyOnWriteArrayList<>();
    final AtomicInteger played = new AtomicInteger();
    /**
     * Runs for every AudioTrack write. It sleeps 20 ms per buffer so playback lasts long enough to
     * be stopped. An interrupt only ends that sleep early.
     */
    final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> {
        played.addAndGet(data.length);
        try {
            Thread.sleep(20);
        } catch (InterruptedException ignored) {
        }
    };

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSdk();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        server = new TestSupport.Server();
        server.files.put("/kokoro.zip", TestSupport.zip(TestSupport.modelEntries(FOLDER, FILES)));
        // Points the SDK's download at the local server's zip.
        sdk.setPrivateDownloadServer(server.url("/kokoro.zip"), "0");
        // The listener is registered statically on ShadowAudioTrack, so tearDown stops conversion
        // first and then removes it.
        ShadowAudioTrack.addAudioDataListener(speaker);
    }

    @After
    public void tearDown() {
        sdk.stopConvert();
        ShadowAudioTrack.removeAudioDataListener(speaker);
        server.close();
        TestSupport.resetSdk();
    }

    void runStartedService() {
        // A false result means the model is not ready, and the SDK has started
        // DownloadForegroundService. The test then runs that service from the recorded intent.
        assertFalse(sdk.checkAndDownloadModel(activity, false));
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(DownloadForegroundService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(DownloadForegroundService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void downloadsExtractsAndLoadsTheModel() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // The held GET keeps the download in progress, and idling the looper for 2 s lets the
        // service publish status 1 with the expected total size.
        server.holds.put("/kokoro.zip", release);
        runStartedService();
        await(() -> server.gets("/kokoro.zip") == 1);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        JSONObject downloading = JSONObject.parseObject(sdk.getModelState());
        assertEquals(1, downloading.getIntValue("downloadStatus"));
        assertEquals(334724191L, downloading.getLongValue("fileSizeSum"));
        assertTrue(downloading.containsKey("downloadedFileSizeSum"));

        // Releasing the latch lets the download finish, be extracted and be loaded; status then
        // reads 4 and the check returns true.
        release.countDown();
        await(() -> ModelLoader.modelReady);
        assertEquals(4, JSONObject.parseObject(sdk.getModelState()).getIntValue("downloadStatus"));
        assertTrue(sdk.checkAndDownloadModel(activity, false));
    }

    @Test
    public void aFailedDownloadIsFetchedAgainByTheNextCheck() throws Exception {
        byte[] zip = server.files.get("/kokoro.zip");
        server.holds.put("/kokoro.zip", new CountDownLatch(1));
        runStartedService();
        await(() -> server.gets("/kokoro.zip") == 1);
        // Removing the file and then releasing the held GET makes the download fail. The test
        // waits for a second HEAD request for the file.
        server.files.remove("/kokoro.zip");
        server.holds.remove("/kokoro.zip").countDown();
        await(() -> server.count("HEAD /kokoro.zip") == 2);

        // Restoring the archive and checking again fetches it a second time and loads it, leaving
        // status 4.
        server.files.put("/kokoro.zip", zip);
        runStartedService();
        await(() -> ModelLoader.modelReady);
        assertEquals(2, server.gets("/kokoro.zip"));
        assertEquals(4, DownloadForegroundService.status);
    }

    @Test
    public void aBrokenArchiveAndAnErrorAnswerAreTriedAgain() throws Exception {
        // Map.put returns the previous value, so zip keeps the real archive while 64 zero bytes
        // are served as a broken one. Status goes back to 0 after it.
        byte[] zip = server.files.put("/kokoro.zip", new byte[64]);
        runStartedService();
        await(() -> server.gets("/kokoro.zip") == 1 && DownloadForegroundService.status == 0);

        server.files.remove("/kokoro.zip");
        runStartedService();
        // With the file gone, a retry is left queued on messageHandler as a message with what 3.
        // Idling the looper 5 minutes runs it after the archive is restored, and that retry is the
        // second GET.
        await(() -> server.count("HEAD /kokoro.zip") == 2 && DownloadForegroundService.messageHandler.hasMessages(3));
        server.files.put("/kokoro.zip", zip);
        ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES);
        await(() -> ModelLoader.modelReady);
        assertEquals(2, server.gets("/kokoro.zip"));
    }

    @Test
    public void aModelFolderAlreadyThereLoadsWithoutDownload() throws Exception {
        // A complete folder already on disk is loaded with no request for the zip.
        TestSupport.modelDir(new File(activity.getFilesDir(), FOLDER), FILES);
        runStartedService();
        await(() -> ModelLoader.modelReady);
        assertEquals(0, server.gets("/kokoro.zip"));
        assertEquals(4, DownloadForegroundService.status);
    }

    void loadModel() throws Exception {
        TestSupport.modelDir(new File(activity.getFilesDir(), FOLDER), FILES);
        ModelLoader.loadModel(activity, FOLDER);
    }

    long convert(String text, double speed) throws Exception {
        answers.clear();
        // Uses speaker id 3. The first answer is the WAV path, which is also what getTTSAudioFile
        // returns. Subtracting the 44-byte canonical WAV header leaves the sample data length.
        sdk.startConvert(text, 3, speed, answers::add);
        File wav = new File(answers.get(0));
        assertEquals(wav.getAbsolutePath(), sdk.getTTSAudioFile());
        assertEquals("RIFF", TestSupport.read(wav).substring(0, 4));
        return wav.length() - 44;
    }

    @Test
    public void convertsWritesTheWavPlaysItAndStops() throws Exception {
        loadModel();
        long one = convert("你好", 1.0);
        // At speed 1.0, the text "你好" gives 2 * 2400 * 2 = 9600 data bytes. Longer text gives
        // more, and speed 2.0 gives fewer.
        assertEquals(2 * 2400 * 2, one);
        assertTrue(convert("你好世界", 1.0) > one);
        assertTrue(convert("你好", 2.0) < one);

        convert("一段较长的文字用来播放", 0.5);
        await(() -> played.get() > 0);
        // After the stop, a 100 ms wait (five listener sleeps) with no new bytes shows playback
        // has ended. The stopping point must stay below 11 * 4800 * 2 = 105600 bytes.
        sdk.stopConvert();
        int stoppedAt = played.get();
        Thread.sleep(100);
        assertEquals(stoppedAt, played.get());
        assertTrue(stoppedAt < 11 * 4800 * 2);
    }

    @Test
    public void answersBadInputAndEngineFailures() throws Exception {
        loadModel();
        // Each invalid call answers a message. Speed -0.5 fails the SDK's own check, but 0 gets
        // past it and comes back as a conversion failure.
        sdk.startConvert("", 0, 1, answers::add);
        sdk.startConvert("hi", 53, 1, answers::add);
        sdk.startConvert("hi", -1, 1, answers::add);
        sdk.startConvert("hi", 0, -0.5, answers::add);
        sdk.startConvert("hi", 0, 0, answers::add);
        assertEquals("text should not be null", answers.get(0));
        assertEquals("id should be 0-52", answers.get(1));
        assertEquals("id should be 0-52", answers.get(2));
        assertEquals("speed should be > 0", answers.get(3));
        assertEquals("convert fail :speed must be > 0", answers.get(4));
    }
}
