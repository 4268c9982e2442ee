/*
 * Routes task execution, progress and results between a shared task executor and the activity or
 * tagged fragments that listen for them, and holds back callbacks while the host is not resumed.
 * Each executeTask call wraps the listener tag in a TaskResultListener. Its callbacks come back to
 * deliverResult and deliverProgress, which either notify the listener at once or queue a snapshot
 * in resultTasks or progressTasks. onResume replays queued progress and then queued results, in
 * arrival order, while onPause and onSaveInstanceState switch queuing back on. Lookup and
 * cancellation search the fragment's own queues and the executor, matching entries by key and
 * listener tag.
 */
package com.ralnobex.public_transport.lib.task;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ralnobex.public_transport.lib.base.GlobalContextLib;
import com.ralnobex.public_transport.lib.fragment.BaseRetainFragment;
import com.ralnobex.public_transport.lib.task.TaskInterfaces.ITask;
import com.ralnobex.public_transport.lib.task.TaskInterfaces.ITaskExecutor;
import com.ralnobex.public_transport.lib.task.TaskInterfaces.ITaskParam;
import com.ralnobex.public_transport.lib.task.TaskInterfaces.ITaskProgressListener;
import com.ralnobex.public_transport.lib.task.TaskInterfaces.ITaskResult;
import com.ralnobex.public_transport.lib.task.TaskInterfaces.ITaskResultListener;
import com.ralnobex.public_transport.lib.utils.EqualsUtils;
import com.ralnobex.public_transport.lib.utils.FragmentUtils;

import java.util.ArrayList;

/**
 * Listeners are identified by a tag string rather than a reference. At delivery time the tag is
 * resolved through FragmentUtils.findFragment on the current activity, and a null tag means the
 * activity itself.
 */
public class TaskFragment extends BaseRetainFragment {

    /**
     * The activity hosting this fragment must implement this interface.
     */
    public interface ITaskFragmentActivity {
        TaskFragment getTaskFragment();
    }

    /**
     * Tasks held back instead of being handed to the executor, filled by executeTask only while
     * deferTasks is true. findTask returns these entries and cancelTask removes them.
     */
    private final ArrayList<PendingTask> pendingTasks = new ArrayList<PendingTask>();

    /**
     * Results that arrived while not resumed, kept in arrival order and emptied by
     * deliverPendingResults. A task stays visible to findTask here until its result is delivered.
     */
    private final ArrayList<PendingTask> resultTasks = new ArrayList<PendingTask>();

    /**
     * Progress reports that arrived while not resumed; onResume replays every entry and then
     * clears the list.
     */
    private final ArrayList<ProgressTask> progressTasks = new ArrayList<ProgressTask>();

    /**
     * Set by initExecutor and set again on every onAttach from the GlobalContextLib shared
     * instance.
     */
    private ITaskExecutor taskExecutor;

    /**
     * True only between onResume and the next onPause or onSaveInstanceState; it decides whether
     * callbacks are delivered or queued.
     */
    private boolean resumed = false;

    private boolean deferTasks = false;

    /**
     * Returns the fragment already registered under the tag "TaskFragment", or creates, adds and
     * returns a new one. commitAllowingStateLoss lets the add go through even after the activity
     * has saved its state, so this does not throw there.
     */
    public static <T extends FragmentActivity & ITaskFragmentActivity> TaskFragment getOrAddFragment(T activity) {
        FragmentManager fm = activity.getSupportFragmentManager();
        TaskFragment fragment = (TaskFragment) fm.findFragmentByTag("TaskFragment");
        if (fragment == null) {
            fragment = new TaskFragment();
            initExecutor(fragment, activity);
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(fragment, "TaskFragment");
            transaction.commitAllowingStateLoss();
        }
        return fragment;
    }

