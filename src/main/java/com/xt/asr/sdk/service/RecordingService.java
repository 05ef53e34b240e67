/*
 * Bound service that records mono 16-bit microphone audio at 44100 Hz into a WAV file in app
 * storage and, once recording ends, passes the samples to a RecognitionListener. onBind returns a
 * RecordingBinder built on this service. startRecording checks the permission, opens an
 * AudioRecord, enters the foreground and queues recordLoop on a single-thread executor. recordLoop
 * writes a placeholder header and appends PCM until isRecording is cleared. It then patches the
 * header sizes and calls feedWaveform, which reads the file back as floats for the callback. The
 * loop then always releases the recorder and stops the service, and onDestroy releases again and
 * shuts the executor down.
 */
package com.xt.asr.sdk.service;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.xt.asr.sdk.R;
import com.xt.asr.sdk.api.ASRSdk;

import app.asr.download.RecognitionListener;
import app.asr.download.RecordingBinder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.flags.StatusFlags;

/**
 * <pre>
 *     desc   : 录音 Service
 *     remark : 实现录音功能的Service。该录音Service初步提供录音的创建以及释放，借助回调激活离线识别功能。
 *
 * </pre>
 */
public class RecordingService extends Service {
    /**
     * With mono 16-bit samples this gives 44100 × 1 × 2 = 88200 bytes of PCM per second, the byte
     * rate written into the header.
     */
    public final int SAMPLE_RATE = 44100;
    public final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
    public final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;

