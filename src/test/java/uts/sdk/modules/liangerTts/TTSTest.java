/*
 * Robolectric tests for the class TTS, which wraps Android's TextToSpeech. The DeviceEngine shadow
 * stands in for the device engine: it remembers the last utterance id and reports a fixed default
 * voice and engine name. Tests drive the engine by calling its captured OnInitListener and
 * UtteranceProgressListener by hand. Each TTS method returns a result whose code is 0 on success
 * and 1 on failure, with extra detail in msg or data.
 */
package uts.sdk.modules.liangerTts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import io.dcloud.uts.UTSAndroid;
import kotlin.Unit;

/** Job 14: class TTS over Android's TextToSpeech, with the device's engine played by a shadow. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TTSTest.DeviceEngine.class)
public class TTSTest {
    /**
     * Both voices are registered in setUp. DEFAULT has only the language "zh", with no country,
     * and the shadow reports it as the default voice.
     */
    static final Voice DEFAULT = new Voice("zh-default", new Locale("zh"), Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, null);
    static final Voice ENGLISH = new Voice("en-us-1", Locale.US, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, null);

    /** The device's TTS engine: a default voice and a default engine name. */
    @Implements(TextToSpeech.class)
    public static class DeviceEngine extends ShadowTextToSpeech {
        /**
         * Kept so tests can fire onDone or onError for the same id that speakWithCallback passed
         * to speak.
         */
        String utteranceId;

        @Implementation
        @Override
        protected int speak(CharSequence text, int queueMode, Bundle params, String utteranceId) {
            this.utteranceId = utteranceId;
            return super.speak(text, queueMode, params, utteranceId);
        }

        @Implementation
        protected Voice getDefaultVoice() {
            return DEFAULT;
        }

        @Implementation
        protected String getDefaultEngine() {
            return "com.example.engine";
        }
    }

    TTS tts;
    DeviceEngine engine;
    final AtomicInteger calls = new AtomicInteger();

    @Before
    public void setUp() {
        // ShadowTextToSpeech keeps availability and voices statically, so tearDown calls reset.
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA);
        ShadowTextToSpeech.addVoice(DEFAULT);
        ShadowTextToSpeech.addVoice(ENGLISH);
        UTSAndroid.INSTANCE.setAppContext(RuntimeEnvironment.getApplication());
        tts = new TTS();
        // Constructing TTS creates a TextToSpeech; its shadow is extracted so tests can call the
        // listeners it registered.
        engine = Shadow.extract(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    @After
    public void tearDown() {
        ShadowTextToSpeech.reset();
    }

    Unit count() {
        calls.incrementAndGet();
        return Unit.INSTANCE;
    }

    @Test
    public void speaksOnlyAfterASuccessfulInit() {
        // Before onInit, both isSuccess and speak return code 1.
        assertEquals(1, tts.isSuccess().getCode().intValue());
        assertEquals(1, tts.speak("你好").getCode().intValue());
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(0, tts.isSuccess().getCode().intValue());

        assertEquals(0, tts.speak("你好").getCode().intValue());
        assertEquals("你好", engine.getLastSpokenText());
        assertEquals("com.example.engine", tts.getDefaultEngine().getData());
    }

    @Test
    public void aCountryMatchIsSuccessAndAFailedInitOrAMissingLanguageIsNot() {
        ShadowTextToSpeech.reset();
        // With only "zh" available, a successful init still reports 0. An ERROR init gives the
        // failure message, and with no languages at all a successful init reports 1.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("zh"));
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(0, tts.isSuccess().getCode().intValue());
        engine.getOnInitListener().onInit(TextToSpeech.ERROR);
        assertEquals("init fail,check your android has a tts service", tts.isSuccess().getMsg());
        ShadowTextToSpeech.reset();
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(1, tts.isSuccess().getCode().intValue());
    }

    @Test
    public void speakWithCallbackFiresOnceOnDoneOrErrorAndStopClearsIt() {
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(0, tts.speakWithCallback("一", this::count).getCode().intValue());
        // A second onDone for the same id does not call the callback again, and onError also
        // counts as completion.
        engine.getUtteranceProgressListener().onDone(engine.utteranceId);
        engine.getUtteranceProgressListener().onDone(engine.utteranceId);
        assertEquals(1, calls.get());

        tts.speakWithCallback("二", this::count);
        engine.getUtteranceProgressListener().onError(engine.utteranceId);
        assertEquals(2, calls.get());

        tts.speakWithCallback("三", this::count);
        assertEquals(0, tts.stop().getCode().intValue());
        // After stop, a late onDone no longer reaches the callback, so the count stays at 2.
        engine.getUtteranceProgressListener().onDone(engine.utteranceId);
        assertEquals(2, calls.get());
        assertTrue(engine.isStopped());
    }

    @Test
    public void voicesRateAndClose() {
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // setVoice fails for a name until getVoices has listed it, after which the same name
        // succeeds. An unknown name gets the message with the name appended.
        assertEquals("not found a voice nameden-us-1", tts.setVoice("en-us-1").getMsg());
        assertTrue(((Set<?>) tts.getVoices().getData()).contains("en-us-1"));
        assertEquals(0, tts.setVoice("en-us-1").getCode().intValue());
        assertEquals("en-us-1", tts.getVoice().getMsg());
        assertEquals("not found a voice namedxx", tts.setVoice("xx").getMsg());

        assertEquals(0, tts.setSpeechRate(1.5).getCode().intValue());
        // A rate of 0 is rejected with code 1, while 1.5 is accepted.
        assertEquals(1, tts.setSpeechRate(0).getCode().intValue());
        assertEquals(false, tts.isSpeaking().getData());

        // close shuts the underlying engine down.
        tts.close();
        assertTrue(engine.isShutdown());
    }
}
