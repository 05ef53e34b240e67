/*
 * Covers the streaming online model. ASRSdk stores one link or fourteen,
 * checkDownloadAndLoadModels queues DownloadForegroundService, and the test runs that service
 * against a local server until downloadStage reaches 4. Tests check the status JSON during and
 * after the download, the extracted files, and that OnlineRecognizerHolder is ready and recognises
 * test tones. They also cover retries after broken archives, after broken parts and after a part
 * that fails until Wi-Fi returns, as well as URL rules and hot words that reload the recogniser.
 */
package com.xt.asr.sdk.api;

import static com.xt.asr.sdk.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.k2fsa.sherpa.onnx.OnlineStream;
import com.xt.asr.sdk.TestSupport;
import com.xt.asr.sdk.service.DownloadForegroundService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.flags.asdddssds;
import app.recognizer.OnlineRecognizerHolder;

/** Jobs 1-2: online model download and load, its status, and hot words. */
@RunWith(RobolectricTestRunner.class)
public class OnlineModelDownloadTest {
    static final String FOLDER = "sherpa-onnx-streaming-zipformer-bilingual-zh-en-2023-02-20";
    static final String[] FILES = {"encoder.onnx", "decoder.onnx", "joiner.onnx", "bpe.model", "bpe.vocab",
            "README.md", "test_wavs", "LICENSE"};

