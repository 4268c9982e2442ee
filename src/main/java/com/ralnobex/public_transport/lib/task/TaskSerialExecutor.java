package com.ralnobex.public_transport.lib.task;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ralnobex.public_transport.lib.task.TaskInterfaces.ITask;
import com.ralnobex.public_transport.lib.task.TaskInterfaces.ITaskContext;
import com.ralnobex.public_transport.lib.task.TaskInterfaces.ITaskParam;
import com.ralnobex.public_transport.lib.task.TaskInterfaces.ITaskProgressListener;
import com.ralnobex.public_transport.lib.task.TaskInterfaces.ITaskResult;
import com.ralnobex.public_transport.lib.task.TaskInterfaces.ITaskResultListener;

import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Serial task executor implementation.
 */
public class TaskSerialExecutor implements TaskInterfaces.ITaskExecutor {

    final static String TAG = "TaskSerialExecutor";

    /**
     * Set by startNextTask and kept until the next call to it. While it is non-null, execute does
     * not start another task, even if that task has been cancelled and removed from the queue.
     */
    private Task currentTask;

    /**
     * The head is the running task. Cancelling removes a task from the queue, which is how a
     * running task learns that its result must be dropped.
     */
    private final Queue<Task> taskQueue = new LinkedBlockingQueue<Task>();

    private final Executor executor;

    /**
     * All listener callbacks are posted here, so listeners only run on the main thread.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());

    final ITaskContext context;


    /**
     * Create a new {@link TaskSerialExecutor}.
     *
     * @param context  Context to pass to each {@link ITaskParam}.
     * @param executor The executor on which tasks are run.
     */
    public TaskSerialExecutor(ITaskContext context, Executor executor) {
        this.context = context;
        this.executor = executor;
    }


    /**
     * @return Is the current task still at the head of the queue?
     */
    final synchronized boolean isCurrentTask() {
        // False once the running task was cancelled, or after its result was delivered.
        return currentTask != null && currentTask == taskQueue.peek();
    }


    /**
     * @return Could we remove the current task?
     */
    final synchronized boolean pollCurrentTask() {
        if (isCurrentTask()) {
            taskQueue.remove();
            return true;
        } else
            return false;
    }


    /**
     * Start processing the next {@link Task} task.
     */
    final synchronized void startNextTask() {
        // Runs the current head. With an empty queue, currentTask becomes null, which lets the
        // next execute call start work immediately.
        currentTask = taskQueue.peek();
        if (currentTask != null)
            executor.execute(currentTask);
    }


    @Override
    public synchronized ITask findTask(String key, ITaskResultListener resultListener) {
        // Keys are compared with equals on the stored key, so keys must be non-null. Listener
        // equality decides the origin.
        for (Task task : taskQueue) {
            if (task.getKey().equals(key) && task.getResultListener().equals(resultListener)) {
                return task; // a task with identical key and origin (fragment, activity or other) is already in the queue
            }
        }
        return null;
    }


    @Override
    public synchronized boolean cancelTask(String key, ITaskResultListener resultListener) {
        // Removes only the first match, unlike cancelAllFor.
        Iterator<Task> iter = taskQueue.iterator();
        while (iter.hasNext()) {
            Task task = iter.next();
            if (task.getKey().equals(key) && task.getResultListener().equals(resultListener)) {
                task.markCanceled(); // also cancel the currently running task
                iter.remove();
                return true;
            }
        }
        return false;
    }


    /**
     * Execute and enqueue a runnable task.
     *
     * @param key              The key identifying the task params.
     * @param param            A task to execute.
     * @param bundle           Extra data passed back to the listeners.
     * @param retain           Retain flag reported by {@link ITask#isRetained()}.
     * @param resultListener   The task result handler, called in an android main thread context.
     * @param progressListener The task progress handler, called in an android main thread context.
     */
    @Override
    public synchronized void execute(String key, ITaskParam param, Bundle bundle, boolean retain, ITaskResultListener resultListener, ITaskProgressListener progressListener) {

        taskQueue.offer(new Task(key, param, bundle, retain, resultListener, progressListener) {
            @Override
            public void run() {
                // A task cancelled before it started is no longer the head, so it is skipped
                // without running.
                if (isCurrentTask())
                {
                    ITaskResult result;
                    try {
                        // Runs on the executor's thread. Any exception is turned into a
                        // PROCESSING_ERROR result through handleError.
                        result = getParam().runTask(context, this);
                    } catch (Exception e) {
                        Log.e(TAG, "Error while processing task", e);
                        result = getParam().handleError(context, this, TaskErrors.BaseError.PROCESSING_ERROR);
                    }

                    // A task cancelled while running, or a null result, produces no callback. The
                    // queue still moves on.
                    if (isCurrentTask() && result != null) {
                        final ITaskResult finalResult = result;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again on the main thread, because a cancel may have
                                // happened after the post. In that case the result is dropped, but
                                // startNextTask still runs.
                                if (pollCurrentTask())
                                    getResultListener().onResult(getKey(), finalResult, getBundle());
                                startNextTask();
                            }
                        });
                    } else {
                        pollCurrentTask();
                        startNextTask();
                    }

                } else {
                    startNextTask();
                }
            }
        });

        // Starts only when idle. Otherwise the running task's completion path calls startNextTask.
        if (currentTask == null) {
            startNextTask();
        }
    }


    @Override
    public synchronized void cancelAllFor(ITaskResultListener resultListener) {
        Iterator<Task> iter = taskQueue.iterator();
        while (iter.hasNext()) {
            Task task = iter.next();
            // Removes every match, including the running task, which then finishes without
            // delivering.
            if (task.getResultListener().equals(resultListener)) {
                task.markCanceled(); // also cancel the currently running task
                iter.remove();
            }
        }
    }


    /**
     * Includes the running task while it is still at the head.
     */
    public int getQueueSize() {
        return taskQueue.size();
    }

    /**
     * A {@link ITaskParam} wrapper queued by this executor.
     */
    abstract class Task implements ITask, Runnable {

        private final String key;
        private final ITaskParam param;
        private final Bundle bundle;
        private final boolean isRetained;
        private final ITaskResultListener resultListener;
        private final ITaskProgressListener progressListener;
        private boolean canceled;
        private Bundle extras;

        public Task(String key, ITaskParam param, Bundle bundle, boolean isRetained, ITaskResultListener resultListener, ITaskProgressListener progressListener) {
            this.key = key;
            this.param = param;
            this.bundle = bundle;
            this.isRetained = isRetained;
            this.resultListener = resultListener;
            this.progressListener = progressListener;
        }


        /**
         * Only sets the flag. Removing the task from the queue is what stops delivery.
         */
        private synchronized void markCanceled() {
            canceled = true;
        }


        @Override
        public boolean isRetained() {
            return isRetained;
        }

        @Override
        public void reportProgress(final int progress, final String step) {
            synchronized (this) {
            }
            if (progressListener != null)
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // the progress may be reported only by the current running task
                        if (isCurrentTask() && currentTask == Task.this) {
                            progressListener.onProgress(key, param, bundle, progress, step);
                        }
                    }
                });
        }

        @Override
        public Bundle getExtras() {
            return (extras == null) ? (extras = new Bundle()) : extras;
        }

        public Bundle getBundle() {
            return bundle;
        }

        @Override
        public synchronized boolean isCanceled() {
            return canceled;
        }

        public String getKey() {
            return key;
        }

        public ITaskResultListener getResultListener() {
            return resultListener;
        }

        public ITaskParam getParam() {
            return param;
        }
    }
}
