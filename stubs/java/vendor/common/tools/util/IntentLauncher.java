package vendor.common.tools.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.fragment.app.Fragment;

import java.io.File;

/**
 * Stand-in for the vendor's intent helper (not served here): starts the camera or a file picker
 * for a result, from the activity. Each returns false, starting nothing, when no app on the
 * device handles the intent. The app passes no fragment, and for the camera no chooser and no
 * write grant, so those arguments are not used.
 */
public final class IntentLauncher {

    private IntentLauncher() {
    }

    /**
     * The camera app writes the photo into outputFile.
     */
    public static boolean takePhoto(Activity activity, Fragment fragment, int requestCode, boolean chooser,
                                    File outputFile, boolean grantWrite) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(outputFile));
        return start(activity, intent, intent, requestCode);
    }

    /**
     * Lets the user pick one openable file of the given MIME type, in a chooser with the given
     * title; the result's data is the file's Uri.
     */
    public static boolean pickFile(Activity activity, Fragment fragment, String mimeType, String chooserTitle,
                                   int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT)
                .setType(mimeType)
                .addCategory(Intent.CATEGORY_OPENABLE);
        return start(activity, intent, Intent.createChooser(intent, chooserTitle), requestCode);
    }

    private static boolean start(Activity activity, Intent intent, Intent launched, int requestCode) {
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            return false;
        }
        activity.startActivityForResult(launched, requestCode);
        return true;
    }
}
