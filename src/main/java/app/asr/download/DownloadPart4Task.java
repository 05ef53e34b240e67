/*
 * Downloads the fourth part of the split model archive by passing slot 3 of the shared URL array,
 * the part's file name and part number 4 to downloadFile.
 */
package app.asr.download;

import com.xt.asr.sdk.service.DownloadForegroundService;

public final class DownloadPart4Task implements Runnable {
    public final DownloadForegroundService service;

    public DownloadPart4Task(DownloadForegroundService service) {
        this.service = service;
    }

    @Override
    public void run() {
        DownloadForegroundService.downloadFile(
                service,
                DownloadForegroundService.downloadUrls[3],
                "sherpa-onnx-streaming-zipformer-bilingual-zh-en-2023-02-20part.zip.004",
                4
        );
    }
}
