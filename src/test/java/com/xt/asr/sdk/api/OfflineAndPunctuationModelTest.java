/*
 * Drives the offline recogniser and the punctuation model through ASRSdk against a local test
 * server that serves zipped model folders. setUp points both download URLs at that server. Each
 * test calls a check method, which queues a download service start, and runStartedService then
 * runs that service the way Android would. Tests wait on server request counts, service status
 * fields and the ready flags of OfflineRecognizerHolder and PunctuationModel. They cover
 * in-progress status, reuse of a folder already on disk, failed and broken downloads, refused URLs
 * and the Wi-Fi receivers.
 */
package com.xt.asr.sdk.api;

import static com.xt.asr.sdk.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.xt.asr.sdk.TestSupport;
import com.xt.asr.sdk.service.DownloadOffLineService;
import com.xt.asr.sdk.service.DownloadPunctuationService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.asr.download.NetworkChangeReceiver;
import app.asr.download.PunctuationNetworkChangeReceiver;
import app.flags.asdddssds;
import app.recognizer.OfflineRecognizerHolder;
import app.recognizer.PunctuationModel;

/** Jobs 3-4: offline model and punctuation model download and load, addPunctuation. */
@RunWith(RobolectricTestRunner.class)
public class OfflineAndPunctuationModelTest {
    static final String OFFLINE = "sherpa-onnx-zipformer-zh-en-2023-11-22";
    static final String PUNCT = "sherpa-onnx-punct-ct-transformer-zh-en-vocab272727-2024-04-12";

