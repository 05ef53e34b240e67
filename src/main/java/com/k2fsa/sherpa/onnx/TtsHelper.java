/*
 * initModel must run first. It builds the OfflineTts engine from fixed paths under the files
 * folder, and convertTextPlayAudio uses that engine. Each conversion stops earlier playback,
 * generates samples, writes them as tts_generated.wav, gives the path to the callback, and then
 * starts a new play thread. The stopped flag is shared between the caller's thread and the play
 * thread: stopPlayback sets it and waits, and the play thread checks it between chunks.
 */
package com.k2fsa.sherpa.onnx;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.xt.asr.sdk.service.RecordingService;
import com.xt.ddttssdk.api.TtsCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The TTS SDK's engine helper: loads the kokoro model from the files folder, writes each
 * conversion to a 16-bit WAV file and plays it on its own thread, which alone uses the AudioTrack.
 */
public class TtsHelper {
    public final Context context;
    public OfflineTts tts;
    public Thread playThread;
    public volatile boolean stopped = false;
    public String audioFile;

    public TtsHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public void initModel() {
        String modelDir = context.getFilesDir() + "/kokoro-multi-lang-v1_0";
        OfflineTtsKokoroModelConfig kokoro = new OfflineTtsKokoroModelConfig(
                modelDir + "/model.onnx", modelDir + "/voices.bin", modelDir + "/tokens.txt",
                modelDir + "/espeak-ng-data");
        tts = new OfflineTts(null, new OfflineTtsConfig(new OfflineTtsModelConfig(kokoro)));
    }

    /**
     * Generates the speech, writes it to a WAV file, hands that file's path to the callback and
     * then plays it. Engine failures are thrown to the caller.
     */
    public void convertTextPlayAudio(String text, int sid, float speed, TtsCallback callback) {
        // Stopping first makes a new conversion cut off the previous sound instead of overlapping
        // it, and it frees playThread for reuse.
        stopPlayback();
        GeneratedAudio audio = tts.generate(text, sid, speed);
        // The file name is fixed, so every conversion overwrites the last WAV. A path handed out
        // earlier always points at the newest audio.
        File wavFile = new File(context.getFilesDir(), "tts_generated.wav");
        try {
            writeWav(wavFile, audio.getSamples(), audio.getSampleRate());
        } catch (IOException e) {
            throw new IllegalStateException("write wav failed: " + e.getMessage(), e);
        }
        audioFile = wavFile.getAbsolutePath();
        // The callback runs on the calling thread after the file is fully written and before
        // playback starts.
        callback.callback(audioFile);
        // The flag is reset only here because stopPlayback left it true. A play thread started
        // while it was still true would write nothing.
        stopped = false;
        playThread = new Thread(() -> play(audio));
        playThread.start();
    }

    public String getAudioFile() {
        return audioFile;
    }

    public void stopPlayback() {
        stopped = true;
        if (playThread != null) {
            try {
                // The wait is capped at 2 s. The play thread sees the flag after at most one
                // chunk, which is about 100 ms of audio.
                playThread.join(2000);
            } catch (InterruptedException e) {
                Log.e(TtsHelper.class.getName(), "Thread interrupted" + e);
            }
            playThread = null;
        }
    }

    public void play(GeneratedAudio audio) {
        byte[] pcm = toPcm(audio.getSamples());
        int minBuffer = AudioTrack.getMinBufferSize(audio.getSampleRate(), AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, audio.getSampleRate(), AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, 4096), AudioTrack.MODE_STREAM);
        track.play();
        // One chunk is a tenth of a second of 16-bit mono. At 24000 Hz that is 2400 samples, or
        // 4800 bytes per write.
        int chunk = audio.getSampleRate() / 10 * 2;
        for (int offset = 0; offset < pcm.length && !stopped; offset += chunk) {
            track.write(pcm, offset, Math.min(chunk, pcm.length - offset));
        }
        // On a stop, pause and flush drop the audio still queued in the track so the sound ends at
        // once. Otherwise stop in stream mode lets the queued audio play out.
        if (stopped) {
            track.pause();
            track.flush();
        }
        track.stop();
        track.release();
    }

    /** 16-bit little-endian PCM of the samples. */
    public static byte[] toPcm(float[] samples) {
        // Each sample takes two bytes, little-endian, which is the byte order a WAV file uses.
        ByteBuffer buffer = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (float sample : samples) {
            // Samples are clamped to [-1, 1] and then scaled. For example, 0.5 becomes 16383, 1.5
            // is clamped and becomes 32767, and -1 becomes -32767.
            buffer.putShort((short) (Math.max(-1f, Math.min(1f, sample)) * 32767));
        }
        return buffer.array();
    }

    public static void writeWav(File file, float[] samples, int sampleRate) throws IOException {
        byte[] pcm = toPcm(samples);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The header is written first, and once the stream is closed updateWavHeader is called
            // with the data length, which is 2 bytes per sample.
            RecordingService.writeWavHeader(out, 1, sampleRate, AudioFormat.ENCODING_PCM_16BIT);
            out.write(pcm);
        }
        RecordingService.updateWavHeader(file, pcm.length);
    }
}
