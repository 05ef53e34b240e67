/*
 * Runnable that fetches part 14 of the split archive through
 * DownloadForegroundService.downloadFile. The URL index is one less than the part number, so it
 * uses downloadUrls[13] and passes 14 last.
 */
package app.asr.download;

import com.xt.asr.sdk.service.DownloadForegroundService;

public final class DownloadPart14Task implements Runnable {
    public final DownloadForegroundService service;

    public DownloadPart14Task(DownloadForegroundService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        DownloadForegroundService.downloadFile(
                this.service,
                DownloadForegroundService.downloadUrls[13],
                "sherpa-onnx-streaming-zipformer-bilingual-zh-en-2023-02-20part.zip.014",
                14
        );
    }
}
