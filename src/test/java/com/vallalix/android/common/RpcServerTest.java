/*
 * Robolectric tests that drive RpcServer, a broadcast receiver, by sending it request Intents and
 * reading the broadcasts the app sends back. Before each test the game is started and a QA tool
 * package is installed with the same signature as the app. Each request carries a method name, a
 * JSON body, a reply package and class, and a req_id. The test then idles the main looper and
 * looks up replies by that id. The first reply whose action does not end in .ACK is taken as the
 * answer, so ACK broadcasts with the same id are skipped.
 */
package com.vallalix.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.Signature;
import android.os.Looper;

import com.drarovex.activity.VerdeActivity;
import com.drarovex.app.Game;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RpcServerTest {
    /**
     * Package named as the requester; the reply class is this name plus ".Reply".
     */
    private static final String QA_TOOL = "com.vallalix.android.qatool";
    private VerdeActivity activity;

    @Before
    public void installQaToolSignedLikeTheApp() {
        activity = Game.start();
        Signature signature = new Signature("3082010a0282010100c0ffee");
        PackageInfo qaTool = new PackageInfo();
        qaTool.packageName = QA_TOOL;
        qaTool.signatures = new Signature[] {signature};
        shadowOf(activity.getPackageManager()).installPackage(qaTool);
        // Overwrites the app's own installed package signatures in place with the same one-entry
        // array, so the two packages carry equal signatures.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
                new Signature[] {signature};
    }

    /**
     * Builds an explicit Intent for RpcServer with no action, carrying the method, the request
     * JSON, where to reply, and the id that every reply echoes back.
     */
    private void send(String sender, String reqId, String method, JSONObject request) {
        activity.sendBroadcast(new Intent().setClassName(activity, RpcServer.class.getName())
                .putExtra("request.method", method).putExtra("request.json", request.toString())
                .putExtra("reply.packageName", sender).putExtra("reply.className", sender + ".Reply")
                .putExtra("req_id", reqId));
        // Runs the delivery and any main-thread work before returning, so callers see the replies
        // sent so far.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Gathers the app's sent broadcasts tagged with this req_id; those with a null action are
     * skipped, which leaves out the requests themselves, since send sets a class name and no
     * action.
     */
    private List<Intent> sentFor(String reqId) {
        List<Intent> sent = new ArrayList<Intent>();
        // Iterates over a copy, so the loop reads a snapshot of the recorded broadcasts.
        for (Intent intent : new ArrayList<Intent>(shadowOf(activity.getApplication()).getBroadcastIntents())) {
            if (intent.getAction() != null && reqId.equals(intent.getStringExtra("req_id"))) {
                sent.add(intent);
            }
        }
        return sent;
    }

    private Intent answer(String reqId) throws Exception {
        // Waits through Game.await until a non-ACK broadcast for this id exists, then returns the
        // first such one.
        Game.await("answer to " + reqId, () -> sentFor(reqId).stream().anyMatch(intent -> !intent.getAction().endsWith(".ACK")));
        return sentFor(reqId).stream().filter(intent -> !intent.getAction().endsWith(".ACK")).findFirst().get();
    }

    /**
     * putOpt leaves out a null dst, so a delete operation carries only op and file.
     */
    private static JSONObject op(String op, String file, String dst) throws Exception {
        return new JSONObject().put("op", op).put("file", file).putOpt("dst", dst);
    }

    @Test
    public void filesAreCopiedMovedDeletedAndListed() throws Exception {
        Files.write(new File(activity.getFilesDir(), "a.txt").toPath(), "save".getBytes());
        // The operations run as a sequence: a.txt is copied to b.txt, b.txt is moved to c.txt,
        // then a.txt is deleted, so only c.txt should remain.
        send(QA_TOOL, "1", "files.do", new JSONObject().put("operations", new JSONArray()
                .put(op("copy", "{internal}/files/a.txt", "{internal}/files/b.txt"))
                .put(op("move", "{internal}/files/b.txt", "{internal}/files/c.txt"))
                .put(op("delete", "{internal}/files/a.txt", null))));
        Intent done = answer("1");
        assertEquals("com.vallalix.android.rpc.RESPONSE", done.getAction());
        // The reply goes to the class named in reply.className.
        assertEquals(QA_TOOL + ".Reply", done.getComponent().getClassName());
        JSONObject response = new JSONObject(done.getStringExtra("response.json"));
        assertTrue(response.toString(), response.getBoolean("success"));
        // The response holds one entry per requested operation.
        assertEquals(3, response.getJSONArray("operations").length());
        assertFalse(new File(activity.getFilesDir(), "a.txt").exists());
        assertFalse(new File(activity.getFilesDir(), "b.txt").exists());
        assertTrue(new File(activity.getFilesDir(), "c.txt").exists());

        send(QA_TOOL, "2", "files.list", new JSONObject().put("path", "{internal}/files"));
        // The listing is keyed by the absolute path that {internal}/files resolved to, here
        // getFilesDir(), and then by file name.
        JSONObject listed = new JSONObject(answer("2").getStringExtra("response.json")).getJSONObject("result")
                .getJSONObject(activity.getFilesDir().getAbsolutePath());
        assertTrue(listed.toString(), listed.has("c.txt"));
        assertFalse(listed.has("a.txt"));
    }

    @Test
    public void unknownMethodsAndOtherSendersAreRefused() throws Exception {
        // An unknown method gets an ERROR broadcast whose message names the method.
        send(QA_TOOL, "3", "files.shred", new JSONObject());
        Intent error = answer("3");
        assertEquals("com.vallalix.android.rpc.ERROR", error.getAction());
        assertTrue(error.getStringExtra("message"), error.getStringExtra("message").contains("files.shred"));

        // A request naming another reply package gets nothing back, not even an ACK; the 200 ms
        // sleep gives any reply sent off the main thread time to appear.
        send("com.example.other", "4", "files.list", new JSONObject().put("path", "{internal}"));
        Thread.sleep(200);
        assertTrue(sentFor("4").isEmpty());

        // Android delivers a request only from an app that holds the receiver's permission, which
        // only apps signed like this one may have, whatever reply package the request names.
        ActivityInfo receiver = activity.getPackageManager().getReceiverInfo(new ComponentName(activity, RpcServer.class), 0);
        assertEquals(PermissionInfo.PROTECTION_SIGNATURE, activity.getPackageManager().getPermissionInfo(receiver.permission, 0).getProtection());
    }
}
