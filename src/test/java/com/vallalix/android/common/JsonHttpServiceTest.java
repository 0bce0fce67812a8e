package com.vallalix.android.common;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.drarovex.activity.VerdeActivity;
import com.drarovex.app.Game;
import com.drarovex.engine.NativeEngine;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonHttpServiceTest {
    private final List<String> paths = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer server;
    private VerdeActivity activity;
    private long now;

    @Before
    public void startServerAndGame() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            paths.add(exchange.getRequestURI().getPath());
            byte[] reply = (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Custom") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), UTF_8)).getBytes(UTF_8);
            exchange.getResponseHeaders().add("X-echo", "yes");
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        activity = Game.start();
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
        return write(name, new JSONObject().put("requestTime", requestTime).put("request", request)
                .put("options", options).put("response", new JSONObject().put("user_info", name)).toString());
    }

    private JSONObject get(String path) throws Exception {
        return new JSONObject().put("method", "GET").put("url", url(path));
    }

    private File[] responses() {
        // A response is written to a .jtemp file first, then moved in place.
        File[] files = new File(activity.getFilesDir(), "JsonHttpService/Responses").listFiles((dir, name) -> !name.contains(".jtemp"));
        return files == null ? new File[0] : files;
    }

    private JSONObject response(String name) throws Exception {
        for (File file : responses()) {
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
        triggerUntil(2);

        JSONObject got = response("get.json");
        assertEquals(200, got.getInt("statusCode"));
        assertEquals("GET abc ", new String(Base64.getDecoder().decode(got.getString("data")), UTF_8));
        assertEquals("yes", got.getJSONObject("headers").getString("X-echo"));
        assertEquals("GET", got.getJSONObject("request").getString("method"));
        assertEquals(url("/get"), got.getJSONObject("request").getString("url"));
        assertEquals("get.json", got.getString("user_info"));
        JSONObject posted = response("post.jhs");
        assertEquals(200, posted.getInt("statusCode"));
        assertEquals("POST null hello", new String(Base64.getDecoder().decode(posted.getString("data")), UTF_8));
        assertEquals("post.jhs", posted.getString("user_info"));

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
        triggerUntil(4);

        assertEquals(-23, response("get-with-body.json").getInt("statusCode"));
        assertEquals(-21, response("post-without-body.json").getInt("statusCode"));
        assertEquals(-10, response("not-json.json").getInt("statusCode"));
        assertEquals(-1, response("expired.json").getInt("statusCode"));
        assertTrue(paths.isEmpty());
    }

    @Test
    public void failedRequestWithRetriesLeftWritesARetryFile() throws Exception {
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int closedPort = closed.getLocalPort();
        closed.close();
        File request = write("retry.json", now, new JSONObject().put("method", "GET").put("url", "http://127.0.0.1:" + closedPort + "/"),
                new JSONObject().put("maxRetries", 2).put("retryDelay", 300));
        JsonHttpService.trigger();
        shadowOf(Looper.getMainLooper()).idle();
        File retryFile = new File(request.getPath() + ".jretry");
        long end = System.currentTimeMillis() + 10000;
        while (!retryFile.exists() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }

        JSONObject retry = new JSONObject(new String(Files.readAllBytes(retryFile.toPath()), UTF_8));
        assertEquals(1, retry.getInt("retryCount"));
        assertTrue(retry.getLong("retryTime") >= now + 300);
        assertTrue(request.exists());
        assertEquals(0, responses().length);
    }

    @Test
    public void olderRequestOfASequenceAndHigherPriorityGoFirst() throws Exception {
        write("newer.json", now - 10, get("/newer-in-sequence"), new JSONObject().put("sequenceName", "s").put("priority", 10));
        write("older.json", now - 20, get("/older-in-sequence"), new JSONObject().put("sequenceName", "s"));
        write("urgent.json", now - 5, get("/urgent"), new JSONObject().put("priority", 5));
        triggerUntil(3);

        assertArrayEquals(new Object[] {"/urgent", "/older-in-sequence", "/newer-in-sequence"}, paths.toArray());
    }
}
