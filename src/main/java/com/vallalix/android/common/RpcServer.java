/*
 * Supplies the request handlers behind the broadcast RPC: listing directory trees, running batches
 * of copy, move and delete operations, sleeping for a given time, and ending its own process.
 * Paths may start with a {name} anchor that resolves to the app's internal, databases or external
 * storage root. A sender is approved if its comma-joined signature digest string equals the listed
 * value, or otherwise if its signatures equal this app's own one by one in order.
 */
package com.vallalix.android.common;

import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RpcServer extends BaseRpcServer {
  private static final Collection<String> APPROVED_SIGNATURES = Collections.unmodifiableCollection(Arrays.asList(
      "539aea03b278d7ba9e7ca092e08aaad6"
      ));

  @Override
  protected boolean isApprovedSender(Signature[] signatures, String signatureMd5s) {
    // Compared against the whole comma-joined string, so a sender with several signatures matches
    // only if that exact joined string is listed.
    if (APPROVED_SIGNATURES.contains(signatureMd5s)) {
      return true;
    }

    // just require sigs match

    Signature[] mySigs = getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
    // Fallback: same number of signatures as this app and each equal at the same index, so order
    // matters.
    if (signatures.length != mySigs.length) {
      return false;
    }
    for (int i=0; i<signatures.length; i++) {
      if (!signatures[i].equals(mySigs[i])) {
        return false;
      }
    }
    return true;
  }

  @Override
  protected JSONObject handleRequest(String method, JSONObject request) throws JSONException {
    if ("files.list".equals(method)) {
      return filesList(request);
    } else if ("files.do".equals(method)) {
      return filesDo(request);
    } else if ("kill".equals(method)) {
      Runnable task = new Runnable() {
        @Override
        public void run() {
          Process.killProcess(Process.myPid());
        }
      };
      // Posting to the main thread lets this method return first, but the reply broadcast may not
      // leave before the process ends.
      new Handler(Looper.getMainLooper()).post(task);
      return new JSONObject(); // client probably won't get this
    } else if ("sleep".equals(method)) {
      try {
        // Blocks the handler thread; repeat ACKs keep running during the sleep up to their limit,
        // and an interrupt becomes an ERROR reply.
        Thread.sleep(request.getLong("millis"));
      } catch (InterruptedException e) {
        throw new RuntimeException(e.toString(), e);
      }
      return new JSONObject().put("success", true);
    } else {
      throw new RuntimeException("Unsupported RPC method: '" +method +"'");
    }
  }

  private JSONObject filesDo(JSONObject request) throws JSONException {
    JSONArray jsonOps = request.getJSONArray("operations");
    // Defaults to true; with three operations where the second fails, the result lists two
    // entries, or all three when false, and success is false either way.
    boolean stopOnFailure = request.optBoolean("stopOnFailure", true);

    JSONArray jsonRes = new JSONArray();
    boolean failure = false;
    for (int i=0; i<jsonOps.length(); i++) {
      JSONObject op = jsonOps.getJSONObject(i);
      JSONObject result = doFileOp(op);
      jsonRes.put(result);

      if (!result.optBoolean("success", false)) {
        failure = true;
        if (stopOnFailure) {
          break;
        }
      }
    }

    return new JSONObject().put("operations", jsonRes).put("success", !failure);
  }

  private JSONObject doFileOp(JSONObject item) throws JSONException {
    JSONObject res = new JSONObject();
    // Starts false and becomes true only once the operation finishes, so an exception or unknown
    // op leaves it false with the exception text recorded.
    res.put("success", false);
    try {
      String op = item.getString("op");
      res.put("op", op);

      File file = parseFile(item.getString("file"));
      res.put("file", file.getPath());

      if ("copy".equals(op) || "move".equals(op)) {
        File dst = parseFile(item.getString("dst"));

        res.put("dst", dst);

        // Records whether the destination already existed; FileUtils.moveFile throws when it does,
        // so a move onto an existing file ends with success false while a copy overwrites it.
        res.put("overwriting", dst.exists());
        if ("copy".equals(op)) {
          FileUtils.copyFile(file, dst);
        } else {
          FileUtils.moveFile(file, dst);
        }
        res.put("success", true);

      } else if ("delete".equals(op)) {
        if (item.optBoolean("quiet", false)) {
          // deleteQuietly also removes directories with their contents and returns false instead
          // of throwing; File.delete removes only a file or empty directory.
          res.put("success", FileUtils.deleteQuietly(file));
        } else {
          res.put("success", file.delete());
        }
      } else {
        res.put("exception", "Unknown Operator: " + op);
      }
    } catch (Exception e) {
      res.put("exception", e.toString());
    }
    return res;
  }


  private File parseFile(String path) {
    // For example "{internal}files/a.txt" splits into "internal" and "files/a.txt" and resolves
    // under the app data directory; an unknown anchor such as "{foo}x" falls through and is used
    // as a literal relative path.
    if (path.matches("\\{[a-z]+\\}.*")) {
      String[] parts = path.substring(1).split("\\}", 2);
      String anchor = parts[0];
      File root = getNamedRootFile(anchor);
      if (root != null) {
        return new File(root, parts[1]);
      }
    }
    return new File(path);
  }

  private JSONObject filesList(JSONObject request) throws JSONException {
    boolean recursive = request.optBoolean("recursive", false);

    File root = parseFile(request.getString("path"));
    JSONObject subdirs = listDir(root, recursive);

    // Keyed by the root's absolute path, so the client sees where an anchor resolved.
    return new JSONObject().put("result",
        new JSONObject().put(root.getAbsolutePath(), subdirs));
  }

  private File getNamedRootFile(String name) {
    if (name == null) {
      return null;
    } else if ("internal".equals(name)) {
      return context.getFilesDir().getParentFile();
    } else if ("databases".equals(name)) {
      // Any database name works here, since only the parent directory of its path is used.
      return context.getDatabasePath("foo").getParentFile();
    } else if ("external".equals(name)) {
      return context.getExternalCacheDir().getParentFile();
    } else {
      return null;
    }
  }

  private JSONObject listDir(File dir, boolean recursive) throws JSONException {
    File[] children = dir.listFiles();
    JSONObject output = new JSONObject();
    // listFiles returns null for a missing path or a non-directory, which yields an empty object.
    if (children != null) {
      for (File child : children) {
        if (child.isDirectory()) {
          // recurse
          JSONObject subNode = recursive ? listDir(child, recursive) : new JSONObject();
          output.put(child.getName(), subNode);
        } else {
          output.put(child.getName(), JSONObject.NULL);
        }
      }
    }
    return output;
  }
}
