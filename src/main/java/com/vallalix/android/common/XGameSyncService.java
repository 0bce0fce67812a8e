/*
 * Keeps two per-device data files, under keychain and pasteboard folders, in step between the
 * app's internal files directory and shared external storage. Its own trigger action, or a media
 * mounted or scanner finished broadcast, starts a sync of every mapping or of the external paths
 * named in the files extra. For each mapping both copies are read as a small versioned record
 * holding a timestamp and a signature; the later timestamp overwrites the other side, and a copy
 * that exists on one side only is copied to the other. When internal data is written out to
 * external storage, the service broadcasts a trigger naming that external path so receivers of
 * that action can sync it in turn.
 */
package com.vallalix.android.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.vallalix.android.pgcommon.ContextHolder;
import com.vallalix.android.pgcommon.Identifiers;
import com.vallalix.android.pgcommon.PGLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class XGameSyncService extends BroadcastReceiver {
  public static final String ACTION_TRIGGER = "com.vallalix.android.TriggerSyncService";
  public static final String EXTRA_FILES = "files";

  private static void log(String fmt, Object... args) {
    PGLog.logf("XGameSyncService", fmt, args);
  }

  /**
   * Trigger the sync service: synchronize files between internal and external storage.
   */
  public static void triggerSelf() {
    // Relies on ContextHolder already holding a context, for instance one stored by onReceive.
    Context context = getContext();
    Intent intent = new Intent(ACTION_TRIGGER);
    // Setting the class makes the broadcast reach only this receiver, and without a files extra it
    // syncs every mapping.
    intent.setClass(context, XGameSyncService.class);
    context.sendBroadcast(intent);
  }

  static class SyncMapping {
    public final String internalPath;
    public final String externalPath;
    public final String parseType;

    SyncMapping(String internalPath, String externalPath, String parseType) {
      this.internalPath = internalPath;
      this.externalPath = externalPath;
      this.parseType = parseType;
    }
  }

  /**
   * Ordering uses only the timestamp, so two records with equal timestamps compare as equal even
   * when their paths or signatures differ.
   */
  static class FileData implements Serializable, Comparable<FileData> {
    public final String path;
    public final long timestamp;
    public final String signature;

    File getFile() {
      return new File(path);
    }

    FileData(String path, long timestamp, String signature) {
      this.path = path;
      this.timestamp = timestamp;
      this.signature = signature;
    }

    @Override
    public int compareTo(FileData other) {
      if (timestamp == other.timestamp) {
        return 0;
      } else {
        // Returns only -1, 0 or 1 from the long comparison rather than a difference.
        return (timestamp > other.timestamp) ? 1 : -1;
      }
    }
  }

  /**
   * Built on the first getSyncMappings call and reused afterwards, so later changes to the device
   * IDs do not change the paths.
   */
  private static List<SyncMapping> syncMappings;

  public static List<SyncMapping> getSyncMappings() {
    if (syncMappings == null) {
      syncMappings = new ArrayList<SyncMapping>();
      String filename = String.format("%s@%s.bin", getAndroidId(), getAndroidSerial());
      // Both mappings use parseType "default", the only type loadFileData reads.
      syncMappings.add(new SyncMapping(new File(getContext().getFilesDir(), "keychain/" + filename).getAbsolutePath(),
          new File(Environment.getExternalStorageDirectory(), "vallalix/keychain/" + filename).getAbsolutePath(),
          "default"));
      syncMappings.add(new SyncMapping(new File(getContext().getFilesDir(), "pasteboard/" + filename).getAbsolutePath(),
          new File(Environment.getExternalStorageDirectory(), "vallalix/pasteboard/" + filename).getAbsolutePath(),
          "default"));
    }

    return syncMappings;
  }

  public static SyncMapping getSyncMapping(String externalPath) {
    for (SyncMapping mapping : getSyncMappings()) {
      // Matches the exact absolute path string, so a relative or differently spelled path to the
      // same file finds no mapping.
      if (mapping.externalPath.equals(externalPath)) {
        return mapping;
      }
    }

    return null;
  }

  public static Context getContext() {
    return ContextHolder.getContext();
  }

  public static String getAndroidId() {
    String androidID = new Identifiers(getContext()).getAndroidID();
    return (androidID == null) ? "noid" : androidID;
  }

  public static String getAndroidSerial() {
    String androidSerial = new Identifiers(getContext()).getAndroidSerial();
    return (androidSerial == null) ? "noserial" : androidSerial;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // Stores the receiver's context for the static helpers, which read it through getContext.
    ContextHolder.setContext(context);
    if (ACTION_TRIGGER.equals(intent.getAction())) {
      log("onReceive: %s", context.getPackageName());
      // A trigger without the files extra yields null and so syncs every mapping.
      handleTrigger(intent.getStringArrayExtra(EXTRA_FILES));
    } else if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())
        || Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(intent.getAction())) {
      log("onReceive: %s", context.getPackageName());
      handleTrigger(null);
    }
  }

  private void handleTrigger(String[] files) {
    if (files == null) {
      // sync all
      log("TRIGGER sync all");
      for (SyncMapping mapping : getSyncMappings()) {
        syncFile(mapping);
      }
    } else {
      // sync selective
      log("TRIGGER sync selective");
      for (String file : files) {
        SyncMapping mapping = getSyncMapping(file);
        if (mapping == null) {
          log("No mapping exists for file %s", file);
        } else {
          syncFile(mapping);
        }
      }
    }
  }

  private void syncFile(SyncMapping mapping) {
    log("Syncing file: internal=%s external=%s", mapping.internalPath, mapping.externalPath);

    File internal = new File(mapping.internalPath);
    File external = new File(mapping.externalPath);

    FileData internalData = loadFileData(internal, mapping.parseType);
    FileData externalData = loadFileData(external, mapping.parseType);

    if ((internalData != null) && (externalData != null)) {
      int comparison = internalData.compareTo(externalData);
      // A later internal timestamp wins; for internal 200 and external 150 the external file is
      // overwritten, and the trigger is broadcast only if that copy succeeded.
      if (comparison > 0) {
        log(" - copying internal (%d) to overwrite older external (%d)", internalData.timestamp, externalData.timestamp);
        if (copyFile(internalData.getFile(), externalData.getFile())) {
          broadcastTrigger(externalData.getFile());
        }
      } else if (comparison < 0) {
        log(" - copying external (%d) to overwrite older internal (%d)", externalData.timestamp, internalData.timestamp);
        // No broadcast in this direction, since only the internal copy changed.
        copyFile(externalData.getFile(), internalData.getFile());
      } else {
        // Equal timestamps leave both files untouched even if their signatures differ.
        log(" - internal and external dates match (%d)", internalData.timestamp);
      }
    } else if (internalData != null) {
      log(" - external does not exist; copying internal (%d) to external", internalData.timestamp);
      // Uses the mapping's external path because there is no FileData for it; copyFile creates the
      // missing parent directories first.
      if (copyFile(internalData.getFile(), external)) {
        broadcastTrigger(external);
      }
    } else if (externalData != null) {
      // restore all
      log(" - internal does not exist; copying external (%d) to internal", externalData.timestamp);
      copyFile(externalData.getFile(), internal);
    } else {
      log(" - neither internal nor external files exist");
    }

    log("DONE");
  }

  private void broadcastTrigger(File external) {
    Context context = getContext();
    context.sendBroadcast(new Intent(XGameSyncService.ACTION_TRIGGER).putExtra(XGameSyncService.EXTRA_FILES,
        new String[] { external.getAbsolutePath() }));
  }

  private static FileData loadFileData(File file, String parseType) {
    // Any other parse type is treated the same as a missing file.
    if (!"default".equals(parseType)) {
      log("unrecognized parseType: %s", parseType);
      // cannot parse the unknown
      return null;
    }

    // False for a missing path and for a directory alike.
    if (!file.isFile()) {
      // file does not exist
      return null;
    }

    InputStream in = null;
    try {
      in = new FileInputStream(file);

      // Record layout: one version byte that must be 1, then two length-prefixed UTF-8 strings
      // holding a decimal timestamp and a signature; an empty file reads -1 here and is rejected.
      int version = in.read();

      if (1 != version) {
        log("File version was not 1");
        return null;
      }

      String timestamp_str = readString(in);
      String signature = readString(in);

      // A non-numeric or null timestamp makes parseLong throw NumberFormatException, which the
      // catch below turns into a null result.
      return new FileData(file.getAbsolutePath(), Long.parseLong(timestamp_str),signature);

    } catch (Exception e) {
      log("Failed to load file data for " + file + " reason: " + e);
      // tough luck
      return null;
    } finally {
      IOUtils.closeQuietly(in);
    }
  }

  private static String readString(InputStream in) throws IOException {
    // The length is one byte, so each string holds at most 255 bytes; at end of stream this reads
    // -1 and the array allocation throws, which loadFileData's catch turns into a null result.
    int len = in.read();
    byte[] buf = new byte[len];
    int offset = 0;
    // Loops because read may return fewer bytes than requested.
    while (offset < len) {
      int read = in.read(buf, offset, len - offset);
      if (read == -1) {
        log("Unexpectedly reached end of stream");
        // A short timestamp string makes parseLong fail, while a short signature still yields a
        // record with a null signature.
        return null;
      }
      offset += read;
    }
    return new String(buf,"UTF-8");
  }

  private static boolean copyFile(File src, File dst) {
    try {
      // Creates missing parent directories; the mkdirs result is not checked, so a failure there
      // surfaces as an IOException from copyFile and a false return.
      dst.getParentFile().mkdirs();
      FileUtils.copyFile(src, dst);
      return true;
    } catch (IOException e) {
      log("File copy failed: " + e);
      return false;
    }
  }
}
