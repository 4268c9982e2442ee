package com.ralnobex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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
