/*
 * Shows one playlist of audio tracks in a RecyclerView above a bar of music controls, plays them
 * through a bound AudioService, and tracks downloaded copies through a bound AudioCacheService.
 * The playlist is either built at once from the Audio547382 resource arrays or, when those arrays
 * make it expandable, loaded, expanded and saved by Audio547382_PlaylistManager, which answers
 * with local broadcasts handled in PlaylistManagerReceiver. onStart binds the services when needed
 * and registers three local receivers; the player connection and AudioServiceReceiver then keep
 * the seek bar, times, title and play/pause buttons in step with the service, and onStop undoes
 * all of it. Playback, cache, track info and ringtone actions come from the control buttons, the
 * options menu and each row's context menu, with ringtone setting gated by the write-settings and
 * storage permissions. Shuffle and repeat modes are kept in a named preferences file and copied
 * onto both the activity's and the service's playlist.
 */
package com.jalvazo.bot.lagugalaump3;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Listens to its own control buttons through View.OnClickListener and to playlist rows through the
 * two PlaylistAdapter listeners; refreshPlaylistView passes this activity to the adapter for all
 * of them.
 */
public class Audio547382 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemMenuListener
{
	//-----------------------------------------------------------------------------------------------------------

	//
	//	Declaration
	//

	// Constants
	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_ALARM_SOUND = 3;
	/**
	 * REQUEST_WRITE_SETTINGS identifies the system settings screen in onActivityResult; the three
	 * sound codes above serve both as pendingRequestCode values and as runtime permission request
	 * codes, so onRequestPermissionsResult can tell which sound type was wanted.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog; preparing
	 * DIALOG_GETTING_TRACK_INFO is what starts an info request.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Context menu group ids; the item id of every entry holds the track index. onCreateItemMenu
	 * adds entries only for the track info, ringtone, notification, alarm and share groups, while
	 * onContextItemSelected also has cases for the play, cache, pause, stop, rewind and remove
	 * groups.
	 */
	private static final int CONTEXT_MENU_RINGTONE_GROUP_ID = 1;
	private static final int CONTEXT_MENU_NOTIFICATION_SOUND_GROUP_ID = 2;
	private static final int CONTEXT_MENU_ALARM_SOUND_GROUP_ID = 3;
	private static final int CONTEXT_MENU_SHARE_GROUP_ID = 4;
	private static final int CONTEXT_MENU_TRACK_INFO_GROUP_ID = 6;
	private static final int CONTEXT_MENU_CACHE_PLAYING_GROUP_ID = 11;
	private static final int CONTEXT_MENU_CACHE_PAUSED_GROUP_ID = 12;
	private static final int CONTEXT_MENU_CANCEL_CACHE_GROUP_ID = 13;
	private static final int CONTEXT_MENU_PLAY_GROUP_ID = 14;
	private static final int CONTEXT_MENU_PLAY_TRACK_GROUP_ID = 15;
	private static final int CONTEXT_MENU_PAUSE_GROUP_ID = 16;
	private static final int CONTEXT_MENU_STOP_GROUP_ID = 17;
	private static final int CONTEXT_MENU_REWIND_GROUP_ID = 18;
	private static final int CONTEXT_MENU_REMOVE_CACHED_GROUP_ID = 19;

	/**
	 * Storage name handed to Audio547382_PlaylistManager for loading, saving and expanding, and to
	 * the load intent attached to an autoplay download.
	 */
	private static final String PLAYLIST_FILENAME = "Audio547382_playlist.json";
	/**
	 * These keys live in the named preferences file returned by getPrefs, not in the
	 * per-activity preferences that hold the scroll index.
	 */
	private static final String PREFERENCE_PLAYLIST_REPEAT = "REPEAT_MODE";
	private static final String PREFERENCE_PLAYLIST_ORDER = "PLAYLIST_MODE";

	// Fields
	private static AndromoActivity.ReachabilityChecker reachabilityChecker = new AndromoActivity.ReachabilityChecker();
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	private boolean restartPlaylist;							// restart the playlist from the beginning once the service is bound
	/**
	 * Set when the track resource arrays make the playlist expandable; it decides whether
	 * onRestart reloads or re-expands and whether onStop saves the playlist, and it survives
	 * restarts through the saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * When false, onCreateOptionsMenu removes the refresh item and refreshItem stays null, so
	 * showRefreshProgress can only record progressPending.
	 */
	private boolean refreshNeeded;
	private boolean progressPending;							// show refresh progress once the action item is ready
	private int autoPlayTrack = - 1;							// track to autoplay on startup
	private int toolbarColor;									// background color of the music controls
	/**
	 * Resource id of the app name used in share text; -1 until onCreate looks it up through
	 * AppName.
	 */
	int defaultNameRes = - 1;
	/**
	 * The XOR clears one bit of the alpha byte, giving 0xDFFFFFFF; applyToolbarTheme overwrites
	 * both colors, keeping this activeColor only when no toolbar theme style and no swatch color
	 * is available.
	 */
	private int activeColor = 0xFFFFFFFF ^ 0x20000000;	// color for the player controls and active indicators
	private int inactiveColor = 0xFFFFFFFF ^ 0x20000000;	// color for inactive shuffle/repeat indicators
	/**
	 * serviceBinding is raised when bindService is requested and serviceBound when the connection
	 * reports in; onStart checks both so no second bind is requested while one is pending, and
	 * onStop clears both after unbinding.
	 */
	private boolean serviceBound = false, serviceBinding = false;
	/**
	 * The activity's playlist; after onServiceConnected or a playlist broadcast it may be the very
	 * object the service plays, so changes to its index or order then reach the service as well.
	 */
	private Playlist playlist;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private ServiceHandle.Listener cacheSink;
	/**
	 * Started each time the cache service connects and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Raised in onRetainCustomNonConfigurationInstance and lowered again in onPause.
	 */
	private boolean configChanging;								// true when handling onRetainCustomNonConfigurationInstance()
	private TextView titleView, currentTimeView, totalTimeView;
	private ImageButton playButton, pauseButton;
	private SeekBar seekBar;
	private MenuItem refreshItem;								// reference to the menu item for the Actionbar Refresh Item
	/**
	 * One Toast reused by showToast, so a new shuffle or repeat message replaces the text of the
	 * one already on screen.
	 */
	private Toast toast = null;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Sound request (REQUEST_RINGTONE, REQUEST_NOTIFICATION_SOUND or REQUEST_ALARM_SOUND) and
	 * track index held while the write-settings or storage permission is being asked for; -1 in
	 * either means nothing is pending.
	 */
	private int pendingRequestCode = - 1;
	private int pendingTrackId = - 1;
	private boolean blinkVisible = false;
	/**
	 * Created with the looper of the thread that builds the activity, the main thread, so the
	 * track info runnables posted to it run on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int rotation = - 1;
	private boolean ringtoneEnabled = true, notificationEnabled = true, alarmEnabled = true, shareEnabled = true,
			shareAsAction = true;
	/**
	 * Replaced in every onStart by the value read from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;			// type of player to use
	/**
	 * Text of the track info dialog; onPrepareDialog shows each non-empty value in its own section
	 * and onSaveInstanceState carries all of them across restarts.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Compared with a live stream's uri in isDifferentFromLastHtml to decide whether stream info
	 * is fetched again; written by StreamCallback.onProgress and saved under the LastBad7Html key.
	 * volatile makes a write from any thread visible to the next read.
	 */
	volatile String lastHtml;
	AudioItem pendingTrackItem;									// item that we are currently getting the track info for
	/**
	 * The running info task; cancelled with interruption when the progress dialog is cancelled or
	 * the activity is destroyed, and cleared once a result is shown.
	 */
	InfoLoadTask pendingTask;
	/**
	 * True while the track info dialog should show data; onPrepareDialog fills the dialog only
	 * when it is set, and the dialog's OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * Content view of the track info dialog, kept so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll position.
	 */
	private View trackInfoView;
	int trackInfoScrollY;

	/**
	 * Last text given to setTrackTitleText, even when the title view was not found; several checks
	 * compare it with the no_track string to tell a real title from the placeholder.
	 */
	private String statusText;

	private ServiceConnection playerConnection;
	private ServiceConnection cacheConnection;
	{
		// Instance initializer creating both service connections, so they exist before onStart
		// first binds.
		playerConnection = new ServiceConnection()
		{
			@Override
			public final void onServiceConnected(ComponentName name, IBinder service)
			{
				// The binder is this process's LocalBinder and the service comes from its
				// serviceRef; the null checks below allow for that reference yielding null.
				audioService = (AudioService)((LocalBinder)service).serviceRef.get();
				serviceBound = true;

				// Redrawn before the playlists are reconciled; it shows the empty no_track state
				// unless the service already plays this playlist.
				refreshPlayerUi();

				if ((audioService != null) && isPlayingThisPlaylist())
				{
					if (audioService.getState() == AudioService.PlaybackState.Paused)
						startBlinking();
				}

				// check if service and activity playlists match; if the service has no
				// playlist yet, assign the activity's playlist to it
				if ((Audio547382.this.playlist != null) && (audioService != null))
				{
					// A null or empty service playlist is treated as unset and receives the
					// activity's playlist; a non-empty one that isSameAs matches replaces the
					// activity's copy so both sides share one object, and an unrelated one is left
					// playing.
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() != 0)
					{
						if (Audio547382.this.playlist.isSameAs(servicePlaylist))
						{
							// set activity playlist to the same one
							Audio547382.this.playlist = servicePlaylist;

							// Each place that hands a playlist to the service also sets playerType
							// to 0; here resume playback is switched off as well.
							audioService.playerType = 0;
							audioService.setResumePlayback(false);

							PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
							if (adapter != null)
								adapter.setPlaylist(servicePlaylist);
						}

					}
					else
					{
						// playlist is still empty, so attach a playlist to it
						audioService.setPlaylist(Audio547382.this.playlist);
						audioService.playerType = 0;
						audioService.setResumePlayback(false);
					}

					// A requested autoplay track takes precedence over a restart and clears both
					// requests; both run only when the activity already had a playlist when the
					// service connected.
					if (autoPlayTrack >= 0)
					{
						playTrackAt(autoPlayTrack);
						autoPlayTrack = -1;
						restartPlaylist = false;
					}
					else if (restartPlaylist)
					{
						// restart playlist from beginning
						playTrackAt(0);
						restartPlaylist = false;
					}
				}

				// The icons are redrawn from the stored preferences whether or not a playlist was
				// reconciled.
				updateShuffleIcon(getShuffleMode());
				updateRepeatIcon(getRepeatMode());
			}

			@Override
			public final void onServiceDisconnected(ComponentName name)
			{
				serviceBound = false;
			}

		};

