package com.xt.asr.sdk;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Tones, WAV files and model folders for the tests. Line N of tokens.txt is "▁wN", so a tone of
 * N * 10 Hz is read as the word "wN".
 */
public final class TestSupport {
    private TestSupport() {
    }

    /** Pairs of (Hz, ms); 0 Hz is silence. */
    public static short[] tones(int sampleRate, int... hzAndMs) {
        int total = 0;
        for (int i = 1; i < hzAndMs.length; i += 2) {
            total += sampleRate * hzAndMs[i] / 1000;
        }
        short[] pcm = new short[total];
        int pos = 0;
        for (int i = 0; i < hzAndMs.length; i += 2) {
            int n = sampleRate * hzAndMs[i + 1] / 1000;
            for (int j = 0; j < n; j++) {
                pcm[pos++] = (short) (hzAndMs[i] == 0 ? 0 : 16000 * Math.sin(2 * Math.PI * hzAndMs[i] * j / sampleRate));
            }
        }
        return pcm;
    }

    public static byte[] wav(short[] pcm, int sampleRate, int bits) {
        ByteBuffer b = ByteBuffer.allocate(44 + pcm.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + pcm.length * 2).put("WAVE".getBytes()).put("fmt ".getBytes())
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(sampleRate).putInt(sampleRate * 2)
                .putShort((short) 2).putShort((short) bits).put("data".getBytes()).putInt(pcm.length * 2);
        for (short s : pcm) {
            b.putShort(s);
        }
        return b.array();
    }

    public static File write(File file, byte[] data) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    /** A model folder with tokens.txt and enough further files to count as complete. */
    public static File modelDir(File dir, String... files) throws IOException {
        StringBuilder tokens = new StringBuilder();
        for (int i = 0; i < 200; i++) {
            tokens.append("▁w").append(i).append(' ').append(i).append('\n');
        }
        write(new File(dir, "tokens.txt"), tokens.toString().getBytes(StandardCharsets.UTF_8));
        for (String name : files) {
            write(new File(dir, name), name.getBytes());
        }
        return dir;
    }

    public static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
