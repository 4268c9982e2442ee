package com.ralnobex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * The host side of the start and the tests: starts the app's activities as the manifest joins
 * them (Robolectric builds the Application the manifest names), lets the loads they started
 * finish, and reads what the screen shows. The app's singletons (DataManager with its task
 * fields) outlive a test, so a test closes what it started with closeAll.
 */
public final class AppHost {

    private static final List<ActivityController<? extends Activity>> started = new ArrayList<>();

    private AppHost() {
    }

    /** The manifest's MAIN/LAUNCHER entries, in the manifest's order. */
    public static List<ComponentName> launcherEntries() {
        Context app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ComponentName> entries = new ArrayList<>();
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
            entries.add(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
        }
        return entries;
    }

    /** Starts the manifest's MAIN/LAUNCHER entry at the index (0: the dashboard, 1: the journey planner). */
    public static Activity startLauncherEntry(int index) throws ClassNotFoundException {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(launcherEntries().get(index)));
    }

    /** Builds the activity that the intent names, takes it to resumed and lets its first loads finish. */
    public static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        started.add(controller);
        Activity activity = controller.setup().get();
        settle();
        return activity;
    }

    /** Destroys the activities started here, the last first, as leaving the app would. */
    public static void closeAll() {
        for (int i = started.size() - 1; i >= 0; i--) {
            started.get(i).pause().stop().destroy();
        }
        started.clear();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ActivityController<? extends Activity> controllerOf(Activity activity) {
        for (ActivityController<? extends Activity> controller : started) {
            if (controller.get() == activity) {
                return controller;
            }
        }
        throw new AssertionError("not started here: " + activity);
    }

    /** Leaves a started activity, as for another app: paused, its state saved, stopped. */
    public static void leave(Activity activity) {
        controllerOf(activity).pause().saveInstanceState(new Bundle()).stop();
    }

    /** Comes back to an activity that was left. */
    public static void comeBack(Activity activity) {
        controllerOf(activity).start().resume();
        settle();
    }

    /** Leaves a started activity and comes back to it. */
    public static void leaveAndReturn(Activity activity) {
        leave(activity);
        comeBack(activity);
    }

    /**
     * Holds AsyncTask's serial executor until the latch is counted down (or 30 s pass), so that the
     * tasks started meanwhile wait behind it.
     */
    public static CountDownLatch holdTasks() {
        CountDownLatch hold = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        return hold;
    }

    /** Starts the screen an activity asked for with startActivity. */
    public static Activity startNext(Activity from) throws ClassNotFoundException {
        return start(shadowOf(from).getNextStartedActivity());
    }

    /**
     * Lets the work started so far finish: the loads on AsyncTask's serial executor, what they post
     * back to the main thread, and the short delays after them (one second of the main looper's
     * clock, well below the 30 s polling).
     */
    public static void settle() {
        for (int round = 0; round < 3; round++) {
            CountDownLatch done = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            try {
                done.await(60, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (round == 1) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            }
        }
    }

    /**
     * Lets the main looper and its clock run, in small steps, while work on other threads (a task
     * executor, Picasso) goes on, until done holds; fails after 30 s.
     */
    public static void waitUntil(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("not done in 30 s: " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** Grants the location permission and puts the device at the point. */
    public static void setDeviceLocation(double latitude, double longitude) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
    }

    /** Lets an app of the test handle the intents the filter matches. */
    public static void installHandler(String name, IntentFilter filter) {
        ComponentName component = new ComponentName("org.example." + name, "org.example." + name + ".Main");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /** The shown alert dialog with the title, or null. */
    public static AlertDialog shownDialog(String title) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog instanceof AlertDialog && title.contentEquals(shadowOf((AlertDialog) dialog).getTitle())) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /** The tags of the map's markers or polylines, in the order they were added. */
    public static List<Object> tags(List<?> overlays) {
        return overlays.stream().map(o -> o instanceof Marker ? ((Marker) o).getTag() : ((Polyline) o).getTag()).collect(Collectors.toList());
    }

    /** The texts of the shown text views under the view, in drawing order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.isShown()) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                texts.add(((TextView) view).getText().toString());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return texts;
    }
}
