package com.ralnobex.public_transport.lib.task;

import android.os.Bundle;

import com.ralnobex.public_transport.lib.base.CommonClasses;

/**
 * Contracts for the task system. An ITaskExecutor wraps each ITaskParam in an ITask and runs it.
 * It then reports progress to an ITaskProgressListener and the ITaskResult to an
 * ITaskResultListener. Listener equality decides which queued task a find or cancel call refers
 * to. TaskSerialExecutor runs one task at a time and delivers both kinds of callback on the
 * Android main thread. A result may carry a follow-up ITaskParam, which TaskFragment keeps as the
 * param of a queued result.
 */
public class TaskInterfaces {

    /**
     * Represents a task that can be run by an {@link ITaskExecutor}.
     */
    public static interface ITaskParam {

        /**
         * @param context Task interface
         * @return Task identifier.
         */
        public String getKey(ITaskContext context);


        /**
         * Check whether the {@link #runTask(ITaskContext, ITask) task} may run.
         *
         * @param context Task interface
         * @return True if the task may run.
         */
        public boolean canRun(ITaskContext context);


        /**
         * Run the task. {@link ITask#isCanceled()} may be checked for the possibility of interruption.
         * Progress may be reported to the caller by {@link ITask#reportProgress(int, String)}.
         *
         * @param context Task interface
         * @param task    Task being processed.
         * @return A task error or a successful result.
         */
        public ITaskResult runTask(ITaskContext context, ITask task);


        /**
         * Handle errors occurring in {@link #runTask(ITaskContext, ITask)}.
         *
         * @param context Task execution context and cache.
         * @param task    The task that produced the error.
         * @param error   Error type.
         * @return A processed result, possibly just an error.
         */
        public ITaskResult handleError(ITaskContext context, ITask task, TaskErrors.ITaskError error);
    }


    /**
     * Represents a task that may be called back by a {@link ITaskResultListener}.
     */
    public static interface ITask {

        public boolean isCanceled();

        /**
         * Store custom data beside the task.
         *
         * @return Extra state information for the task.
         */
        public Bundle getExtras();

        /**
         * Report task progress.
         *
         * @param progress Current task progress.
         * @param step     Text explaining current task step.
         */
        public void reportProgress(int progress, String step);

        /**
         * @return Was the task started with the retain flag?
         */
        public boolean isRetained();
    }


    /**
     * Executes tasks that implement the {@link ITaskParam} interface.
     */
    public static interface ITaskExecutor {

        /**
         * Execute a task.
         *
         * @param key              The task key.
         * @param param            A task to proceed.
         * @param bundle           Extra data passed back to the listeners.
         * @param retain           Retain flag reported by {@link ITask#isRetained()}.
         * @param resultListener   Executed once the task is complete.
         * @param progressListener Receives the task progress.
         */
        public void execute(String key, ITaskParam param, Bundle bundle, boolean retain, ITaskResultListener resultListener, ITaskProgressListener progressListener);


        /**
         * Cancel a pending or running task.
         *
         * @param key            Task key that identifies the task.
         * @param resultListener The listener to receive the task result.
         * @return Was the task canceled?
         */
        public boolean cancelTask(String key, ITaskResultListener resultListener);


        /**
         * Cancel all pending and running tasks with a given listener.
         *
         * @param listener The listener to be canceled.
         */
        public void cancelAllFor(ITaskResultListener listener);


        /**
         * Returns the first matching queued task, or <code>null</code> if it's not queued.
         *
         * @param key            The task key.
         * @param resultListener The result handler.
         * @return Queued task, or <code>null</code>.
         */
        public ITask findTask(String key, ITaskResultListener resultListener);
    }


    /**
     * Provides a common interface for all types of task contexts.
     */
    public static interface ITaskContext extends CommonClasses.IGlobalContext {

        /**
         * Cache that may be shared between all tasks.
         *
         * @return Shared cache.
         */
        public TaskCommon.TaskCache getCache();


        /**
         * @return Context identifier.
         */
        public String getId();
    }


    /**
     * Handles the result of a task.
     */
    public static interface ITaskResultListener {

        /**
         * Called once a task result is available.
         *
         * @param key    Task key.
         * @param result Task result, or an error.
         */
        public void onResult(String key, ITaskResult result, Bundle bundle);
    }


    /**
     * Handles the progress of a task.
     */
    public static interface ITaskProgressListener {

        /**
         * Report on task progress.
         *
         * @param key      Task key.
         * @param progress Current progress.
         * @param step     Current step.
         */
        public void onProgress(String key, ITaskParam param, Bundle bundle, int progress, String step);
    }


    /**
     * A task result. Also provides any {@link TaskErrors.ITaskError error} related to the result.
     */
    public static interface ITaskResult {

        /**
         * @return Is the task complete?
         */
        public boolean isComplete();


        /**
         * @return Task error, if any occured. Maybe <code>null</code>.
         * @see #isSuccessful()
         */
        public TaskErrors.ITaskError getError();


        /**
         * If successful indicator. Either {@link #getError()} or this method returns something useful, based on success.
         *
         * @return Did the task succeed?
         * @see #getError()
         */
        public boolean isSuccessful();


        /**
         * @return Was the returned result transient?
         */
        public boolean isTransient();


        /**
         * @return Task param carried along with the result.
         */
        public ITaskParam getFollowUp();
    }
}
