/*
 * Starts ASRActivity for a result and passes the FlagSnapshot under the config extra key. The
 * result is routed to the given callback through ActivityEventBridge.
 */
package app.recognizer;

import android.app.Activity;
import android.content.Intent;

import app.activityresult.ActivityEventBridge;
import app.activityresult.ActivityResultCallback;
import app.model.FlagSnapshot;

import com.xt.asr.sdk.ui.ASRActivity;

public abstract class AsrLauncher {

    public static void launch(Activity activity, FlagSnapshot snapshot, ActivityResultCallback callback) {
        Intent intent = new Intent(activity.getApplicationContext(), ASRActivity.class);
        intent.putExtra("INTENT_KEY_CONFIG_MODEL", snapshot);
        new ActivityEventBridge(activity).delegate.startActivityForResult(intent, callback);
        // Sets the pending transition to no enter animation (0) and a fade-out for the calling
        // activity.
        activity.overridePendingTransition(0, android.R.anim.fade_out);
    }
}
