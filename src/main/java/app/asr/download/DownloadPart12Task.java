/*
 * Runnable that fetches archive part 12 through the service's downloadFile; its URL sits in slot
 * 11 because the URL array counts from zero and part numbers count from one.
 */
package app.asr.download;

import com.xt.asr.sdk.service.DownloadForegroundService;

public final class DownloadPart12Task implements Runnable {
    public final DownloadForegroundService service;

    public DownloadPart12Task(final DownloadForegroundService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        DownloadForegroundService.downloadFile(this.service, DownloadForegroundService.downloadUrls[11], "sherpa-onnx-streaming-zipformer-bilingual-zh-en-2023-02-20part.zip.012", 12);
    }
}
