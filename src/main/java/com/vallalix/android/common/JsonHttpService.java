package com.vallalix.android.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Base64;

import com.vallalix.android.pgcommon.ContextHolder;
import com.vallalix.android.pgcommon.Identifiers;
import com.vallalix.android.pgcommon.PGDHttpServiceBridge;
import com.vallalix.android.pgcommon.PGLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * BroadcastReceiver that sends and persists HTTP requests described by JSON files on disk.
 * Responses are reported through {@link PGDHttpServiceBridge#notifyResponsesAvailable()}.
 *
 * <h3>Data Flow</h3>
 * Incoming requests are serialized on disk under <code>/data/.../files/JsonHttpService/Requests</code>
 * using this format: <code>{name}.json</code> or <code>{name}.jhs</code>. Once they are fulfilled,
 * their associated response is written to <code>/data/.../files/JsonHttpService/Responses</code>
 * using the format: <code>{finish_time_ms}_{request_file.getName()}</code>. It is the
 * responsibility of clients to read these responses and delete them once they are processed.
 * <p>
 * Here is an example of a Request object:
 * <pre>{
 *   "request": {
 *     "headers": {
 *       "X-PG-Client-Id": "123",
 *       "X-PG-Token": "456"
 *     },
 *     "method": "GET",
 *     "url": "https://server/some/service.jhs?args=more_args"
 *   },
 *   "requestTime": 123456,
 *   "options": {
 *     "deliveryDelay": 30,
 *     "sequenceName": "sequenceName",
 *     "shouldBlockStartup": true,
 *     "timeToLive": 12345,
 *     "priority": 10,
 *     "retryOnExpire": false,
 *     "maxRetries": 10,
 *     "retryDelay": 300,
 *   },
 *   "response": {
 *     "user_info": "extra_user_info"
 *   }
 * }</pre>
 *
 * <h4>Request</h4>
 * Requests come in two different forms: GET requests, and POST requests.
 * <p>
 * The 'method' and 'url' fields are mandatory in the request block. For POST requests the
 * 'body' field is also mandatory and holds base 64 data, so that it can contain binary data.
 * <p>
 * For GET requests, a field 'body' must not be included.
 * <p>
 * Clients can specify any number of custom HTTP headers to include on this request.
 * <p>
 * <b>Note:</b> Clients cannot control the 'Content-Length' field of requests. If it is set for a
 * given request, it will be ignored and a new Content-Length field will be generated using the
 * proper data.
 *
 * <h4>requestTime</h4>
 * The 'requestTime' field (in seconds) is used to determine the order that requests are run in.
 *
 * <h4>options</h4>
 * deliveryDelay: (default 0) Number of seconds to delay running this request after the requestTime.
 * <p>
 * sequenceName: (default null) Used to group requests into a sequence. Only the oldest request
 * (lowest requestTime) of a sequence is considered at a time. If no sequenceName is given, the
 * normal rules still apply.
 * <p>
 * shouldBlockStartup: (default false) Parsed but not used by this class.
 * <p>
 * timeToLive: (default 0) Specifies how long (in seconds) the request is valid. If set to 0, this
 * request will never expire. See below for how expired requests are written.
 * <p>
 * priority: (default 0) Used to sort multiple items that would normally execute at the same time.
 * Higher priority is run first (note that priority can also be negative, to be extra low
 * priority).
 * <p>
 * retryOnExpire: (default false) Not implemented; expired requests are always written as errors.
 * <p>
 * maxRetries: (default 0) Number of retry attempts to make before recording an error. If a request
 * fails, a .jretry file holding the time of the next attempt is written next to the request.
 * <p>
 * retryDelay: (default 300 seconds) base delay before the next retry attempt; the next attempt is
 * made retryDelay * 2^numPrevRetryAttempts seconds after the failure.
 * <p>
 *
 * <h4>Expiration</h4>
 * If 'timeToLive' is set, and the current time exceeds {requestTime + timeToLive}, the request is
 * considered expired and the request is dropped. A Response with an error (errorCode: -1) is
 * written in that case.
 *
 * <h4>Response</h4>
 * The 'user_info' entry of the 'response' field in the request block is copied into the final
 * Response block.
 * <p>
 * All headers and the entire body are recorded in their corresponding fields. Response bodies
 * may not exceed 4MB.
 *
 * <h4>Error Codes</h4>
 * <i>-1</i>: Request Expired<br>
 * <i>-10</i>: Could not decode JSON from request<br>
 * <i>-11</i>: IO Error when re-reading request<br>
 * <i>-12</i>: Headers are malformed<br>
 * <i>-15</i>: Missing url<br>
 * <i>-16</i>: Missing method<br>
 * <i>-20</i>: Invalid method (non GET/POST)<br>
 * <i>-21</i>: POST request without body<br>
 * <i>-22</i>: Malformed body, could not base64 decode<br>
 * <i>-23</i>: GET request with body included<br>
 * <i>-30</i>: Error with underlying HTTP request<br>
 * <i>-40</i>: Response too large<br>
 *
 * <h4>Response</h4>
 * {<br>
 *   version: 1,<br>
 *   requestTime: 1337469889,<br>
 *   finishTime: 1337469889,<br>
 *   statusCode: 200,<br>
 *   data: "[base 64 body data]"<br>
 *   error: "[Error description]"<br>
 *   headers: {}<br>
 *   request: {headers: {}, method: "GET", url: "..."}<br>
 * }<br>
 * Either 'error' or 'data' is set.<br>
 * 'headers' is for response headers.<br>
 *
 * <h3>Limitations</h3>
 * Only 'GET' and 'POST' are allowed as request methods.<br>
 * Response bodies may not exceed 4MB.<br>
 */

@SuppressWarnings("deprecation")
public class JsonHttpService extends BroadcastReceiver {
  public static final String ACTION_TRIGGER = "com.vallalix.android.TriggerHttpService";
  /**
   * 4194304 bytes. It applies to both declared and streamed response lengths.
   */
  private static final long MAX_RESPONSE_LENGTH = 4 * 1024 * 1024; // 4 MB
  /**
   * Connect and read timeout, so a stalled server or network can't hold runLock forever.
   */
  private static final int TIMEOUT_MS = 10 * 1000;
  public static final String LOG_TAG = "JsonHttpService";

  public static final int ERROR_REQUEST_EXPIRED = -1;
  public static final int ERROR_MALFORMED_REQUEST_FILE = -10;
  public static final int ERROR_REREADING_REQUEST_FILE = -11;
  public static final int ERROR_MALFORMED_HEADERS = -12;
  public static final int ERROR_MISSING_URL = -15;
  public static final int ERROR_MISSING_METHOD = -16;
  public static final int ERROR_INVALID_METHOD = -20;
  public static final int ERROR_POST_BODY_MISSING = -21;
  public static final int ERROR_POST_BODY_MALFORMED = -22;
  public static final int ERROR_POST_BODY_UNEXPECTED = -23;
  public static final int ERROR_HTTP_FAILURE = -30;
  public static final int ERROR_RESPONSE_TOO_LARGE = -40;


  /**
   * The lock is static, so all receiver instances and threads share one run at a time.
   */
  private static final Lock runLock = new ReentrantLock();
  /**
   * Keyed by request file name. The map is replaced on each refresh, and only the thread holding
   * runLock touches it.
   */
  private static Map<String, PendingRequest> pendingRequestCache = new HashMap<String, PendingRequest>();

  private static void refreshPendingRequestCache() {
    // Cached requests are reused as long as their file's lastModified is unchanged
    Map<String, PendingRequest> newCache = new HashMap<String, PendingRequest>();
    for (File requestFile : getRequestsDir().listFiles()) {
      if (!requestFile.isFile()) {
        continue;
      }
      String fileName = requestFile.getName();
      if (!fileName.endsWith(".json") && !fileName.endsWith(".jhs")) {
        // Not a jhs request
        continue;
      }
      PendingRequest request = pendingRequestCache.get(fileName);
      // Building a PendingRequest reads its .jretry file, which stays until the request is
      // answered, so a new process picks up the same retry state.
      if (request == null || request.lastModified != requestFile.lastModified()) {
        request = PendingRequest.fromFile(requestFile);
      }
      if (request != null) {
        newCache.put(fileName, request);
      }
    }
    pendingRequestCache = newCache;
  }

  private static PendingRequest getNextPendingRequest() {
    Map<String, PendingRequest> bestOfSequence = new HashMap<String, PendingRequest>();
    List<PendingRequest> expiredRequests = new ArrayList<PendingRequest>();
    List<PendingRequest> nextRequests = new ArrayList<PendingRequest>(pendingRequestCache.size());
    long nextRequestTime = 0;
    long currentTimeMs = System.currentTimeMillis();

    // Sort requests into expired ones, the oldest of each sequence and unsequenced ones
    for (PendingRequest request : pendingRequestCache.values()) {
      // requestTime and timeToLive are in seconds and the clock is in milliseconds. For example,
      // requestTime 1000 and timeToLive 60 expire once currentTimeMs passes 1060000. Expired
      // requests are not considered for their sequence, so they never hold the sequence back.
      if (request.timeToLive != 0 &&
          ((request.timeToLive + request.requestTime) * 1000) < currentTimeMs) {
        // Request is expired
        expiredRequests.add(request);
      } else if (request.sequenceName == null) {
        // Not a part of a named sequence
        nextRequests.add(request);
      } else if (bestOfSequence.containsKey(request.sequenceName)) {
        // Named sequence with more than one request: keep the oldest one
        if (request.requestTime < bestOfSequence.get(request.sequenceName).requestTime) {
          // Request we compared against was actually newer than this one
          bestOfSequence.put(request.sequenceName, request);
        }
      } else {
        bestOfSequence.put(request.sequenceName, request);
      }
    }
    // Candidates are every unsequenced request plus the single oldest request of each sequence.
    nextRequests.addAll(bestOfSequence.values());

    // Write expired error responses
    for (PendingRequest request : expiredRequests) {
      // Writing the response also deletes the request file. The stale cache entry is dropped on
      // the next refresh.
      writeErrorResponse(request, new HttpRequestException(ERROR_REQUEST_EXPIRED, "Request Expired"));
    }

    // Grab the best option, or the next time we will have one
    PendingRequest bestNextRequest = null;
    for (PendingRequest request : nextRequests) {
      long queueTime;
      // A retried request is scheduled by its absolute retryTime, in seconds, instead of
      // requestTime + deliveryDelay.
      if (request.retryCount > 0) {
        queueTime = request.retryTime;
      } else {
        queueTime = request.requestTime + request.deliveryDelay;
      }
      // queueTime is in seconds. Requests not yet due only feed the earliest wake-up time and are
      // never run in this pass.
      if (queueTime * 1000 > currentTimeMs) {
        // 0 means no future time has been seen yet.
        if (nextRequestTime == 0) {
          nextRequestTime = queueTime;
        } else {
          // Try to grab the soonest one
          if (queueTime < nextRequestTime) nextRequestTime = queueTime;
        }
        continue;
      }

      // Run the request with the highest priority
      if (bestNextRequest == null) {
        bestNextRequest = request;
      } else if(request.priority > bestNextRequest.priority) {
        bestNextRequest = request;
      } else if (bestNextRequest.priority == request.priority &&
                 request.requestTime < bestNextRequest.requestTime) {
        // Tie broken by requestTime, favor older
        bestNextRequest = request;
      }
    }

    if (bestNextRequest != null) {
        return bestNextRequest;
    } else if (nextRequestTime != 0) {
        // This pseudo request has a null file and carries the wake-up time, in seconds, in
        // requestTime. handleTrigger tells it apart from a real request by the null file.
        return new PendingRequest(nextRequestTime);
    } else {
        return null;
    }
  }

  private static class PendingRequest {
    public static final String LOG_TAG = JsonHttpService.LOG_TAG + ".PendingRequest";
    public final File file;
    public final long requestTime;
    private final int deliveryDelay;
    private final String sequenceName;
    public final long lastModified;
    private final boolean shouldBlockStartup;
    private final boolean retryOnExpire;
    private final int timeToLive;
    private final int maxRetries;
    private final int retryDelay;
    private final int priority;
    public final int retryCount;
    public final long retryTime;

    /**
     * The field values mirror the parsing defaults, apart from file, lastModified and requestTime.
     */
    private PendingRequest(long requestTime) {
      // This is a pseudo request to tell us what time we should try again
      this.file = null;
      this.lastModified = 0;
      this.requestTime = requestTime;
      this.deliveryDelay = 0;
      this.timeToLive = 0;
      this.retryOnExpire = false;
      this.maxRetries = 0;
      this.retryDelay = 300;
      this.sequenceName = null;
      this.shouldBlockStartup = false;
      this.priority = 0;
      this.retryCount = 0;
      this.retryTime = -1;
    }

    private PendingRequest(File file) throws IOException, JSONException {
      this.file = file;
      this.lastModified = file.lastModified();
      JSONObject json = new JSONObject(FileUtils.readFileToString(file));
      this.requestTime = json.getLong("requestTime");
      JSONObject options = json.optJSONObject("options");
      if (options == null) {
        options = new JSONObject();
      }
      this.deliveryDelay = options.optInt("deliveryDelay", 0);
      this.timeToLive = options.optInt("timeToLive", 0);
      this.retryOnExpire = options.optBoolean("retryOnExpire", false);
      this.maxRetries = options.optInt("maxRetries", 0);
      this.retryDelay = options.optInt("retryDelay", 300);
      // Passing null as the fallback means an absent sequenceName gives null, so the request is
      // treated as unsequenced.
      this.sequenceName = options.optString("sequenceName", null);
      this.shouldBlockStartup = options.optBoolean("shouldBlockStartup", false);
      this.priority = options.optInt("priority", 0);
      if (retryOnExpire) {
        PGLog.logf(LOG_TAG, "attempting to use retry on expire functionality which is not yet supported! Someone should write it!");
      }

      RetryData retryData  = null;
      // The retry file is only read when retries are enabled.
      if (maxRetries > 0) {
        retryData = readRetryData();
      }
      if (retryData != null) {
        retryCount = retryData.retryCount;
        retryTime = retryData.retryTime;
      } else {
        retryCount = 0;
        retryTime = -1;
      }
    }

    public static PendingRequest fromFile(File file) {
      try {
        return new PendingRequest(file);
      } catch (IOException e) {
        // On IOException the file is left in place and simply skipped. It is retried on every
        // refresh.
        PGLog.logx(LOG_TAG, "PendingRequest.fromFile()", e);
        return null;
      } catch (JSONException e) {
        PGLog.logx(LOG_TAG, "PendingRequest.fromFile() got a jsonException", e);
        // requestTime is not known here, so -1 is recorded. Writing the response also deletes the
        // malformed request file, so it is not parsed again.
        writeResponse(file, -1, ERROR_MALFORMED_REQUEST_FILE, "Malformed request: " + e,
                      null, null, null);
        return null;
      }
    }

    public RequestData readRequestData() throws HttpRequestException {
      try {
        return new RequestData(this);
      } catch (IOException e) {
        PGLog.logx(LOG_TAG, "PendingRequest.readRequestData()", e);
        throw new HttpRequestException(ERROR_REREADING_REQUEST_FILE, "IO Error when re-reading request", e);
      } catch (JSONException e) {
        throw new HttpRequestException(ERROR_MALFORMED_REQUEST_FILE, "Malformed request: JSON Parse error", e);
      }
    }

    private static File getRetryFile(File requestFile) {
      return new File(requestFile.getParentFile(), requestFile.getName() + ".jretry");
    }

    private RetryData readRetryData() {
      File retryFile = getRetryFile(this.file);
      if (!retryFile.exists()) {
        return null;
      }

      // An unreadable retry file resets the request to retryCount 0, until it is rewritten.
      return RetryData.fromFile(retryFile);
    }

    public boolean writeRetryData() {
      int newRetryCount = this.retryCount + 1;
      // Backoff is retryDelay * 2^retryCount seconds from now, with the exponent capped at 32. For
      // example, retryDelay 300 gives 300s for the first retry, 600s for the second and 1200s for
      // the third.
      long retryTime = (long)Math.pow(2, Math.min(this.retryCount, 32));
      retryTime *= this.retryDelay;
      retryTime += System.currentTimeMillis() / 1000;
      // The logged time is the absolute retry time in seconds.
      PGLog.logf(LOG_TAG,"RETRY request queued: '%s' count: %d time: %d",
            this.file.getName(), newRetryCount, retryTime);
      // Dropping the cached entry makes the next refresh re-parse this file, which is the only way
      // the new .jretry file written below gets read. A cached entry whose lastModified is
      // unchanged would otherwise keep the old retryCount and retryTime.
      pendingRequestCache.remove(this.file.getName());
      // Returns false when the retry file could not be written. The caller then writes an error
      // response instead.
      return new RetryData(newRetryCount, retryTime).toFile(getRetryFile(this.file));
    }
  };

  private static class RequestData {
    public static final String LOG_TAG = JsonHttpService.LOG_TAG + ".RequestData";
    public final PendingRequest pendingRequest;
    public final String url;
    public final String method;
    public final byte[] body;
    public final Map<String, String> headers;
    public final JSONObject response;

    private RequestData(PendingRequest request)
        throws IOException, JSONException, HttpRequestException {
      this.pendingRequest = request;
      JSONObject json = new JSONObject(FileUtils.readFileToString(request.file));

      // Make sure we have all of the required fields
      JSONObject requestBlock = json.getJSONObject("request");

      try {
        this.method = requestBlock.getString("method");
      } catch (JSONException e) {
        throw new HttpRequestException(ERROR_MISSING_METHOD, "Missing method", e);
      }
      try {
        this.url = requestBlock.getString("url");
      } catch (JSONException e) {
        throw new HttpRequestException(ERROR_MISSING_URL, "Missing url", e);
      }

      // Prepare the request
      if ("POST".equalsIgnoreCase(method)) {
        // Presence is checked first so that a missing body gets -21 rather than the JSON error for
        // a missing key.
        if (!requestBlock.has("body")) {
          throw new HttpRequestException(ERROR_POST_BODY_MISSING,
                                         "POST request must contain 'body'");
        }
        try {
          // Base64.decode throws IllegalArgumentException on bad input. Every decode failure is
          // mapped to -22.
          this.body = Base64.decode(requestBlock.getString("body"), Base64.DEFAULT);
        } catch (Throwable e) {
          throw new HttpRequestException(ERROR_POST_BODY_MALFORMED,
                                         "Malformed body: " + e);
        }
        if (this.body == null) {
          throw new HttpRequestException(ERROR_POST_BODY_MALFORMED,
                                         "Malformed body resulted in null");
        }
      } else if ("GET".equalsIgnoreCase(method)) {
        this.body = null;
        if (requestBlock.has("body")) {
          throw new HttpRequestException(ERROR_POST_BODY_UNEXPECTED,
                                         "GET request should not contain 'body'");
        }
      } else {
        throw new HttpRequestException(ERROR_INVALID_METHOD, "Unknown HTTP method: " + method);
      }
      try {
        this.headers = parseHeaders(requestBlock.optJSONObject("headers"));
      } catch (HttpRequestException e) {
        // Re-throw
        throw e;
      } catch (Exception e) {
        throw new HttpRequestException(ERROR_MALFORMED_HEADERS, "Malformed headers", e);
      }
      this.response = parseResponse(json.optJSONObject("response"));
    }

    private JSONObject parseResponse(JSONObject response) {
      if (response == null) {
        return new JSONObject();
      }
      return response;
    }

    private Map<String, String> parseHeaders(JSONObject headerData) throws HttpRequestException {
      if (headerData == null) {
        return new HashMap<String, String>(0);
      }
      Map<String, String> headers = new HashMap<String, String>(headerData.length());
      Iterator<String> keys = headerData.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        try {
          headers.put(key, headerData.getString(key));
        } catch (JSONException e) {
          throw new HttpRequestException(ERROR_MALFORMED_HEADERS,
                                         "Invalid value for header key: " + key, e);
        }
      }
      // Callers cannot change the parsed headers after construction.
      return Collections.unmodifiableMap(headers);
    }
  };

  private static class ResponseData {
    public static final String LOG_TAG = JsonHttpService.LOG_TAG + ".ResponseData";
    public final long requestTime;
    public final long finishTime;
    public final int statusCode;
    public final Object error;
    public final Object data;
    public final Object headers;
    public final JSONObject extras;

    private ResponseData(long requestTime, long finishTime, int statusCode, String error, byte[] data,
                         Map<String, String> headers, JSONObject extras) {
      this.requestTime = requestTime;
      this.finishTime = finishTime;
      this.statusCode = statusCode;
      // JSONObject.put with a Java null removes the key. JSONObject.NULL keeps error, data and
      // headers present as JSON null.
      this.error = (error == null) ? JSONObject.NULL : error;
      this.data = (data == null) ? JSONObject.NULL :
          Base64.encodeToString(data, Base64.NO_WRAP);
      this.headers = (headers == null) ? JSONObject.NULL : new JSONObject(headers);
      this.extras = extras;
    }

    private void toFile(File outFile) {
      JSONObject json;
      try {
        if (this.extras == null) {
          json = new JSONObject();
        } else {
          // Round-tripping through a string copies extras, so the caller's object is not modified
          // by the puts below.
          json = new JSONObject(this.extras.toString());
        }
        json.put("version", 1);
        json.put("requestTime", this.requestTime);
        json.put("finishTime", this.finishTime);
        json.put("statusCode", this.statusCode);
        json.put("error", this.error);
        json.put("data", this.data);
        json.put("headers", this.headers);
        // This guarantees every response has a 'request' key, even for error paths that supply no
        // extras.
        if (!json.has("request")) {
          json.put("request", JSONObject.NULL);
        }
      } catch (JSONException e) {
        PGLog.logx(LOG_TAG, "ResponseData.toFile() got a jsonException", e);
        // On a JSON failure an empty object is still written, so a response file always replaces
        // the request.
        json = new JSONObject();
      }

      // Write to a tempfile and move so that readers can count on never seeing partial responses
      int tempId = ++tempCount;
      File tempFile = new File(outFile.getParentFile(), outFile.getName() + ".jtemp" + tempId);
      try {
        FileUtils.writeStringToFile(tempFile, json.toString());
        // Writing to a temp file and then moving it means readers see either no file or a complete
        // one.
        FileUtils.moveFile(tempFile, outFile);
      } catch (IOException e) {
        PGLog.logx(LOG_TAG, "ResponseData.toFile(" + outFile.getAbsolutePath() + ")", e);
        FileUtils.deleteQuietly(tempFile);
        // The request must not be deleted without its response: handleTrigger retries later.
        throw new RuntimeException(e);
      }
    }
  };

  // Used for creating tmpfiles when calling toFile()
  private static int tempCount = 0;


  private static class RetryData {
    public static final String LOG_TAG = JsonHttpService.LOG_TAG + ".RetryData";
    public final long retryTime;
    public final int retryCount;


    private RetryData(int retryCount,  long retryTime) {
      this.retryCount = retryCount;
      this.retryTime = retryTime;
    }

    private boolean toFile(File outFile) {
      JSONObject json = new JSONObject();
      try {
        json.put("retryCount", this.retryCount);
        json.put("retryTime", this.retryTime);
      } catch (JSONException e) {
        PGLog.logx(LOG_TAG, "RetryData.toFile() got a jsonException", e);
        return false;
      }

      try {
        FileUtils.writeStringToFile(outFile, json.toString());
        return true;
      } catch (IOException e) {
        PGLog.logx(LOG_TAG, "RetryData.toFile(" + outFile.getAbsolutePath() + ")", e);
        FileUtils.deleteQuietly(outFile);
        return false;
      }
    }

    private RetryData(File inFile) throws IOException, JSONException {
      JSONObject json = new JSONObject(FileUtils.readFileToString(inFile));
      this.retryCount = json.getInt("retryCount");
      this.retryTime = json.getLong("retryTime");
    }

    private static RetryData fromFile(File file) {
      try {
        return new RetryData(file);
      } catch (IOException e) {
        PGLog.logx(LOG_TAG, "RetryData.fromFile(" + file.getAbsolutePath() + ")", e);
        return null;
      } catch (JSONException e) {
        PGLog.logx(LOG_TAG, "RetryData.fromFile() got a jsonException", e);
        return null;
      }
    }
  };


  private static File getRequestsDir() {
    return new File(getContext().getFilesDir(), "JsonHttpService/Requests");
  }

  private static File getResponsesDir() {
    return new File(getContext().getFilesDir(), "JsonHttpService/Responses");
  }

  private static Context getContext() {
    return ContextHolder.getContext();
  }


  @Override
  public void onReceive(Context context, Intent intent) {
    ContextHolder.setContext(context);
    PGLog.logf(LOG_TAG, "onReceive: %s", intent);
    if (ACTION_TRIGGER.equals(intent.getAction())) {
      // onReceive runs on the main thread. Network and file work is therefore moved to a new
      // thread.
      new Thread() { public void run() { handleTrigger(); } }.start();
    }
  }

  private static void handleTrigger() {
    // Concurrent triggers return at once instead of waiting. The running thread re-triggers after
    // each request it sends, so work found during its run is not lost.
    if (!runLock.tryLock()) {
      // Another thread is already handling requests
      return;
    }
    try {
      refreshPendingRequestCache();
      PendingRequest nextRequest = getNextPendingRequest();
      if (nextRequest == null) {
        PGLog.log(LOG_TAG, "No request to handle!");
        // There is nothing pending to handle, we can clear any trigger
        setDeadmanSwitch(-1);
      } else if (nextRequest.file == null) {
        // There is something pending, but we need to wait longer before running it
        PGLog.logf(LOG_TAG, "delay until %d", nextRequest.requestTime * 1000);
        // There is nothing to handle *right now*
        setDeadmanSwitch(-1);
        // But we will handle something in the future
        requestTriggerAtTime(nextRequest.requestTime * 1000);
      } else {
        // There is a new request, handle it, then call Trigger (not DeadmanSwitch) again
        PGLog.logf(LOG_TAG, "sendRequest(%s)", nextRequest.file.getName());
        sendRequest(nextRequest);
        // Only one request is sent per run. trigger() broadcasts again, and it also arms a
        // 5-second deadman alarm. If the new thread's tryLock fails because this thread still
        // holds the lock, that alarm fires another trigger.
        trigger();
      }
    } catch (Throwable e) {
      PGLog.logx(LOG_TAG, "handleTrigger() error", e);
      // Something bad happened, try re-handling in 5 minutes
      requestTriggerAtTime(System.currentTimeMillis() + 5 * 60 * 1000);
    } finally {
      runLock.unlock();
    }
  }

  private static void sendRequest(PendingRequest request) {
    RequestData requestData;

    try {
      requestData = request.readRequestData();
    } catch (HttpRequestException e) {
      writeErrorResponse(request, e);
      return;
    }

    HttpRequestException httpRequestException = null;

    Map<String, String> requestHeaders = null;
    Map<String, String> responseHeaders = null;
    try {
      HttpClient client = new DefaultHttpClient();
      client.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
      HttpConnectionParams.setConnectionTimeout(client.getParams(), TIMEOUT_MS);
      HttpConnectionParams.setSoTimeout(client.getParams(), TIMEOUT_MS);
      HttpUriRequest httpRequest;
      if (requestData.body == null) {
        // begin GET prep
        httpRequest = new HttpGet(requestData.url);
        // end GET prep
      } else {
        // begin POST prep
        HttpPost postRequest = new HttpPost(requestData.url);
        postRequest.setEntity(new ByteArrayEntity(requestData.body));
        httpRequest = postRequest;
        // end POST prep
      }
      // Set user headers
      httpRequest.setHeader("User-Agent", getDefaultUserAgent());
      for (Map.Entry<String, String> entry : requestData.headers.entrySet()) {
        // Content-Length is derived from the entity, and a value from the request file would
        // conflict with it.
        if ("Content-Length".equalsIgnoreCase(entry.getKey())) {
          PGLog.logf(LOG_TAG, "Ignoring header: %s: %s", entry.getKey(), entry.getValue());
        } else {
          httpRequest.setHeader(entry.getKey(), entry.getValue());
        }
      }
      // The headers actually sent are captured before execute, so error responses written after a
      // network failure can still report them.
      requestHeaders = convertHeaders(httpRequest.getAllHeaders());
      HttpResponse response;
      byte[] responseData;
      try {
        response = client.execute(httpRequest);
        PGLog.logf(LOG_TAG, "RESPONSE: %s", response.getStatusLine());
      } catch (IOException e) {
        throw new HttpRequestException(ERROR_HTTP_FAILURE,
                                       "Failed when executing request: " + e, e);
      }
      try {
        responseHeaders = convertHeaders(response.getAllHeaders());
        int statusCode = response.getStatusLine().getStatusCode();
        // A response without a body, such as 204 No Content, has no entity.
        if (response.getEntity() == null) {
          response.setEntity(new ByteArrayEntity(new byte[0]));
        }
        InputStream responseBody = response.getEntity().getContent();
        long contentLength = response.getEntity().getContentLength();
        // getContentLength returns a negative value when the length is unknown, for example with
        // chunked responses.
        if (contentLength < 0) {
          // Unknown length: buffer the body, checking its size as it is read
          ByteArrayOutputStream buffer = new ByteArrayOutputStream();
          byte[] chunk = new byte[8192];
          long totalSize = 0;
          int bytesRead;
          while ((bytesRead = responseBody.read(chunk)) != -1) {
            totalSize += bytesRead;
            // The size is checked before each chunk is buffered, so at most 4MB plus one 8192-byte
            // chunk is ever read.
            if (totalSize > MAX_RESPONSE_LENGTH) {
              throw new HttpRequestException(ERROR_RESPONSE_TOO_LARGE,
                                             "Response was too large: " + totalSize);
            }
            buffer.write(chunk, 0, bytesRead);
          }
          responseData = buffer.toByteArray();
        } else if (contentLength > MAX_RESPONSE_LENGTH) {
          throw new HttpRequestException(ERROR_RESPONSE_TOO_LARGE,
                                         "Response was too large: " + contentLength);
        } else {
          // The cast is exact because contentLength is at most 4194304 here.
          responseData = new byte[(int)contentLength];
          // The body is read straight into an array of the declared length.
          IOUtils.read(responseBody, responseData);
        }
        writeSuccessResponse(requestData, statusCode, responseData, requestHeaders, responseHeaders);
        return;
      } catch (IOException e) {
        throw new HttpRequestException(ERROR_HTTP_FAILURE,
                                       "Failed when executing request: " + e, e);
      } finally {
        client.getConnectionManager().shutdown();
      }
    } catch (HttpRequestException e) {
      httpRequestException = e;
    } catch (IllegalArgumentException e) {
      // HttpGet and HttpPost throw it for a url that is not a valid URI
      httpRequestException = new HttpRequestException(ERROR_HTTP_FAILURE, "Invalid url: " + e, e);
    }

    // The first attempt has retryCount 0, so maxRetries 2 allows one original attempt plus two
    // retries before an error response is written.
    if (request.retryCount < request.maxRetries) {
      // Only write an error if the retry file could not be written
      if (!request.writeRetryData()) {
        // When the retry file is written, no response is written and the request file is left in
        // place, so it stays queued until retryTime.
        writeErrorResponse(requestData, httpRequestException, requestHeaders, responseHeaders);
      }
    } else {
      // Wasn't allowed to retry or ran out of retries so unconditionally write an error
      writeErrorResponse(requestData, httpRequestException, requestHeaders, responseHeaders);
    }
  }

  private static String getDefaultUserAgent() {
    try {
      String packageName = getContext().getPackageName();
      long versionCode = 0;
      try {
        versionCode = getContext().getPackageManager().getPackageInfo(
            getContext().getPackageName(), 0).versionCode;
      } catch (Exception e) { /* nop */ }
      String androidId = new Identifiers(getContext()).getAndroidID();
      String androidSerial = new Identifiers(getContext()).getAndroidSerial();
      return String.format("JsonHttpService; %s/%s android_id=%s android_serial=%s; gzip",
                           packageName, versionCode, androidId, androidSerial);
    } catch (RuntimeException e) {
      // Fall back to a minimal user agent
      return "JsonHttpService; gzip";
    }
  }

  private static Map<String, String> convertHeaders(Header[] headers) {
    HashMap<String, String> map = new HashMap<String, String>();
    // If a header name is repeated, the last value overwrites the earlier ones.
    for (Header header : headers) {
      map.put(header.getName(), header.getValue());
    }
    return map;
  }

  private static void writeSuccessResponse(RequestData request, int statusCode, byte[] data,
                                           Map<String, String> requestHeaders,
                                           Map<String, String> responseHeaders) {
    JSONObject extras = getResponseExtras(request, requestHeaders);
    writeResponse(request.pendingRequest.file, request.pendingRequest.requestTime,
                  statusCode, null, data, responseHeaders, extras);
  }

  private static void writeErrorResponse(RequestData request, HttpRequestException error,
                                         Map<String, String> requestHeaders,
                                         Map<String, String> responseHeaders) {
    JSONObject extras = getResponseExtras(request, requestHeaders);
    PGLog.logx(LOG_TAG, "writeErrorResponse", error);
    writeResponse(request.pendingRequest.file, request.pendingRequest.requestTime,
                  error.getErrorCode(), error.getMessage(), null, responseHeaders, extras);
  }

  private static void writeErrorResponse(PendingRequest request, HttpRequestException error) {
    PGLog.logx(LOG_TAG, "writeErrorResponse", error);
    writeResponse(request.file, request.requestTime,
                  error.getErrorCode(), error.getMessage(), null, null, null);
  }

  private static JSONObject getResponseExtras(RequestData requestData,
      Map<String, String> requestHeaders) {
    JSONObject extras = new JSONObject();
    try {
      // Fall back to the headers from the request file if the sent ones are unknown
      Map<String, String> headers = requestHeaders;
      // requestHeaders is still null when preparing the request failed. In that case the headers
      // from the request file are recorded instead.
      if (headers == null) {
        headers = requestData.headers;
      }
      JSONObject request = new JSONObject();
      request.put("headers", (headers == null) ? JSONObject.NULL : new JSONObject(headers));
      request.put("method", requestData.method.toUpperCase());
      request.put("url", requestData.url);
      extras.put("request", request);
    } catch (JSONException e) {
      PGLog.logx(LOG_TAG, "Failed adding request to extras", e);
    }

    try {
      // user_info is copied into the response as is, whatever JSON type it holds.
      Object userInfo = requestData.response.opt("user_info");
      if (userInfo != null) {
        extras.put("user_info", userInfo);
      }
    } catch (JSONException e) {
      PGLog.logx(LOG_TAG, "Failed adding user_info to extras", e);
    }
    return extras;
  }

  private static void writeResponse(File requestFile, long requestTime,
                                    int statusCode, String errorMessage, byte[] responseData,
                                    Map<String, String> headers, JSONObject extras) {
    long finishTime = System.currentTimeMillis();
    // The millisecond prefix orders response files by finish time. The response keeps the
    // request's file name after it.
    String responseFileName = finishTime + "_" + requestFile.getName();
    // finishTime is stored in seconds, matching requestTime.
    ResponseData response = new ResponseData(requestTime, finishTime / 1000, statusCode,
                                             errorMessage, responseData, headers, extras);
    response.toFile(new File(getResponsesDir(), responseFileName));
    // The request is deleted only after its response has been written. If the delete fails, the
    // request stays queued and may be sent again.
    if (!FileUtils.deleteQuietly(requestFile)) {
      PGLog.logf(LOG_TAG, "ERROR - Failed to delete request %s", requestFile.getAbsolutePath());
    }
    FileUtils.deleteQuietly(PendingRequest.getRetryFile(requestFile));
    // Notify any interested parties that there is a file for them to read
    PGDHttpServiceBridge.notifyResponsesAvailable();
  }

  private static void requestTriggerAtTime(long requestTime) {
    AlarmManager alarms = (AlarmManager)getContext().getSystemService(Context.ALARM_SERVICE);
    // The intent matches the one used in trigger() with request code 0, so each call replaces the
    // previously scheduled wake-up.
    PendingIntent intent = PendingIntent.getBroadcast(getContext(), 0,
        new Intent(getContext(), JsonHttpService.class).setAction(ACTION_TRIGGER), 0);
    // RTC uses wall-clock milliseconds and does not wake a sleeping device.
    alarms.set(AlarmManager.RTC, requestTime, intent);
  }

  public static void setDeadmanSwitch(long timeInMs) {
    AlarmManager alarms = (AlarmManager)getContext().getSystemService(Context.ALARM_SERVICE);
    // The extra category makes this intent distinct from the plain trigger intent. The deadman
    // alarm and the scheduled alarm can therefore be set and cancelled independently.
    PendingIntent intent = PendingIntent.getBroadcast(getContext(), 0,
        new Intent(getContext(), JsonHttpService.class)
            .addCategory("trigger.category.DEADMAN_SWITCH")
            .setAction(ACTION_TRIGGER), 0);
    alarms.cancel(intent);
    // Any value of 0 or less only cancels the alarm.
    if (timeInMs > 0) {
      // ELAPSED_REALTIME takes a delay relative to boot time, so changes to the wall clock do not
      // affect it.
      alarms.set(AlarmManager.ELAPSED_REALTIME,
          SystemClock.elapsedRealtime() + timeInMs, intent);
    }
  }

  public static void trigger() {
    getContext().sendBroadcast(new
        Intent(getContext(), JsonHttpService.class).setAction(ACTION_TRIGGER));
    // If the broadcast is not handled, this alarm fires another trigger after 5 seconds.
    // handleTrigger clears it once nothing is ready to run.
    setDeadmanSwitch(5 * 1000);
  }

  private static class HttpRequestException extends Exception {
    private int errorCode;
    public HttpRequestException(int errorCode, String message, Throwable throwable) {
      // The message starts with the error code, so the stored 'error' text always includes it.
      super(errorCode + ": " + message, throwable);
      this.errorCode = errorCode;
    }
    public HttpRequestException(int errorCode, String message) {
      super(errorCode + ": " + message);
      this.errorCode = errorCode;
    }
    public int getErrorCode() { return this.errorCode; }
  };
}
