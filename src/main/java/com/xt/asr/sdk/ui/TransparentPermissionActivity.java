/*
 * The activity is meant to be started for a result. onCreate asks for RECORD_AUDIO at once, and
 * the answer becomes RESULT_OK or RESULT_CANCELED. On a grant it finishes directly. On a refusal
 * it shows a dialog whose positive button opens the app's details page in system settings. The
 * activity finishes whenever that dialog is dismissed. ASRActivity uses the same request code for
 * its own request.
 */
package com.xt.asr.sdk.ui;

import ZenveRa.DismissListener;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.xt.asr.sdk.R;

/**
 * Asks for the microphone permission and returns the answer as its result. When the permission is
 * refused, a dialog offers the app's settings or cancel.
 */
public class TransparentPermissionActivity extends Activity {
    public static final int REQUEST_RECORD_AUDIO = 10011;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first entry is checked because one permission is requested. An empty
        // grantResults counts as a refusal.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setResult(RESULT_OK);
            finish();
            return;
        }
        // The result is set before the dialog appears, so the caller gets RESULT_CANCELED
        // whichever button is pressed, including the one that opens settings.
        setResult(RESULT_CANCELED);
        // Finishing is tied to dismissal, so either button or the back key closes the activity.
        new AlertDialog.Builder(this)
                .setTitle(R.string.asr_xt_goto_setting)
                .setPositiveButton(R.string.asr_xt_goto_setting, (dialog, which) -> {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", getPackageName(), null));
                    startActivity(intent);
                })
                .setNegativeButton(R.string.asr_xt_cancel, new DismissListener())
                .setOnDismissListener(dialog -> finish())
                .show();
    }
}