    /**
     * Linear scan that returns the first index whose key and listener tag both match, or -1.
     * Example: with entries (a,x),(b,y) and arguments (b,y) it returns 1.
     */
    protected static int indexOfTask(ArrayList<PendingTask> tasks, String key, String tag) {
        for (int i = 0; i < tasks.size(); i++) {
            PendingTask task = tasks.get(i);
            if (EqualsUtils.objectsEqual(task.getKey(), key) && EqualsUtils.objectsEqual(task.getListenerTag(), tag)) {
                return i;
            }
        }
        return -1;
    }

    protected static void initExecutor(TaskFragment taskFragment, Activity activity) {
        taskFragment.taskExecutor = GlobalContextLib.getSharedInstance().getTaskExecutor();
    }

    /**
     * Resolves a tag against the current activity's fragments. Because of the cast, any fragment
     * found under that tag must implement ITaskResultListener, or a ClassCastException is thrown.
     */
    private ITaskResultListener findResultListener(String tag) {
        return (ITaskResultListener) FragmentUtils.findFragment(getActivity(), tag);
    }

    public boolean hasTask(String key, String tag) {
        return findTask(key, tag) != null;
    }

    /**
     * When not deferring, a fresh non-persistent listener carrying the tag is passed as both
     * result and progress listener, so executor callbacks come back through deliverResult and
     * deliverProgress with that tag.
     */
    public void executeTask(String key, ITaskParam param, Bundle bundle, boolean retain, String tag) {
        if (deferTasks) {
            pendingTasks.add(new PendingTask(
                    this, key, param, bundle, retain, tag, null)
            );
        }
        else {
            TaskResultListener listener = new TaskResultListener(this, false, tag);
            taskExecutor.execute(key, param, bundle, retain, listener, listener);
        }
    }

    /**
     * Does nothing unless resumed. Each entry is removed before its listener is notified, so a
     * listener that calls findTask or cancelTask from onResult no longer sees that entry.
     */
    protected void deliverPendingResults() {
        if (resumed) {
            while (!resultTasks.isEmpty()) {
                PendingTask task = resultTasks.remove(0);
                notifyResultListener(task.getKey(), task.getResult(), task.getBundle(), task.getListenerTag());
            }
        }
    }

    /**
     * Search order is deferred entries first, then the executor's queue matched by an equal
     * listener (same fragment and tag), then results still waiting for delivery. Returns null when
     * none matches.
     */
    public ITask findTask(String key, String tag) {
        int pending = indexOfTask(pendingTasks, key, tag);
        if (pending >= 0)
            return pendingTasks.get(pending);

        ITask task = taskExecutor.findTask(key, new TaskResultListener(this, false, tag));
        if (task != null)
            return task;

        int pending2 = indexOfTask(resultTasks, key, tag);
        if (pending2 >= 0)
            return resultTasks.get(pending2);
        return null;
    }

    /**
     * Results are never dropped while not resumed. They wait in resultTasks until onResume runs.
     */
    protected void deliverResult(String key, ITaskResult result, Bundle bundle, String tag) {
        // The result must be non-null, because queueResult reads its follow-up; queued results
        // always get retain false.
        if (!resumed)
            queueResult(key, result, bundle, false, tag);
        else
            notifyResultListener(key, result, bundle, tag);
    }

    /**
     * Every report is queued while not resumed, so a paused host receives each intermediate step
     * on resume, not just the latest one.
     */
    protected void deliverProgress(String key, ITaskParam param, Bundle bundle, int progress, String step, String tag) {
        if (!resumed)
            progressTasks.add(new ProgressTask(key, param, bundle, progress, step, tag));
        else
            notifyProgressListener(key, param, bundle, progress, step, tag);
    }

    protected void notifyResultListener(String key, ITaskResult result, Bundle bundle, String tag) {
        // With a null tag the result goes to the object returned by getActivity(), which must then implement
        // ITaskResultListener.
        ITaskResultListener listener = (tag == null) ? (ITaskResultListener) getActivity() : findResultListener(tag);
        // A tag whose fragment can no longer be found resolves to null, and the result is then
        // dropped without notice.
        if (listener != null)
            listener.onResult(key, result, bundle);
    }

