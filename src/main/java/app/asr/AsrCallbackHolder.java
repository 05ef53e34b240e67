package app.asr;

import com.xt.asr.sdk.api.ASRCallback;

/**
 * Shared callback of the running streaming recognition session; the newest session replaces it.
 */
public abstract class AsrCallbackHolder {

    /**
     * Null until a session sets it. volatile makes a new callback visible to every thread.
     */
    public static volatile ASRCallback callback = null;
}
