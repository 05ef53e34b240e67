/*
 * Binder handed to bound clients, giving them the RecordingService instance through its public
 * service field.
 */
package app.asr.download;

import android.os.Binder;

import com.xt.asr.sdk.service.RecordingService;

public final class RecordingBinder extends Binder {
    public final RecordingService service;

    public RecordingBinder(final RecordingService service) {
        super();
        this.service = service;
    }
}
