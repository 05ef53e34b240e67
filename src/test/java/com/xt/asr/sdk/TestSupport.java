/*
 * These helpers are shared by the SDK tests. tones and wav build 16-bit mono test audio. modelDir
 * and modelEntries build model folders, on disk or as zip entries. Server serves such bytes over
 * local HTTP, counts requests and can hold GETs back. await drives Robolectric's main looper while
 * a test waits for background work. wifiConnected builds the broadcast that the Wi-Fi receivers
 * read, resetSdk clears the SDK's static state, and microphone feeds samples to Robolectric's
 * AudioRecord.
 */
package com.xt.asr.sdk;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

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
        // A first pass adds up the sample counts so the array is sized once. At 16000 Hz, the
        // pairs (100, 500, 0, 250) give 8000 + 4000 = 12000 samples.
        for (int i = 1; i < hzAndMs.length; i += 2) {
            total += sampleRate * hzAndMs[i] / 1000;
        }
        short[] pcm = new short[total];
        int pos = 0;
        for (int i = 0; i < hzAndMs.length; i += 2) {
            // Integer division truncates each length. At 16000 Hz one millisecond is exactly 16
            // samples, but at 22050 Hz it is 22.
            int n = sampleRate * hzAndMs[i + 1] / 1000;
            for (int j = 0; j < n; j++) {
                // An amplitude of 16000 stays within the short range, at about half of full scale.
                // Each tone restarts its phase at j = 0, and a frequency of 0 writes zeros.
                pcm[pos++] = (short) (hzAndMs[i] == 0 ? 0 : 16000 * Math.sin(2 * Math.PI * hzAndMs[i] * j / sampleRate));
            }
        }
        return pcm;
    }

    /**
     * The helper builds a 44-byte header followed by the samples as little-endian shorts. Only the
     * bits-per-sample field follows the argument. Byte rate, block align and sample size are
     * always written as for 16-bit mono.
     */
    public static byte[] wav(short[] pcm, int sampleRate, int bits) {
        ByteBuffer b = ByteBuffer.allocate(44 + pcm.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length minus 8. For 1000 samples the data is 2000 bytes, the
        // RIFF size is 2036 and the file is 2044 bytes.
        b.put("RIFF".getBytes()).putInt(36 + pcm.length * 2).put("WAVE".getBytes()).put("fmt ".getBytes())
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(sampleRate).putInt(sampleRate * 2)
                .putShort((short) 2).putShort((short) bits).put("data".getBytes()).putInt(pcm.length * 2);
        for (short s : pcm) {
            b.putShort(s);
        }
        return b.array();
    }

    /**
     * The file is returned so a caller can write and use it in one expression.
     */
    public static File write(File file, byte[] data) throws IOException {
        // mkdirs lets nested paths work. Its result is not checked, so a failure shows up when the
        // stream opens.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    /** A model folder with tokens.txt and enough further files to count as complete. */
    public static File modelDir(File dir, String... files) throws IOException {
        StringBuilder tokens = new StringBuilder();
        // This gives 200 tokens, w0 to w199, where line i holds "▁wi" and the id i.
        for (int i = 0; i < 200; i++) {
            tokens.append("▁w").append(i).append(' ').append(i).append('\n');
        }
        write(new File(dir, "tokens.txt"), tokens.toString().getBytes(StandardCharsets.UTF_8));
        for (String name : files) {
            // Each extra file holds its own name, so each is non-empty and distinct from the
            // others.
            write(new File(dir, name), name.getBytes());
        }
        return dir;
    }

    public static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** A zip of the given entries; a name ending in "/" is a folder. */
    public static byte[] zip(Map<String, byte[]> entries) throws IOException {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                if (e.getValue() != null) {
                    zip.write(e.getValue());
                }
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** The entries of a model folder inside a zip: tokens.txt plus the named files. */
    public static Map<String, byte[]> modelEntries(String folder, String... files) throws IOException {
        File dir = Files.createTempDirectory("model").toFile();
        modelDir(dir, files);
        Map<String, byte[]> entries = new LinkedHashMap<>();
        // The folder entry goes first with a null body and becomes an empty zip entry.
        // LinkedHashMap keeps that order.
        entries.put(folder + "/", null);
        // listFiles has no fixed order, so the order of the file entries after the folder can
        // vary.
        for (File f : dir.listFiles()) {
            entries.put(folder + "/" + f.getName(), Files.readAllBytes(f.toPath()));
        }
        return entries;
    }

    /**
     * A local HTTP server on 127.0.0.1 serving the given paths; a missing path answers 404. A GET
     * of a held path waits for its latch; once closed, held requests answer 404.
     */
    public static final class Server implements AutoCloseable {
        public final HttpServer http;
        public final Map<String, byte[]> files = new ConcurrentHashMap<>();
        public final Map<String, AtomicInteger> requests = new ConcurrentHashMap<>();
        public final Map<String, java.util.concurrent.CountDownLatch> holds = new ConcurrentHashMap<>();

        public Server() throws IOException {
            // Port 0 lets the system pick a free port, which url reads back. A backlog of 0 uses
            // the default.
            http = HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
            // A cached pool keeps a held GET from blocking other requests that are served at the
            // same time.
            http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
            http.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                // Requests are counted before any hold, keyed as "METHOD path", so a held request
                // already shows up in gets.
                requests.computeIfAbsent(exchange.getRequestMethod() + " " + path, k -> new AtomicInteger()).incrementAndGet();
                if ("GET".equals(exchange.getRequestMethod())) {
                    java.util.concurrent.CountDownLatch hold = holds.get(path);
                    if (hold != null) {
                        try {
                            // An interrupt is treated the same as a released latch.
                            hold.await();
                        } catch (InterruptedException ignored) {
                        }
                    }
                }
                // The body is looked up only after the hold, so a request freed by close finds the
                // map already cleared.
                byte[] body = files.get(path);
                if (body == null) {
                    // A length of -1 means the response has no body.
                    exchange.sendResponseHeaders(404, -1);
                } else if ("HEAD".equals(exchange.getRequestMethod())) {
                    // HEAD gets 200 with no body, so a client learns only that the path exists.
                    exchange.sendResponseHeaders(200, -1);
                } else {
                    exchange.sendResponseHeaders(200, body.length);
                    exchange.getResponseBody().write(body);
                }
                exchange.close();
            });
            http.start();
        }

        public String url(String path) {
            return "http://127.0.0.1:" + http.getAddress().getPort() + path;
        }

        /**
         * Only GETs are counted here; use count("HEAD /x") for HEAD requests.
         */
        public int gets(String path) {
            return count("GET " + path);
        }

        public int count(String methodAndPath) {
            AtomicInteger n = requests.get(methodAndPath);
            // A path that was never requested counts as 0.
            return n == null ? 0 : n.get();
        }

        @Override
        public void close() {
            // The order matters. Clearing files first means the released held requests answer 404,
            // and stop(0) then closes the server without waiting.
            files.clear();
            holds.values().forEach(java.util.concurrent.CountDownLatch::countDown);
            http.stop(0);
        }
    }

    /** Runs the main looper's due work until the condition holds; fails after 20 s. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // The 20 s deadline is measured in wall-clock time from the first call.
        long end = System.currentTimeMillis() + 20000;
        // The condition is checked before any idling, so one that already holds returns at once.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            // Each round runs the main looper's due tasks, then sleeps 20 ms so background threads
            // can progress.
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /** The broadcast Android sends when the Wi-Fi network is connected again. */
    public static Intent wifiConnected() {
        // The info is CONNECTED on TYPE_WIFI and available, so isConnected returns true and the
        // receivers' check passes.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        return new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info);
    }

    /** Puts the SDK's shared state back as a fresh process has it, with the gate closed. */
    public static void resetSdk() {
        // Every field reset here is static and would otherwise carry over from one test to the
        // next in the same process.
        app.flags.asdddssds.jygjgh = false;
        app.flags.StatusFlags.initDone = false;
        app.recognizer.OnlineRecognizerHolder.ready = false;
        app.recognizer.OnlineRecognizerHolder.busy = false;
        app.recognizer.OnlineRecognizerHolder.pending = false;
        app.recognizer.OfflineRecognizerHolder.ready = false;
        app.recognizer.PunctuationModel.ready = false;
        com.obvenex.ModelLoader.modelReady = false;
        com.obvenex.ModelLoader.ttsHelper = null;
        com.obvenex.ModelLoader.statusJson = "";
        com.xt.asr.sdk.service.DownloadForegroundService.downloading = false;
        com.xt.asr.sdk.service.DownloadForegroundService.downloadStage = 0;
        com.xt.asr.sdk.service.DownloadForegroundService.downloadFailed = false;
        com.xt.asr.sdk.service.DownloadForegroundService.completedFileCount = 0;
        com.xt.asr.sdk.service.DownloadOffLineService.status = 0;
        com.xt.asr.sdk.service.DownloadPunctuationService.status = 0;
        com.xt.ddttssdk.service.DownloadForegroundService.status = 0;
        com.xt.asr.sdk.api.ASRSdk.modelUrls = null;
        com.xt.asr.sdk.service.ASRForegroundService.isRecording = false;
        com.xt.asr.sdk.ui.ASRActivity.isRecording = false;
    }

    /**
     * A microphone for Robolectric's AudioRecord: plays the given samples, then silence, at the
     * pace of a real one.
     */
    public static org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource microphone(short[] pcm, int sampleRate) {
        // The source returns the given samples once and then zeros forever.
        return new org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource() {
            int position;

            // The method is synchronized so that reads from more than one thread advance position
            // one after another.
            @Override
            public synchronized int readInShortArray(short[] audioData, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    // Past the end of the samples it writes zeros, while position keeps counting.
                    audioData[offset + i] = position < pcm.length ? pcm[position] : 0;
                    position++;
                }
                try {
                    // The sleep matches the audio's length, with at least 1 ms. For example, 1600
                    // samples at 16000 Hz sleep for 100 ms.
                    Thread.sleep(Math.max(1, size * 1000L / sampleRate));
                } catch (InterruptedException ignored) {
                }
                // It always reports that the full size was read, never fewer and never an error.
                return size;
            }

            @Override
            public int readInByteArray(byte[] audioData, int offset, int size, boolean blocking) {
                // A byte request is served as size / 2 samples and an odd last byte is left alone.
                // A request for 3201 bytes reads 1600 samples and returns 3200.
                short[] samples = new short[size / 2];
                int read = readInShortArray(samples, 0, samples.length, blocking);
                // The samples are written little-endian into the caller's array, starting at
                // offset.
                ByteBuffer.wrap(audioData, offset, read * 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(samples, 0, read);
                return read * 2;
            }
        };
    }
}
