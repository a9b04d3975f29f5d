/*
 * Runs SSEModule against a local MockWebServer and records every result the module hands its
 * callback. awaitResults idles the main looper in 20 ms steps until enough results arrive or the
 * deadline passes. The tests cover how events are split and completed, the shape of the request,
 * replacing and stopping streams, and error results. The server is shut down after each test.
 */
package io.dcloud.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class SSEModuleTest {
    private final MockWebServer server = new MockWebServer();
    private final SSEModule module = new SSEModule();
    private final RecordingCallback results = new RecordingCallback();

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** Runs what SSEModule posts to the main looper until count results are in or time is up. */
    private void awaitResults(int count, long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        // The do-while idles at least once even when enough results are already in.
        do {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        } while (results.size() < count && System.currentTimeMillis() < deadline);
    }

    private JSONObject options(String url, String method) {
        JSONObject options = new JSONObject();
        options.put("url", url);
        options.put("method", method);
        return options;
    }

    @Test
    public void streamsEachEventThenComplete() throws Exception {
        // The last event follows eleven seconds of silence, longer than OkHttp's default read
        // timeout.
        server.enqueue(new MockResponse().setHeader("Content-Type", "text/event-stream")
                .setBody("data: a\ndata: b\n\ndata: c\n").throttleBody(17, 11, TimeUnit.SECONDS));
        // A null method is expected to be sent as POST.
        JSONObject options = options(server.url("/events").toString(), null);
        JSONObject headers = new JSONObject();
        headers.put("X-Token", "t1");
        options.put("headers", headers);
        JSONObject body = new JSONObject();
        body.put("q", "hi");
        options.put("body", body);

        module.startEventStream(options, results);
        // 15 seconds leaves room for the 11 second pause in the body.
        awaitResults(3, 15000);

        assertEquals(3, results.size());
        // The throttle's first 17 bytes are exactly "data: a\ndata: b\n\n". The event keeps its
        // raw lines, data: prefix and newlines included, and drops the blank line that ended it.
        assertEquals("data: a\ndata: b\n", results.get(0).getString("data"));
        // A final chunk with no closing blank line is still delivered as an event before complete.
        assertEquals("data: c\n", results.get(1).getString("data"));
        for (JSONObject event : results.subList(0, 2)) {
            assertFalse(event.getBoolean("complete"));
            assertTrue(event.containsKey("error"));
            // The error key is present with a null value, not absent.
            assertNull(event.get("error"));
            assertEquals(200, (int) event.getInteger("statusCode"));
            assertEquals("OK", event.getString("message"));
        }
        assertTrue(results.get(2).getBoolean("complete"));
        assertNull(results.get(2).get("error"));
        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("text/event-stream", request.getHeader("Accept"));
        assertEquals("t1", request.getHeader("X-Token"));
        assertTrue(request.getHeader("Content-Type").startsWith("application/json"));
        // A JSON body is sent as application/json and arrives equal to the object given.
        assertEquals(body, JSONObject.parseObject(request.getBody().readUtf8()));
    }

    @Test
    public void stopEventStreamSilencesTheStream() throws Exception {
        // One event, then the next only a second later.
        for (int i = 0; i < 2; i++) {
            // Ten bytes cover the first event and its blank line, so later events each wait a
            // further second. Two responses are queued because the second start makes its own
            // request.
            server.enqueue(new MockResponse().setBody("data: 1\n\ndata: 2\n\ndata: 3\n\n")
                    .throttleBody(10, 1, TimeUnit.SECONDS));
        }

        module.startEventStream(options(server.url("/events").toString(), "GET"), results);
        awaitResults(1, 5000);
        // A second start replaces the first stream, which falls silent at once.
        RecordingCallback second = new RecordingCallback();
        module.startEventStream(options(server.url("/events").toString(), "GET"), second);
        // Up to 1.5 seconds spans the first stream's next event at about one second, so a stream
        // still reporting would be caught.
        awaitResults(2, 1500);
        assertEquals(1, results.size());
        assertEquals("data: 1\n", results.get(0).getString("data"));

        module.stopEventStream();
        int delivered = second.size();
        // 2.5 seconds covers two more throttle steps, yet neither callback may gain anything after
        // stopEventStream.
        awaitResults(2, 2500);
        assertTrue(delivered > 0);
        assertEquals(delivered, second.size());
        assertEquals(1, results.size());
    }

    @Test
    public void reportsSetupAndConnectionErrors() throws Exception {
        // Empty options yield the error "Missing url", and no request is sent.
        module.startEventStream(new JSONObject(), results);
        awaitResults(1, 1000);
        assertEquals(1, results.size());
        assertEquals("Missing url", results.get(0).getString("error"));
        assertEquals(0, server.getRequestCount());

        int closedPort;
        // The socket takes a free port and is closed at once, so the connection is refused. That
        // failure comes back as complete with code -1 and an error.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        module.startEventStream(options("http://127.0.0.1:" + closedPort + "/", "GET"), results);
        awaitResults(2, 5000);
        JSONObject failure = results.get(1);
        assertTrue(failure.getBoolean("complete"));
        assertEquals(-1, (int) failure.getInteger("code"));
        assertNotNull(failure.getString("error"));

        // The default POST with no body cannot be built.
        module.startEventStream(options(server.url("/events").toString(), null), results);
        awaitResults(3, 1000);
        assertEquals(3, results.size());
        assertNotNull(results.get(2).getString("error"));
        // This setup error carries no complete key, unlike the connection failure above.
        assertFalse(results.get(2).containsKey("complete"));
        assertEquals(0, server.getRequestCount());
    }
}
