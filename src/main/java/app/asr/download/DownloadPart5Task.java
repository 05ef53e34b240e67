/*
 * Runnable that fetches part 5 of the split archive through
 * DownloadForegroundService.downloadFile. The URL index is one less than the part number, so it
 * uses downloadUrls[4] and passes 5 last.
 */
package app.asr.download;

import com.xt.asr.sdk.service.DownloadForegroundService;

public final class DownloadPart5Task implements Runnable {
    public final DownloadForegroundService service;

    public DownloadPart5Task(DownloadForegroundService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        DownloadForegroundService.downloadFile(
                this.service,
                DownloadForegroundService.downloadUrls[4],
                "sherpa-onnx-streaming-zipformer-bilingual-zh-en-2023-02-20part.zip.005",
                5
        );
    }
}
