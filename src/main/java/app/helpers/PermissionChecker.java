/*
 * Checks runtime permissions; anyMissing stops at the first denied permission and returns false
 * for an empty list.
 */
package app.helpers;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public class PermissionChecker {

    private final Context context;

    public PermissionChecker(Context mContext) {
        // The application context is kept so the checker holds no activity reference.
        this.context = mContext.getApplicationContext();
    }

    private boolean isMissing(String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED;
    }

    public boolean anyMissing(String... permissions) {
        for (String it : permissions) {
            if (isMissing(it)) {
                return true;
            }
        }
        return false;
    }


}
