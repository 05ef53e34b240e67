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

@RunWith(RobolectricTestRunner.class)
public class CachedFileRecognitionTest {
    Activity activity;
    final List<String> answers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        asdddssds.jygjgh = true;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        TestSupport.modelDir(new File(activity.getFilesDir(), "sherpa-onnx-zipformer-zh-en-2023-11-22"));
        OfflineRecognizerHolder.init(activity);
    }

    @After
    public void tearDown() {
        asdddssds.jygjgh = false;
        OfflineRecognizerHolder.ready = false;
    }

    @Test
    public void recognisesTheTonesOfACachedWav() throws Exception {
        short[] pcm = TestSupport.tones(16000, 440, 300, 0, 200, 660, 300);
        File wav = TestSupport.write(new File(activity.getCacheDir(), "a.wav"), TestSupport.wav(pcm, 16000, 16));

        new ASRSdk().asrFromAppCachedFile(activity, wav.getAbsolutePath(), answers::add);

        JSONObject answer = JSONObject.parseObject(answers.get(0));
        assertEquals("success", answer.getString("status"));
        assertEquals("w44 w66", answer.getString("result"));
        assertEquals(wav.getAbsolutePath(), answer.getString("audioFile"));
    }
}