    protected void notifyProgressListener(String key, ITaskParam param, Bundle bundle, int progress, String step, String tag) {
        // Unlike results, a listener that does not implement ITaskProgressListener is skipped
        // instead of being cast.
        Object listener = (tag == null) ? getActivity() : findResultListener(tag);
        if (listener instanceof ITaskProgressListener)
            ((ITaskProgressListener) listener).onProgress(key, param, bundle, progress, step);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Replaces any executor set by initExecutor with the current global one each time onAttach runs.
        taskExecutor = GlobalContextLib.getSharedInstance().getTaskExecutor();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A persistent listener equals every TaskResultListener of this fragment whatever its tag,
        // so this one call cancels all of this fragment's tasks in the executor.
        taskExecutor.cancelAllFor(new TaskFragment.TaskResultListener(this, true, null));
    }

    @Override
    public void onPause() {
        // Cleared before super.onPause so any callback arriving from this point on is queued.
        resumed = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        // Progress is replayed before pending results, so a listener sees the last reported step
        // before the result of the same task.
        super.onResume();
        resumed = true;
        for (ProgressTask task : progressTasks)
            notifyProgressListener(task.getKey(), task.getParam(), task.getBundle(), task.getProgress(), task.getProgressTag(), task.getListenerTag());
        progressTasks.clear();
        deliverPendingResults();
    }

    protected void queueResult(String key, ITaskResult result, Bundle bundle, boolean retain, String tag) {
        // The entry's param is the result's follow-up rather than the original param, and
        // reportProgress on the entry passes that follow-up.
        resultTasks.add(new PendingTask(this, key, result.getFollowUp(), bundle, retain, tag, result));
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Results arriving after the state is saved are queued until the next onResume instead of
        // reaching listeners.
        resumed = false;
        super.onSaveInstanceState(bundle);
    }

    /**
     * Returns true on the first removal, checking in this order: deferred entry, executor task,
     * undelivered result. Queued progress for the same key and tag is dropped whenever the search
     * gets past the deferred entries.
     */
    public boolean cancelTask(String key, String tag) {
        int pos = indexOfTask(pendingTasks, key, tag);
        if (pos >= 0) {
            pendingTasks.remove(pos);
            return true;
        }

        for (int i = 0; i < progressTasks.size(); i++) {
            ProgressTask task = progressTasks.get(i);
            if (EqualsUtils.objectsEqual(task.getKey(), key) && EqualsUtils.objectsEqual(task.getListenerTag(), tag)) {
                progressTasks.remove(i);
                // Steps back because remove shifts later entries down; without this, the second of
                // two adjacent matches would be skipped.
                i--;
            }
        }

        boolean exec = taskExecutor.cancelTask(key, new TaskResultListener(this, false, tag));
        if (exec)
            return exec;

        int pending = indexOfTask(resultTasks, key, tag);
        if (pending >= 0) {
            resultTasks.remove(pending);
            return true;
        }
        return false;
    }

    /**
     * Handed to the executor as both listeners. It forwards callbacks to the owning fragment with
     * its tag, and its equals is what the executor uses to match tasks in findTask, cancelTask and
     * cancelAllFor.
     */
    private static class TaskResultListener implements ITaskResultListener, ITaskProgressListener {
        private final TaskFragment fragment;
        private final boolean persistent;
        private final String tag;

        @Override
        public void onProgress(String key, ITaskParam param, Bundle bundle, int progress, String step) {
            fragment.deliverProgress(key, param, bundle, progress, step, tag);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o instanceof TaskResultListener) {
                TaskResultListener other = (TaskResultListener) o;
                // Requires the same fragment. After that, either side being persistent acts as a
                // wildcard; otherwise the tags must match. Example: (f,false,"a") equals
                // (f,true,null) but not (f,false,"b").
                return other != null &&
                        fragment.equals(other.fragment) &&
                        (persistent || other.persistent || EqualsUtils.objectsEqual(tag, other.tag));
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Hashes the fragment only, because persistent listeners equal listeners with any tag;
            // a hash that included the tag would break the equals contract.
            return fragment.hashCode();
        }

