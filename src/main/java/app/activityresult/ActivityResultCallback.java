package app.activityresult;

import android.content.Intent;

/**
 * Receives the result of an activity started through ActivityEventBridge.
 */
public interface ActivityResultCallback {
    /**
     * data may be null, for example when the started activity was cancelled.
     */
    void onActivityResult(int resultCode, Intent data);
}
