/*
 * Loads, expands and saves one playlist on an IntentService worker thread, reporting each outcome
 * through local broadcasts and through a status committed to private shared preferences. LOAD
 * reads a file through a PlaylistLoader, checks its age, stores the result in the static
 * loadedPlaylist and tells AudioService. EXPAND builds a new playlist from that one plus
 * string-array resources and may save it, and SAVE writes loadedPlaylist to a file, so both need
 * an earlier LOAD or setLoadedPlaylist call. CANCEL is acted on from the main thread in
 * onStartCommand, setting a flag and cancelling the current loader and expander, which the worker
 * checks after each step.
 */
package com.mivorio.dev626263.app689520;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast27082_PlaylistManager extends IntentService {
  /**
   * Volatile because onStartCommand and onDestroy read it on the main thread while onHandleIntent
   * writes it on the worker, and broadcastError copies its name into every error broadcast.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set only by CANCEL and never reset in this class, so every later LOAD or EXPAND handled by the
   * same instance is reported as cancelled.
   */
  private volatile boolean cancelled;
  /**
   * Kept in fields so CANCEL and onDestroy, running on another thread, can cancel the operation in
   * progress.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  private LocalBroadcastManager broadcastManager;
  /**
   * Static so it outlives a service instance; LOAD and a successful EXPAND replace it, while
   * EXPAND and SAVE read it.
   */
  private static Playlist loadedPlaylist;
  public Podcast27082_PlaylistManager() {
      super("Podcast27082_PlaylistManager");
  }

  static Intent createLoadIntent(Context context, String filename) {
      Intent intent = new Intent("com.mivorio.dev626263.app689520.Podcast27082.PlaylistManager.action.LOAD", null,
                                 context, Podcast27082_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev626263.app689520.PlaylistManager.extra.FILENAME", filename);
      // A value of 0 for the MAX_AGE means that the file never gets regarded as too old
      intent.putExtra("com.mivorio.dev626263.app689520.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
      return intent;
  }

  /**
   * Returns the playlist only if the loader neither failed nor was cancelled and the file is young
   * enough; otherwise returns null, leaving STALE, NOT_FOUND, ERROR_LOADING or the caller's
   * LOADING in status for the caller's broadcast.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
      Playlist result = null;
      playlistLoader = new Playlist.PlaylistLoader();
      if (playlistLoader == null) return result;

      try {
          long now = System.currentTimeMillis();
          playlistLoader.load(this, filename);
          if (!playlistLoader.isCancelled() &&
              !playlistLoader.hasFailed()) {
              long elapsed = now - playlistLoader.timestamp;
              // With maxAge 0 or less any age passes; otherwise elapsed must lie in 0..maxAge,
              // e.g. a file 3,600,000 ms old passes the one-day default, while a timestamp later
              // than now gives a negative elapsed and counts as stale.
              if (maxAge <= 0l ||
                  (elapsed >= 0 &&
                   elapsed <= maxAge)) {
                  result = playlistLoader.getPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
                  // AudioService hears of the playlist before onHandleIntent checks the cancelled
                  // flag and expander, so it is told even when the load is then reported as
                  // cancelled.
                  AudioService.onPlaylistLoaded(result);
              } else {
                  setStatus(PlaylistStatus.STALE);
              }
          }
      } catch (FileNotFoundException e) {
          setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_LOADING);
      }
      return result;
  }

  /**
   * Returns UNKNOWN until setStatus has stored something; any component can call it because the
   * value lives in shared preferences, not in the service.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
      SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev626263.app689520.Podcast27082.PlaylistManager", Context.MODE_PRIVATE);
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      if (prefs != null && prefs.contains("STATUS")) {
          // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
          // name.
          result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
      return result;
  }

  public static String getPrefix() {
      return "com.mivorio.dev626263.app689520.Podcast27082.PlaylistManager.";
  }

  static boolean isLoading(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return (status == PlaylistStatus.LOADING ||
              status == PlaylistStatus.EXPANDING);
  }

  /**
   * EXPANDING counts here as well as in isLoading, so during an expansion both return true.
   */
  static boolean isSaving(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return (status == PlaylistStatus.SAVING ||
              status == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return (status == PlaylistStatus.EXPANDING);
  }

  static Playlist getLoadedPlaylist() {
      return loadedPlaylist;
  }

  static void setLoadedPlaylist(Playlist playlist) {
      loadedPlaylist = playlist;
  }

  private void savePlaylist(Playlist playlist, String filename) {
      // A null playlist or a null or empty filename fails at once with ERROR_SAVING and an ERROR
      // broadcast carrying that filename.
      if (null == playlist || null == filename || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
          return;
      }
      setStatus(PlaylistStatus.SAVING);
      playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (playlistLoader == null) return;

      try {
          playlistLoader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastSaved(filename);
      } catch (IOException e) {
          e.printStackTrace();
          status = PlaylistStatus.ERROR_SAVING;
          setStatus(status);
          broadcastError(filename, null);
      }
  }

  /**
   * Callers set status first, so the STATUS extra names the failure; filename and playlist id are
   * added only when non-null.
   */
  private void broadcastError(String filename, String playlistId) {
      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev626263.app689520.Podcast27082.PlaylistManager.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.mivorio.dev626263.app689520.PlaylistManager.extra.STATUS", status.name());
      if (null != filename) {
          intent.putExtra("com.mivorio.dev626263.app689520.PlaylistManager.extra.FILENAME", filename);
      }
      if (null != playlistId) {
          intent.putExtra("com.mivorio.dev626263.app689520.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }
      broadcastManager.sendBroadcast(intent);
  }

  private void broadcastSaved(String filename) {
      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev626263.app689520.Podcast27082.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.mivorio.dev626263.app689520.PlaylistManager.extra.FILENAME", filename);
      broadcastManager.sendBroadcast(intent);
  }

  private void writeStatusPref(String statusPref, PlaylistStatus newStatus) {
      SharedPreferences prefs = getSharedPreferences("com.mivorio.dev626263.app689520.Podcast27082.PlaylistManager", Context.MODE_PRIVATE);
      if (prefs != null) {
          SharedPreferences.Editor editor = prefs.edit();
          if (editor != null) {
              editor.putString(statusPref, newStatus.name());
              // commit writes synchronously, so readStatus elsewhere sees the value as soon as the
              // worker moves on.
              editor.commit();
          }
      }
  }

  private void setStatus(PlaylistStatus newStatus) {
      status = newStatus;
      writeStatusPref("STATUS", newStatus);
  }

  @Override
  public void onCreate() {
      super.onCreate();
      broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
      // A running save is left to finish, while a running or pending load is cancelled; an active
      // expander is cancelled in every case.
      if (status != PlaylistStatus.SAVING) {
          if (playlistLoader != null &&
              (playlistLoader.isRunning() ||
               playlistLoader.isPending())) {
              playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
          }
      }
      if (playlistExpander != null &&
          (playlistExpander.isRunning() ||
           playlistExpander.isPending())) {
          playlistExpander.cancel();
      }
      super.onDestroy();
  }

  /**
   * Runs on the main thread as each intent arrives, so CANCEL takes effect while an earlier intent
   * is still being handled on the worker.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
      if (intent != null) {
          final String action = intent.getAction();
          if ("com.mivorio.dev626263.app689520.Podcast27082.PlaylistManager.action.CANCEL".equals(action)) {
              cancelled = true;
              if (playlistLoader != null) {
                  playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
              }
              if (playlistExpander != null) {
                  playlistExpander.cancel();
              }
              stopSelf();
          }
      }
      // CANCEL is still passed on and queued, which is why onHandleIntent has an empty CANCEL
      // branch.
      return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
      if (intent != null) {
          final String action = intent.getAction();

          if ("com.mivorio.dev626263.app689520.Podcast27082.PlaylistManager.action.LOAD".equals(action)) {
              setStatus(PlaylistStatus.LOADING);
              String filename = intent.getStringExtra("com.mivorio.dev626263.app689520.PlaylistManager.extra.FILENAME");
              // Without the extra the limit is one day, 86,400,000 ms; createLoadIntent always
              // sets 0, which disables the age check.
              long maxAge = intent.getLongExtra("com.mivorio.dev626263.app689520.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);

              if (null == filename || "".equals(filename)) {
                  setStatus(PlaylistStatus.ERROR_LOADING);
                  broadcastError(filename, null);
                  return;
              }

              Playlist playlist = loadPlaylist(filename, maxAge);
              // Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING even
              // if a playlist came back.
              if (cancelled ||
                  (playlistLoader != null &&
                   playlistLoader.isCancelled()) ||
                  (playlistExpander != null &&
                   (playlistExpander.isCancelled()))) {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
              } else if (null == playlist) {
                  Intent bintent = new Intent();
                  bintent.setAction("com.mivorio.dev626263.app689520.Podcast27082.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                  bintent.addCategory(Intent.CATEGORY_DEFAULT);
                  // Carries the status loadPlaylist left, e.g. STALE for an old file or NOT_FOUND
                  // for a missing one.
                  bintent.putExtra("com.mivorio.dev626263.app689520.PlaylistManager.extra.STATUS", status.name());
                  bintent.putExtra("com.mivorio.dev626263.app689520.PlaylistManager.extra.FILENAME", filename);
                  broadcastManager.sendBroadcast(bintent);
              } else if (playlist != null) {
                  Intent bintent = new Intent();
                  bintent.setAction("com.mivorio.dev626263.app689520.Podcast27082.PlaylistManager.broadcast.PLAYLIST_LOADED");
                  bintent.addCategory(Intent.CATEGORY_DEFAULT);
                  // Replaced only on success, so a failed load keeps the previous playlist for
                  // EXPAND and SAVE.
                  loadedPlaylist = playlist;
                  bintent.putExtra("com.mivorio.dev626263.app689520.PlaylistManager.extra.FILENAME", filename);
                  bintent.putExtra("com.mivorio.dev626263.app689520.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                  broadcastManager.sendBroadcast(bintent);
              }
          } else if ("com.mivorio.dev626263.app689520.Podcast27082.PlaylistManager.action.EXPAND".equals(action)) {
              setStatus(PlaylistStatus.EXPANDING);
              Playlist playlist = loadedPlaylist;
              if (playlist == null) {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, null);
                  return;
              }
              String playlistId = playlist.id;
              // Missing ids default to 0, and Resources.getStringArray throws NotFoundException
              // for an id that does not exist.
              int filesResId = intent.getIntExtra("com.mivorio.dev626263.app689520.PlaylistManager.extra.FILES_RES_ID", 0);
              int titlesResId = intent.getIntExtra("com.mivorio.dev626263.app689520.PlaylistManager.extra.TITLES_RES_ID", 0);
              int descriptionsId = intent.getIntExtra("com.mivorio.dev626263.app689520.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
              int track_typesId = intent.getIntExtra("com.mivorio.dev626263.app689520.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
              String filename = intent.getStringExtra("com.mivorio.dev626263.app689520.PlaylistManager.extra.FILENAME");
              // A null filename passes this test; with SAVE_AFTER_EXPANDING true it then fails
              // inside savePlaylist with ERROR_SAVING.
              boolean save = !"".equals(filename) &&
              intent.getBooleanExtra("com.mivorio.dev626263.app689520.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
              Playlist newPlaylist = null;
              if (cancelled) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
                  return;
              } else if (playlist != null) {
                  Resources res = getResources();
                  if (res != null) {
                      playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                      if (playlistExpander != null) {
                          String[] files = res.getStringArray(filesResId);
                          String[] titles = res.getStringArray(titlesResId);
                          String[] descriptions = res.getStringArray(descriptionsId);
                          String[] track_types = res.getStringArray(track_typesId);
                          // Besides id and title, the new expander takes the loaded playlist's
                          // timestamp, status, source file and source date before the tracks are
                          // added.
                          playlistExpander.timestamp = playlist.timestamp;
                          playlistExpander.status = playlist.status;
                          playlistExpander.sourceFile = playlist.sourceFile;
                          playlistExpander.sourceDate = playlist.sourceDate;
                          newPlaylist = playlistExpander
                                         .addTracks(files, titles, descriptions, track_types)
                                         .build();
                      }
                  }
              }
              if (playlistExpander != null && playlistExpander.isCancelled()) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
              } else if (newPlaylist == null) {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlistId);
              } else {
                  // Status becomes EXPANDED, AudioService is told, the static playlist is replaced
                  // and the broadcast sent before any save, after which status moves on to SAVING
                  // and then SAVED or ERROR_SAVING.
                  setStatus(PlaylistStatus.EXPANDED);
                  AudioService.onPlaylistExpanded(newPlaylist);
                  if (newPlaylist != null) {
                      Intent bintent = new Intent();
                      bintent.setAction("com.mivorio.dev626263.app689520.Podcast27082.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                      bintent.addCategory(Intent.CATEGORY_DEFAULT);
                      loadedPlaylist = newPlaylist;
                      bintent.putExtra("com.mivorio.dev626263.app689520.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                      broadcastManager.sendBroadcast(bintent);
                  }
                  if (save) {
                      savePlaylist(newPlaylist, filename);
                  }
              }
          } else if ("com.mivorio.dev626263.app689520.Podcast27082.PlaylistManager.action.SAVE".equals(action)) {
              setStatus(PlaylistStatus.SAVING);
              String filename = intent.getStringExtra("com.mivorio.dev626263.app689520.PlaylistManager.extra.FILENAME");
              // Writes whatever the last LOAD or EXPAND left in the static field.
              savePlaylist(loadedPlaylist, filename);
          } else if ("com.mivorio.dev626263.app689520.Podcast27082.PlaylistManager.action.CANCEL".equals(action)) {
              // Cancelling is handled in onStartCommand
          }
      }
  }
}
