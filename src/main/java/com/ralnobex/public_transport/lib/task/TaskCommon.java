/*
 * Runs task params against a shared result cache. TaskParam.runTask first looks in the context's
 * TaskCache; otherwise it builds the result and stores it only when it succeeded and is not
 * transient. TaskResult carries a param and an error. BatchTaskParam runs several params in turn
 * inside one task, and BatchTaskResult collects their results while marking itself transient, so
 * it never enters the cache. The cache is a bounded least-recently-used map keyed by param
 * equality.
 */
package com.ralnobex.public_transport.lib.task;

import com.google.common.collect.ImmutableList;
import com.ralnobex.public_transport.lib.task.TaskErrors.ITaskError;
import com.ralnobex.public_transport.lib.task.TaskErrors.TaskException;
import com.ralnobex.public_transport.lib.task.TaskInterfaces.ITask;
import com.ralnobex.public_transport.lib.task.TaskInterfaces.ITaskContext;
import com.ralnobex.public_transport.lib.task.TaskInterfaces.ITaskParam;
import com.ralnobex.public_transport.lib.task.TaskInterfaces.ITaskResult;

import java.util.LinkedHashMap;
import java.util.Map;

public class TaskCommon {

    /**
     * A task whose successful, lasting results are kept in the context's cache. The param itself
     * is the cache key, so equal params (equals and hashCode) share one result.
     */
    public static abstract class TaskParam implements ITaskParam {

        public abstract ITaskResult createResultUncached(ITaskContext context, ITask task) throws TaskException;

        @Override
        public boolean canRun(ITaskContext context) {
            return true;
        }

        @Override
        public ITaskResult runTask(ITaskContext context, ITask task) {
            // A cached result is reused only when complete; an incomplete one falls through and is
            // rebuilt.
            ITaskResult result = context.getCache().get(this);
            if (result != null && result.isComplete())
                return result;

            try {
                result = createResultUncached(context, task);
            } catch (TaskException e) {
                // A thrown task error becomes a result through handleError. That result is
                // returned before the caching step, so the next run tries again.
                return handleError(context, task, e.getTaskError());
            }
            // A null result is returned without being cached, and transient results such as
            // BatchTaskResult are rebuilt on each run.
            if (result != null && result.isSuccessful() && !result.isTransient())
                context.getCache().put(this, result);
            return result;
        }
    }

    public static class TaskResult<T extends ITaskParam> implements ITaskResult {
        private final T param;
        private final ITaskError error;

        public TaskResult(T param, ITaskError error) {
            this.param = param;
            this.error = error;
        }

        public T getParam() {
            return param;
        }

        @Override
        public T getFollowUp() {
            // The follow-up of a plain result is the param that produced it.
            return param;
        }

        @Override
        public ITaskError getError() {
            return error;
        }

        @Override
        public boolean isSuccessful() {
            // Comparing identity works because BaseError values are shared instances, and reading
            // one from a parcel returns that same instance.
            return error == TaskErrors.BaseError.OK;
        }

        @Override
        public boolean isTransient() {
            return false;
        }

        @Override
        public boolean isComplete() {
            return true;
        }
    }

    /**
     * Results by param, the least recently used dropped first.
     */
    public static class TaskCache {
        /**
         * Access order (the true flag) makes get move an entry to the newest end, so eviction
         * drops the least recently used entry rather than the oldest inserted one. With the limit
         * of 64, putting a 65th key removes the key touched longest ago.
         */
        private final Map<ITaskParam, ITaskResult> results = new LinkedHashMap<ITaskParam, ITaskResult>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<ITaskParam, ITaskResult> eldest) {
                return size() > 64;
            }
        };

        /**
         * Synchronized even for reads, because in access order get reorders the map.
         */
        public synchronized ITaskResult get(ITaskParam param) {
            return results.get(param);
        }

        public synchronized void put(ITaskParam param, ITaskResult result) {
            results.put(param, result);
        }
    }

    /**
     * Runs its params one after another within one task.
     */
    public static class BatchTaskParam extends TaskParam {
        private final ImmutableList<? extends ITaskParam> params;

        public BatchTaskParam(ImmutableList<? extends ITaskParam> params) {
            this.params = params;
        }

        @Override
        public String getKey(ITaskContext context) {
            // Every batch gives the same key, whatever its params.
            return BatchTaskParam.class.getSimpleName();
        }

        /**
         * A cancelled task gives no result.
         */
        @Override
        public ITaskResult createResultUncached(ITaskContext context, ITask task) {
            ImmutableList.Builder<ITaskResult> results = ImmutableList.builder();
            for (ITaskParam param : params) {
                ITaskResult result = param.runTask(context, task);
                // Stops at the first null child result, or as soon as the task is cancelled after
                // a child, and drops the results gathered so far.
                if (result == null || task.isCanceled())
                    return null;
                results.add(result);
            }
            // Each child ran through its own runTask, so its result may come from the cache or be
            // stored in it.
            return new BatchTaskResult(this, TaskErrors.BaseError.OK, results.build());
        }

        @Override
        public ITaskResult handleError(ITaskContext context, ITask task, ITaskError error) {
            // A batch error carries no child results.
            return new BatchTaskResult(this, error, ImmutableList.<ITaskResult>of());
        }

        @Override
        public boolean equals(Object o) {
            // Equal param lists make equal batches, which fits the param's role as a cache key.
            return o instanceof BatchTaskParam && params.equals(((BatchTaskParam) o).params);
        }

        @Override
        public int hashCode() {
            return params.hashCode();
        }
    }

    /**
     * The results in the order of the params. Each is checked on its own; the batch itself is
     * successful when it ran. It is not cached, its parts are.
     */
    public static class BatchTaskResult extends TaskResult<BatchTaskParam> {
        private final ImmutableList<ITaskResult> results;

        public BatchTaskResult(BatchTaskParam param, ITaskError error, ImmutableList<ITaskResult> results) {
            super(param, error);
            this.results = results;
        }

        public ImmutableList<ITaskResult> getResults() {
            return results;
        }

        @Override
        public boolean isTransient() {
            return true;
        }
    }
}
