/*
 * Reads 16-bit PCM from the activity's AudioRecord in tenth-of-a-second chunks and feeds it to the
 * shared online recognizer. It shows the running transcript in the activity's ASRView. Text from
 * segments closed by an endpoint builds up locally, and the live segment's text is appended to it.
 * When the punctuation model is ready, the whole transcript is re-punctuated on every chunk. The
 * loop runs until ASRActivity.isRecording turns false.
 */
package ZenveRa;

import android.text.TextUtils;

import com.k2fsa.sherpa.onnx.OnlineStream;
import com.xt.asr.sdk.ui.ASRActivity;
import com.xt.asr.sdk.ui.view.ASRView;

import app.recognizer.Logger;
import app.recognizer.OnlineRecognizerHolder;
import app.recognizer.PunctuationModel;

public final class AudioCaptureTask implements Runnable {

    public final ASRActivity activity;
    public final OnlineStream stream;
    
    public AudioCaptureTask(ASRActivity activity, OnlineStream stream) {
        this.activity = activity;
        this.stream = stream;
    }

    @Override
    public final void run() {
        // Holds the text of segments already closed by an endpoint and is always shown with the
        // live segment's text after it.
        String result = "";

        // One tenth of a second of samples, e.g. a 16000 Hz rate gives 1600 shorts per read.
        int bufferSize = (int) (activity.sampleRate * 0.1);
        short[] buffer = new short[bufferSize];
        while (ASRActivity.isRecording) {
            int ret = activity.audioRecord.read(buffer, 0, buffer.length);
            // Reads that return zero or a negative error code are skipped, and the loop polls
            // again while recording continues.
            if (ret > 0) {
                float[] samples = new float[ret];
                for (int i = 0; i < ret; i++) {
                    // Scales 16-bit samples into [-1, 1): -32768 becomes -1.0 and 16384 becomes
                    // 0.5.
                    samples[i] = buffer[i] / 32768.0f;
                }
                stream.acceptWaveform(samples, activity.sampleRate);
                // Decodes every frame the new audio made ready before asking for an endpoint or a
                // result.
                while (OnlineRecognizerHolder.recognizer.isReady(stream)) {
                    OnlineRecognizerHolder.recognizer.decode(stream);
                }
                boolean isEndpoint = OnlineRecognizerHolder.recognizer.isEndpoint(stream);
                String text = OnlineRecognizerHolder.recognizer.getResult(stream).getText();
                Logger.log(AudioCaptureTask.class, "TAG-XtScannerLog-", "run: text =" + text);
                String punctuatedText = "";
                if (PunctuationModel.ready) {
                    // With result "Hi." and text "OK?" this is "Hi.OK?", which the stripping below
                    // turns into "hiok" before punctuation is added again.
                    String currentText = result + text;
                    Logger.log(AudioCaptureTask.class, "TAG-XtScannerLog-", "run2: allText =" + currentText);
                    // strip existing punctuation before the punctuation model re-adds it
                    String plainText = currentText.toLowerCase()
                        .replaceAll("\\.", "")
                        .replaceAll("\\?", "")
                        .replaceAll(",", "")
                        .replaceAll("!", "")
                        .replaceAll("？", "")
                        .replaceAll("。", "")
                        .replaceAll("，", "")
                        .replaceAll("！", "")
                        .replaceAll("、", "");
                    Logger.log(AudioCaptureTask.class, "TAG-XtScannerLog-", "run2: re allText =" + plainText);
                    punctuatedText = PunctuationModel.punctuator.addPunctuation(plainText.toLowerCase());
                    Logger.log(AudioCaptureTask.class, "TAG-XtScannerLog-", "run2: pStr =" + punctuatedText);
                }
                // An empty punctuated string, either because the model is not ready or because it
                // returned nothing, falls back to the raw transcript.
                if (!TextUtils.isEmpty(punctuatedText)) {
                    ASRView view = activity.asrView;
                    view.hintText = punctuatedText;
                    view.invalidate();
                } else {
                    ASRView view = activity.asrView;
                    view.hintText = result + text;
                    view.invalidate();
                }
                if (isEndpoint) {
                    if (!TextUtils.isEmpty(text)) {
                        result = result + text;
                    }
                    // Reset starts a fresh segment, so the text just added to result is not
                    // returned again by the next getResult.
                    OnlineRecognizerHolder.recognizer.reset(stream);
                }
                Logger.log(AudioCaptureTask.class, "TAG-XtScannerLog-", "run2: result =" + result);
            }
        }
        // The task releases the stream it was given, so the caller must not use that stream after
        // the loop ends.
        stream.release();
    }
}
