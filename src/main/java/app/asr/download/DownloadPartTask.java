/*
 * Downloads one numbered part of the 14-part split model archive. The part index given to the
 * constructor selects the URL slot, the local file name and the part number, and all three are
 * handed to DownloadForegroundService.downloadFile, which does the actual transfer. Several
 * instances with different indexes can run on separate threads to fetch the parts side by side.
 */
package app.asr.download;

import com.xt.asr.sdk.service.DownloadForegroundService;

public final class DownloadPartTask implements Runnable {
    public final DownloadForegroundService service;
    /**
     * The index is 1-based and only 1 to 14 do anything; it must match the part suffix and the URL
     * slot.
     */
    public final int partIndex;

    public DownloadPartTask(DownloadForegroundService service, int partIndex) {
        this.service = service;
        this.partIndex = partIndex;
    }

    @Override
    public void run() {
        // The URL slot is partIndex - 1, so part 1 reads downloadUrls[0] and part 14 reads
        // downloadUrls[13]. The file name suffix is the same number zero-padded to three digits,
        // so 7 gives ".007". An index outside 1 to 14 matches no case, and run returns without
        // downloading anything and without reporting an error.
        switch (partIndex) {
            case 1: DownloadForegroundService.downloadFile(service, DownloadForegroundService.downloadUrls[partIndex - 1], "sherpa-onnx-streaming-zipformer-bilingual-zh-en-2023-02-20part.zip.001", 1); break;
            case 2: DownloadForegroundService.downloadFile(service, DownloadForegroundService.downloadUrls[partIndex - 1], "sherpa-onnx-streaming-zipformer-bilingual-zh-en-2023-02-20part.zip.002", 2); break;
            case 3: DownloadForegroundService.downloadFile(service, DownloadForegroundService.downloadUrls[partIndex - 1], "sherpa-onnx-streaming-zipformer-bilingual-zh-en-2023-02-20part.zip.003", 3); break;
            case 4: DownloadForegroundService.downloadFile(service, DownloadForegroundService.downloadUrls[partIndex - 1], "sherpa-onnx-streaming-zipformer-bilingual-zh-en-2023-02-20part.zip.004", 4); break;
            case 5: DownloadForegroundService.downloadFile(service, DownloadForegroundService.downloadUrls[partIndex - 1], "sherpa-onnx-streaming-zipformer-bilingual-zh-en-2023-02-20part.zip.005", 5); break;
            case 6: DownloadForegroundService.downloadFile(service, DownloadForegroundService.downloadUrls[partIndex - 1], "sherpa-onnx-streaming-zipformer-bilingual-zh-en-2023-02-20part.zip.006", 6); break;
            case 7: DownloadForegroundService.downloadFile(service, DownloadForegroundService.downloadUrls[partIndex - 1], "sherpa-onnx-streaming-zipformer-bilingual-zh-en-2023-02-20part.zip.007", 7); break;
            case 8: DownloadForegroundService.downloadFile(service, DownloadForegroundService.downloadUrls[partIndex - 1], "sherpa-onnx-streaming-zipformer-bilingual-zh-en-2023-02-20part.zip.008", 8); break;
            case 9: DownloadForegroundService.downloadFile(service, DownloadForegroundService.downloadUrls[partIndex - 1], "sherpa-onnx-streaming-zipformer-bilingual-zh-en-2023-02-20part.zip.009", 9); break;
            // From here on the suffix carries two significant digits, as in 10 giving ".010",
            // while the padding stays at three places.
            case 10: DownloadForegroundService.downloadFile(service, DownloadForegroundService.downloadUrls[partIndex - 1], "sherpa-onnx-streaming-zipformer-bilingual-zh-en-2023-02-20part.zip.010", 10); break;
            case 11: DownloadForegroundService.downloadFile(service, DownloadForegroundService.downloadUrls[partIndex - 1], "sherpa-onnx-streaming-zipformer-bilingual-zh-en-2023-02-20part.zip.011", 11); break;
            case 12: DownloadForegroundService.downloadFile(service, DownloadForegroundService.downloadUrls[partIndex - 1], "sherpa-onnx-streaming-zipformer-bilingual-zh-en-2023-02-20part.zip.012", 12); break;
            case 13: DownloadForegroundService.downloadFile(service, DownloadForegroundService.downloadUrls[partIndex - 1], "sherpa-onnx-streaming-zipformer-bilingual-zh-en-2023-02-20part.zip.013", 13); break;
            case 14: DownloadForegroundService.downloadFile(service, DownloadForegroundService.downloadUrls[partIndex - 1], "sherpa-onnx-streaming-zipformer-bilingual-zh-en-2023-02-20part.zip.014", 14); break;
        }
    }
}