		cacheConnection = new ServiceConnection()
		{
			@Override
			public final void onServiceConnected(ComponentName name, IBinder service)
			{
				cacheService = (AudioCacheService)((LocalBinder)service).serviceRef.get();
				cacheBound = true;

				// Runs on every connection: the cache file names are set first, then a new sync
				// task reconciles this playlist's cache entries with the files and the player.
				cacheService.switchFile("audio_cache.dat");
				cacheService.requestLoad("Audio547382_cache.dat");

				// reconcile the playlist's cache entries with the files and the player
				cacheSyncTask = new CacheSyncTask();
				cacheSyncTask.execute();
			}

			@Override
			public final void onServiceDisconnected(ComponentName name)
			{
				// cacheService keeps its reference after a disconnect, but cacheBound false lets
				// the next onStart bind again.
				cacheBound = false;
				cacheSink = null;
			}
		};
	}

	// text view blinker
	private Blinker blinker = new Blinker(
			new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				// Each run shows the view when blinkVisible is set and then flips the flag, so
				// successive runs alternate between visible and invisible.
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = ! blinkVisible;
			}
		}
	}
	);

	// Runnable to update the SeekBar while music is playing.
	private Runnable seekUpdater = new Runnable()
	{
		// Reads the service position once a second and stops rescheduling itself once the service
		// is no longer playing; refreshPlayerUi posts it again when it finds playback running.
		public final void run()
		{
			if (audioService == null)
				return;

			if (seekBar != null)
			{
				int currentPosition = audioService.getCurrentPosition();
				// -1 means the service has no position; the time text then falls back to 0:00.
				if (currentPosition != - 1)
				{
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormat.format(currentPosition));
				}
				else
				{
					seekBar.setProgress(currentPosition);
					setCurrentTimeText("0:00");
				}

				// if currently playing, re-queue this handler
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};


	/**
	 * Receives player broadcasts registered in onStart and applies them to the control bar and the
	 * list rows, but only while the service is playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// if the broadcast is not for us, ignore it
			if (! isPlayingThisPlaylist())
				return;

			if ("com.jalvazo.bot.lagugalaump3.broadcast.STATE_CHANGED".equals(action))
			{
				String sState = intent.getStringExtra("com.jalvazo.bot.lagugalaump3.extra.STATE");
				intent.getIntExtra("com.jalvazo.bot.lagugalaump3.extra.PLAYER_TYPE", 0);
				// Enum valueOf throws for an unknown state name and for a null extra, so a
				// STATE_CHANGED broadcast needs a valid STATE extra.
				switch (AudioService.PlaybackState.valueOf(sState))
				{
					// Preparing shows the pause button early, stops any paused blinking and
					// rewinds the bar and the time text to 0:00 for the new track.
					case Preparing:
						if (audioService != null)
							setTrackTitleText(audioService.getNowPlayingText());
						updatePlayPauseVisibility(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;

					// onStop nulls seekBar, so it is looked up again before being reset.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar)(findViewById(R.id.seekbar));
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseVisibility(false);
						stopBlinking();

						// A stop clears a real track title but keeps the no_track placeholder on
						// screen.
						if ((statusText != null) && ! statusText.equals(getString(R.string.no_track)))
							setTrackTitleText("");
						break;

					// Playing redraws the whole bar through refreshPlayerUi, which also restarts
					// the once-a-second seek updates.
					case Playing:
						refreshPlayerUi();
						updatePlayPauseVisibility(true);
						stopBlinking();
						break;

					case Paused:
						updatePlayPauseVisibility(false);
						startBlinking();
						break;

					default:
						break;
				}

				// Rows are refreshed after every state change so their play state indicators
				// follow the service.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();

			}
			// set current position
			else if ("com.jalvazo.bot.lagugalaump3.broadcast.POSITION_CHANGED".equals(action))
			{
				// SEEK_POSITION moves the bar and, formatted by TimeFormat, sets the time text; a
				// missing extra reads as 0.
				if (seekBar != null)
				{
					int currentPosition = intent.getIntExtra("com.jalvazo.bot.lagugalaump3.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormat.format(currentPosition));
				}
			}
			// set track title
			else if ("com.jalvazo.bot.lagugalaump3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.jalvazo.bot.lagugalaump3.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows the no_track placeholder; a non-empty text is
				// blanked while the service is stopped and a real title is showing, matching the
				// Stopped case above.
				if ((text == null) || (text.length() == 0))
					text = getString(R.string.no_track);
				else if ((audioService != null) &&
						(audioService.getState() == AudioService.PlaybackState.Stopped) &&
						(statusText != null) && ! statusText.equals(getString(R.string.no_track)))
				{
					text = "";
				}
				setTrackTitleText(text);
			}
			else if ("com.jalvazo.bot.lagugalaump3.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.jalvazo.bot.lagugalaump3.broadcast.ERROR".equals(action))
			{
				// An error message replaces the title text and is remembered in statusText like
				// any title.
				String msg = intent.getStringExtra("com.jalvazo.bot.lagugalaump3.extra.ERROR_MESSAGE");
				if (msg != null)
					setTrackTitleText(msg);
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.jalvazo.bot.lagugalaump3.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.jalvazo.bot.lagugalaump3.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Applies results of the playlist manager: a loaded or expanded playlist replaces the
	 * activity's and keeps the current shuffle and repeat modes, a failed load starts an
	 * expansion, and an expansion error ends the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.jalvazo.bot.lagugalaump3.Audio547382.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// This has to be evaluated before the playlist field is replaced below.
				// isSameAs compares against the old activity playlist, so the service is
				// switched only if it had no playlist or was already playing this one.
				boolean updateService = (audioService != null) &&
						((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

				// grab properties from the old playlist (activity playlist)
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Both getters prefer the stored preference, so the modes carried over come from
				// preferences whenever getPrefs returns a file and fall back to the old playlist
				// only otherwise.
				Playlist.PlaylistOrder playlistShuffle = getShuffleMode();

				// get loaded playlist and transfer old activity playlist properties to it
				Playlist newPlaylist = Audio547382_PlaylistManager.getCurrentPlaylist();
				// A null manager playlist leaves the activity, the list and the service untouched.
				if (newPlaylist != null)
				{
					playlist = newPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.order = playlistShuffle;

					// mergeWithService moves the service's current track into the new playlist and
					// normally hands it to the service already; the updateService branch below
					// repeats setPlaylist for the cases decided before the field was replaced.
					mergeWithService(playlist);

					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Writes the loaded playlist back through the manager, which also makes it the
					// manager's current playlist.
					savePlaylist();

					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}

					refreshPlayerUi();

					if ((audioService != null) && isPlayingThisPlaylist())
					{
						if (audioService.getState() == AudioService.PlaybackState.Paused)
							startBlinking();
					}
				}
			}
			else if ("com.jalvazo.bot.lagugalaump3.Audio547382.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A load that produced no playlist falls back to expanding from the resource
				// arrays, which also shows the refresh spinner.
				expandPlaylist();
			}
			else if ("com.jalvazo.bot.lagugalaump3.Audio547382.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same hand-over as for a loaded playlist, except that nothing is saved here;
				// expandPlaylist asks the manager to save after expanding.
				boolean updateService = (audioService != null) &&
						((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

				// grab properties from the old playlist (activity playlist)
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistOrder playlistShuffle = getShuffleMode();

				// get expanded playlist and transfer old activity playlist properties to it
				Playlist newPlaylist = Audio547382_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.order = playlistShuffle;

					mergeWithService(playlist);

					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}

				// The spinner is hidden even when the manager had no playlist to give.
				hideRefreshProgress();
			}
			else if ("com.jalvazo.bot.lagugalaump3.Audio547382.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.jalvazo.bot.lagugalaump3.Audio547382.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String sStatus = intent.getStringExtra("com.jalvazo.bot.lagugalaump3.PlaylistManager.extra.STATUS");

				if (sStatus != null)
				{
					// valueOf throws for a status name outside PlaylistStatus.
					PlaylistStatus status = PlaylistStatus.valueOf(sStatus);
					switch (status)
					{
						// Only ERROR_EXPANDING leads to action, ending the refresh spinner; load
						// and save errors and any other status leave the screen as it is.
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							hideRefreshProgress();
							return;

						case ERROR_SAVING:
							break;

						default:
							return;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Reconciles the cache service's entries for this playlist with the files on storage and with
	 * the player's state in the background, returning whether anything was written so
	 * onPostExecute can redraw the rows.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Object doInBackground(final Object[] params)
		{
			boolean changed = false;

			if ((playlist != null) && (cacheService != null))
			{
				// check if we can use streaming cache or download data
				boolean streamingAllowed = NetworkState.isStorageAvailable();
				boolean downloadingAllowed = NetworkState.isConnected();

				// With a player service the loop also corrects play states; without one only the
				// availability of downloaded files is checked.
				if (audioService != null)
				{
					// check service state and get now playing track
					boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
					// For another playlist a placeholder item stands in, and every current-track
					// check below is also gated by isPlayingThisPlaylist.
					AudioItem nowPlayingItem = isPlayingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

					// for each item in the playlist, turn off any PLAYING/STREAMING items that are not
					// loaded into the media player and update the downloaded items
					int trackCount = playlist.size();
					// Checking isCancelled on each pass lets the cancel in onStop end the loop
					// between tracks.
					for (int i = 0; (i < trackCount) && ! isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item == null)
							continue;

						// Cache entries are keyed by the item's uri, the same key the context menu
						// actions pass to the cache service.
						String cacheKey = item.uri;
						boolean isCurrentTrack = item.isSameTrack(nowPlayingItem);

						if (cacheService.containsItem(cacheKey))
						{
							CacheItem cacheItem = cacheService.getCacheItem(cacheKey);

							// A downloaded entry stays available only while storage is usable and
							// its file still exists. A DOWNLOADED entry whose downloaded flag is
							// unset is settled in the else branch: made available if its file
							// exists, otherwise returned to READY.
							if (cacheItem.downloaded)
							{
								// check for file still available
								if (! (streamingAllowed && cachedFileExists(cacheItem.fileName)))
								{
									cacheService.setAvailable(cacheKey, false);
									changed = true;
								}
							}
							// check for download no longer in progress
							else if (cacheItem.state == CacheItem.Status.DOWNLOADED)
							{
								// check for file still available
								if (streamingAllowed && cachedFileExists(cacheItem.fileName))
									cacheService.setAvailable(cacheKey, true);
								else
									cacheService.setStatus(cacheKey, CacheItem.Status.READY);
								changed = true;
							}

							// check for queued download ready to start
							CacheItem.Status cacheItemState = cacheItem.state;
							// The state is read from the object fetched at the start of this pass.
							// A QUEUED entry starts downloading only when the network is connected
							// and the item is a downloadable track that is not a live stream.
							if (downloadingAllowed && (cacheItemState == CacheItem.Status.QUEUED))
							{
								if (item.isDownloadable() && ! item.type.isLiveStream())
									cacheService.download(item.uri);
							}
							// check for playing item that is no longer the current track
							else if (((cacheItemState == CacheItem.Status.PLAYING) ||
								(cacheItemState == CacheItem.Status.STREAMING)) &&
								(! isPlayingThisPlaylist || ! isCurrentTrack))
							{
								// A PLAYING or STREAMING mark left on a track the player is not
								// on, or while the player plays another playlist, becomes STOPPED.
								cacheService.setStatus(cacheKey, CacheItem.Status.STOPPED);
								changed = true;
							}
						}

						// check for currently playing track changing state
						if (isPlayingThisPlaylist && isCurrentTrack)
						{
							// The current track's state follows the player: playing while
							// streaming gives STREAMING, playing otherwise PLAYING, paused PAUSED,
							// and any other player state skips the update. This runs whether or
							// not the cache held the key.
							CacheItem.Status nextState;
							if (audioService.isPlaying())
								nextState = audioService.isStreaming() ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING;
							else if (audioService.isPaused())
								nextState = CacheItem.Status.PAUSED;
							else
								continue;

							cacheService.setStatus(cacheKey, nextState);
							changed = true;
						}
					}
				}
				else
				{
					int trackCount = playlist.size();
					for (int i = 0; (i < trackCount) && ! isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item == null)
							continue;

						String cacheKey = item.uri;

						if (cacheService.containsItem(cacheKey))
						{
							CacheItem cacheItem = cacheService.getCacheItem(cacheKey);

							// Same availability rules as above, with continue skipping the change
							// flag for entries that need no update.
							if (cacheItem.downloaded)
							{
								// check for file still available
								if (streamingAllowed && cachedFileExists(cacheItem.fileName))
									continue;

								cacheService.setAvailable(cacheKey, false);
							}
							else
							{
								// check for download no longer in progress
								if (cacheItem.state != CacheItem.Status.DOWNLOADED)
									continue;

								if (streamingAllowed && cachedFileExists(cacheItem.fileName))
									cacheService.setAvailable(cacheKey, true);
								else
									cacheService.setStatus(cacheKey, CacheItem.Status.READY);
							}

							// Reached only after one of the two updates above, so changed marks a
							// real write.
							changed = true;
						}
					}
				}
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// A cancelled task gets onCancelled instead of this callback, so the isCancelled check
			// is a second guard; rows are redrawn only when the background pass wrote something.
			Boolean changed = (Boolean)result;
			if (! isCancelled() && changed)
			{
				if (playlistView != null)
				{
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Progress listener for a track info request.
	 */
	static final class StreamCallback implements StreamInfoTask.ProgressListener
	{
		final AudioItem item;
		final Audio547382 audio;

		StreamCallback(final Audio547382 audio, final AudioItem item)
		{
			this.audio = audio;
			this.item = item;
		}

		/**
		 * Called with the loaded stream info.
		 * Shows the track info for the item.
		 *
		 * @param info      loaded stream info.
		 */
		@Override
		public final void onInfoLoaded(final ShoutcastInfo info)
		{
			// The item and info are passed on unchanged. Display is left to showTrackInfo.
			audio.showTrackInfo(item, info);

		}

		/**
		 * Called with intermediate results of the request.
		 *
		 * @param url       the stream's url.
		 * @param code      error code.
		 */
		@Override
		public final void onProgress(final String url, final int code)
		{
			// Retain the url only for codes -3 and -1.
			if (code == -3 || code == -1)
			{
				// For other codes, lastHtml keeps its previous value.
				audio.lastHtml = url;
			}

		}
	}

	/**
	 * Metadata listener showing track info.
	 */
	static final class TrackInfoCallback implements MetadataListener
	{
		final AudioItem item;
		final Audio547382 audio;

		TrackInfoCallback(final Audio547382 audio, final AudioItem item)
		{
			this.audio = audio;
			this.item = item;
		}

		/**
		 * Displays any retrieved track info.
		 *
		 * @param metadata  retrieved metadata from media resource.
		 */
		@Override
		public final void onInfoLoaded(final Metadata metadata)
		{

			// removeDialog discards the progress dialog instead of only dismissing it, so the next
			// request builds a fresh one through onCreateDialog.
			audio.removeDialog(DIALOG_GETTING_TRACK_INFO);
			// Clearing the pending fields keeps onSaveInstanceState from storing the finished
			// request.
			audio.pendingTask = null;
			audio.pendingTrackItem = null;
			audio.trackInfoTitle = item.title;
			// A null metadata result still opens the dialog, with empty strings that make
			// onPrepareDialog hide the artist, album and year rows.
			if (metadata != null)
			{
				audio.trackInfoArtist = metadata.artist;
				audio.trackInfoAlbum = metadata.album;
				audio.trackInfoYear = metadata.year;
			}
			else
			{
				audio.trackInfoArtist = "";
				audio.trackInfoAlbum = "";
				audio.trackInfoYear = "";
			}
			audio.trackInfoShoutcast = ""; // Ensures that previous shoutcast info is cleared.
			audio.trackInfoDescription = item.description;
			// The new dialog starts scrolled to the top.
			audio.trackInfoScrollY = 0;
			// The flag is set before showDialog(DIALOG_TRACK_INFO) runs.
			audio.showingTrackInfo = true;
			// onPrepareDialog fills the sections from the fields set above.
			audio.showDialog(DIALOG_TRACK_INFO);

		}
	}

	/**
	 * Overrides the runnable interface.
	 */
	static final class TrackInfoApplier implements Runnable
	{
		final AudioItem item;
		final Audio547382 audio;

		TrackInfoApplier(final Audio547382 audio, final AudioItem item)
		{
			this.audio = audio;
			this.item = item;
		}

		/**
		 * Displays the item's title and description as track info.
		 */
		@Override
		public final void run()
		{
			// Unlike the metadata listener, this always clears artist, album and year.
			audio.removeDialog(DIALOG_GETTING_TRACK_INFO);
			// Used when the asset behind an item cannot be opened, so the dialog still shows the
			// playlist's own title and description.
			audio.pendingTask = null;
			audio.pendingTrackItem = null;
			audio.trackInfoTitle = item.title;
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;

			audio.trackInfoScrollY = 0;
			audio.showingTrackInfo = true;
			audio.showDialog(DIALOG_TRACK_INFO);
		}
	}

	/**
	 * Implementation of toast message runnable.
	 */
	static final class TrackInfoErrorNotifier implements Runnable
	{
		/**
		 * Posted from onPrepareDialog when the progress dialog is prepared without a
		 * pendingTrackItem.
		 */
		final Audio547382 audio;

		TrackInfoErrorNotifier(final Audio547382 audio)
		{
			this.audio = audio;
		}

		/**
		 * Removes the waiting dialog and shows that track info could not be obtained.
		 */
		@Override
		public final void run()
		{
			audio.removeDialog(DIALOG_GETTING_TRACK_INFO);
			// No track info fields change and showDialog(DIALOG_TRACK_INFO) is not called. Only a toast is shown.
			Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}

	//-----------------------------------------------------------------------------------------------------------

	//
	//	Methods
	//

	//  AndromoActivity //

	@Override
	protected boolean isParentReachable()
	{
		return reachabilityChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio547382_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		// The layout has to provide the music_controls stub and the recycler view that onCreate
		// looks up.
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Created before onStart, which registers the three receivers with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio547382_activity_title);

		// The control bar is inflated from a stub; with View.NO_ID the inflated root keeps the id
		// from its own layout, and a failed inflation hides the stub.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		// The play and pause buttons are cached because updatePlayPauseVisibility toggles them on
		// every state change; the other buttons are only wired to onClick.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);

		// playlistView is used without a null check here and in several methods, so the layout
		// needs the recycler; setHasFixedSize tells it that its own size does not depend on the
		// adapter's content.
		playlistView = (RecyclerView)findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		// -1 marks the app name resource as unset.
		if (defaultNameRes == - 1)
			defaultNameRes = AppName.getDefaultResId(this);

		// true if track info was showing or being loaded before the restart
		boolean restoringTrackInfo;
		// Restores dialog and title state; restoringTrackInfo becomes true when the info dialog
		// was showing or a request was still pending, which changes the load age below.
		if (savedInstanceState != null)
		{
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
				restoringTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// The restored title is put on screen at once, before any service connects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitleText(statusText);
			// These restored flags are what onCreateOptionsMenu reads when it decides on the
			// refresh item and its spinner.
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			restoringTrackInfo = false;

		Intent intent = getIntent();
		if (intent != null)
		{
			// -1, the default, means no autoplay; otherwise the index is consumed by the player
			// connection or by refreshPlaylistView, whichever runs with a service first, and then
			// reset.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", - 1);
			intent.getBooleanExtra("fromNotification", false);
		}
		restartPlaylist = false;

		// When the manager is not active the playlist is set up here; otherwise it arrives through
		// the manager's broadcasts.
		if (! Audio547382_PlaylistManager.isActive(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio547382_track_types,
					R.array.Audio547382_track_files);
			// An expandable playlist is loaded from storage with a maximum age of 86400000 ms,
			// which is 24 hours, on a normal start, and with 0 when the track info dialog is being
			// restored.
			if (playlistExpandable)
			{
				refreshNeeded = true;
				loadPlaylistWithMaxAge(! showingTrackInfo && ! restoringTrackInfo ? 86400000L : 0L);
			}
			else
			{
				// A fixed playlist is built at once from the four track resource arrays, with the
				// stored shuffle and repeat modes and this class as owner.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio547382/playlist_923139_781143_547382";
				Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio547382_track_files,
						R.array.Audio547382_track_titles,
						R.array.Audio547382_track_descriptions,
						R.array.Audio547382_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.order = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// On a first start the expandable flag is worked out again; after a restart the flags
			// restored from the bundle are kept.
			if (savedInstanceState == null)
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio547382_track_types,
						R.array.Audio547382_track_files);
			// The refresh item does not exist yet in onCreate, so this only sets progressPending
			// for onCreateOptionsMenu.
			if (Audio547382_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}

		// Hardware volume keys then adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdController.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// The display rotation is recorded once per creation.
		Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null)
			rotation = defaultDisplay.getRotation();

		// -1 asks applyToolbarTheme to take colors from the toolbar theme; onToolbarSwatchReady
		// may recolor the bar later.
		applyToolbarTheme(- 1);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable playlists are refreshed: an EXPANDED status runs the expansion again and
		// a SAVED status reloads with the same age limit, 1000 × 60 × 60 × 24 = 86400000 ms; any
		// other status changes nothing.
		if (playlistExpandable)
		{
			AdController.refresh();

			PlaylistStatus status = Audio547382_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylistWithMaxAge(1000L * 60 * 60 * 24);
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// set this flag true if we are changing configuration
		configChanging = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The pending item is stored only while a request runs, so onCreate reads null otherwise.
		if (pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// save the scroll position of the track info dialog
		if (showingTrackInfo && (trackInfoView != null))
		{
			// The scroll offset is read from the live view only while the dialog is showing;
			// otherwise nothing is written and onCreate reads the default 0.
			View scroll = trackInfoView.findViewById(R.id.scrollview);
			if (scroll != null)
			{
				trackInfoScrollY = scroll.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Stores the list position so refreshPlaylistView can scroll back to it.
		savePlaybackState();

		configChanging = false;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onDestroy()
	{
		// An unfinished info task is cancelled with interruption and dropped together with its
		// pending item.
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	private void savePlaybackState()
	{
		if (layoutManager == null)
			return;

		// The first fully visible row is saved, or 0 when the layout manager reports -1 because no
		// row is fully visible.
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == - 1)
			listIndex = 0;

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putInt("listIndex", listIndex);
				if (playlist != null)
				{
					// The playlist's player state name and current index are stored next to the
					// list position.
					ed.putString("playerState", playlist.playerState.name());
					ed.putInt("currentTrack", playlist.getCurrentIndex());
				}

				// commit writes synchronously, so the values are stored before pausing goes on.
				ed.commit();
			}
		}
	}

	private static String getEventName()
	{
		// Evaluates to audio_event.
		return "Audio".toLowerCase() + "_event";
	}

	private void updatePlayPauseVisibility(boolean isPlaying)
	{
		// The pause button shows only when the service is playing and the playlist is this one;
		// while the service plays another playlist, for example, the play button stays visible
		// here.
		boolean thisPlaylist = isPlaying && isPlayingThisPlaylist();
		ImageButton button;

		button = playButton;
		if (button == null)
			button = playButton = (ImageButton)findViewById(R.id.play);
		if (button != null)
		{
			if (thisPlaylist)
				button.setVisibility(View.GONE);
			else
				button.setVisibility(View.VISIBLE);
		}

		button = pauseButton;
		if (button == null)
			button = pauseButton = (ImageButton)findViewById(R.id.pause);
		if (button != null)
		{
			if (thisPlaylist)
				button.setVisibility(View.VISIBLE);
			else
				button.setVisibility(View.GONE);
		}
	}

	/**
	 * This is true only when both playlists exist and isSameAs matches. A null service
	 * playlist counts as different.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return (audioService != null) &&
				(playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
	}

	private boolean cachedFileExists(String fileName)
	{
		// False without a bound cache service or for a null or empty name; otherwise the cache
		// service turns the name into a path that is checked on disk.
		return (cacheService != null) && (fileName != null) && (fileName.length() > 0) &&
				new File(cacheService.getFilePath(fileName)).exists();
	}

	private boolean isDifferentFromLastHtml(String url)
	{
		// A null uri counts as unchanged, so a live stream without a uri shows its info without a
		// stream request.
		return (url != null) && ! url.equals(lastHtml);
	}

	private final boolean canWriteSettings()
	{
		boolean writeSettingsOk;
		// From API 23 the WRITE_SETTINGS grant has to be checked at run time; earlier versions
		// count as granted.
		if (Build.VERSION.SDK_INT >= 23)
			writeSettingsOk = Settings.System.canWrite(this);
		else
			writeSettingsOk = true;
		return writeSettingsOk;
	}

	private final void requestWriteSettingsPermission(int requestCode, int trackId)
	{
		// The request is parked in the pending fields so onActivityResult can resume it after the
		// settings screen.
		pendingRequestCode = requestCode;
		pendingTrackId = trackId;

		showConfirmationDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							// Both buttons share this listener; OK opens the system screen for
							// granting write settings to this package, and every other outcome
							// drops the parked request.
							case DialogInterface.BUTTON_POSITIVE: // Ok
								Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								settingsIntent.setData(Uri.parse("package:com.jalvazo.bot.lagugalaump3"));
								startActivityForResult(settingsIntent, Audio547382.REQUEST_WRITE_SETTINGS);
								break;

							case DialogInterface.BUTTON_NEGATIVE: // Cancel
								// cancel and do nothing, since user has declined the request
								pendingRequestCode = - 1;
								pendingTrackId = - 1;
								break;

							default:
								pendingRequestCode = - 1;
								pendingTrackId = - 1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// cancel and do nothing, since user has declined the request
						pendingRequestCode = - 1;
						pendingTrackId = - 1;
					}
				}
		);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The result code is not consulted; the grant is checked directly with canWriteSettings,
		// and a granted request continues through the storage permission step.
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			// check if user has granted the WRITE_SETTINGS permission
			if (canWriteSettings())
			{
				// since user has granted permission, we can now perform the pending action
				if ((pendingRequestCode != - 1) && (pendingTrackId != - 1))
				{
					setRingtoneWithPermission(pendingRequestCode, pendingTrackId);
				}
			}
			else
			{
				// cancel and do nothing, since user has declined the request
				pendingRequestCode = - 1;
				pendingTrackId = - 1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View v)
	{
		if (v == null)
			return;

		int id = v.getId();
		// Play hands the activity's playlist to the service, replacing whatever it held, and
		// starts playback at the playlist's current index, or 0 without a playlist.
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;

				// Commands are sent as intents built from the service's own action strings and
				// class.
				Intent intent =
						new Intent(audioService.getPlayAction(),
								null, this,
								audioService.getClass()
						);
				intent.putExtra(
						"com.jalvazo.bot.lagugalaump3.extra.TRACK_INDEX",
						(playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra(
						"com.jalvazo.bot.lagugalaump3.extra.PLAYER_TYPE",
						0);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent =
						new Intent(audioService.getPauseAction(),
								null, this,
								audioService.getClass()
						);
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent =
						new Intent(audioService.getStopAction(),
								null, this,
								audioService.getClass()
						);
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			// When the service plays another playlist or none, previous and next only move this
			// playlist's current index and redraw the rows; nothing starts playing.
			if (isPlayingThisPlaylist())
			{
				Intent intent =
						new Intent(audioService.getPreviousAction(),
								null, this,
								audioService.getClass()
						);
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.previous();

				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				Intent intent =
						new Intent(audioService.getNextAction(),
								null, this,
								audioService.getClass()
						);
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// The shuffle button toggles between SEQUENTIAL and SHUFFLE, reading the current mode
			// from preferences.
			if (getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL)
				setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			// cycle through the repeat modes and show toasts
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
			// for each step.
			switch (repeatMode)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;

				default:
					break;
			}
		}
	}

	@Override
	public void onItemClick(int index)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (index < 0)
			return;

		playTrackAt(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public boolean onContextItemSelected(MenuItem aItem)
	{
		// onCreateItemMenu stores the track index as each entry's item id; entries with id -1 are
		// passed to the superclass.
		final int trackId = aItem.getItemId();
		if (trackId == - 1)
			return super.onContextItemSelected(aItem);

		Intent intent;
		switch (aItem.getGroupId())
		{
			case CONTEXT_MENU_PLAY_GROUP_ID:
			case CONTEXT_MENU_PLAY_TRACK_GROUP_ID:
				playTrackAt(trackId);

				getEventName();
				getActivityTitleForAnalytics();
				break;

			// Queues a download of the track and attaches a pending intent that plays it once the
			// download is ready; live streams and items that are not downloadable are skipped.
			case CONTEXT_MENU_CACHE_PLAYING_GROUP_ID:
				// start downloading the track and autoplay when ready
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackId);
					if ((item != null) && item.isDownloadable() && ! item.type.isLiveStream())
					{
						// Each pending intent gets a fresh request code from RequestCodes, because
						// PendingIntent matching ignores extras and would otherwise reuse an
						// earlier intent that named a different track.
						int autoPlayFireReqCode = RequestCodes.next();

						// build an autoplay intent
						Playlist autoPlayPlaylist = playlist;
						String autoPlayTrackTitle = item.title;

						// The PLAY intent carries the track index, player type 0, the playlist id,
						// the manager prefix and, when present, the track title.
						intent = new Intent(
								"com.jalvazo.bot.lagugalaump3.audio.action.PLAY",
								null, this,
								AudioService.class);
						intent.putExtra(
								"com.jalvazo.bot.lagugalaump3.extra.TRACK_INDEX",
								trackId);
						intent.putExtra(
								"com.jalvazo.bot.lagugalaump3.extra.PLAYER_TYPE",
								0);
						if (autoPlayPlaylist != null)
							intent.putExtra(
									"com.jalvazo.bot.lagugalaump3.extra.PLAYLIST_ID",
									autoPlayPlaylist.id);
						intent.putExtra(
								"com.jalvazo.bot.lagugalaump3.extra.PLAYLIST_MANAGER_PREFIX",
								Audio547382_PlaylistManager.getPrefix());
						if ((autoPlayTrackTitle != null) && (! autoPlayTrackTitle.isEmpty()))
							intent.putExtra(
									"com.jalvazo.bot.lagugalaump3.extra.TITLE",
									autoPlayTrackTitle);

						// pending intent that loads the playlist before playback starts
						Intent loadIntent = Audio547382_PlaylistManager.createLoadIntent(Audio547382.this,
								PLAYLIST_FILENAME);
						// The manager's load intent for PLAYLIST_FILENAME is wrapped in its own
						// service pending intent and travels inside the play intent.
						PendingIntent pendingIntent = PendingIntent.getService(Audio547382.this,
								RequestCodes.next(), loadIntent, 0);
						intent.putExtra(
								"com.jalvazo.bot.lagugalaump3.extra.PLAYLIST_LOAD_INTENT",
								pendingIntent);

						PendingIntent autoPlayIntent = PendingIntent.getService(this, autoPlayFireReqCode, intent, 0);
						if (autoPlayIntent != null)
						{
							// With the cache service bound the download is requested directly;
							// otherwise a DOWNLOAD intent with the uri, the autoplay flag and the
							// pending intent reaches the service through startService.
							if (cacheService != null)
								cacheService
										.download(item.uri, false, true, autoPlayIntent);
							else
							{
								intent = new Intent(
										"com.jalvazo.bot.lagugalaump3.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.jalvazo.bot.lagugalaump3.extra.FROM_URI", item.uri);
								intent.putExtra("com.jalvazo.bot.lagugalaump3.extra.AUTOPLAY", true);
								intent.putExtra("com.jalvazo.bot.lagugalaump3.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(intent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			// Same download path without autoplay.
			case CONTEXT_MENU_CACHE_PAUSED_GROUP_ID:
				// start downloading the track in the background
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackId);
					if ((item != null) && item.isDownloadable() && ! item.type.isLiveStream())
					{
						if (cacheService != null)
							cacheService
									.download(item.uri);
						else
						{
							intent = new Intent(
									"com.jalvazo.bot.lagugalaump3.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.jalvazo.bot.lagugalaump3.extra.FROM_URI", item.uri);
							intent.putExtra("com.jalvazo.bot.lagugalaump3.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;

			// Cancelling needs the bound cache service; without it the selection does nothing.
			case CONTEXT_MENU_CANCEL_CACHE_GROUP_ID:
				if ((playlist != null) && (cacheService != null))
				{
					AudioItem item = playlist.getItem(trackId);
					if (item != null)
						cacheService.cancelDownload(item.uri);
				}
				break;

			// Removing a cached copy goes through the bound service or, without one, a DELETE
			// intent.
			case CONTEXT_MENU_REMOVE_CACHED_GROUP_ID:
				// remove the cache entry for the track
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackId);
					if (item != null)
					{
						if (cacheService != null)
							cacheService.deleteCached(item.uri);
						else
						{
							intent = new Intent(
									"com.jalvazo.bot.lagugalaump3.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.jalvazo.bot.lagugalaump3.extra.FROM_URI", item.uri);
							startService(intent);
						}
					}
				}
				break;

			// Pause and stop act only on the current track of this playlist while the service
			// plays it; for any other row they do nothing.
			case CONTEXT_MENU_PAUSE_GROUP_ID:
				// pause the track if it is the current one of the playing playlist
				if ((audioService != null) && (playlist != null) &&
					isPlayingThisPlaylist() && (playlist.isCurrentIndex(trackId)))
				{
					audioService.playerType = 0;
					audioService.setResumePlayback(false);

					intent =
						new Intent(audioService.getPauseAction(),
							null, this,
							audioService.getClass()
						);
					startService(intent);
				}
				break;

			case CONTEXT_MENU_STOP_GROUP_ID:
				// stop the track if it is the current one of the playing playlist
				if ((audioService != null) && (playlist != null) &&
					isPlayingThisPlaylist() && (playlist.isCurrentIndex(trackId)))
				{
					audioService.playerType = 0;
					audioService.setResumePlayback(false);

					intent =
						new Intent(audioService.getStopAction(),
							null, this,
							audioService.getClass()
						);
					startService(intent);
				}
				break;

			// Rewinding the current track seeks the player to 0 and resets the stored position;
			// for any other track only the cache service's stored position is reset, and without a
			// cache service nothing happens.
			case CONTEXT_MENU_REWIND_GROUP_ID:
				if ((audioService != null) && (playlist != null))
				{
					// check if the track for rewind is the currently playing track
					boolean forceListRefresh = false;
					if (isPlayingThisPlaylist() && (playlist.isCurrentIndex(trackId)))
					{
						audioService.playerType = 0;
						audioService.setResumePlayback(false);

						audioService.seekTo(0);
						if (cacheService != null)
							cacheService
								.setPlaybackPosition(playlist.getItemUri(trackId), 0);

						forceListRefresh = true;
					}
					// rewind a cached item to zero
					else if (cacheService != null)
					{
						cacheService
							.setPlaybackPosition(playlist.getItemUri(trackId), 0);

						forceListRefresh = true;
					}
					if (forceListRefresh)
					{
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;

			// The item is parked in pendingTrackItem and the progress dialog is shown;
			// onPrepareDialog for that dialog starts the actual lookup.
			case CONTEXT_MENU_TRACK_INFO_GROUP_ID:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackId);
					if (item != null)
					{
						item.type.isLiveStream();
						pendingTrackItem = item;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;

			// A disabled sound option still consumes the selection. Otherwise the write-settings
			// grant is checked first, and setRingtoneWithPermission then handles the storage
			// permission.
			case CONTEXT_MENU_RINGTONE_GROUP_ID:
				if (! ringtoneEnabled)
					return true;

				if (canWriteSettings())
				{
					setRingtoneWithPermission(REQUEST_RINGTONE, trackId);
				}
				else
				{
					requestWriteSettingsPermission(REQUEST_RINGTONE, trackId);
				}
				return true;

			case CONTEXT_MENU_NOTIFICATION_SOUND_GROUP_ID:
				if (! notificationEnabled)
					return true;

				if (canWriteSettings())
				{
					setRingtoneWithPermission(REQUEST_NOTIFICATION_SOUND, trackId);
				}
				else
				{
					requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, trackId);
				}
				return true;

			case CONTEXT_MENU_ALARM_SOUND_GROUP_ID:
				if (! alarmEnabled)
					return true;

				if (canWriteSettings())
				{
					setRingtoneWithPermission(REQUEST_ALARM_SOUND, trackId);
				}
				else
				{
					requestWriteSettingsPermission(REQUEST_ALARM_SOUND, trackId);
				}
				return true;

			// Shares a line built from the item's title, details and url, falling back to the app
			// name when the item yields no text.
			case CONTEXT_MENU_SHARE_GROUP_ID:
				if (! shareEnabled)
					return true;

				intent = null;
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackId);
					if (item != null)
					{
						String text = getNowPlayingText(item);
						if (text.length() == 0)
							text = getString(R.string.listening_to,
								AppName.getName(this, defaultNameRes));

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
					}
					else
					{
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (intent != null)
					startActivity(intent);

				return true;

			default:
				return super.onContextItemSelected(aItem);
		}

		// Every handled group that breaks out of the switch reports the selection as consumed.
		return true;
	}

	@Override
	public void onCreateItemMenu(ContextMenu menu, int toPosition)
	{
		// An invalid position leaves the menu empty; a null item still gets the generic header and
		// the sound and share entries.
		if ((playlist != null) && playlist.isValidIndex(toPosition))
		{
			AudioItem item = playlist.getItem(toPosition);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(
						CONTEXT_MENU_TRACK_INFO_GROUP_ID, toPosition, 0,
						R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry needs a telephony device as judged by isCellPhone.
			if (ringtoneEnabled && isCellPhone())
			{
				menu.add(
						CONTEXT_MENU_RINGTONE_GROUP_ID, toPosition, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
				menu.add(
						CONTEXT_MENU_NOTIFICATION_SOUND_GROUP_ID, toPosition, 0,
						R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(
						CONTEXT_MENU_ALARM_SOUND_GROUP_ID, toPosition, 0,
						R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(
						CONTEXT_MENU_SHARE_GROUP_ID, toPosition, 0,
						R.string.audio_context_menu_share);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				// The view is inflated without a parent and kept in trackInfoView for
				// onPrepareDialog and onSaveInstanceState.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								// Closing the dialog with OK or by cancelling clears
								// showingTrackInfo, so a later prepare or restart does not fill it
								// again.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();

			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog dlg = new ProgressDialog(this);
				dlg.setMessage(getString(R.string.getting_track_info));
				dlg.setIndeterminate(true);
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Cancelling while a task runs stops it and discards the dialog; without a
						// task the cancel only dismisses it.
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return dlg;

			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Runs on every showDialog, so the text is refreshed each time the same dialog instance is
		// reused.
		super.onPrepareDialog(id, dialog);

		TextView view;
		View headingView;

		switch (id)
		{
			case DIALOG_TRACK_INFO:
				// Nothing is filled unless showingTrackInfo is set.
				if (showingTrackInfo)
				{
					if (trackInfoView != null)
					{
						view = (TextView)trackInfoView.findViewById(R.id.title_text);
						if (view != null)
						{
							String title =
									((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title);
							view.setText(title);
						}

						// Each of artist, album, year, shoutcast and description has a heading, a
						// divider and a text view; all three are shown for a non-empty value and
						// set to GONE otherwise.
						headingView = trackInfoView.findViewById(R.id.artist_heading);
						View lineView = trackInfoView.findViewById(R.id.artist_line);
						TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
						if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
						{
							if (headingView != null)
								headingView.setVisibility(View.VISIBLE);
							if (lineView != null)
								lineView.setVisibility(View.VISIBLE);
							if (textView != null)
							{
								textView.setText(trackInfoArtist);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (headingView != null)
								headingView.setVisibility(View.GONE);
							if (lineView != null)
								lineView.setVisibility(View.GONE);
							if (textView != null)
								textView.setVisibility(View.GONE);
						}

						headingView = trackInfoView.findViewById(R.id.album_heading);
						lineView = trackInfoView.findViewById(R.id.album_line);
						textView = (TextView)trackInfoView.findViewById(R.id.album_text);
						if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
						{
							if (headingView != null)
								headingView.setVisibility(View.VISIBLE);
							if (lineView != null)
								lineView.setVisibility(View.VISIBLE);
							if (textView != null)
							{
								textView.setText(trackInfoAlbum);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (headingView != null)
								headingView.setVisibility(View.GONE);
							if (lineView != null)
								lineView.setVisibility(View.GONE);
							if (textView != null)
								textView.setVisibility(View.GONE);
						}

						headingView = trackInfoView.findViewById(R.id.year_heading);
						lineView = trackInfoView.findViewById(R.id.year_line);
						textView = (TextView)trackInfoView.findViewById(R.id.year_text);
						if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
						{
							if (headingView != null)
								headingView.setVisibility(View.VISIBLE);
							if (lineView != null)
								lineView.setVisibility(View.VISIBLE);
							if (textView != null)
							{
								textView.setText(trackInfoYear);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (headingView != null)
								headingView.setVisibility(View.GONE);
							if (lineView != null)
								lineView.setVisibility(View.GONE);
							if (textView != null)
								textView.setVisibility(View.GONE);
						}

						headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
						lineView = trackInfoView.findViewById(R.id.shoutcast_line);
						textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
						if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
						{
							if (headingView != null)
								headingView.setVisibility(View.VISIBLE);
							if (lineView != null)
								lineView.setVisibility(View.VISIBLE);
							if (textView != null)
							{
								textView.setText(trackInfoShoutcast);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (headingView != null)
								headingView.setVisibility(View.GONE);
							if (lineView != null)
								lineView.setVisibility(View.GONE);
							if (textView != null)
								textView.setVisibility(View.GONE);
						}

						headingView = trackInfoView.findViewById(R.id.description_heading);
						lineView = trackInfoView.findViewById(R.id.description_line);
						textView = (TextView)trackInfoView.findViewById(R.id.description_text);
						if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
						{
							if (headingView != null)
								headingView.setVisibility(View.VISIBLE);
							if (lineView != null)
								lineView.setVisibility(View.VISIBLE);
							if (textView != null)
							{
								textView.setText(trackInfoDescription);
								textView.setVisibility(View.VISIBLE);

								// scroll to the last position
								final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
								if (scroll != null)
								{
									// The saved scroll offset is queued on the scroll view rather
									// than applied at once, so it takes effect after the text
									// change above has been processed.
									scroll.post(
											new Runnable()
											{
												@Override
												public final void run()
												{
													scroll.scrollTo(0, trackInfoScrollY);
												}
											});
								}
							}
						}
						else
						{
							if (headingView != null)
								headingView.setVisibility(View.GONE);
							if (lineView != null)
								lineView.setVisibility(View.GONE);
							if (textView != null)
								textView.setVisibility(View.GONE);
						}
					}
				}
				break;

			// Preparing the progress dialog starts a lookup chosen by the item's kind: stream info
			// for live streams, metadata from the asset file for assets, and a remote request for
			// other uris.
			case DIALOG_GETTING_TRACK_INFO:
				final AudioItem item = pendingTrackItem;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						// A live stream whose uri equals lastHtml is not requested again and shows
						// only its title and description.
						if (isDifferentFromLastHtml(item.uri))
						{
							pendingTrackItem = item;
							StreamCallback callback =
									new StreamCallback(this, item);
							StreamInfoTask streamTask =
									new StreamInfoTask(callback);
							pendingTask = streamTask;
							streamTask.execute(new String[]{item.uri});
						}
						// no url change, so show the track info without shoutcast data
						else
						{
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					}
					else
					{
						pendingTrackItem = item;
						TrackInfoCallback callback =
								new TrackInfoCallback(this, item);

						if (item.isAsset())
						{
							AssetInfoTask assetTask =
									new AssetInfoTask(callback);
							pendingTask = assetTask;
							try
							{
								String assetPath = item.uri;
								// Asset paths are relative to the playlist folder when one is set:
								// with folder music and uri a.mp3 the file opened is music/a.mp3.
								String assetFolder = playlist.folder;
								if ((assetFolder != null) && ! "".equals(assetFolder))
									assetPath = assetFolder + "/" + assetPath;

								AssetFileDescriptor afd = getAssets().openFd(assetPath);
								assetTask.execute(new AssetFileDescriptor[]{afd});
							}
							catch (IOException e)
							{
								e.printStackTrace();

								// If the asset cannot be opened the task is dropped and the item's
								// own title and description are shown through a posted
								// TrackInfoApplier.
								pendingTask = null;
								pendingTrackItem = null;

								// Posting defers the dialog swap until this showDialog call has
								// returned.
								if (handler != null)
									handler.post(new TrackInfoApplier(this, item));
							}
						}
						else
						{
							RemoteInfoTask remoteTask =
									new RemoteInfoTask(callback);
							pendingTask = remoteTask;
							remoteTask.execute(new String[]{item.uri});
						}
					}
				}
				else
				{
					// Without a parked item the posted notifier closes the progress dialog and
					// shows an error toast.
					if (handler != null)
						handler.post(new TrackInfoErrorNotifier(this));
				}
				break;
		}
	}

	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		// The pending fields are cleared at once, while the dialog swap is posted to the
		// main-thread handler so the dialog work runs on the UI thread whichever thread delivers
		// the stream info.
		pendingTask = null;
		pendingTrackItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}

	private void fillTrackInfo(AudioItem item, ShoutcastInfo info)
	{
		String shoutcastText;
		// ShoutcastInfo.empty() is compared by reference; any other info object adds the song
		// title and the status block.
		if ((info != null) && (info != ShoutcastInfo.empty()))
		{
			String newline = System.getProperty("line.separator");
			// With a song title the dialog title becomes the item title, an empty line and the
			// song title; with an empty song title it stays the item title alone.
			trackInfoTitle = (info.getSongTitle().length() > 0) ?
					item.title + newline + newline + info.getSongTitle() : item.title;
			// The status block lists online or offline, current and unique listeners, peak
			// listeners, maximum listeners and bitrate, one per line.
			shoutcastText = getString((info.status != 0) ?
							R.string.metadata_status_online : R.string.metadata_status_offline) + newline
					+ getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + newline
					+ getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + newline
					+ getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + newline
					+ getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Artist, album and year are cleared, so onPrepareDialog hides those rows for streams.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// shareAsAction keeps the share item as an always-visible action with the share icon; when
		// false the item is removed.
		if (shareAsAction)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when refreshNeeded is set, and a spinner request recorded
		// before the menu existed is shown now.
		if (refreshNeeded)
		{
			// save it for later to show progress bar
			refreshItem = menu.findItem(R.id.refresh);

			// if we were refreshing, start the progress again
			if (progressPending)
				showRefreshProgress();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// check the item that corresponds to the playlist shuffle mode
		MenuItem item;
		SubMenu submenu;
		// Marks the shuffle and repeat submenu items that match the stored modes each time the
		// menu is prepared.
		item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			submenu = item.getSubMenu();
			if (submenu != null)
			{
				Playlist.PlaylistOrder playlistOrder = getShuffleMode();

				item = submenu.findItem(
						(playlistOrder == Playlist.PlaylistOrder.SEQUENTIAL) ?
								R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null)
					item.setChecked(true);
			}
		}

		// check the item that corresponds to the playlist repeat mode
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			submenu = item.getSubMenu();
			if (submenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();

				// OFF and any value without its own case map to repeat_mode_off.
				int submenuItemId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK:
						submenuItemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						submenuItemId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}
				item = submenu.findItem(submenuItemId);
				if (item != null)
					item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdController.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		// Handle item selection
		switch (item.getItemId())
		{
			// Repeat choices need a playlist to count as handled; shuffle choices are applied and
			// stored even without one but still go on to the superclass.
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, null);
				break;

			// Share prefers the service's loaded track: listening_to with its now-playing title,
			// plus the uri for URL items. Without a loaded track the playlist's current item is
			// described, and an empty result falls back to the app name.
			case R.id.share:
				String text = "";
				if ((audioService != null) && audioService.isTrackLoaded())
				{
					String trackTitle = audioService.getNowPlayingText();
					if ((trackTitle != null) && (trackTitle.length() > 0) &&
						! trackTitle.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, trackTitle);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.isUrl())
					{
						if (text.length() > 0)
							text += " ";
						text += currentItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != - 1))
				{
					AudioItem currentItem = playlist.getCurrentItem();
					text = getNowPlayingText(currentItem);
				}

				if (text.length() == 0)
					text = getString(R.string.listening_to,
						AppName.getName(this, defaultNameRes));

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);

				startActivity(intent);

				handled = true;
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent stopIntent =
						new Intent(audioService.getStopAction(),
							null, this,
							audioService.getClass()
						);
					startService(stopIntent);
				}
				handled = true;
				break;

			// Refresh saves the list position and rebuilds the playlist through the manager.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			// Only a toast is shown for this item.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}

		if (! handled)
		{
			if (super.onOptionsItemSelected(item))
				return true;
			else
				return false;
		}
		else
			return true;
	}

	private void setPlaylistMode(Playlist.PlaylistOrder playlistOrder, String toastMessage)
	{
		// The activity playlist is reshuffled each time shuffle is chosen.
		if (playlist != null)
		{
			playlist.order = playlistOrder;
			if (playlistOrder == Playlist.PlaylistOrder.SHUFFLE)
				playlist.shuffle();
		}

		// The service playlist gets the new order too; it is reshuffled only when there is no
		// activity playlist or hasSameOrder reports a different order, so a service playlist
		// already in the same order keeps what was just produced.
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.order = playlistOrder;
			if ((playlistOrder == Playlist.PlaylistOrder.SHUFFLE) && ((playlist == null) ||
				! servicePlaylist.hasSameOrder(playlist)))
			{
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(playlistOrder);

		// The mode is stored under PLAYLIST_MODE, which getShuffleMode reads back on the next
		// query.
		SharedPreferences sharedPreferences = getPrefs();
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString(
						PREFERENCE_PLAYLIST_ORDER,
						playlistOrder.name());
				editor.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0))
			showToast(toastMessage);
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		// The service is told directly, the activity playlist's field is set, and the choice is
		// stored under REPEAT_MODE for getRepeatMode; a null toast message, as from the options
		// menu, shows nothing.
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;

		updateRepeatIcon(repeatMode);

		SharedPreferences sharedPreferences = getPrefs();
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString(
						PREFERENCE_PLAYLIST_REPEAT,
						repeatMode.name());
				editor.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0))
			showToast(toastMessage);
	}

	/**
	 * If the menu has not been created yet, progressPending stays set. onCreateOptionsMenu then
	 * starts the progress once refreshItem exists.
	 */
	private void showRefreshProgress()
	{
		// if the action item is not ready yet, show the progress once it is
		if (refreshItem != null)
		{
			// A ProgressBar as action view replaces the refresh icon with a spinner.
			MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
			progressPending = false;
		}
		else
			progressPending = true;
	}

	private void hideRefreshProgress()
	{
		// Clearing the action view restores the icon, and progressPending is lowered so a later
		// menu creation does not restart the spinner.
		if (refreshItem != null)
			MenuItemCompat.setActionView(refreshItem, null);
		progressPending = false;
	}

	private void startBlinking()
	{
		if (blinker != null)
			blinker.start();
	}

	// called when a new track starts playing or a new playlist was loaded
	private void refreshPlayerUi()
	{
		// The seek bar is looked up on each call because onStop drops it; a layout without it
		// leaves the whole bar untouched.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null)
			return;

		// Only a service playing this playlist drives the bar; in every other case it is disabled
		// and reset to the no_track state.
		if ((audioService != null) && isPlayingThisPlaylist())
		{
			seekBar.setEnabled(true);
			if (audioService.isTrackLoaded())
			{
				int currentPosition;
				int duration;

				seekBar.setMax(audioService.getDuration());
				// The service's title is used only when no title view is cached yet, no status
				// text exists or the placeholder is showing, so an error message or cleared title
				// stays.
				if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
					setTrackTitleText(audioService.getNowPlayingText());

				currentPosition = audioService.getCurrentPosition();
				String text = "0:00";
				if (currentPosition != - 1)
				{
					seekBar.setProgress(currentPosition);
					text = TimeFormat.format(currentPosition);
				}
				else
					seekBar.setProgress(0);

				setCurrentTimeText(text);

				// Positions and durations of -1 both display as 0:00; TimeFormat formats the rest.
				duration = audioService.getDuration();
				setTotalTimeText((duration != - 1) ? TimeFormat.format(duration) : "0:00");

				// Seek updates start a second later and then continue from seekUpdater itself
				// while playing.
				if (audioService.isPlaying())
				{
					// start SeekBar updates
					seekBar.postDelayed(seekUpdater, 1000);
				}
			}
			else
				seekBar.setProgress(0);

			// A new listener is attached on each refresh; it acts only on changes made by the user
			// and seeks only while this playlist is playing.
			seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener()
					{
						@Override
						public final void onStartTrackingTouch(SeekBar seekBar)
						{
						}

						@Override
						public final void onStopTrackingTouch(SeekBar seekBar)
						{
						}

						@Override
						public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
						{
							if (! fromUser)
								return;

							if (audioService != null)
							{
								if (isPlayingThisPlaylist())
									audioService.seekTo(progress);
								setCurrentTimeText(TimeFormat.format(progress));
							}
						}
					});

			// check the player state and update play/pause button image
			updatePlayPauseVisibility(audioService.isPlaying());
		}
		else
		{
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseVisibility(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitleText(getString(R.string.no_track));

			stopBlinking();

			RecyclerView.Adapter adapter = playlistView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	private void setCurrentTimeText(String text)
	{
		// Views are looked up lazily and cached; titleView and seekBar are nulled elsewhere to
		// force a fresh lookup.
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	private void setTrackTitleText(String text)
	{
		// statusText is updated even when the title view is not found, so saved state and later
		// checks see the latest text.
		statusText = text;
		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(text);
	}

	private void setRingtoneWithPermission(int requestCode, int trackId)
	{
		// The request is parked again so a permission result or a dialog answer can find it.
		pendingRequestCode = requestCode;
		pendingTrackId = trackId;

		// Without the storage permission, a rationale dialog comes first when the platform asks
		// for one, otherwise the permission is requested at once; the result arrives in
		// onRequestPermissionsResult under the sound request code.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmationDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									// OK requests the permission with pendingRequestCode as
									// request code; the dialog's other outcomes drop the parked
									// request.
									case DialogInterface.BUTTON_POSITIVE: // Ok
										// request the STORAGE permission
										ActivityCompat.requestPermissions(
												Audio547382.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;

									case DialogInterface.BUTTON_NEGATIVE: // Cancel
										// cancel and do nothing, since user has declined the request
										pendingRequestCode = - 1;
										pendingTrackId = - 1;
										break;

									default:
										pendingRequestCode = - 1;
										pendingTrackId = - 1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog)
							{
								// cancel and do nothing, since user has declined the request
								pendingRequestCode = -1;
								pendingTrackId = -1;
							}
						}
				);
			}
			else
			{
				// request the STORAGE permission
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
			// The parked values stay set for onRequestPermissionsResult.
			return;
		}

		// With the permission present the sound is set at once, each request code mapping to its
		// RingtoneManager type.
		switch (requestCode)
		{
			case REQUEST_RINGTONE:
				setAsRingtoneOrSound(trackId, RingtoneManager.TYPE_RINGTONE);
				break;

			case REQUEST_NOTIFICATION_SOUND:
				setAsRingtoneOrSound(trackId, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case REQUEST_ALARM_SOUND:
				setAsRingtoneOrSound(trackId, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}

		pendingRequestCode = - 1;
		pendingTrackId = - 1;
	}

	/**
	 * The request code selects the sound type, and pendingTrackId holds the track index. Both
	 * pending values are cleared after any result, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case REQUEST_RINGTONE:
				// An empty grantResults array, as delivered when the request is interrupted,
				// counts as a denial.
				if (grantResults.length > 0 &&
					(grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setAsRingtoneOrSound(pendingTrackId, RingtoneManager.TYPE_RINGTONE);
				break;

			case REQUEST_NOTIFICATION_SOUND:
				if (grantResults.length > 0 &&
					(grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setAsRingtoneOrSound(pendingTrackId, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case REQUEST_ALARM_SOUND:
				if (grantResults.length > 0 &&
					(grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setAsRingtoneOrSound(pendingTrackId, RingtoneManager.TYPE_ALARM);
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = - 1;
		pendingTrackId = - 1;
	}

	private void setAsRingtoneOrSound(int trackId, int ringtoneType)
	{
		// External storage has to be mounted, a playlist has to exist and the index has to be
		// valid before SetRingtoneService is started; each failure shows a toast, naming the sound
		// type where it applies.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeLabel(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		final AudioItem item = playlist.isValidIndex(trackId) ? playlist.getItem(trackId) : null;
		if (item != null)
		{
			// live streams cannot be set as ringtone
			if (item.type.isLiveStream())
			{
				Toast.makeText(this,
						getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG)
						.show();
				return;
			}

			// check if the ringtone is being set but we are not on a telephony device
			else if (!isCellPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
			{
				Toast.makeText(
						this,
						R.string.unable_to_set_ringtone_on_wifi,
						Toast.LENGTH_LONG).show();
				return;
			}

			// do long operation in a background service
			Intent intent = new Intent(Audio547382.this, SetRingtoneService.class);
			// The service receives the item, the playlist folder and the RingtoneManager type.
			intent.putExtra("com.jalvazo.bot.lagugalaump3.SetRingtoneService.AUDIO_ITEM", item);
			intent.putExtra("com.jalvazo.bot.lagugalaump3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("com.jalvazo.bot.lagugalaump3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			startService(intent);
		}
		else
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
					.show();
	}

	private String getRingtoneTypeLabel(int ringtoneType)
	{
		int resourceId;
		// Maps the three RingtoneManager types used here to their labels; both callers pass only
		// those three, and any other value throws.
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(resourceId);
	}

	private boolean isCellPhone()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone; otherwise only PHONE_TYPE_NONE rules it
		// out.
		return (telephonyManager == null) ||
				(telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private void loadPlaylistWithMaxAge(long maxAgeMillisecs)
	{
		// Asks the manager service to load the stored playlist within the given maximum age; the
		// answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent intent = new Intent("com.jalvazo.bot.lagugalaump3.Audio547382.PlaylistManager.action.LOAD",
				null, this,
				Audio547382_PlaylistManager.class);
		intent.putExtra("com.jalvazo.bot.lagugalaump3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.jalvazo.bot.lagugalaump3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.jalvazo.bot.lagugalaump3.Audio547382.PlaylistManager.action.SAVE",
				null, this,
				Audio547382_PlaylistManager.class);
		intent.putExtra("com.jalvazo.bot.lagugalaump3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

		// The intent carries only the file name; the playlist reaches the manager through this
		// static setter, called before the service is started.
		Audio547382_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	private void expandPlaylist()
	{
		Intent intent = new Intent("com.jalvazo.bot.lagugalaump3.Audio547382.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Audio547382_PlaylistManager.class);

		{
			// The manager is seeded with a playlist built without tracks that carries the path,
			// source, modes and owner; the resource array ids for files, titles, descriptions and
			// types go in the intent.
			Playlist.PlaylistBuilder builder =
					new Playlist.PlaylistBuilder(this);
			builder.path = "Audio547382/playlist_923139_781143_547382";
			builder.source = Playlist.PlaylistSource.AUTOMATIC;
			builder.order = getShuffleMode();
			builder.repeatMode = getRepeatMode();
			builder.ownerClassName = getClass().getName();
			Audio547382_PlaylistManager.setCurrentPlaylist(builder.build());
		}

		intent.putExtra("com.jalvazo.bot.lagugalaump3.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio547382_track_files);
		intent.putExtra("com.jalvazo.bot.lagugalaump3.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio547382_track_titles);
		intent.putExtra("com.jalvazo.bot.lagugalaump3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio547382_track_descriptions);
		intent.putExtra("com.jalvazo.bot.lagugalaump3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio547382_track_types);
		intent.putExtra("com.jalvazo.bot.lagugalaump3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// Saving after expansion is left to the manager; the PLAYLIST_EXPANDED handler does not
		// save.
		intent.putExtra("com.jalvazo.bot.lagugalaump3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
		showRefreshProgress();
	}

	// hand the given playlist to the service, keeping the current track of the service playlist
	private void mergeWithService(Playlist newPlaylist)
	{
		if ((audioService == null) || (newPlaylist == null))
			return;

		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			Playlist.emptyPlaylist();
			// The track position is carried over only when the service holds a different Playlist
			// object that isSameAs still matches. If the service holds the activity's own
			// playlist, the index is left alone. If the service plays an unrelated playlist, the
			// method returns early and the service keeps that playlist.
			if (! servicePlaylist.matches(playlist))
			{
				if (! servicePlaylist.isSameAs(newPlaylist))
					return;

				// The service playlist's index is reused only while it still points at the item
				// the player holds; otherwise the player's item is searched in the new playlist,
				// first as an item and then by uri. Example: a service playlist at index 3 whose
				// playing item X sits at 5 in the new playlist gives a current index of 5.
				int index = servicePlaylist.getCurrentIndex();
				if ((index == - 1) || ! AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
				{
					AudioItem item = audioService.getCurrentItem();
					if (item != null)
					{
						index = newPlaylist.indexOf(item);
						if (index == - 1)
							index = newPlaylist.indexOfUri(item.uri);
					}
					else
						index = - 1;
				}

				// -1 or an index outside the new playlist leaves its current index unchanged.
				if (newPlaylist.isValidIndex(index))
					newPlaylist.setCurrentIndex(index);
			}
			// The player state is copied whenever the service had any playlist, including when the
			// index was left alone.
			newPlaylist.playerState = audioService.getState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.playerType = 0;
	}

	private void playTrackAt(int index)
	{
		// The activity playlist moves to the index even when no item or service is available to
		// play it.
		if (playlist != null)
			playlist.setCurrentIndex(index);
		// The item is fetched through the adapter, so an index the adapter cannot resolve stops
		// here.
		PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
		if ((item == null) || (audioService == null))
			return;

		// The service is given this playlist before the PLAY intent, which names only the track
		// index.
		audioService.setPlaylist(playlist);
		audioService.playerType = 0;
		audioService.setResumePlayback(false);

		Intent intent =
				new Intent(audioService.getPlayAction(),
						null, this,
						audioService.getClass()
				);
		intent.putExtra(
				"com.jalvazo.bot.lagugalaump3.extra.TRACK_INDEX",
				index);
		startService(intent);

		// titleView is dropped so the next title update looks the view up again.
		titleView = null;

		// bind to the player service if it is not already bound
		if (! serviceBound)
		{
			// When not bound yet, the same PLAY intent is used to bind; the connection callback
			// then refreshes the bar.
			serviceBinding = true;
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		else
			refreshPlayerUi();
	}

	private void refreshPlaylistView()
	{
		if (playlistView == null)
			return;

		// attach the playlist to the adapter
		if (playlistView.getAdapter() == null)
		{
			// The adapter is created once with this activity as its listeners and later only
			// receives the new playlist.
			playlistView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio547382));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// reset the playlist scroll index
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			// Scrolls back to the row saved by savePlaybackState, or to the top when none was
			// saved.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		// start playing at auto play index
		if ((playlist != null) && (audioService != null))
		{
			// A pending autoplay starts only when the service is stopped, or paused on a different
			// playlist, and is cleared either way; a service paused on this same playlist keeps
			// its place and the request is dropped.
			if (autoPlayTrack >= 0)
			{
				boolean paused = audioService.isPaused();
				boolean differentPlaylist = ! playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() ||
					(paused && differentPlaylist))
					playTrackAt(autoPlayTrack);
				autoPlayTrack = - 1;
			}

			// play from beginning
			else if (restartPlaylist)
			{
				boolean paused = audioService.isPaused();
				boolean differentPlaylist = ! playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(paused && differentPlaylist))
					playTrackAt(0);
			}
			else
				return;        //do not reset playlist flag

			restartPlaylist = false;
		}
	}

	private SharedPreferences getPrefs()
	{
		// A named preferences file holds the shuffle and repeat choices, separate from the
		// per-activity preferences that getPreferences returns.
		return getSharedPreferences(
				"com.jalvazo.bot.lagugalaump3.AudioActivity",
				Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences sharedPreferences = getPrefs();
		// valueOf throws for an unknown stored name; with a file present the value always comes
		// from it, defaulting to OFF, and the fallbacks below apply only when getPrefs returns
		// null.
		if (sharedPreferences != null)
			repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString(
					PREFERENCE_PLAYLIST_REPEAT,
					Playlist.RepeatMode.OFF.name()));
		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	private Playlist.PlaylistOrder getShuffleMode()
	{
		// Same lookup for the order, defaulting to SEQUENTIAL.
		Playlist.PlaylistOrder order = null;
		SharedPreferences sharedPreferences = getPrefs();
		if (sharedPreferences != null)
			order = Playlist.PlaylistOrder.valueOf(sharedPreferences.getString(
					PREFERENCE_PLAYLIST_ORDER,
					Playlist.PlaylistOrder.SEQUENTIAL.name()));
		if (order == null)
		{
			if (playlist != null)
				order = playlist.order;
			else if (audioService != null)
				order = audioService.getPlaylistOrder();
			else
				order = Playlist.PlaylistOrder.SEQUENTIAL;
		}

		return order;
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		// OFF shows the plain repeat icon in inactiveColor, ONE_TRACK the repeat-one icon in
		// activeColor, and ALL_TRACKS the plain icon in activeColor.
		ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			int color;
			switch (repeatMode)
			{
				case OFF:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;

				case ONE_TRACK:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;

				case ALL_TRACKS:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;

				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			// This call replaces any filter set inside the switch.
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateShuffleIcon(Playlist.PlaylistOrder order)
	{
		// SEQUENTIAL sets the shuffle icon in inactiveColor; SHUFFLE only recolors the existing
		// drawable with activeColor.
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			int color;
			switch (order)
			{
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;

				case SHUFFLE:
					color = activeColor;
					break;

				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private String getNowPlayingText(AudioItem item)
	{
		// Builds title (album, artist, year) with absent parts and their commas left out, appends
		// the uri for URL items and wraps the result in listening_to. Example: title Song, no
		// album, artist Band and year 1999 give Song (Band, 1999).
		String text = "";
		if (item != null)
		{
			if ((item.title != null) && (item.title.length() > 0))
			{
				text = item.title;

				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);

				if (hasAlbum || hasArtist || hasYear)
				{
					text += " (";
					if (hasAlbum)
					{
						text += album;
						if (hasArtist)
							text += ", " + artist;
						if (hasYear)
							text += ", " + year;
					}
					else if (hasArtist)
					{
						text += artist;
						if (hasYear)
							text += ", " + year;
					}
					else if (hasYear)
						text += year;
					text += ")";
				}

				if (item.isUrl())
				{
					if (text.length() > 0)
						text += " ";
					text += item.uri;
				}
			}
			else if ((item.uri != null) && (item.uri.length() > 0))
				text = item.uri;
		}

		// Without a title the uri alone is used; an item with neither yields an empty string,
		// which callers replace with the app name text.
		return text.length() == 0 ? "" : getString(
				R.string.listening_to,
				text);
	}

	private void stopBlinking()
	{
		// The blinker is stopped only once the time view exists, and the view is left visible.
		if ((blinker != null) && (currentTimeView != null))
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void showToast(String text)
	{
		if ((text != null) && (text.length() > 0))
		{
			// The Toast is created once and its text replaced on later calls.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	// show a dialog that calls ok and cancel listeners
	private void showConfirmationDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// OK and Cancel share one click listener, so callers switch on the button; back presses
		// and outside taps reach the cancel listener.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	private void applyToolbarTheme(int color)
	{
		int style;

		// With -1 the primary color of the toolbar_theme style is used when that style exists;
		// otherwise activeColor stays as it was.
		if (color == - 1)
		{
			style = ThemeAttrs.getStyleId(this, R.attr.toolbar_theme);
			if (style != 0)
			{
				color = ThemeAttrs.getPrimaryColor(ThemeAttrs.obtainStyle(this, style));
				activeColor = color;
			}
		}
		else
			activeColor = color;

		// inactiveColor defaults to activeColor and becomes the theme's secondary color when the
		// style exists, with activeColor passed as its fallback.
		inactiveColor = activeColor;
		style = ThemeAttrs.getStyleId(this, R.attr.toolbar_theme);
		if (style != 0)
		{
			inactiveColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.obtainStyle(this, style), activeColor);
		}
		ImageView imageView;
		TextView textView;

		// playback icons
		imageView = (ImageView)findViewById(R.id.play);
		// Playback buttons, title and time texts take activeColor; the shuffle and repeat
		// indicators take inactiveColor until updateShuffleIcon and updateRepeatIcon recolor them
		// for their mode.
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		// track title and time
		textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(activeColor);

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(activeColor);

		// next and previous
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		// shuffle/repeat indicators
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(activeColor);
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor)
	{
		LinearLayout linearLayout;

		// -1 means no swatch color and leaves the bar background alone; the text color goes on to
		// applyToolbarTheme, where -1 again means theme colors.
		if (color != - 1)
		{
			toolbarColor = color;

			linearLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (linearLayout != null)
				linearLayout.setBackgroundColor(toolbarColor);
		}

		applyToolbarTheme(textColor);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// bind to the player service if it is not already bound
		if (! serviceBound && ! serviceBinding)
		{
			// The player service is bound with a START intent and player type 0;
			// onServiceConnected then fills audioService.
			serviceBinding = true;
			Intent intent =
					new Intent("com.jalvazo.bot.lagugalaump3.audio.action.START",
							null, this,
							AudioService.class
					);
			intent.putExtra("com.jalvazo.bot.lagugalaump3.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// bind to the cache service; once connected it starts the cache sync task
		if (! cacheBound)
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// initialization that doesn't depend on binding to the player service
		if (audioReceiver == null)
		{
			// Receivers are registered only when absent; onStop unregisters and nulls them, so
			// each start registers one of each.
			IntentFilter intentFilter = new IntentFilter("com.jalvazo.bot.lagugalaump3.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.jalvazo.bot.lagugalaump3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.jalvazo.bot.lagugalaump3.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.jalvazo.bot.lagugalaump3.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.jalvazo.bot.lagugalaump3.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.jalvazo.bot.lagugalaump3.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.jalvazo.bot.lagugalaump3.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}
		if (playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.jalvazo.bot.lagugalaump3.Audio547382.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.jalvazo.bot.lagugalaump3.Audio547382.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.jalvazo.bot.lagugalaump3.Audio547382.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.jalvazo.bot.lagugalaump3.Audio547382.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.jalvazo.bot.lagugalaump3.Audio547382.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
		}

		// Before the service connects this shows the disabled no_track state.
		refreshPlayerUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// store the playlist unless the playlist manager is already busy with it
		if (playlistExpandable && ! Audio547382_PlaylistManager.isSaving(this))
		{
			// The playlist is saved only when it is expandable and the manager is not already
			// saving.
			savePlaylist();
		}

		// The cache sync task is cancelled with interruption so its loop stops between tracks.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding when bound or binding. Both flags are reset, so onStart binds again.
		if (serviceBound || serviceBinding)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Receivers are unregistered and nulled so the next onStart registers them afresh.
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped so the lookups in refreshPlayerUi and setTrackTitleText start
		// fresh.
		titleView = null;
		seekBar = null;

		// The spinner and the paused blinking stop while the activity is not visible.
		hideRefreshProgress();
		stopBlinking();
	}

}
