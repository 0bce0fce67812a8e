/*
 * Receives broadcast requests whose reply package matches a single fixed name, answers each with
 * an ACK broadcast, then runs it on a new thread and broadcasts either a RESPONSE carrying the
 * subclass's JSON result or an ERROR carrying the failure. Every reply goes to the class named in
 * the request's reply extras and carries its req_id, and building any reply repeats the sender
 * check. While a request runs, a second thread resends ACKs at an interval until the work ends.
 * The context field is set in onReceive and read by every later step, so it must be set before a
 * reply is built.
 */
package com.vallalix.android.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Simple base class used to perform basic RPC methods to/from another app/sdk.
 */
public abstract class BaseRpcServer extends BroadcastReceiver implements RpcConstants {
  /**
   * Default number of repeat ACKs when the request has no ack_max extra; with the default 5000 ms
   * interval, repeat ACKs stop after about 60 seconds even if handling continues.
   */
  private static final int DEFAULT_ACK_MAX = 12;
  private static final long DEFAULT_ACK_INTERVAL = 5000; // millis
  protected Context context;

  @Override
  public void onReceive(Context context, final Intent request) {
    this.context = context;
    // The first ACK also runs the sender check through makeResponseIntent; if that throws, ack
    // returns false and no handler thread is started.
    if (ack(request)) {
      Thread handler = new Thread("handler:" + request.getStringExtra("req_id")) {
        public void run() {
          handleIntent(request);
        }
      };
      handler.start();
    }
  }

  private void handleIntent(Intent intent) {
    try {
      Intent resIntent = makeResponseIntent(intent);
      resIntent.setAction("com.vallalix.android.rpc.RESPONSE");
      handleAction(intent, resIntent);
      context.sendBroadcast(resIntent);
    } catch (Throwable e) {
      try {
        Intent resIntent = makeResponseIntent(intent);
        resIntent.setAction("com.vallalix.android.rpc.ERROR");
        resIntent.putExtra("message", "Failed: " +e.toString());
        // The Throwable itself is attached as a Serializable extra next to the text message.
        resIntent.putExtra("exception", e);
        context.sendBroadcast(resIntent);
      } catch (SecurityException se) {
        Log.e("RPC_ERROR", se.toString());
      } catch (Throwable e2) {
        // too bad
      }
    }
  }

  protected void handleAction(Intent intent, Intent resIntent) {
    // Repeat ACKs start before parsing and are stopped in the finally block, so they cover the
    // whole handleRequest call whether it returns or throws.
    Thread ackDaemon = spawnAckDaemonThread(intent);
    try {
      String method = intent.getStringExtra("request.method");
      String json = intent.getStringExtra("request.json");
      JSONObject request = new JSONObject(json);
      JSONObject response = handleRequest(method, request);
      resIntent.putExtra("response.json", response.toString());
    } catch (JSONException e) {
      // Wrapping sends JSON errors to handleIntent's catch, which turns them into an ERROR reply.
      throw new RuntimeException(e);
    } finally {
      ackDaemon.interrupt();
    }
  }

  private Thread spawnAckDaemonThread(final Intent request) {
    // Both limits come from the request; for example ack_max 3 with ack_interval 1000 gives at
    // most three more ACKs, one per second after the first.
    final int ack_max = request.getIntExtra("ack_max", DEFAULT_ACK_MAX);
    final long ack_interval = request.getLongExtra("ack_interval", DEFAULT_ACK_INTERVAL);
    
    Thread daemon = new Thread("ackDaemon:" + request.getStringExtra("req_id")) {
      public void run() {
        for (int i=0; i<ack_max; i++) {
          try {
            sleep(ack_interval);
          } catch (InterruptedException e) {
            // Interrupted by handleAction's finally while sleeping; restoring the flag keeps the
            // interrupt visible before the thread ends.
            Thread.currentThread().interrupt();
            return; // told to end my life now
          }
          // Stops early when an ACK can no longer be built or sent.
          if (!ack(request)) break;
        }
      }
    };
    daemon.start();
    return daemon;
  }

  protected boolean ack(Intent intent) {
    try {
      Intent resIntent = makeResponseIntent(intent);
      resIntent.setAction("com.vallalix.android.rpc.ACK");
      context.sendBroadcast(resIntent);
    } catch (Throwable e) {
      return false;
    }
    return true;
  }

  /**
   * Target package, class and req_id all come from the request; verifySender runs on every call,
   * so ACKs, responses and errors each repeat the sender check.
   */
  protected Intent makeResponseIntent(Intent intent) {
    String packageName = intent.getStringExtra("reply.packageName");
    verifySender(packageName);
    String className = intent.getStringExtra("reply.className");
    String reqId = intent.getStringExtra("req_id");
    Intent resIntent = new Intent().setClassName(packageName, className).putExtra("req_id", reqId);
    return resIntent;
  }

  protected abstract JSONObject handleRequest(String method, JSONObject request) throws JSONException;

  /**
   * Two gates: the package name must equal one fixed name, then the MD5 of each signing
   * certificate, in the order the package manager lists them, is joined with commas and passed
   * with the raw signatures to isApprovedSender; two signatures give a string like "hexA,hexB".
   */
  protected void verifySender(String remotePkgName) throws SecurityException {
    if (!remotePkgName.equals("com.vallalix.android.qatool")) {
      throw new SecurityException("Package not allowed access: " +remotePkgName);
    }

    Signature[] signatures = getPackageInfo(remotePkgName, PackageManager.GET_SIGNATURES).signatures;
    StringBuilder sb = new StringBuilder();
    for (int i=0; i<signatures.length; i++) {
      Signature sig = signatures[i];
      byte[] bytes = sig.toByteArray();
      if (sb.length() > 0) sb.append(",");
      sb.append(md5(bytes));
    }

    String signatureMd5s = sb.toString();
    if (!isApprovedSender(signatures, signatureMd5s)) {
      throw new SecurityException("Signature not allowed access: " +signatureMd5s);
    }
  }

  /**
   * Returns null when the package is not installed instead of throwing NameNotFoundException.
   */
  protected PackageInfo getPackageInfo(String packageName, int flags) {
    PackageManager pm = context.getPackageManager();
    PackageInfo pkgInfo;
    try {
      pkgInfo = pm.getPackageInfo(packageName, flags);
    } catch (PackageManager.NameNotFoundException e) {
      pkgInfo = null;
    }
    return pkgInfo;
  }

  
  /**
   * Determine if remote package is allowed to send messages to us.
   * @param signatures
   *          the remote package's signatures
   * @param signatureMd5s
   *          the MD5s of the remote package's signatures, comma-separated.
   * @return true if remote package is allowed to send messages to us.
   */
  protected abstract boolean isApprovedSender(Signature[] signatures, String signatureMd5s);


  public static String md5(byte[] input) {
    MessageDigest md;
    try {
      md = MessageDigest.getInstance("MD5");
    } catch (NoSuchAlgorithmException e) {
      // can't happen
      throw new RuntimeException(e);
    }
    md.update(input);
    byte[] digest = md.digest();
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < digest.length; ++i) {
      // Adding 0x100 forces three hex digits and substring(1) drops the leading one, so each byte
      // yields exactly two lowercase digits: 0x0A becomes 0x10A, "10a", then "0a"; the result is
      // 32 characters.
      sb.append(Integer.toString((digest[i] & 0xFF) + 0x100, 16).substring(1));
    }
    return sb.toString();
  }
}
