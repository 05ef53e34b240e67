/*
 * Static pass-through wrappers that call platform and library methods on the object given and
 * return the result unchanged. They add no checks, no state and no version tests. A null target
 * throws NullPointerException at the call, and any API-level rule of the wrapped method falls on
 * the caller, who must guard the SDK version first.
 */
package app.asr.download;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.view.ActionMode;
import android.view.ViewStructure;
import android.view.WindowInsets;
import android.view.autofill.AutofillId;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.navigation.NavigationBarItemView;
import com.google.android.material.search.SearchBar;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.textfield.TextInputLayout;
import com.hjq.permissions.PermissionFragment;

import io.dcloud.common.core.ui.keyboard.DCEditText;

public final class ApiModelHelper {
    /**
     * The two-argument Notification.Builder constructor exists from API 26. On those versions a
     * notification is shown only on a registered channel, such as one built by createChannel and
     * passed to the NotificationManager.
     */
    public static Notification.Builder createBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    /**
     * NotificationChannel and NotificationChannelGroup are API 26 classes, and building one
     * registers nothing by itself.
     */
    public static NotificationChannel createChannel(String channelId, CharSequence name, int importance) {
        return new NotificationChannel(channelId, name, importance);
    }

    public static NotificationChannelGroup createChannelGroup(String groupId, CharSequence name) {
        return new NotificationChannelGroup(groupId, name);
    }

    /**
     * The int flag selects the Context.registerReceiver overload that takes flags, added in API
     * 26. The returned Intent is the current sticky broadcast matching the filter, or null when
     * there is none.
     */
    public static Intent registerReceiver(AppCompatActivity activity, BroadcastReceiver myReceiver, IntentFilter intentFilter, int flag) {
        return activity.registerReceiver(myReceiver, intentFilter, flag);
    }

    /**
     * Same as above, but only senders holding the given permission reach the receiver, and
     * onReceive runs on the handler's thread.
     */
    public static Intent registerReceiver(AppCompatActivity activity, BroadcastReceiver myReceiver, IntentFilter intentFilter, String permission, Handler handler, int flag) {
        return activity.registerReceiver(myReceiver, intentFilter, permission, handler, flag);
    }

    public static WindowInsets getRootWindowInsets(android.widget.FrameLayout snackbarLayout) {
        return snackbarLayout.getRootWindowInsets();
    }

    /**
     * getAutofillId and the two autofill structure calls below are API 26 view methods.
     */
    public static AutofillId getAutofillId(TextInputLayout textInputLayout) {
        return textInputLayout.getAutofillId();
    }

    public static void setDefaultFocusHighlightEnabled(NavigationBarItemView itemView, boolean defaultFocusHighlightEnabled) {
        itemView.setDefaultFocusHighlightEnabled(defaultFocusHighlightEnabled);
    }

    /**
     * Handwriting bounds offsets and the delegator callback below are API 34 view methods.
     */
    public static void setHandwritingBoundsOffsets(SearchBar searchBar, float left, float top, float right, float bottom) {
        searchBar.setHandwritingBoundsOffsets(left, top, right, bottom);
    }

    public static void setHandwritingDelegatorCallback(SearchBar searchBar, Runnable delegatorCallback) {
        searchBar.setHandwritingDelegatorCallback(delegatorCallback);
    }

    public static void onProvideAutofillStructure(TextInputLayout textInputLayout, ViewStructure viewStructure, int flags) {
        textInputLayout.onProvideAutofillStructure(viewStructure, flags);
    }

    public static void requestPermissions(PermissionFragment permissionFragment, String[] normalList, int PERMISSION_REQUEST_CODE) {
        permissionFragment.requestPermissions(normalList, PERMISSION_REQUEST_CODE);
    }

    public static void setCustomInsertionActionModeCallback(DCEditText editText, ActionMode.Callback actionModeCallbackIncludingBuildinEntries) {
        editText.setCustomInsertionActionModeCallback(actionModeCallbackIncludingBuildinEntries);
    }

    public static void onProvideAutofillVirtualStructure(TextInputLayout textInputLayout, ViewStructure viewStructure, int flags) {
        textInputLayout.onProvideAutofillVirtualStructure(viewStructure, flags);
    }
}
