/*
 * Turns a task error into a task result by passing the context, task and error to the web-service
 * parameter's createWsResult, which builds the result.
 */
package com.ralnobex.public_transport.lib.task.ws;

import com.ralnobex.public_transport.lib.task.TaskErrors;
import com.ralnobex.public_transport.lib.task.TaskInterfaces;

public final class WsTaskErrorHandlers {
    public static TaskInterfaces.ITaskResult handleTaskError (WsBase.IWsParam wsParam, TaskInterfaces.ITaskContext taskContext, TaskInterfaces.ITask task, TaskErrors.ITaskError taskError) {
        return wsParam.createWsResult(taskContext, task, taskError);
    }
}
