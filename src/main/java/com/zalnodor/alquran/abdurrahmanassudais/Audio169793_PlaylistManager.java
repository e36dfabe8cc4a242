/*
 * Runs playlist jobs on a background worker. LOAD reads a stored playlist file and checks its age,
 * EXPAND rebuilds the current playlist from four string-array resources, and SAVE writes the
 * current playlist to an app-private file. Each step records a ManagerStatus in the status field
 * and in a private SharedPreferences file, which the static readStatus and is… helpers read so
 * other components can check progress. Results go out as default-category broadcasts, and errors
 * go through broadcastError, which reads the status field, so a status is always written before it
 * is called. The static currentPlaylist hands data between jobs: LOAD and EXPAND set it, while
 * EXPAND and SAVE read it.
 */
package com.zalnodor.alquran.abdurrahmanassudais;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio169793_PlaylistManager extends IntentService {

  /**
   * Last status written by writeStatus. It is volatile because jobs set it on the worker thread
   * while onDestroy reads it on the main thread.
   */
  private volatile ManagerStatus status = ManagerStatus.UNKNOWN;
  /**
   * Set by a CANCEL in onStartCommand on the main thread, and checked by LOAD and EXPAND on the
   * worker thread.
   */
  private volatile boolean cancelled;
  /**
   * The storage and expander of the job in progress are kept in fields so that CANCEL and
   * onDestroy can flag them from another thread.
   */
  private volatile Playlist.PlaylistStorage storage;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Static, so it is shared by every instance and by callers of the static accessors, and it lives
   * as long as the process.
   */
  private static Playlist currentPlaylist;

  public Audio169793_PlaylistManager() {
    super("Audio169793_PlaylistManager");
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Returns a Playlist only when the file loads, is neither cancelled nor FAILED, and is fresh
   * enough. Otherwise it returns null and writes STALE, NOT_FOUND or ERROR_LOADING, or leaves the
   * caller's LOADING unchanged when the storage ends cancelled or FAILED.
   */
  private Playlist loadPlaylist(String filepath, long max_age_millisecs) {
    Playlist loaded = null;
    storage = new Playlist.PlaylistStorage();

    if (storage != null) {
      try {
        // The clock is read before loading, so the age is measured at the time of the request
        // rather than after a slow read.
        long now = System.currentTimeMillis();
        storage.load(this, filepath);
        if (!storage.isCancelled() && storage.state != Playlist.PlaylistStorage.StorageState.FAILED) {
          long age = now - storage.timestamp;
          // A max age of zero or less turns the check off. A timestamp in the future gives a
          // negative age and also counts as stale. Example: with the default 86400000 ms and a
          // file stamped 90000000 ms ago, the age exceeds the limit, STALE is written and null is
          // returned.
          if (max_age_millisecs > 0 && (age < 0 || age > max_age_millisecs)) {
            this.writeStatus(ManagerStatus.STALE);
          } else {
            loaded = new Playlist(storage, this);
            this.writeStatus(ManagerStatus.FRESH);
          }
        }
      } catch (FileNotFoundException e) {
        this.writeStatus(ManagerStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        this.writeStatus(ManagerStatus.ERROR_LOADING);
      }
    }

    return loaded;
  }

  /**
   * Returns UNKNOWN until some job has written a status. It uses the same preferences name and key
   * as writeStatus, so the two must change together.
   */
  static ManagerStatus readStatus(ContextWrapper c) {
    ManagerStatus status = ManagerStatus.UNKNOWN;
    SharedPreferences prefs = c.getSharedPreferences(
      "com.zalnodor.alquran.abdurrahmanassudais.Audio169793.PlaylistManager",
      Context.MODE_PRIVATE
    );
    if (prefs != null && prefs.contains("STATUS")) {
      status = ManagerStatus.valueOf(
        prefs.getString("STATUS", ManagerStatus.UNKNOWN.name())
      );
    }
    return status;
  }

  static void setCurrentPlaylist(Playlist p) {
    currentPlaylist = p;
  }

  /**
   * A null playlist or a null or empty filepath goes straight to ERROR_SAVING. A successful write
   * returns early with SAVED. Any IOException, including one thrown by flush or close, is caught
   * below and falls through to ERROR_SAVING.
   */
  private void savePlaylist(Playlist p, String filepath) {
    if (p != null && filepath != null && !"".equals(filepath)) {
      this.writeStatus(ManagerStatus.SAVING);
      // Replacing the storage field lets a CANCEL or onDestroy see this save.
      storage = new Playlist.PlaylistStorage(p);
      Playlist.PlaylistStorage saving = storage;
      try {
        if (saving != null) {
          saving.state = Playlist.PlaylistStorage.StorageState.RUNNING;
          DataOutputStream stream = null;
          try {
            // With MODE_PRIVATE, openFileOutput replaces any existing file of that name in
            // app-private storage.
            stream = new DataOutputStream(
              new BufferedOutputStream(openFileOutput(filepath, Context.MODE_PRIVATE))
            );
            saving.write(stream);
            saving.state = Playlist.PlaylistStorage.StorageState.DONE;
          } catch (IOException e) {
            // The state is marked FAILED before the exception is rethrown to the outer catch.
            saving.state = Playlist.PlaylistStorage.StorageState.FAILED;
            throw e;
          } finally {
            if (stream != null) {
              try {
                // close sits in a nested finally, so the stream is closed even when flush throws.
                stream.flush();
              } finally {
                stream.close();
              }
            }
          }
          // Reached only when write, flush and close have all succeeded.
          this.writeStatus(ManagerStatus.SAVED);
          Intent intent = new Intent();
          intent.setAction(
            "com.zalnodor.alquran.abdurrahmanassudais.Audio169793.PlaylistManager.broadcast.PLAYLIST_SAVED"
          );
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra(
            "com.zalnodor.alquran.abdurrahmanassudais.PlaylistManager.extra.FILENAME",
            filepath
          );
          sendBroadcast(intent);
        }
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    this.writeStatus(ManagerStatus.ERROR_SAVING);
    this.broadcastError(filepath, null);
  }

  /**
   * Sets the field first so that a following broadcastError sees the new value. It then persists
   * the name with commit, which writes synchronously, so a readStatus right afterwards already
   * sees it.
   */
  private void writeStatus(ManagerStatus s) {
    status = s;
    SharedPreferences prefs = this.getSharedPreferences(
      "com.zalnodor.alquran.abdurrahmanassudais.Audio169793.PlaylistManager",
      Context.MODE_PRIVATE
    );
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("STATUS", s.name());
        editor.commit();
      }
    }
  }

  /**
   * Either identifier may be null and is then left out of the intent. The status extra always
   * comes from the field.
   */
  private void broadcastError(String filepath, String playlist_id) {
    Intent intent = new Intent();
    intent.setAction(
      "com.zalnodor.alquran.abdurrahmanassudais.Audio169793.PlaylistManager.broadcast.ERROR"
    );
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(
      "com.zalnodor.alquran.abdurrahmanassudais.PlaylistManager.extra.STATUS", status.name()
    );
    if (filepath != null) {
      intent.putExtra(
        "com.zalnodor.alquran.abdurrahmanassudais.PlaylistManager.extra.FILENAME", filepath
      );
    }
    if (playlist_id != null) {
      intent.putExtra(
        "com.zalnodor.alquran.abdurrahmanassudais.PlaylistManager.extra.PLAYLIST_ID", playlist_id
      );
    }
    sendBroadcast(intent);
  }

  /**
   * These helpers read the persisted status rather than the field, so any component holding a
   * ContextWrapper can use them. They report only the last status written.
   */
  static boolean isExpanding(ContextWrapper c) {
    ManagerStatus status = readStatus(c);
    return status == ManagerStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper c) {
    ManagerStatus status = readStatus(c);
    return status == ManagerStatus.LOADING ||
        status == ManagerStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper c) {
    ManagerStatus status = readStatus(c);
    return status == ManagerStatus.SAVING ||
        status == ManagerStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    // The storage is not flagged while the status is SAVING, so a save in progress is left alone.
    // Otherwise, IDLE or RUNNING storage is marked CANCELLED.
    if (status != ManagerStatus.SAVING && storage != null &&
        (storage.state == Playlist.PlaylistStorage.StorageState.IDLE ||
         storage.state == Playlist.PlaylistStorage.StorageState.RUNNING))
      storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;

    if (expander != null &&
        (expander.state == Playlist.PlaylistExpander.ExpanderState.IDLE ||
         expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
      expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // IntentService delivers commands here on the main thread before queueing them for
    // onHandleIntent, so CANCEL acts at once instead of waiting behind the job it cancels.
    if (intent != null) {
      String action = intent.getAction();
      if ("com.zalnodor.alquran.abdurrahmanassudais.Audio169793.PlaylistManager.action.CANCEL".equals(action)) {
        cancelled = true;

        if (storage != null)
          storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;

        if (expander != null) expander.cancel();

        // super is still called afterwards, so the CANCEL intent is also queued and later reaches
        // the empty branch in onHandleIntent.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Runs on the IntentService worker thread, one intent at a time, so LOAD, EXPAND and SAVE never
   * overlap.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();

      if ("com.zalnodor.alquran.abdurrahmanassudais.Audio169793.PlaylistManager.action.LOAD".equals(action)) {
        this.writeStatus(ManagerStatus.LOADING);

        final String filename = intent.getStringExtra(
          "com.zalnodor.alquran.abdurrahmanassudais.PlaylistManager.extra.FILENAME"
        );
        // Defaults to 86400000 ms, one day, when the extra is absent.
        final long age = intent.getLongExtra(
          "com.zalnodor.alquran.abdurrahmanassudais.PlaylistManager.extra.MAX_AGE_MILLISECS",
          86400000L
        );
        Playlist p = null;

        if (filename == null || "".equals(filename)) {
          this.writeStatus(ManagerStatus.ERROR_LOADING);
          this.broadcastError(filename, null);
        } else {
          p = this.loadPlaylist(filename, age);
          // Cancellation wins over a result: even a playlist that loaded is dropped, and
          // CANCELLED_LOADING is broadcast instead.
          if (cancelled ||
              (storage != null && storage.isCancelled()) ||
              (expander != null && expander.isCancelled())) {
            this.writeStatus(ManagerStatus.CANCELLED_LOADING);
            this.broadcastError(filename, null);
          } else if (p != null) {
            currentPlaylist = p;
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(
              "com.zalnodor.alquran.abdurrahmanassudais.Audio169793.PlaylistManager.broadcast.PLAYLIST_LOADED"
            );
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(
              "com.zalnodor.alquran.abdurrahmanassudais.PlaylistManager.extra.FILENAME", filename
            );
            this.sendBroadcast(broadcastIntent);
          } else {
            // The status extra carries the reason loadPlaylist left behind, such as STALE or
            // NOT_FOUND.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(
              "com.zalnodor.alquran.abdurrahmanassudais.Audio169793.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
            );
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(
              "com.zalnodor.alquran.abdurrahmanassudais.PlaylistManager.extra.STATUS",
              status.name()
            );
            broadcastIntent.putExtra(
              "com.zalnodor.alquran.abdurrahmanassudais.PlaylistManager.extra.FILENAME", filename
            );
            this.sendBroadcast(broadcastIntent);
          }
        }
      } else if ("com.zalnodor.alquran.abdurrahmanassudais.Audio169793.PlaylistManager.action.EXPAND".equals(action)) {
        Playlist p = null;
        this.writeStatus(ManagerStatus.EXPANDING);

        Playlist curr_playlist = currentPlaylist;
        if (curr_playlist != null) {
          // The id is taken before expanding, so error broadcasts name the playlist that was asked
          // for.
          final String playlist_id = curr_playlist.id;
          // Each resource id defaults to 0 when its extra is absent.
          final int res_id_filenames = intent.getIntExtra(
            "com.zalnodor.alquran.abdurrahmanassudais.PlaylistManager.extra.FILES_RES_ID", 0
          );
          final int res_id_titles = intent.getIntExtra(
            "com.zalnodor.alquran.abdurrahmanassudais.PlaylistManager.extra.TITLES_RES_ID", 0
          );
          final int res_id_descriptions = intent.getIntExtra(
            "com.zalnodor.alquran.abdurrahmanassudais.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0
          );
          final int res_id_track_types = intent.getIntExtra(
            "com.zalnodor.alquran.abdurrahmanassudais.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0
          );
          final String save_to = intent.getStringExtra(
            "com.zalnodor.alquran.abdurrahmanassudais.PlaylistManager.extra.FILENAME"
          );
          // A missing filename extra is null, which passes this empty-string test. With the flag
          // set, savePlaylist then receives null and reports ERROR_SAVING.
          final boolean save_after_expanding = !("".equals(save_to)) &&
            intent.getBooleanExtra(
              "com.zalnodor.alquran.abdurrahmanassudais.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false
            );
          if (cancelled) {
            this.writeStatus(ManagerStatus.CANCELLED_EXPANDING);
            this.broadcastError(null, curr_playlist.id);
          } else {
            final Resources res = getResources();
            if (res != null) {
              expander = new Playlist.PlaylistExpander(
                curr_playlist.id, curr_playlist.title
              );
              if (expander != null) {
                String[] filenames = res.getStringArray(res_id_filenames);
                String[] titles = res.getStringArray(res_id_titles);
                String[] descriptions = res.getStringArray(res_id_descriptions);
                String[] track_types = res.getStringArray(res_id_track_types);

                // Metadata is copied from the current playlist, so the rebuilt playlist keeps it;
                // only the tracks come from resources.
                expander.description = curr_playlist.description;
                expander.author = curr_playlist.author;
                expander.category = curr_playlist.category;
                expander.language = curr_playlist.language;
                p = expander.setTracks(
                  filenames, titles, descriptions, track_types
                ).build();
              }
            }
          }
          // As in LOAD, a cancel takes priority over any playlist the build produced.
          if (expander != null && expander.isCancelled()) {
            this.writeStatus(ManagerStatus.CANCELLED_EXPANDING);
            this.broadcastError(null, playlist_id);
          } else if (p != null) {
            this.writeStatus(ManagerStatus.EXPANDED);
            currentPlaylist = p;
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(
              "com.zalnodor.alquran.abdurrahmanassudais.Audio169793.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
            );
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(
              "com.zalnodor.alquran.abdurrahmanassudais.PlaylistManager.extra.PLAYLIST_ID", p.id
            );
            this.sendBroadcast(broadcastIntent);
            // The save runs in the same worker call, after PLAYLIST_EXPANDED has been sent.
            if (save_after_expanding) this.savePlaylist(p, save_to);
          } else {
            this.writeStatus(ManagerStatus.ERROR_EXPANDING);
            this.broadcastError(null, playlist_id);
          }
        } else {
          this.writeStatus(ManagerStatus.ERROR_EXPANDING);
          this.broadcastError(null, null);
        }
      } else if ("com.zalnodor.alquran.abdurrahmanassudais.Audio169793.PlaylistManager.action.SAVE".equals(action)) {
        // savePlaylist writes SAVING again itself. A null currentPlaylist ends in ERROR_SAVING.
        this.writeStatus(ManagerStatus.SAVING);
        this.savePlaylist(
          currentPlaylist,
          intent.getStringExtra(
            "com.zalnodor.alquran.abdurrahmanassudais.PlaylistManager.extra.FILENAME"
          )
        );
      } else if ("com.zalnodor.alquran.abdurrahmanassudais.Audio169793.PlaylistManager.action.CANCEL".equals(action)) {
        // (handled in onStartCommand())
      }
    }
  }

}
