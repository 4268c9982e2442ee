package vendor.common.tools.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Stand-in for the vendor's device feature helper (not served here): what FeedbackActivity asks.
 */
public final class DeviceFeatures {

    private DeviceFeatures() {
    }

    public static boolean hasCamera(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }
}
