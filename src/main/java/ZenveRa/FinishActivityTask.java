/*
 * Runnable that calls finish on the given ASRActivity; ResultReporter posts it to the UI thread.
 */
package ZenveRa;

import com.xt.asr.sdk.ui.ASRActivity;

public final class FinishActivityTask implements Runnable {

    public final ASRActivity activity;

    public FinishActivityTask(ASRActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.finish();
    }
}
