/*
 * Recognises WAV files the app has written to its cache directory through
 * ASRSdk.asrFromAppCachedFile and checks the JSON answer passed to the callback. setUp resets the
 * SDK, creates an offline model folder and initialises OfflineRecognizerHolder, so recognition can
 * run. The failure test then feeds files that are each broken in one way and reads only the status
 * field.
 */
package com.xt.asr.sdk.api;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.alibaba.fastjson.JSONObject;
import com.xt.asr.sdk.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.flags.asdddssds;
import app.recognizer.OfflineRecognizerHolder;
import app.recognizer.PunctuationModel;

@RunWith(RobolectricTestRunner.class)
public class CachedFileRecognitionTest {
    Activity activity;
    final List<String> answers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSdk();
        asdddssds.jygjgh = true;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        TestSupport.modelDir(new File(activity.getFilesDir(), "sherpa-onnx-zipformer-zh-en-2023-11-22"));
        OfflineRecognizerHolder.init(activity);
    }

    @After
    public void tearDown() {
        TestSupport.resetSdk();
    }

    /**
     * Reads answers.get(0) straight after the call without waiting, so the callback must run
     * before asrFromAppCachedFile returns. Clearing the list first keeps an earlier answer from
     * being read.
     */
    String status(File file) {
        answers.clear();
        new ASRSdk().asrFromAppCachedFile(activity, file.getAbsolutePath(), answers::add);
        return JSONObject.parseObject(answers.get(0)).getString("status");
    }

    @Test
    public void recognisesTheTonesOfACachedWav() throws Exception {
        // The arguments after the rate are frequency and duration pairs: 440 Hz for 300 ms, a 0 Hz
        // gap of 200 ms, then 660 Hz for 300 ms. These are expected to come back as two words.
        short[] pcm = TestSupport.tones(16000, 440, 300, 0, 200, 660, 300);
        File wav = TestSupport.write(new File(activity.getCacheDir(), "a.wav"), TestSupport.wav(pcm, 16000, 16));

        new ASRSdk().asrFromAppCachedFile(activity, wav.getAbsolutePath(), answers::add);

        JSONObject answer = JSONObject.parseObject(answers.get(0));
        assertEquals("success", answer.getString("status"));
        assertEquals("w44 w66", answer.getString("result"));
        assertEquals(wav.getAbsolutePath(), answer.getString("audioFile"));
    }

    @Test
    public void punctuatesTheResultOnceThePunctuationModelIsReady() throws Exception {
        TestSupport.modelDir(new File(activity.getFilesDir(), "sherpa-onnx-punct-ct-transformer-zh-en-vocab272727-2024-04-12"), "model.onnx");
        PunctuationModel.init(activity);
        File wav = TestSupport.write(new File(activity.getCacheDir(), "b.wav"), TestSupport.wav(TestSupport.tones(16000, 440, 300), 16000, 16));

        new ASRSdk().asrFromAppCachedFile(activity, wav.getAbsolutePath(), answers::add);

        // The result of a single 440 Hz tone now ends in a full stop, added by the punctuation
        // model initialised above.
        assertEquals("w44.", JSONObject.parseObject(answers.get(0)).getString("result"));
    }

    @Test
    public void answersWhatIsWrongWithTheFile() throws Exception {
        File dir = activity.getCacheDir();
        assertEquals("File does not exist", status(new File(dir, "missing.wav")));
        // 43 bytes is one byte short of the 44-byte canonical WAV header.
        assertEquals("Invalid WAV file (too short)", status(TestSupport.write(new File(dir, "short.wav"), new byte[43])));
        byte[] noRiff = TestSupport.wav(new short[100], 16000, 16);
        // Only the RIFF tag is spoiled, while the sample rate and bit depth stay valid, so this
        // check is the one that fails.
        noRiff[0] = 'X';
        // The status is matched exactly, trailing space included.
        assertEquals("Invalid WAV file ", status(TestSupport.write(new File(dir, "x.wav"), noRiff)));
        assertEquals("Invalid sample rate. Expected 16000Hz, got 8000Hz",
                status(TestSupport.write(new File(dir, "r.wav"), TestSupport.wav(new short[100], 8000, 16))));
        assertEquals("Only 16-bit WAV files are supported",
                status(TestSupport.write(new File(dir, "b.wav"), TestSupport.wav(new short[100], 16000, 8))));
    }
}
