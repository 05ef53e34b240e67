/*
 * Connects a bound recording service to its holder. On connection it stores the service, attaches
 * the holder's listener, marks the holder as bound and starts recording if a start was requested
 * earlier. On disconnection it only clears the bound flag.
 */
package app.asr.download;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import app.recognizer.Logger;

public final class ScannerServiceConnection implements ServiceConnection {
    public final RecordingServiceBinder holder;

    public ScannerServiceConnection(RecordingServiceBinder holder) {
        this.holder = holder;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        RecordingBinder binder = (RecordingBinder) service;
        holder.recordingService = binder.service;
        holder.recordingService.callback = holder.listener;
        holder.bound = true;
        // A start requested before binding finished is carried out here, once the service is
        // available.
        if (holder.startDue) {
            holder.recordingService.startRecording();
        }
        Logger.log(this.getClass(), "TAG-XtScannerLog-", "onServiceConnected");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Logger.log(this.getClass(), "TAG-XtScannerLog-", "onServiceDisconnected");
        // The service reference is kept after disconnection; only the flag tells callers that it
        // is gone.
        holder.bound = false;
    }
}
