/*
 * Runnable that fetches archive part 7 through the service's downloadFile; its URL sits in slot 6
 * because the URL array counts from zero and part numbers from one.
 */
package app.asr.download;

import com.xt.asr.sdk.service.DownloadForegroundService;

public final class DownloadPart7Task implements Runnable {
    public final DownloadForegroundService service;

    public DownloadPart7Task(final DownloadForegroundService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        DownloadForegroundService.downloadFile(this.service, DownloadForegroundService.downloadUrls[6], "sherpa-onnx-streaming-zipformer-bilingual-zh-en-2023-02-20part.zip.007", 7);
    }
}
