/*
 * Downloads the ninth part of the split model archive by passing slot 8 of the shared URL array,
 * the part's file name and part number 9 to downloadFile.
 */
package app.asr.download;

import com.xt.asr.sdk.service.DownloadForegroundService;

public final class DownloadPart9Task implements Runnable {
    public final DownloadForegroundService service;

    public DownloadPart9Task(DownloadForegroundService service) {
        this.service = service;
    }

    @Override
    public void run() {
        DownloadForegroundService.downloadFile(
                service,
                DownloadForegroundService.downloadUrls[8],
                "sherpa-onnx-streaming-zipformer-bilingual-zh-en-2023-02-20part.zip.009",
                9
        );
    }
}
