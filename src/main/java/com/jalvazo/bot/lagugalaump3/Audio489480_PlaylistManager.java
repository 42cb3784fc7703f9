/*
 * An IntentService that handles load, expand, save and cancel requests for playlists on its worker
 * thread, publishing each outcome as a local broadcast and recording a status in shared
 * preferences. onHandleIntent dispatches by action: load opens a file through a PlaylistStorage
 * and checks its age, expand rebuilds the current playlist from string-array resources with a
 * PlaylistBuilder, and save writes the current playlist to a file. The static currentPlaylist
 * links the actions: load and expand replace it, while expand and save read it, so both need an
 * earlier load or setPlaylist. Cancellation arrives through onStartCommand and marks the volatile
 * loader, expander and cancelled fields, which the worker checks after its long steps.
 */
package com.jalvazo.bot.lagugalaump3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlists.
 */
public class Audio489480_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives a single service instance and is read through getPlaylist. It
	 * lives in process memory only.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Replaced by each load or save; volatile so that onStartCommand and onDestroy see the storage
	 * object the worker is currently using.
	 */
	private volatile Playlist.PlaylistStorage loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by a cancel intent and never cleared in this class, so every later load or expand
	 * handled by this instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast
	 * report it as the reason.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	
	public Audio489480_PlaylistManager() {
		super("Audio489480_PlaylistManager");
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept the file whatever its age; without this extra
	 * onHandleIntent would apply a one-day limit.
	 */
	static Intent getLoadIntent(final Context ctx, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio489480_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}
	
  /**
   * Returns the playlist only when the file opens without error and is fresh enough; otherwise
   * returns null, having set NOT_FOUND, STALE or ERROR_LOADING. Example: with a limit of
   * 86,400,000 ms, a file stamped 2 hours ago gives tdelta 7,200,000 and is read, while one
   * stamped 30 hours ago gives 108,000,000 and is STALE.
   */
  private Playlist loadPlaylist(final String filename, final long maxagemillisecs) {
  	Playlist np = null;
  	loader = new Playlist.PlaylistStorage();
  	if (loader != null) {
  		try {
  			// Taken before open, so the time spent opening does not add to the file's age.
  			final long now = System.currentTimeMillis();
  			loader.open(this, filename);
  			if (!loader.isCancelled() && !loader.hasError()) {
  				final long mtime = loader.timestamp,
  						  tdelta = now - mtime;
  				// A negative tdelta, meaning a file time in the future, counts as stale.
  				if (maxagemillisecs <= 0 || (tdelta >= 0 && tdelta <= maxagemillisecs)) {
  					np = loader.readPlaylist(this);
  					setStatus(PlaylistStatus.FRESH);
  					// AudioService is told about the playlist before onHandleIntent sends the
  					// loaded broadcast.
  					AudioService.onPlaylistLoaded(np);
  				} else {
  					setStatus(PlaylistStatus.STALE);
  				}
  			} else {
  				// A cancelled open is reported as CANCELLED_LOADING by onHandleIntent.
  				setStatus(PlaylistStatus.ERROR_LOADING);
  			}
  		} catch (final FileNotFoundException fnf) {
  			setStatus(PlaylistStatus.NOT_FOUND);
  		} catch (final IOException ioe) {
  			ioe.printStackTrace();
  			setStatus(PlaylistStatus.ERROR_LOADING);
  		}
  	}
  	return np;
  }
	
	/**
	 * Reads the persisted status rather than the field, so it works from any context and across
	 * service instances; UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(final ContextWrapper ctx) {
		PlaylistStatus ps = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = ctx.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				final String name = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			  ps = PlaylistStatus.valueOf(name);
			}
		}
		return ps;
	}
	 
	public static String getPrefix() {
		return PREFIX;
	}
	
	/**
	 * Lets other code supply the playlist that a later expand or save works on.
	 */
	static void setPlaylist(final Playlist pl) { currentPlaylist = pl; }
	
	/**
	 * A null playlist or a null or empty filename yields ERROR_SAVING and a BC_ERROR broadcast
	 * without touching storage; a successful write yields SAVED and BC_PLAYLIST_SAVED carrying the
	 * filename.
	 */
	private void savePlaylist(final Playlist toSave, final String filename) {
		if (toSave == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
  		broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// While the status is SAVING, onDestroy leaves this loader alone, so a started write is
		// allowed to finish.
		loader = new Playlist.PlaylistStorage(toSave);
		if (null != loader) {
  		try {
  			loader.write(this, filename);
  			setStatus(PlaylistStatus.SAVED);
  			final Intent intent = new Intent();
  			intent.setAction(BC_PLAYLIST_SAVED);
  			intent.addCategory(Intent.CATEGORY_DEFAULT);
  			intent.putExtra(EXTRA_FILENAME, filename);
  			broadcaster.sendBroadcast(intent);
  		} catch (final IOException ioe) {
  			ioe.printStackTrace();
  			setStatus(PlaylistStatus.ERROR_SAVING);
  			broadcastError(filename, null);
  		}
  	}
	}
	
	/**
	 * commit writes synchronously, so the new status is stored before any broadcast that follows,
	 * and receivers calling getStatus see it.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Carries the current status so receivers can tell the cause apart; filename and playlist id
	 * are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistid) {
		final Intent intent = new Intent();
		intent.setAction(BC_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {intent.putExtra(EXTRA_FILENAME, filename);}
		if (playlistid != null) {intent.putExtra(EXTRA_PLAYLIST_ID, playlistid);}
		broadcaster.sendBroadcast(intent);		
	}
	 
	static Playlist getPlaylist() {return currentPlaylist;}
	
	static boolean isExpanding(final ContextWrapper ctx) {return getStatus(ctx) == PlaylistStatus.EXPANDING;}
	
	/**
	 * Like the other status checks, these read the persisted value and so reflect the last status
	 * any instance committed.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
		final PlaylistStatus ps = getStatus(ctx);
		return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper ctx) {
		final PlaylistStatus ps = getStatus(ctx);
		return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created here, before any intent is handled, because every branch of onHandleIntent sends
		// through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Pending or running loads and expansions are cancelled when the service is destroyed, but
		// a save in progress is not.
		if (status != PlaylistStatus.SAVING && null != loader && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistStorage.TaskState.CANCELLED;
		}
		if (null != expander && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				//playlist loading
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day, 24 * 60 * 60 * 1000 = 86,400,000 ms, when the intent
				// carries no limit.
				final long maxagemillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename != null && !"".equals(filename)) {
					final Playlist pl = this.loadPlaylist(filename, maxagemillisecs);
					// Checked after loading because a cancel can arrive while the file is being
					// opened or read.
					if (cancelled || (loader != null && loader.isCancelled()) || (this.expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					
					if (pl != null) {
						//send "loaded" message
						if (pl != null) {
							final Intent ti = new Intent();
							ti.setAction(BC_PLAYLIST_LOADED);
							ti.addCategory(Intent.CATEGORY_DEFAULT);
							// Only a successful load replaces currentPlaylist; a failed one leaves
							// the previous playlist in place.
							Audio489480_PlaylistManager.currentPlaylist = pl;
							ti.putExtra(EXTRA_FILENAME, filename);
							ti.putExtra(EXTRA_PLAYLIST_ID, pl.id);
							broadcaster.sendBroadcast(ti);
						}
					} else {
						//send "not loaded" message
						final Intent ti = new Intent();
						ti.setAction(BC_PLAYLIST_NOT_LOADED);
						ti.addCategory(Intent.CATEGORY_DEFAULT);
						// The status gives the reason: NOT_FOUND, STALE or ERROR_LOADING.
						ti.putExtra(EXTRA_STATUS, status.name());
						ti.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(ti);					
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				//playlist expanding
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = Audio489480_PlaylistManager.currentPlaylist;
				String plid;
				Playlist newpl = null;
				boolean requestedsave = false, filenameisempty = true;
				if (playlist != null) {
					plid = playlist.id;
					// Resource ids default to 0 when the extras are missing.
					final int filesres = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
					          titlesres = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
					          descsres = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
					          tracktypesres = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing extra gives null, which does not equal "", so it counts as
					// non-empty here; a requested save then reaches savePlaylist, which reports
					// ERROR_SAVING.
					filenameisempty = "".equals(filename);
					if (!filenameisempty) {
						requestedsave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources res = this.getResources();
						if (res != null) {
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if (expander != null) {
								// The arrays are passed to addTracks in the order files, titles,
								// descriptions, track types; the other metadata is copied
								// unchanged from the source playlist.
								final String[] files = res.getStringArray(filesres),
													     titles = res.getStringArray(titlesres),
													     descriptions = res.getStringArray(descsres),
													     ttypes = res.getStringArray(tracktypesres);
								final Playlist.PlaylistBuilder builder = expander;
								builder.description = playlist.description;
								builder.imageName = playlist.imageName;
								builder.category = playlist.category;
								builder.version = playlist.version;
								newpl = builder.addTracks(files, titles, descriptions, ttypes).build();
							}
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// Checked after building because a cancel can arrive while addTracks is running.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, plid);
					return;
				}
				
				if (newpl != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is notified before currentPlaylist is replaced and the expanded
					// broadcast is sent.
					AudioService.onPlaylistExpanded(newpl);
					if (newpl != null) {
						final Intent ti = new Intent();
						ti.setAction(BC_PLAYLIST_EXPANDED);
						ti.addCategory(Intent.CATEGORY_DEFAULT);
						Audio489480_PlaylistManager.currentPlaylist = newpl;
						ti.putExtra(EXTRA_PLAYLIST_ID, newpl.id);
						broadcaster.sendBroadcast(ti);
					}
					// The save reuses the FILENAME extra that enabled requestedsave above.
					if (requestedsave) {
						final String filename = intent.getStringExtra(EXTRA_FILENAME);
						savePlaylist(newpl, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, plid);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds at this moment, whether it came from a load
				// or an expansion.
				setStatus(PlaylistStatus.SAVING);
				//playlist saving
				final Playlist playlist = Audio489480_PlaylistManager.currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				//cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread as soon as the cancel intent arrives, instead of waiting behind
		// queued work; the intent is still passed to super and later reaches onHandleIntent, where
		// it does nothing.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistStorage.TaskState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
  /**
   * Actions, broadcasts and the preferences file use the PlaylistManager name with Audio489480,
   * while extras use EXTRA_PREFIX without it, so senders must build extra keys from EXTRA_PREFIX.
   */
  private static final String PREFIX = "com.jalvazo.bot.lagugalaump3.Audio489480.PlaylistManager.";
  private static final String EXTRA_PREFIX = "com.jalvazo.bot.lagugalaump3.PlaylistManager.";
  private static final String ACTION_LOAD = PREFIX + "action.LOAD",
  			ACTION_EXPAND = PREFIX + "action.EXPAND",
  			ACTION_SAVE = PREFIX + "action.SAVE", ACTION_CANCEL = PREFIX + "action.CANCEL",
  			BC_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED",
  			BC_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
  			EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME",
  			EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS",
  			EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID",
  			EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID",
  			EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID",
  			EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID",
  			EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID",
  			EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING",
  			BC_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED",
  			BC_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED",
  			BC_ERROR = PREFIX + "broadcast.ERROR",
  			EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS",
  			SHARED_PREFERENCES = "com.jalvazo.bot.lagugalaump3.Audio489480.PlaylistManager", 
  			PREF_STATUS = "STATUS"; 
}
