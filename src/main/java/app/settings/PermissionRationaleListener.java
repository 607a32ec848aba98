/*
 * Dialog click handler that, whichever button is pressed, passes its activity and a one-element
 * array holding ACCESS_FINE_LOCATION to PermissionCompat.requestPermissions.
 */
package app.settings;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;

import compat.PermissionCompat;

public final class PermissionRationaleListener implements DialogInterface.OnClickListener {
    public final Activity activity;

    public PermissionRationaleListener(Activity _activity) {
        super();
        activity = _activity;
    }

    public void onClick(DialogInterface dialog, int which) {

        PermissionCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION});
    }
}
