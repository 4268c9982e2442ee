package com.ralnobex.public_transport.lib.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ralnobex.public_transport.crws.CrwsAutocomplete;
import com.ralnobex.public_transport.crws.CrwsBase;
import com.ralnobex.public_transport.lib.base.GlobalContextLib;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * A CRWS lookup run by the shared executor against a small local server.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskSerialExecutorTest {

    static class Context extends GlobalContextLib implements CrwsBase.ICrwsContext {
        Context() {
            super(RuntimeEnvironment.getApplication());
        }
    }

    private HttpServer server;
    private final AtomicInteger requests = new AtomicInteger();

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/TR_Izmir/timetableObjects", exchange -> {
            requests.incrementAndGet();
            String mask = exchange.getRequestURI().getQuery().replaceAll(".*mask=([^&]*).*", "$1");
            byte[] body = ("{\"data\":[{\"item\":{\"name\":\"" + mask + "\"},\"coorX\":38.41,\"coorY\":27.12}]}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("crws.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @After
    public void stopServer() {
        server.stop(0);
        System.clearProperty("crws.url");
    }

    private TaskInterfaces.ITaskResult run(TaskInterfaces.ITaskExecutor executor, TaskInterfaces.ITaskParam param) throws InterruptedException {
        List<TaskInterfaces.ITaskResult> results = new ArrayList<>();
        executor.execute("TASK_GET_SUGG_ONLINE", param, null, true, (key, result, bundle) -> results.add(result), null);
        for (int i = 0; i < 500 && results.isEmpty(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(1, results.size());
        return results.get(0);
    }

    @Test
    public void taskRunsToResultAndEqualParamComesFromCache() throws Exception {
        TaskInterfaces.ITaskExecutor executor = new Context().getTaskExecutor();

        CrwsAutocomplete.CrwsSearchTimetableObjectResult first = (CrwsAutocomplete.CrwsSearchTimetableObjectResult)
                run(executor, new CrwsAutocomplete.CrwsSearchTimetableObjectParam(0, "Konak", 0, 65, 10));
        assertTrue(first.isSuccessful());
        assertEquals("Konak", first.getTimetableObjects().get(0).getItem().getName());
        assertTrue(first.getTimetableObjects().get(0).hasCoordinates());

        TaskInterfaces.ITaskResult second = run(executor, new CrwsAutocomplete.CrwsSearchTimetableObjectParam(0, "Konak", 0, 65, 10));
        assertSame(first, second);
        assertEquals(1, requests.get());
    }
}
