/*
 * Callbacks for recording errors, captured audio samples with their rate, and final results.
 */
package app.asr.download;

public interface RecognitionListener {
    void onError(String error);
    void acceptWaveform(float[] samples, int sampleRate);
    void onRecordingComplete(String result);
}
