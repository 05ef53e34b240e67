package app.asr.download;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import app.recognizer.AppLog;

public final class ScannerServiceConnection implements ServiceConnection {
    public final ServiceHolder holder;

    public ScannerServiceConnection(ServiceHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        RecordingBinder binder = (RecordingBinder) service;
        holder.recordingService = binder.service;
        holder.recordingService.listener = holder.listener;
        holder.bound = true;
        AppLog.Logger.log(this.getClass(), "TAG-XtScannerLog-", "onServiceConnected");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        AppLog.Logger.log(this.getClass(), "TAG-XtScannerLog-", "onServiceDisconnected");
        holder.bound = false;
    }
}
