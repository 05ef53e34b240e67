// Stand-in for XXPermissions' PermissionFragment (no registry serves it): a plain platform Fragment.
package com.hjq.permissions;

import android.app.Fragment;

/**
 * Empty here; the real fragment requests the permissions.
 */
public class PermissionFragment extends Fragment {
}