    Activity activity;
    ASRSdk sdk = new ASRSdk();
    TestSupport.Server server;
    /**
     * Kept so tearDown can destroy the started service; it stays null in tests that never start
     * one.
     */
    ServiceController<DownloadForegroundService> service;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSdk();
        asdddssds.jygjgh = true;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        server = new TestSupport.Server();
    }

    @After
    public void tearDown() {
        server.close();
        if (service != null) {
            service.destroy();
        }
        TestSupport.resetSdk();
    }

    String status() {
        return sdk.getDownloadModelStatus(activity);
    }

    /** Checks the model, which starts the download service, and runs that service as Android would. */
    void checkAndRunService() {
        // false means the model is not loaded yet; the call also queues the service start read
        // next.
        assertFalse(sdk.checkDownloadAndLoadModels(activity, false));
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(DownloadForegroundService.class.getName(), started.getComponent().getClassName());
        service = Robolectric.buildService(DownloadForegroundService.class, started).create().startCommand(0, 1);
    }

    /**
     * Feeds the tones as floats into a fresh stream, decodes while the recogniser reports the
     * stream ready, then returns the text. The arguments are frequency in Hz and duration in ms
     * pairs, and a loaded recogniser is required.
     */
    static String recognise(int... hzAndMs) {
        OnlineStream stream = OnlineRecognizerHolder.recognizer.createStream("");
        short[] pcm = TestSupport.tones(16000, hzAndMs);
        float[] samples = new float[pcm.length];
        for (int i = 0; i < pcm.length; i++) {
            // Scales 16-bit samples to about -1 to 1: -32768 becomes -1.0 and 16384 becomes 0.5.
            samples[i] = pcm[i] / 32768f;
        }
        stream.acceptWaveform(samples, 16000);
        while (OnlineRecognizerHolder.recognizer.isReady(stream)) {
            OnlineRecognizerHolder.recognizer.decode(stream);
        }
        return OnlineRecognizerHolder.recognizer.getResult(stream).getText();
    }

    @Test
    public void oneLinkDownloadsExtractsAndLoadsTheRecogniser() throws Exception {
        server.files.put("/model.zip", TestSupport.zip(TestSupport.modelEntries(FOLDER, FILES)));
        CountDownLatch release = new CountDownLatch(1);
        server.holds.put("/model.zip", release);
        assertTrue(sdk.setOwnDownloadUrls(activity, server.url("/model.zip")));

        checkAndRunService();
        await(() -> server.gets("/model.zip") == 1);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        JSONObject downloading = JSONObject.parseObject(status());
        assertEquals(1, downloading.getIntValue("downloadStatus"));
        // The whole size is read while the archive is still held, and the downloading size key
        // appears alongside it.
        assertEquals(504932493L, downloading.getLongValue("downloadModelWholeSize"));
        assertTrue(downloading.containsKey("downloadingModelSize"));

        release.countDown();
        await(() -> DownloadForegroundService.downloadStage == 4);
        assertTrue(new File(activity.getFilesDir(), "sherpa/" + FOLDER + "/tokens.txt").exists());
        assertTrue(OnlineRecognizerHolder.ready);
        assertEquals(4, JSONObject.parseObject(status()).getIntValue("downloadStatus"));
        assertEquals("w44 w66", recognise(440, 300, 0, 200, 660, 300));
    }

    @Test
    public void filesWithoutAReadyRecogniserReportStatus3() throws Exception {
        // With this flag cleared, the download still reaches stage 4, but the recogniser is not
        // ready and the status is 3 instead of 4.
        asdddssds.jygjgh = false;
        server.files.put("/model.zip", TestSupport.zip(TestSupport.modelEntries(FOLDER, FILES)));
        sdk.setOwnDownloadUrls(activity, server.url("/model.zip"));

        checkAndRunService();
        await(() -> DownloadForegroundService.downloadStage == 4);

        assertFalse(OnlineRecognizerHolder.ready);
        assertEquals(3, JSONObject.parseObject(status()).getIntValue("downloadStatus"));
    }

    @Test
    public void aBrokenArchiveIsFetchedAgain() throws Exception {
        byte[] zip = TestSupport.zip(TestSupport.modelEntries(FOLDER, FILES));
        server.files.put("/model.zip", new byte[64]);
        sdk.setOwnDownloadUrls(activity, server.url("/model.zip"));

        checkAndRunService();
        // The second HEAD marks the fetch after the broken archive, and the good zip is put in
        // place for it.
        await(() -> server.count("HEAD /model.zip") == 2);
        server.files.put("/model.zip", zip);
        await(() -> DownloadForegroundService.downloadStage == 4);
        assertTrue(OnlineRecognizerHolder.ready);
    }

    /** Fourteen parts of a zip that holds the model zip, as the split download expects. */
    String[] serveParts() throws Exception {
        Map<String, byte[]> outer = new LinkedHashMap<>();
        outer.put(FOLDER + ".zip", TestSupport.zip(TestSupport.modelEntries(FOLDER, FILES)));
        byte[] whole = TestSupport.zip(outer);
        String[] urls = new String[14];
        // The extra byte makes 14 parts cover every byte when the length is not a multiple of 14,
        // and Math.min clamps both ends. For example, 1000 bytes give a size of 72: thirteen parts
        // of 72 bytes and a last part of 64. A 10-byte zip would give a size of 1 and four empty
        // parts.
        int size = whole.length / 14 + 1;
        for (int i = 0; i < 14; i++) {
            byte[] part = Arrays.copyOfRange(whole, Math.min(i * size, whole.length), Math.min((i + 1) * size, whole.length));
            server.files.put("/part" + (i + 1), part);
            urls[i] = server.url("/part" + (i + 1));
        }
        return urls;
    }

    @Test
    public void fourteenLinksAreMergedExtractedTwiceAndLoaded() throws Exception {
        // The parts are joined with ##URL## into the single string that setOwnDownloadUrls takes.
        assertTrue(sdk.setOwnDownloadUrls(activity, String.join("##URL##", serveParts())));

        checkAndRunService();
        await(() -> DownloadForegroundService.downloadStage == 4);

        for (int i = 1; i <= 14; i++) {
            assertEquals(1, server.gets("/part" + i));
        }
        // The outer zip lands in filesDir and the inner model zip under sherpa, one for each
        // extraction step.
        assertTrue(new File(activity.getFilesDir(), FOLDER + ".zip").exists());
        assertTrue(new File(activity.getFilesDir(), "sherpa/" + FOLDER + ".zip").exists());
        assertEquals(4, JSONObject.parseObject(status()).getIntValue("downloadStatus"));
        assertEquals("w50", recognise(500, 400));
    }

    @Test
    public void brokenPartsAreAllFetchedAgain() throws Exception {
        sdk.setOwnDownloadUrls(activity, String.join("##URL##", serveParts()));
        for (int i = 1; i <= 14; i++) {
            // Each part is replaced with 64 bytes that cannot form a valid archive.
            server.files.put("/part" + i, new byte[64]);
        }

        checkAndRunService();
        await(() -> server.count("HEAD /part1") == 2);
        // Good parts are served again once part1 sees its second HEAD. part14 being fetched twice
        // shows that all parts are fetched again.
        serveParts();
        await(() -> DownloadForegroundService.downloadStage == 4);
        assertTrue(OnlineRecognizerHolder.ready);
        assertEquals(2, server.gets("/part14"));
    }

    @Test
    public void aFailedPartIsFetchedAgainWhenWifiComesBack() throws Exception {
        String[] urls = serveParts();
        byte[] part5 = server.files.remove("/part5");
        sdk.setOwnDownloadUrls(activity, String.join("##URL##", urls));

        checkAndRunService();
        // Thirteen parts arrive and part5 fails, which sets downloadFailed.
        await(() -> DownloadForegroundService.downloadFailed && DownloadForegroundService.completedFileCount == 13);
        assertFalse(OnlineRecognizerHolder.ready);

        // Only part5 stays on the server, so reaching stage 4 shows the other thirteen are not
        // fetched again.
        server.files.clear();
        server.files.put("/part5", part5);
        // This Wi-Fi broadcast is what restarts the download of the failed part.
        activity.sendBroadcast(TestSupport.wifiConnected());
        await(() -> DownloadForegroundService.downloadStage == 4);
        assertTrue(OnlineRecognizerHolder.ready);
        assertEquals(2, server.gets("/part5"));
    }

    @Test
    public void urlRules() {
        assertFalse(sdk.setOwnDownloadUrls(activity, "not a url"));
        assertNull(ASRSdk.downloadUrl);
        assertNull(ASRSdk.modelUrls);
        // A list of two links is refused and leaves modelUrls null.
        assertFalse(sdk.setOwnDownloadUrls(activity, "http://a/1##URL##http://a/2"));
        assertNull(ASRSdk.modelUrls);
        assertFalse(sdk.setOwnDownloadUrls(activity, "ftp://a/model.zip"));
    }

    @Test
    public void hotWordsAreWrittenOneALineAndReloadTheRecogniser() throws Exception {
        // With the extracted folder and a model zip already on disk, the check below can load the
        // model without a download.
        TestSupport.modelDir(new File(activity.getFilesDir(), "sherpa/" + FOLDER), FILES);
        TestSupport.write(new File(activity.getFilesDir(), FOLDER + ".zip"), new byte[1]);
        File hotWords = new File(activity.getFilesDir(), "hotWords.txt");

        // Empty hot words do not mark a reload as pending.
        sdk.setHotWords(activity, "");
        assertFalse(OnlineRecognizerHolder.pending);
        sdk.setHotWords(activity, "你好##world");
        assertTrue(OnlineRecognizerHolder.pending);
        await(() -> hotWords.exists() && hotWords.length() > 0);
        // Gives the write time to finish after the first bytes appear.
        Thread.sleep(100);
        // Words separated by ## are written one to a line.
        assertEquals("你好\nworld", TestSupport.read(hotWords));

        // While busy is set, the check returns false instead of loading.
        OnlineRecognizerHolder.busy = true;
        assertFalse(sdk.checkDownloadAndLoadModels(activity, false));
        OnlineRecognizerHolder.busy = false;

        assertTrue(sdk.checkDownloadAndLoadModels(activity, false));
        await(() -> OnlineRecognizerHolder.ready && !OnlineRecognizerHolder.pending);
        // The reloaded recogniser is configured with the hot-words file.
        assertEquals(hotWords.getAbsolutePath(), OnlineRecognizerHolder.recognizer.getConfig().getHotwordsFile());

        sdk.setHotWords(activity, "你好##world");
        // Setting the same words again does not mark a reload as pending.
        assertFalse(OnlineRecognizerHolder.pending);
    }
}
