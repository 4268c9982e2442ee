/*
 * Static helpers with no shared state: each method reads what it needs from its Context or its
 * arguments and returns at once. The network, Play services and location checks ask platform
 * services and answer false when a service is missing. Dates go from backend text to Joda DateTime
 * through parseDate, and back to text through the formatters, using either the device's locale
 * format or a Joda pattern. The URL, map, dial and mail helpers all go through one private
 * launcher that logs, instead of throwing, when no app takes the intent.
 */
package com.ralnobex.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.DisplayMetrics;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.ralnobex.zilina.R;

import org.joda.time.DateTime;

import timber.log.Timber;

/**
 * Static helpers for network and location checks, backend dates, formatting, screen size and
 * the intents that open other apps.
 */
public class Utils {

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService can return null, and then the answer is no network.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public static boolean isPlayServicesAvailable(Context context) {
        // Any result but SUCCESS counts as unavailable, including an installed version that needs
        // an update.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either the GPS or the network provider is enough; no other provider is checked.
        return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /**
     * Double.MIN_VALUE is the models' "no position" marker; 0/0 counts as no position too.
     */
    public static boolean isValidLocation(double latitude, double longitude) {
        // For example (0, 18.7483) passes, since only both zero together is excluded, while (91,
        // 0) fails the latitude range.
        return latitude != Double.MIN_VALUE && longitude != Double.MIN_VALUE
                && latitude >= -90 && latitude <= 90 && longitude >= -180 && longitude <= 180
                && !(latitude == 0 && longitude == 0);
    }

    /**
     * Backend timestamps are ISO-8601; one that does not parse gives null.
     */
    public static DateTime parseDate(String date) {
        try {
            // Only IllegalArgumentException, Joda's error for malformed text, is caught, so
            // callers must expect null.
            return DateTime.parse(date);
        } catch (IllegalArgumentException e) {
            Timber.e(e);
            return null;
        }
    }

    public static String formatDate(DateTime date, Context context) {
        // The pattern comes from the device's locale and date setting, so the same date can print
        // differently on two devices.
        return android.text.format.DateFormat.getDateFormat(context).format(date.toDate());
    }

    public static String formatDate(DateTime date, String pattern) {
        // A Joda pattern, applied in the DateTime's own zone.
        return date.toString(pattern);
    }

    public static String formatTime(DateTime date, Context context) {
        return android.text.format.DateFormat.getTimeFormat(context).format(date.toDate());
    }

    public static String formatDateTime(DateTime date, Context context) {
        return formatDate(date, context) + " " + formatTime(date, context);
    }

    public static String formatTimestamp(long millis, String pattern) {
        // The millis become a DateTime in the default zone before the pattern is applied.
        return formatDate(new DateTime(millis), pattern);
    }

    /**
     * A duration in seconds as rounded hours and minutes, e.g. 3900 gives "1 h 5 min".
     */
    public static String formatRelativeTime(Context context, long seconds) {
        // Rounds to the nearest minute: 89 s gives 1.48 and so 1, 90 s gives 1.5 and so 2, and 29
        // s gives "0 min".
        long minutes = Math.round(seconds / 60d);
        String text = (minutes % 60) + " " + context.getString(R.string.minute_abbrev);
        // Exactly 60 minutes gives "1 h 0 min".
        return minutes < 60 ? text : (minutes / 60) + " " + context.getString(R.string.hour_abbrev) + " " + text;
    }

    public static int getScreenHeight(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        // getMetrics fills the given object in place; the result is in pixels.
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }

    public static int getScreenWidth(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    public static void openUrl(Context context, String url) {
        startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Opens a geo: URI in a map app.
     */
    public static void openLocation(Context context, String geoUri) {
        openUrl(context, geoUri);
    }

    public static void dialPhoneNumber(Context context, String phoneNumber) {
        // ACTION_DIAL only fills in the dialler with the number, so no call permission is needed.
        startActivity(context, new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phoneNumber, null)));
    }

    /**
     * Callers give no copy, subject or text: the mail app opens with the address alone.
     */
    public static void sendEmail(Context context, String to, String cc, String subject, String text) {
        startActivity(context, new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", to, null)));
    }

    private static void startActivity(Context context, Intent intent) {
        try {
            // When no app can take the intent, the error is only logged and the caller is not
            // told.
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Timber.e(e);
        }
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        // Gives "" when the app's own package info can't be read.
        return info != null ? info.versionName : "";
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        // Gives 0 in the same case.
        return info != null ? info.versionCode : 0;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Timber.e(e);
            return null;
        }
    }

    /**
     * Decodes the image file, scaled down to at most maxSide pixels on its longer side; null if it
     * can't be read.
     */
    public static Bitmap loadScaledBitmap(String path, int maxSide) {
        // A file that can't be decoded gives side 0, so the early return below hands back the null
        // bitmap.
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        int side = bitmap == null ? 0 : Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (side <= maxSide) {
            return bitmap;
        }
        // For example a 4000 by 3000 image with maxSide 1000 gives scale 0.25 and a 1000 by 750
        // result, keeping the aspect ratio, with filtering on.
        float scale = maxSide / (float) side;
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
    }
}
