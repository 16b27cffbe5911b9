package app.permission;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;

import app.compat.SdkVersion;
import app.util.Preconditions;

/** Checks permissions in a backwards compatible way. */
@SuppressLint("PrivateConstructorForUtilityClass")
public class PermissionChecker {
    // Unused.
    private static final Object lock = new Object();
    private static final Object fallbackLock = new Object();

    public static int checkPermission(Context context, String permission) {
        // Before Android 13 posting notifications needs no runtime permission, so report whether
        // notifications are enabled instead.
        Preconditions.requireNonNull(permission, "permission must be non-null");
        // Only the notification permission gets special handling below Android 13; every other
        // permission, and every permission from Android 13 on, goes straight to the context check.
        if (!SdkVersion.isAtLeastAndroid13() && TextUtils.equals("android.permission.POST_NOTIFICATIONS", permission)) {
            // These are the granted and denied values the context check returns, so callers can
            // handle both paths the same way.
            return NotificationManagerCompat.from(context).areNotificationsEnabled() ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid());
    }
}
