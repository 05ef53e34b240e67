/*
 * Runs the live recognition loop while ASRForegroundService.isRecording stays true. Each pass
 * reads about 0.1 s of 16-bit audio, converts it to floats, feeds it to the shared online
 * recognizer stream and decodes as far as possible. The text is sent to the registered callback,
 * punctuated when the punctuation model is ready. At each endpoint, the segment is appended to the
 * accumulated text and the stream is reset.
 */
package app.asr.download;

import android.media.AudioRecord;
import android.text.TextUtils;
import android.util.Log;

import com.k2fsa.sherpa.onnx.OnlineStream;
import com.xt.asr.sdk.service.ASRForegroundService;

import app.asr.AsrCallbackHolder;
import app.recognizer.Logger;
import app.recognizer.OnlineRecognizerHolder;
import app.recognizer.PunctuationModel;

public final class SpeechRecognitionTask implements Runnable {
    public final ASRForegroundService service;
    public final OnlineStream stream;

    public SpeechRecognitionTask(ASRForegroundService service, OnlineStream stream) {
        this.service = service;
        this.stream = stream;
    }

    @Override
    public void run() {
        // At a 16000 Hz sample rate this gives a buffer of 1600 samples.
        int bufferSize = (int) (0.1 * service.sampleRate); // 0.1 seconds
        short[] buffer = new short[bufferSize];
        String allText = "";


        // The static flag is checked before each read, so clearing it ends the loop after the
        // current pass.
        while (ASRForegroundService.isRecording) {

            AudioRecord audioRecord = service.audioRecord;
            int read = audioRecord.read(buffer, 0, buffer.length);
            Logger.log(SpeechRecognitionTask.class, "TAG-XtScannerLog-", "Read " + read + " samples");
            // Zero or negative read results, which include AudioRecord error codes, are skipped
            // without feeding the stream.
            if (read > 0) {
                float[] samples = new float[read];
                for (int j = 0; j < read; j++) {
                    // Dividing by 32768 maps the short range -32768 to 32767 into [-1, 1); for
                    // example, 16384 becomes 0.5.
                    samples[j] = buffer[j] / 32768.0f; // Convert to float in range [-1, 1]
                }
                stream.acceptWaveform(samples, service.sampleRate);

                // The recognizer decodes repeatedly until no full chunk is left, so the result
                // below includes all audio fed so far.
                while (OnlineRecognizerHolder.recognizer.isReady(stream)) {
                    OnlineRecognizerHolder.recognizer.decode(stream);
                }

                boolean isEndpoint = OnlineRecognizerHolder.recognizer.isEndpoint(stream);
                String text = OnlineRecognizerHolder.recognizer.getResult(stream).getText();

                String punctuatedText = "";
                if (PunctuationModel.ready) {
                    // Committed text plus the current partial text is stripped of punctuation and
                    // lowercased, so the model punctuates the whole transcript again on each pass.
                    String currentText = allText + text;
                    Log.d("TAG-XtScannerLog-" + SpeechRecognitionTask.class.getName(), "run2: allText =" + currentText);
                    // 过滤掉所有标点（英文和中文）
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

                    Logger.log(SpeechRecognitionTask.class, "TAG-XtScannerLog-", "run2: re allText =" + plainText);

                    punctuatedText = PunctuationModel.punctuator.addPunctuation(plainText.toLowerCase());

                    Logger.log(SpeechRecognitionTask.class, "TAG-XtScannerLog-", "run2: pStr =" + punctuatedText);
                }

                // Unpunctuated text is sent when the model is not ready or when it returns an
                // empty string.
                if (TextUtils.isEmpty(punctuatedText)) {
                    AsrCallbackHolder.callback.callback(allText + text);
                } else {
                    AsrCallbackHolder.callback.callback(punctuatedText);
                }

                // allText grows across every segment for the whole session. The reset clears the
                // stream, so the next getResult covers only the new segment.
                if (isEndpoint) {
                    if (!TextUtils.isEmpty(text)) {
                        allText = allText + text;
                    }
                    OnlineRecognizerHolder.recognizer.reset(stream);
                }
            }
        }
    }
}
