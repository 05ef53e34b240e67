/*
 * Starts the recording service, binds to it, and starts recording 500 ms later if bound is set and
 * recordingService is non-null by then.
 */
package app.asr.download;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;

import com.xt.asr.sdk.service.RecordingService;

public final class RecordingServiceBinder {
    public final Context context;
    public final RecognitionListener listener;
    public RecordingService recordingService;
    public boolean bound = false;
    /** Set once the start delay has passed; a later bind then starts the recording itself. */
    public boolean startDue = false;
    public final ScannerServiceConnection connection = new ScannerServiceConnection(this);

    public RecordingServiceBinder(Activity activity, RecognitionListener listener) {
        // Only the application context is kept, so the binding holds no reference to the activity.
        this.context = activity.getApplicationContext();
        this.listener = listener;
    }

    public final void start() {
        Intent intent = new Intent(context, RecordingService.class);
        // From API 26 a service started while the app may be in the background must go through
        // startForegroundService; older versions use startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        // Give the service time to bind before starting it
        new Handler().postDelayed(() -> {
            startDue = true;
            if (bound) {
                RecordingService service = recordingService;
                if (service != null) {
                    service.startRecording();
                }
            }
        }, 500L);
    }
}
