/*
 * Runnable that deletes the audio file at the picker activity's audioFilePath. A file that does
 * not exist is left alone.
 */
package ZenveRa;

import android.util.Log;

import com.xt.asr.sdk.ui.AudioPickerActivity;

import java.io.File;

public final class TempFileDeleter implements Runnable {

    public final AudioPickerActivity activity;

    public TempFileDeleter(AudioPickerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        File file = new File(activity.audioFilePath);
        // The "deleted" line is logged before the existence check, so it appears even when nothing
        // is removed.
        Log.d("TAG-XtScannerLog-".concat(TempFileDeleter.class.getName()), "deleted:" + activity.audioFilePath);
        if (file.exists()) {
            file.delete();
        }
    }
}
