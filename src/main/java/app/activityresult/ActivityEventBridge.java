/*
 * Lets any activity start another activity for a result and receive the answer as a callback,
 * without overriding its own onActivityResult. The constructor looks up a Delegate fragment with
 * no UI by TAG and adds one only when none is found. Later bridges on the same activity therefore
 * share one fragment and its table of callbacks. Delegate gives out request codes, keeps each
 * callback until its result arrives, and then drops it.
 */
package app.activityresult;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.util.SparseArray;

/**
 * Starts activities for a result on behalf of any activity, through a headless fragment that is
 * added to it once and found again on later calls.
 */
public final class ActivityEventBridge {
    public static final String TAG = "app.activityresult.ActivityEventBridge";

    public final Delegate delegate;

    public ActivityEventBridge(Activity activity) {
        FragmentManager fragmentManager = activity.getFragmentManager();
        // The tag lookup lets a second bridge reuse the fragment; two fragments would each count
        // request codes from 1.
        Delegate fragment = (Delegate) fragmentManager.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new Delegate();
            fragmentManager.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
            // executePendingTransactions attaches the fragment now, because a fragment that is not
            // yet attached to its activity cannot start an activity for a result.
            fragmentManager.executePendingTransactions();
        }
        delegate = fragment;
    }

    public static final class Delegate extends Fragment {
        public final SparseArray<ActivityResultCallback> callbacks = new SparseArray<>();
        public int nextRequestCode = 1;

        public void startActivityForResult(Intent intent, ActivityResultCallback callback) {
            // Codes start at 1 and rise by one per call: the first request uses 1 and the second
            // uses 2.
            int requestCode = nextRequestCode++;
            callbacks.put(requestCode, callback);
            startActivityForResult(intent, requestCode);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            ActivityResultCallback callback = callbacks.get(requestCode);
            // The entry is removed before the callback runs, so each callback fires at most once.
            // A result carrying an unknown code is ignored.
            callbacks.remove(requestCode);
            if (callback != null) {
                callback.onActivityResult(resultCode, data);
            }
        }
    }
}
