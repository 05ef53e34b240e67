/*
 * Runnable that fetches part 8 of the split archive through
 * DownloadForegroundService.downloadFile. The URL index is one less than the part number, so it
 * uses downloadUrls[7] and passes 8 last.
 */
package app.asr.download;

import com.xt.asr.sdk.service.DownloadForegroundService;

public final class DownloadPart8Task implements Runnable {
    public final DownloadForegroundService service;

    public DownloadPart8Task(DownloadForegroundService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        DownloadForegroundService.downloadFile(
                this.service,
                DownloadForegroundService.downloadUrls[7],
                "sherpa-onnx-streaming-zipformer-bilingual-zh-en-2023-02-20part.zip.008",
                8
        );
    }
}