    /**
     * Created once with this service and returned for every bind.
     */
    public final RecordingBinder binder = new RecordingBinder(this);
    /**
     * May be null; every call on it is preceded by a null check.
     */
    public RecognitionListener callback;
    public AudioRecord audioRecord;
    public ExecutorService executor;
    /**
     * Written on the caller's thread and read in recordLoop on the executor thread, hence volatile.
     */
    public volatile boolean isRecording = false;
    public File audioFile;
    /**
     * Set from AudioRecord.getMinBufferSize in startRecording and used both as the AudioRecord
     * buffer size and as the read chunk in recordLoop.
     */
    public int bufferSize;
    /**
     * Counts PCM bytes only, without the 44-byte header; updateWavHeader writes it into the data
     * size field.
     */
    public long bytesWritten = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "RecordingServiceChannel";
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Recording Service Channel", NotificationManager.IMPORTANCE_LOW);
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
        }
        // One worker thread, so at most one recordLoop runs at a time and queued loops run in
        // order.
        executor = Executors.newSingleThreadExecutor();
    }

    public void startRecording() {
        // A recording in progress is kept; only a new one deletes the previous file.
        if (isRecording) return;
        // Deleting the earlier recording first means each recording starts from an empty file.
        audioFile = new File(getFilesDir(), "audio_saved.wav");
        if (audioFile.exists()) {
            audioFile.delete();
        }

        // Without RECORD_AUDIO the service reports an error and stops itself instead of opening
        // the microphone.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            if (callback != null) callback.onError("\u7f3a\u5c11\u5f55\u97f3\u6743\u9650");
            stopSelf();
            return;
        }

        bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT);
        // A failed check at this second point returns without calling the callback or stopping the
        // service.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        audioRecord = new AudioRecord(
                MediaRecorder.AudioSource.MIC,
                SAMPLE_RATE,
                CHANNEL_CONFIG,
                AUDIO_FORMAT,
                bufferSize
        );

        try {
            // Resets the byte counter so the header patch counts only this recording's PCM.
            audioFile = new File(getFilesDir(), "audio_saved.wav");
            bytesWritten = 0;

            // Enters the foreground before capture begins; from API 29 the microphone service type
            // is passed through the three-argument overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(105, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            } else {
                startForeground(105, buildNotification());
            }

            // isRecording is set only after startRecording returns and before the loop is queued,
            // so the loop's first check sees true; if startRecording throws IllegalStateException
            // the flag stays false and the catch reports the error.
            audioRecord.startRecording();
            isRecording = true;
            executor.execute(this::recordLoop);

        } catch (IllegalStateException e) {
            e.printStackTrace();
            if (callback != null) callback.onError("\u5f55\u97f3\u521d\u59cb\u5316\u5931\u8d25: " + e.getMessage());
            stopSelf();
        }
    }

    /**
     * Runs on the executor thread and owns the output stream; its finally block clears
     * isRecording, releases the recorder and stops the service whether the loop ended normally or
     * by an exception.
     */
    public void recordLoop() {
        byte[] buffer = new byte[bufferSize];
        FileOutputStream outputStream = null;

        try {
            outputStream = new FileOutputStream(audioFile);
            // The header is written first with zero size fields, because the sizes are known only
            // after the loop ends.
            writeWavHeader(outputStream,
                    (CHANNEL_CONFIG == AudioFormat.CHANNEL_IN_STEREO) ? 2 : 1,
                    SAMPLE_RATE,
                    AUDIO_FORMAT);

            while (isRecording) {
                // Only positive counts are written; zero and the negative error codes AudioRecord
                // returns are skipped.
                int read = audioRecord.read(buffer, 0, bufferSize);
                if (read > 0) {
                    outputStream.write(buffer, 0, read);
                    bytesWritten += read;
                }
            }

            // FileOutputStream does no buffering, so all written bytes are already in the file
            // when a separate RandomAccessFile patches the header and feedWaveform reads the file
            // back, even though the stream is closed only in finally.
            updateWavHeader(audioFile, bytesWritten);
            feedWaveform();

        } catch (IOException | IllegalStateException e) {
            e.printStackTrace();
            if (callback != null) callback.onError("\u5f55\u97f3\u8fc7\u7a0b\u4e2d\u51fa\u9519: " + e.getMessage());
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            isRecording = false;
            releaseRecorder();
            stopSelf();
        }
    }

    /**
     * Writes a 44-byte PCM WAV header: RIFF and WAVE tags, a 16-byte fmt chunk with format 1,
     * channel count, sample rate, byte rate, block align and bits per sample, then the data tag.
     * Multi-byte values are little-endian, and the sizes at offsets 4 and 40 stay zero for
     * updateWavHeader. For mono 16-bit at 44100 Hz it writes byte rate 88200, block align 2 and 16
     * bits.
     */
    public static void writeWavHeader(FileOutputStream outputStream, int channels, int sampleRate, int audioFormat) throws IOException {
        int byteRate = sampleRate * channels * (audioFormat == AudioFormat.ENCODING_PCM_16BIT ? 2 : 1);
        int blockAlign = channels * (audioFormat == AudioFormat.ENCODING_PCM_16BIT ? 2 : 1);
        int bitsPerSample = (audioFormat == AudioFormat.ENCODING_PCM_16BIT) ? 16 : 8;

        byte[] header = new byte[44];
        header[0] = 'R'; header[1] = 'I'; header[2] = 'F'; header[3] = 'F';
        header[4] = 0; header[5] = 0; header[6] = 0; header[7] = 0;
        header[8] = 'W'; header[9] = 'A'; header[10] = 'V'; header[11] = 'E';
        header[12] = 'f'; header[13] = 'm'; header[14] = 't'; header[15] = ' ';
        header[16] = 16; header[17] = 0; header[18] = 0; header[19] = 0;
        header[20] = 1; header[21] = 0;
        // Channel count and block align occupy only the low byte of their two-byte fields; the
        // high byte is zero.
        header[22] = (byte) channels; header[23] = 0;
        // wrap with an offset sets the buffer position to that offset, so putInt writes bytes 24
        // to 27 of the header array itself.
        ByteBuffer.wrap(header, 24, 4).order(ByteOrder.LITTLE_ENDIAN).putInt(sampleRate);
        ByteBuffer.wrap(header, 28, 4).order(ByteOrder.LITTLE_ENDIAN).putInt(byteRate);
        header[32] = (byte) blockAlign; header[33] = 0;
        header[34] = (byte) bitsPerSample; header[35] = 0;
        header[36] = 'd'; header[37] = 'a'; header[38] = 't'; header[39] = 'a';
        header[40] = 0; header[41] = 0; header[42] = 0; header[43] = 0;

        outputStream.write(header, 0, 44);
    }

    /**
     * Fills the two sizes writeWavHeader left at zero and leaves files shorter than a header
     * untouched. For one second of audio (88200 PCM bytes) the file is 88244 bytes, so offset 4
     * gets 88236 and offset 40 gets 88200. Both values are cast to 32-bit int, the width of the
     * WAV fields, and I/O errors are only printed.
     */
    public static void updateWavHeader(File wavFile, long pcmDataSize) {
        if (wavFile.length() < 44) return;

        try (RandomAccessFile raf = new RandomAccessFile(wavFile, "rw")) {
            raf.seek(4);
            byte[] chunkSize = ByteBuffer.allocate(4)
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .putInt((int)(wavFile.length() - 8))
                    .array();
            raf.write(chunkSize);

            raf.seek(40);
            byte[] dataSize = ByteBuffer.allocate(4)
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .putInt((int)pcmDataSize)
                    .array();
            raf.write(dataSize);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** 将录音文件中的 PCM 数据转换为浮点样本并回调 */
    public void feedWaveform() {
        // Reads the whole file into memory, drops the 44-byte header and converts each
        // little-endian 16-bit pair into one float sample.
        try {
            byte[] wavData;
            try (FileInputStream fis = new FileInputStream(audioFile)) {
                wavData = new byte[(int) audioFile.length()];
                fis.read(wavData);
            }

            int pcmLength = wavData.length - 44;
            byte[] pcmData = new byte[pcmLength];
            System.arraycopy(wavData, 44, pcmData, 0, pcmLength);

            float[] floatBuffer = new float[pcmLength / 2];
            for (int i = 0, j = 0; i < pcmLength; i += 2, j++) {
                // The low byte is masked so it is not sign-extended, while the shifted high byte
                // keeps the sign; e.g. bytes 0x00, 0x40 give 16384, scaled to 0.5, and 0x00, 0x80
                // give -32768, scaled to -1.0.
                short sample = (short)((pcmData[i] & 0xFF) | (pcmData[i + 1] << 8));
                floatBuffer[j] = sample / 32768.0f;
            }

            // Samples reach the callback only when StatusFlags.initDone is set and a callback
            // exists; otherwise neither method below is called. acceptWaveform comes before
            // onRecordingComplete, which receives the file's absolute path.
            if (StatusFlags.initDone && callback != null) {
                callback.acceptWaveform(floatBuffer, SAMPLE_RATE);
                callback.onRecordingComplete(audioFile.getAbsolutePath());
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (callback != null) callback.onError("\u5904\u7406\u5f55\u97f3\u6570\u636e\u5931\u8d25: " + e.getMessage());
        }
    }

    /**
     * Title and text prefer non-empty overrides in ASRSdk and fall back to string resources; the
     * low priority governs below API 26, where channels do not exist.
     */
    public Notification buildNotification() {
        String title;
        if (TextUtils.isEmpty(ASRSdk.asr_xt_forgroundservice_title_hint)) {
            title = getResources().getString(R.string.asr_xt_forgroundservice_title_hint);
        } else {
            title = ASRSdk.asr_xt_forgroundservice_title_hint;
        }
        String content;
        if(TextUtils.isEmpty(ASRSdk.asr_xt_recording_hint)){
            content = getResources().getString(R.string.asr_xt_recording_hint);
        }else{
            content = ASRSdk.asr_xt_recording_hint;
        }

        return new NotificationCompat.Builder(this, "RecordingServiceChannel")
                .setContentTitle(title)
                .setContentText(content)
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
    }

    /**
     * The null check and nulling of the field make a repeat call do nothing, as happens when
     * recordLoop's finally block and onDestroy both call it.
     */
    public void releaseRecorder() {
        if (audioRecord != null) {
            try {
                // stop on a recorder that failed to initialise throws IllegalStateException; it
                // is released all the same.
                audioRecord.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            audioRecord.release();
            audioRecord = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseRecorder();
        // shutdown does not interrupt a running recordLoop; it only stops new tasks from being
        // accepted.
        executor.shutdown();
    }
}
