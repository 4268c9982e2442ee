package vendor.common.tools.util;

import android.os.Build;

/**
 * Stand-in for the vendor's SDK level checks (not served here): the one FeedbackActivity makes.
 */
public final class SdkVersion {

    private SdkVersion() {
    }

    /**
     * A light status bar (dark icons) exists from Android 6.0 on.
     */
    public static boolean supportsLightStatusBar() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}
