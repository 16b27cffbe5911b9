/*
 * Decides whether the running Android is release 13 or later, also accepting preview builds on
 * S_V2 whose codename sorts at or after Tiramisu.
 */
package app.compat;

import android.os.Build;

import java.util.Locale;

public class SdkVersion {
    protected static boolean isCodenameAtLeast(String targetCodeName, String actualCodeName) {
        if ("REL".equals(actualCodeName)) {
            return false;
        } else {
            // The comparison ignores case, so codename "TIRAMISU" against target "Tiramisu"
            // compares as 0 and counts as reached.
            return actualCodeName.toUpperCase(Locale.ROOT).compareTo(targetCodeName.toUpperCase(Locale.ROOT)) >= 0;
        }
    }

    /** Whether the current version of Android can have notification permission.*/
    public static boolean isAtLeastAndroid13() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2 && isCodenameAtLeast("Tiramisu", Build.VERSION.CODENAME);
    }
}
