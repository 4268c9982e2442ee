package com.ralnobex.public_transport.lib.base;

import android.content.Context;

import com.ralnobex.public_transport.lib.task.TaskCommon;
import com.ralnobex.public_transport.lib.task.TaskInterfaces;
import com.ralnobex.public_transport.lib.task.TaskSerialExecutor;

import java.util.Locale;
import java.util.concurrent.Executors;

/**
 * The application-wide context that tasks run with: the app context, the shared task executor and
 * the task cache. One instance is shared, set by the application at start.
 */
public class GlobalContextLib implements TaskInterfaces.ITaskContext {

    private static GlobalContextLib sharedInstance;

    private final Context appContext;
    private final TaskCommon.TaskCache cache = new TaskCommon.TaskCache();
    private TaskInterfaces.ITaskExecutor taskExecutor;

    public GlobalContextLib(Context context) {
        this.appContext = context.getApplicationContext();
    }

    public static GlobalContextLib getSharedInstance() {
        return sharedInstance;
    }

    public static void setSharedInstance(GlobalContextLib instance) {
        sharedInstance = instance;
    }

    @Override
    public Context getAppContext() {
        return appContext;
    }

    /**
     * Tasks run one at a time on a background thread, with this context.
     */
    public synchronized TaskInterfaces.ITaskExecutor getTaskExecutor() {
        if (taskExecutor == null)
            taskExecutor = new TaskSerialExecutor(this, Executors.newSingleThreadExecutor());
        return taskExecutor;
    }

    @Override
    public TaskCommon.TaskCache getCache() {
        return cache;
    }

    /**
     * The language of the device, which the web services answer in.
     */
    @Override
    public String getId() {
        return Locale.getDefault().getLanguage();
    }
}
