/*
 * Handler that turns message codes, delivered on the given looper, into recording commands on the
 * ASR foreground service. Code 1 starts recording and code 2 stops it.
 */
package app.asr.download;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.xt.asr.sdk.service.ASRForegroundService;

import app.recognizer.Logger;

public final class ForegroundServiceHandler extends Handler {
    public final ASRForegroundService service;

    public ForegroundServiceHandler(ASRForegroundService service, Looper mainLooper) {
        super(mainLooper);
        this.service = service;
    }

    @Override
    public final void handleMessage(Message message) {
        switch (message.what) {
            case 1:
                Logger.log(ForegroundServiceHandler.class, "TAG-XtScannerLog-", "Received message 1");
                // Starting goes through a static method that takes the service, while stopping is
                // an instance call on it.
                ASRForegroundService.startRecording(this.service);
                break;
            case 2:
                Logger.log(ForegroundServiceHandler.class, "TAG-XtScannerLog-", "Received message 2");
                this.service.stopRecording();
                break;
            // Other codes go to Handler's own handleMessage, which does nothing by default, so
            // unknown codes are dropped silently.
            default:
                super.handleMessage(message);
                break;
        }
    }
}
