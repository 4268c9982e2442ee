/*
 * Runs the suggestion lookup through the app's global task executor against the shared stub
 * server. The first run must give a successful result whose first item is named "Konak" and has
 * coordinates. A second run with an equal parameter must return the very same result object. The
 * server's count of lookup requests must grow by exactly one, so the second result comes without a
 * new request.
 */
package com.ralnobex.public_transport.lib.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ralnobex.AppHost;
import com.ralnobex.common.GlobalContext;
import com.ralnobex.public_transport.crws.CrwsAutocomplete;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * A CRWS lookup run by the app's task executor against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskSerialExecutorTest {

    private static TaskInterfaces.ITaskResult run(TaskInterfaces.ITaskParam param) {
        List<TaskInterfaces.ITaskResult> results = new ArrayList<>();
        // The listener only collects the result. The test thread then waits for it, since the
        // result arrives through the callback.
        GlobalContext.getInstance().getTaskExecutor().execute("TASK_GET_SUGG_ONLINE", param, null, true,
                (key, result, bundle) -> results.add(result), null);
        AppHost.waitUntil("task result", () -> !results.isEmpty());
        // Exactly one result is expected. A second callback for one run would fail here.
        assertEquals(1, results.size());
        return results.get(0);
    }

    private static long lookups(StubServer server) {
        // Counts every lookup request the stub server has seen so far, not only this test's
        // requests, because the server is shared.
        return server.requests().stream().filter(request -> request.path.endsWith("/timetableObjects")).count();
    }

    @Test
    public void taskRunsToResultAndEqualParamComesFromCache() throws Exception {
        StubServer server = StubServer.shared();
        // Only the growth after this point is checked, so earlier lookups made through the shared
        // server do not matter.
        long before = lookups(server);

        CrwsAutocomplete.CrwsSearchTimetableObjectResult first = (CrwsAutocomplete.CrwsSearchTimetableObjectResult)
                run(new CrwsAutocomplete.CrwsSearchTimetableObjectParam(0, "Konak", 0, 65, 10));
        assertTrue(first.isSuccessful());
        assertEquals("Konak", first.getTimetableObjects().get(0).getItem().getName());
        assertTrue(first.getTimetableObjects().get(0).hasCoordinates());

        TaskInterfaces.ITaskResult second = run(new CrwsAutocomplete.CrwsSearchTimetableObjectParam(0, "Konak", 0, 65, 10));
        assertSame(first, second);
        assertEquals(before + 1, lookups(server));
    }
}
