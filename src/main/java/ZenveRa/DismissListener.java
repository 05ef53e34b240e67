/*
 * Dialog click listener whose onClick ignores its arguments and does nothing.
 */
package ZenveRa;

import android.content.DialogInterface;

public final class DismissListener implements DialogInterface.OnClickListener {

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