        @Override
        public void onResult(String key, ITaskResult result, Bundle bundle) {
            fragment.deliverResult(key, result, bundle, tag);
        }

        private TaskResultListener(TaskFragment fragment, boolean persistent, String tag) {
            this.fragment = fragment;
            this.persistent = persistent;
            this.tag = tag;
        }
    }

    /**
     * Queue entry that stands in as an ITask for work that is deferred or whose result awaits
     * delivery, so findTask can return it. Its callbacks route back to the fragment under
     * listenerTag.
     */
    protected static class PendingTask implements IHasFragmentTag, ITask, ITaskResultListener, ITaskProgressListener {
        private final String key;
        private final ITaskParam param;
        private final TaskFragment fragment;
        private final Bundle bundle;
        private final boolean isRetained;
        private final String listenerTag;
        private final ITaskResult result;
        /**
         * Created lazily by getExtras.
         */
        private Bundle extras;

        public PendingTask(TaskFragment fragment, String key, ITaskParam param, Bundle bundle, boolean isRetained, String listenerTag, ITaskResult result) {
            this.fragment = fragment;
            this.key = key;
            this.param = param;
            this.bundle = bundle;
            this.isRetained = isRetained;
            this.listenerTag = listenerTag;
            this.result = result;
            SystemClock.elapsedRealtime();
        }

        @Override
        public void onProgress(String key, ITaskParam param, Bundle bundle, int progress, String step) {
            fragment.deliverProgress(key, param, bundle, progress, step, listenerTag);
        }

        @Override
        public boolean isRetained() {
            return isRetained;
        }

        @Override
        public void reportProgress(int progress, String step) {
            // Routes through deliverProgress, so the report is queued or delivered depending on
            // whether the fragment is resumed.
            onProgress(key, param, bundle, progress, step);
        }

        @Override
        public synchronized Bundle getExtras() {
            // Synchronized so that concurrent first calls cannot create two different Bundles.
            return (extras == null) ? (extras = new Bundle()) : extras;
        }

        @Override
        public boolean isCanceled() {
            return false; // it's not a real task, won't ever be canceled
        }

        public Bundle getBundle() {
            return bundle;
        }

        public String getListenerTag() {
            return listenerTag;
        }

        public String getKey() {
            return key;
        }

        public ITaskResult getResult() {
            return result;
        }

        @Override
        public void onResult(String key, ITaskResult result, Bundle bundle) {
            fragment.deliverResult(key, result, bundle, listenerTag);
        }
    }

    /**
     * Snapshot of one progress report, replayed by onResume. progressTag holds the step text.
     */
    private static class ProgressTask implements IHasFragmentTag {
        private final String key;
        private final ITaskParam param;
        private final Bundle bundle;
        private final int progress;
        private final String progressTag;
        private final String listenerTag;

        public ProgressTask(String key, ITaskParam param, Bundle bundle, int progress, String progressTag, String listenerTag) {
            this.key = key;
            this.param = param;
            this.bundle = bundle;
            this.progress = progress;
            this.progressTag = progressTag;
            this.listenerTag = listenerTag;
        }

        public Bundle getBundle() {
            return bundle;
        }

        public String getListenerTag() {
            return listenerTag;
        }

        public String getKey() {
            return key;
        }

        public ITaskParam getParam() {
            return param;
        }

        public int getProgress() {
            return progress;
        }

        public String getProgressTag() {
            return progressTag;
        }
    }

    /**
     * Marker interface with no methods, implemented by PendingTask and ProgressTask.
     */
    protected static interface IHasFragmentTag {
    }
}