    Activity activity;
    ASRSdk sdk = new ASRSdk();
    TestSupport.Server server;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSdk();
        asdddssds.jygjgh = true;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        server = new TestSupport.Server();
        server.files.put("/offline.zip", TestSupport.zip(TestSupport.modelEntries(OFFLINE, "encoder.onnx", "decoder.onnx", "joiner.onnx")));
        server.files.put("/punct.zip", TestSupport.zip(TestSupport.modelEntries(PUNCT, "model.onnx", "config.yaml", "README.md")));
        // The setter returns true for an accepted URL, and later tests rely on these being the
        // stored URLs.
        assertTrue(sdk.setOwnOfflineASRDownloadUrls(activity, server.url("/offline.zip")));
        assertTrue(sdk.setOwnPunctuationDownloadUrls(activity, server.url("/punct.zip")));
    }

    @After
    public void tearDown() {
        server.close();
        TestSupport.resetSdk();
    }

    /**
     * Robolectric records started services but does not run them. This takes the next queued start
     * intent, checks that it targets the expected class, then runs create and startCommand with
     * flags 0 and start id 1. It must follow the check call that queued the start, and each call
     * consumes one queued intent.
     */
    void runStartedService(Class<? extends Service> type) {
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(type.getName(), started.getComponent().getClassName());
        Robolectric.buildService(type, started).create().startCommand(0, 1);
    }

    @Test
    public void offlineModelDownloadsAndLoads() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // The latch keeps the archive response pending until it is counted down, so the
        // in-progress status can be read mid-download.
        server.holds.put("/offline.zip", release);
        // Returns false while the model is not loaded; the call also queues the service start.
        assertFalse(sdk.checkOfflineASRDownloadAndLoadModels(activity, false));
        runStartedService(DownloadOffLineService.class);

        await(() -> server.gets("/offline.zip") == 1);
        // A single HEAD request goes with the single GET.
        assertEquals(1, server.count("HEAD /offline.zip"));
        // Runs the main-looper tasks that fall due in the next two seconds, so work the service
        // posts to the main thread runs before the status is read.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        JSONObject downloading = JSONObject.parseObject(sdk.getOfflineASRDownloadModelStatus(activity));
        // 1 is the status reported while the body is held back; 4 is reported further down, once
        // the model has loaded.
        assertEquals(1, downloading.getIntValue("downloadStatus"));
        assertEquals(310595584L, downloading.getLongValue("downloadModelWholeSize"));
        assertTrue(downloading.containsKey("downloadingModelSize"));

        release.countDown();
        await(() -> OfflineRecognizerHolder.ready);
        assertEquals(4, DownloadOffLineService.status);
        assertEquals(4, JSONObject.parseObject(sdk.getOfflineASRDownloadModelStatus(activity)).getIntValue("downloadStatus"));
        // The same check now returns true, because the recogniser is ready.
        assertTrue(sdk.checkOfflineASRDownloadAndLoadModels(activity, false));
    }

    @Test
    public void anOfflineFolderAlreadyThereLoadsWithoutDownload() throws Exception {
        // With a folder of three files in place, the service loads without contacting the server
        // and without registering a network receiver, as the assertions below show.
        TestSupport.modelDir(new File(activity.getFilesDir(), OFFLINE), "a", "b", "c");
        sdk.checkOfflineASRDownloadAndLoadModels(activity, false);
        runStartedService(DownloadOffLineService.class);
        ShadowLooper.idleMainLooper();

        assertTrue(OfflineRecognizerHolder.ready);
        assertEquals(0, server.count("HEAD /offline.zip"));
        assertEquals(0, server.gets("/offline.zip"));
        assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void aFailedOfflineDownloadResetsStatusAndChecksTheNetworkAgain() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        server.holds.put("/offline.zip", release);
        sdk.checkOfflineASRDownloadAndLoadModels(activity, false);
        runStartedService(DownloadOffLineService.class);
        await(() -> server.gets("/offline.zip") == 1);

        // With the archive gone, the released download fails. The second HEAD awaited next follows
        // that failure, and by then status is back to 0.
        server.files.remove("/offline.zip");
        release.countDown();
        await(() -> server.count("HEAD /offline.zip") == 2);
        assertEquals(0, DownloadOffLineService.status);
        assertFalse(OfflineRecognizerHolder.ready);
    }

    @Test
    public void brokenArchivesAreFetchedAgain() throws Exception {
        // put hands back the good archives, which are swapped for 64 bytes that cannot be
        // extracted. They are restored once each URL has seen a second HEAD.
        byte[] offline = server.files.put("/offline.zip", new byte[64]);
        byte[] punct = server.files.put("/punct.zip", new byte[64]);
        sdk.checkOfflineASRDownloadAndLoadModels(activity, false);
        runStartedService(DownloadOffLineService.class);
        sdk.checkPunctuationDownloadAndLoadModels(activity, false);
        runStartedService(DownloadPunctuationService.class);

        await(() -> server.count("HEAD /offline.zip") == 2 && server.count("HEAD /punct.zip") == 2);
        server.files.put("/offline.zip", offline);
        server.files.put("/punct.zip", punct);
        // Both models load only after the retry fetches the restored archives.
        await(() -> OfflineRecognizerHolder.ready && PunctuationModel.ready);
    }

    @Test
    public void punctuationModelDownloadsLoadsAndPunctuates() throws Exception {
        // Until the punctuation model is loaded, addPunctuation returns this message in place of
        // punctuated text.
        assertEquals("please download and initialize punctuation model", sdk.addPunctuation("你好"));
        assertFalse(sdk.checkPunctuationDownloadAndLoadModels(activity, false));
        runStartedService(DownloadPunctuationService.class);

        await(() -> PunctuationModel.ready && DownloadPunctuationService.status == 4);
        assertEquals(4, JSONObject.parseObject(sdk.getPunctuationDownloadModelStatus(activity)).getIntValue("downloadStatus"));
        // Chinese text gains a full-width stop and English text a plain full stop.
        assertEquals("你好。", sdk.addPunctuation("你好"));
        assertEquals("hello world.", sdk.addPunctuation("hello world"));
        assertTrue(sdk.checkPunctuationDownloadAndLoadModels(activity, false));
    }

    @Test
    public void aPunctuationFolderAlreadyThereLoadsWithoutDownload() throws Exception {
        // This folder includes model.onnx, the file name the punctuation archive also carries.
        TestSupport.modelDir(new File(activity.getFilesDir(), PUNCT), "model.onnx", "b", "c");
        sdk.checkPunctuationDownloadAndLoadModels(activity, false);
        runStartedService(DownloadPunctuationService.class);
        ShadowLooper.idleMainLooper();

        assertTrue(PunctuationModel.ready);
        assertEquals(0, server.gets("/punct.zip"));
    }

    @Test
    public void invalidUrlsAreRefusedAndTheOldOnesKept() {
        // A refused URL returns false and leaves the URL set in setUp in place on the service.
        assertFalse(sdk.setOwnOfflineASRDownloadUrls(activity, "no url"));
        assertEquals(server.url("/offline.zip"), DownloadOffLineService.downloadUrl);
        assertFalse(sdk.setOwnPunctuationDownloadUrls(activity, "file:///punct.zip"));
        assertEquals(server.url("/punct.zip"), DownloadPunctuationService.downloadUrl);
    }

    @Test
    public void networkReceiversAreRegisteredOnTheDownloadPathAndSendTheirMessages() {
        // These latches are never counted down, so both downloads stay pending and each service
        // keeps its network receiver registered.
        server.holds.put("/offline.zip", new CountDownLatch(1));
        server.holds.put("/punct.zip", new CountDownLatch(1));
        sdk.checkOfflineASRDownloadAndLoadModels(activity, false);
        runStartedService(DownloadOffLineService.class);
        sdk.checkPunctuationDownloadAndLoadModels(activity, false);
        runStartedService(DownloadPunctuationService.class);

        for (ShadowApplication.Wrapper wrapper : shadowOf(activity.getApplication()).getRegisteredReceivers()) {
            BroadcastReceiver receiver = wrapper.broadcastReceiver;
            assertTrue(wrapper.intentFilter.hasAction("android.net.wifi.STATE_CHANGE"));
            // A connected Wi-Fi intent makes each receiver post a message to its own service
            // handler: 106 for the offline service and 6 for the punctuation service.
            receiver.onReceive(activity, TestSupport.wifiConnected());
            if (receiver instanceof NetworkChangeReceiver) {
                assertTrue(DownloadOffLineService.handler.hasMessages(106));
            } else {
                assertTrue(receiver instanceof PunctuationNetworkChangeReceiver);
                assertTrue(DownloadPunctuationService.handler.hasMessages(6));
            }
        }
        // Exactly one receiver for each of the two services.
        assertEquals(2, shadowOf(activity.getApplication()).getRegisteredReceivers().size());
    }
}
