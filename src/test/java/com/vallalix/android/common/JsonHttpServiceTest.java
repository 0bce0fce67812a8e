/*
 * Runs the file-based HTTP service against a local server that records every path it receives.
 * Each test writes request files under JsonHttpService/Requests, triggers the service, then waits
 * for response files under JsonHttpService/Responses or for a log line. The tests cover successful
 * requests, requests rejected with negative status codes, a retry that survives a cleared cache,
 * an unwritable response folder, and ordering by sequence and priority.
 */
package com.vallalix.android.common;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drarovex.activity.VerdeActivity;
import com.drarovex.app.Game;
import com.drarovex.engine.NativeEngine;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class JsonHttpServiceTest {
    /**
     * Synchronized because the server's thread adds to it while the test thread reads it.
     */
    private final List<String> paths = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer server;
    private VerdeActivity activity;
    private long now;

    @Before
    public void startServerAndGame() throws Exception {
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            paths.add(exchange.getRequestURI().getPath());
            if (exchange.getRequestURI().getPath().equals("/drop")) {
                // The connection closes with no answer.
                exchange.close();
                return;
            }
            if (exchange.getRequestURI().getPath().equals("/empty")) {
                // A length of -1 sends the 204 with no body; the first test expects empty data for
                // it.
                exchange.sendResponseHeaders(204, -1);
                exchange.close();
                return;
            }
            // Every other path echoes the method, the X-Custom header and the body, separated by
            // spaces; a missing header shows as null.
            byte[] reply = (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Custom") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), UTF_8)).getBytes(UTF_8);
            exchange.getResponseHeaders().add("X-echo", "yes");
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        activity = Game.start();
        // Kept in seconds: in the expired case, a requestTime of now - 120 against a 60 timeToLive
        // counts as expired.
        now = System.currentTimeMillis() / 1000;
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private File write(String name, String content) throws Exception {
        File file = new File(activity.getFilesDir(), "JsonHttpService/Requests/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(UTF_8));
        return file;
    }

    private File write(String name, long requestTime, JSONObject request, JSONObject options) throws Exception {
        // The response object's user_info, set to the file name, is expected to come back in the
        // response file.
        return write(name, new JSONObject().put("requestTime", requestTime).put("request", request)
                .put("options", options).put("response", new JSONObject().put("user_info", name)).toString());
    }

    private JSONObject get(String path) throws Exception {
        return new JSONObject().put("method", "GET").put("url", url(path));
    }

    private File[] responses() {
        // A response is written to a .jtemp file first, then moved in place.
        File[] files = new File(activity.getFilesDir(), "JsonHttpService/Responses").listFiles((dir, name) -> !name.contains(".jtemp"));
        // listFiles returns null until the Responses folder exists, and that counts as no
        // responses.
        return files == null ? new File[0] : files;
    }

    private JSONObject response(String name) throws Exception {
        for (File file : responses()) {
            // Response file names end with an underscore and the request file's name.
            if (file.getName().endsWith("_" + name)) {
                return new JSONObject(new String(Files.readAllBytes(file.toPath()), UTF_8));
            }
        }
        throw new AssertionError("no response for " + name);
    }

    private void triggerUntil(int responses) throws Exception {
        JsonHttpService.trigger();
        Game.await(responses + " responses", () -> responses().length == responses);
    }

    @Test
    public void requestsAreSentAndAnsweredInResponseFiles() throws Exception {
        File getFile = write("get.json", now, get("/get").put("headers", new JSONObject().put("X-Custom", "abc")), new JSONObject());
        File postFile = write("post.jhs", now, new JSONObject().put("method", "POST").put("url", url("/post"))
                .put("body", Base64.getEncoder().encodeToString("hello".getBytes(UTF_8))), new JSONObject());
        write("empty.json", now, get("/empty"), new JSONObject());
        triggerUntil(3);

        JSONObject got = response("get.json");
        assertEquals(200, got.getInt("statusCode"));
        // The echo ends in a space because the GET sent no body.
        assertEquals("GET abc ", new String(Base64.getDecoder().decode(got.getString("data")), UTF_8));
        assertEquals("yes", got.getJSONObject("headers").getString("X-echo"));
        assertEquals("GET", got.getJSONObject("request").getString("method"));
        assertEquals(url("/get"), got.getJSONObject("request").getString("url"));
        assertEquals("get.json", got.getString("user_info"));
        JSONObject posted = response("post.jhs");
        assertEquals(200, posted.getInt("statusCode"));
        // The Base64 body reaches the server as the plain bytes "hello", and no X-Custom header
        // was set.
        assertEquals("POST null hello", new String(Base64.getDecoder().decode(posted.getString("data")), UTF_8));
        assertEquals("post.jhs", posted.getString("user_info"));
        assertEquals(204, response("empty.json").getInt("statusCode"));
        assertEquals("", response("empty.json").getString("data"));

        // Answered request files are deleted; the .jhs file was handled like the .json ones.
        assertFalse(getFile.exists());
        assertFalse(postFile.exists());
        assertFalse(NativeEngine.calls("notifyResponsesAvailable").isEmpty());
    }

    @Test
    public void badRequestsAreAnsweredWithTheirErrorCodes() throws Exception {
        write("get-with-body.json", now, get("/a").put("body", "aGk="), new JSONObject());
        write("post-without-body.json", now, new JSONObject().put("method", "POST").put("url", url("/b")), new JSONObject());
        write("not-json.json", "this is not JSON");
        write("expired.json", now - 120, get("/c"), new JSONObject().put("timeToLive", 60));
        write("bad-url.json", now, get("/not a uri"), new JSONObject());
        // It takes the connection but never answers.
        ServerSocket stalled = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        write("stalled.json", now, new JSONObject().put("method", "GET").put("url", "http://127.0.0.1:" + stalled.getLocalPort() + "/"),
                new JSONObject());
        triggerUntil(6);
        stalled.close();

        assertEquals(-23, response("get-with-body.json").getInt("statusCode"));
        assertEquals(-21, response("post-without-body.json").getInt("statusCode"));
        assertEquals(-10, response("not-json.json").getInt("statusCode"));
        // The request is 120 s old against a 60 s timeToLive, so it expires before it is sent.
        assertEquals(-1, response("expired.json").getInt("statusCode"));
        assertEquals(-30, response("bad-url.json").getInt("statusCode"));
        // A connection that never answers is expected to end with the same -30 as the malformed
        // URL.
        assertEquals(-30, response("stalled.json").getInt("statusCode"));
        // None of the rejected requests reached the test server, and the stalled request went to
        // the other socket.
        assertTrue(paths.isEmpty());
    }

    private void awaitLog(String message, int count) throws Exception {
        Game.await(count + " x " + message, () -> ShadowLog.getLogsForTag(JsonHttpService.LOG_TAG).stream()
                .filter(log -> log.msg.startsWith(message)).count() >= count);
    }

    @Test
    public void failedRequestWithRetriesLeftWaitsForItsRetryEvenInANewProcess() throws Exception {
        // Up to 2 retries, 300 s apart; /drop closes without answering, so every attempt fails.
        File request = write("retry.json", now, get("/drop"), new JSONObject().put("maxRetries", 2).put("retryDelay", 300));
        JsonHttpService.trigger();
        awaitLog("delay until", 1);
        int attempts = paths.size();
        assertTrue(attempts > 0);

        // A new process knows only the files.
        Field cache = JsonHttpService.class.getDeclaredField("pendingRequestCache");
        cache.setAccessible(true);
        // The static pendingRequestCache is replaced with an empty map by reflection, because the
        // test cannot reach the field otherwise.
        cache.set(null, new HashMap<String, Object>());
        JsonHttpService.trigger();
        awaitLog("delay until", 2);

        // A .jretry file beside the request holds one used retry and a retryTime of at least now +
        // 300.
        JSONObject retry = new JSONObject(new String(Files.readAllBytes(new File(request.getPath() + ".jretry").toPath()), UTF_8));
        assertEquals(1, retry.getInt("retryCount"));
        assertTrue(retry.getLong("retryTime") >= now + 300);
        // No new attempt was made during the second trigger, because the retry time is still in
        // the future.
        assertEquals(attempts, paths.size());
        assertTrue(request.exists());
        assertEquals(0, responses().length);
    }

    @Test
    public void requestIsKeptWhenItsResponseCannotBeWritten() throws Exception {
        File request = write("kept.json", now, get("/kept"), new JSONObject());
        File responses = new File(activity.getFilesDir(), "JsonHttpService/Responses");
        // A file in the way of the responses folder
        Files.write(responses.toPath(), new byte[0]);
        JsonHttpService.trigger();
        // The failed write is logged, and the request file stays in place.
        awaitLog("handleTrigger() error", 1);
        assertTrue(request.exists());

        // Once the blocking file is gone, the folder can be created, and the same request is
        // answered and removed.
        responses.delete();
        triggerUntil(1);
        assertEquals(200, response("kept.json").getInt("statusCode"));
        assertFalse(request.exists());
    }

    @Test
    public void olderRequestOfASequenceAndHigherPriorityGoFirst() throws Exception {
        // newer is 10 s old with priority 10 in sequence s; older is 20 s old in the same sequence
        // with no priority; urgent is 5 s old with priority 5 and no sequence.
        write("newer.json", now - 10, get("/newer-in-sequence"), new JSONObject().put("sequenceName", "s").put("priority", 10));
        write("older.json", now - 20, get("/older-in-sequence"), new JSONObject().put("sequenceName", "s"));
        write("urgent.json", now - 5, get("/urgent"), new JSONObject().put("priority", 5));
        triggerUntil(3);

        // The exact arrival order is compared: urgent comes first, then the sequence from oldest
        // to newest, so newer's priority does not move it ahead of the older request in its
        // sequence.
        assertArrayEquals(new Object[] {"/urgent", "/older-in-sequence", "/newer-in-sequence"}, paths.toArray());
    }
}
