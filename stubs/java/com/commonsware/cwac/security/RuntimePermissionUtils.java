/* Stand-in for CWAC security's com.commonsware.cwac.security.RuntimePermissionUtils (not served): checks permissions through Android. */
package com.commonsware.cwac.security;

import android.content.Context;
import android.content.pm.PackageManager;
import androidx.core.content.ContextCompat;

public class RuntimePermissionUtils {
    private final Context context;

    public RuntimePermissionUtils(Context context) {
        this.context = context;
    }

    public boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
