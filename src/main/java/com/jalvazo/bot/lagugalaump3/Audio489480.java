/*
 * Runs an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * drives playback by binding to AudioService and sending it action intents, while keeping the
 * music controls in step with the service's local broadcasts. onStart binds the playback and cache
 * services and registers three receivers, and onStop undoes all of them after saving an expandable
 * list when the manager is idle. An expandable playlist is fetched through
 * Audio489480_PlaylistManager with LOAD or EXPAND intents, and the result comes back as a
 * broadcast that swaps in the new list and merges the service's current track into it. Shuffle and
 * repeat modes live in shared preferences and are pushed onto both the activity's playlist and the
 * service's playlist. Context menu groups route each track to playback, download, track info,
 * sharing or setting a system sound, and the last of these may first need write-settings and
 * storage permissions.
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
 * Acts as the listener for the music control buttons and for the playlist adapter's row taps and
 * row context menus, so user actions on this screen arrive in onClick, onItemClick or
 * onContextItemSelected.
 */
public class Audio489480 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemMenuListener {

	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
	 * for the given style string.
	 */
	private static AndromoActivity.ReachabilityChecker navHelper = new AndromoActivity.ReachabilityChecker();
	private static boolean defaultFlag = true;
	/**
	 * Android layout manager of the recycler view
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * Android view that will hold each individual list row
	 */
	protected RecyclerView recyclerView;
	/**
	 * Resource id for the app name, with -1 meaning not yet resolved. onCreate fills it once, and
	 * both share paths pass it to AppName.getName when no track label can be built.
	 */
	int defaultNameRes = -1;
	// Intent extras
	private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
	private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
	private ServiceHandle pendingConnection;
	/**
	 * Local broadcast hub for the receivers registered in onStart and removed in onStop.
	 */
	private LocalBroadcastManager broadcastManager;
	// Shared preferences keys
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * Both keys hold enum constant names, which getPlaylistMode and getRepeatMode turn back into
	 * constants with valueOf.
	 */
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	/**
	 * Passed to Playlist.next when the next button moves only the local cursor because the service
	 * is not playing this list.
	 */
	private final static Playlist.AdvanceReason MANUAL_ADVANCE = Playlist.AdvanceReason.MANUAL;
	/**
	 * Created afresh on each cache-service connection and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * True when the track resources must be loaded or expanded through Audio489480_PlaylistManager
	 * instead of being built directly; it decides whether onRestart reloads and onStop saves, and
	 * it survives recreation through the saved state.
	 */
	private boolean playlistExpandable;
	private SeekBar progressBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh spinner was requested before refreshMenuItem existed;
	 * onCreateOptionsMenu replays the request once the item is found.
	 */
	private boolean refreshAnimating;
	/**
	 * Whether the refresh action stays in the options menu; onCreateOptionsMenu removes the item
	 * when this is false.
	 */
	private boolean needRefreshAction;
	// Styles
	private int toolbarColor;
	/**
	 * Initial tint for the play, pause, skip and time views; applyToolbarColors replaces it when a
	 * toolbar style or an explicit text color is available.
	 */
	private int normalColor = ~(1 << 29);
	/**
	 * Tint for the inactive shuffle and repeat indicators; applyToolbarColors always reassigns it,
	 * starting from normalColor.
	 */
	private int accentColor = ~(1 << 29);
	private Playlist playlist;
	// Service
	private AudioService audioService;
	/**
	 * True from onServiceConnected until onServiceDisconnected or onStop. bindRequested is set as
	 * soon as bindService is called, so onStart does not bind a second time while a connection is
	 * still pending, and onStop unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	// Receivers
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	// Set to true while this activity is recreated when configuration (screen rotation) changes.
	private boolean retainingConfig;
	// Options defaults
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareAsAction = true;
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the UI thread, so background callbacks can post dialog changes
	 * through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Pending ringtone request: the sound type (1 ringtone, 2 notification, 3 alarm) and the track
	 * index, both -1 when nothing is pending. They are set before a permission prompt, read back
	 * when the result arrives, and then reset.
	 */
	private int permissionRequestType = -1;
	private int permissionRequestTrack = -1;
	/**
	 * Bound cache service, or null before its connection; the download and delete actions fall
	 * back to starting the service with an intent while it is null.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * Display rotation captured once in onCreate.
	 */
	private int rotation = -1;
	// Dialog ids
	private final static int STATE_TRACK_INFO = 2;
	/**
	 * Dialog ids for showDialog: STATE_NO_INFO is the progress dialog shown while track info
	 * loads, and STATE_TRACK_INFO is the result dialog that replaces it.
	 */
	private final static int STATE_NO_INFO = 3;
	/**
	 * Last text passed to setTrackTitle; it is saved across recreation and compared with the
	 * no_track string to decide whether a new title should overwrite or blank the current one.
	 */
	private String statusText;
	/**
	 * Track index from the launching intent, -1 for none. It is consumed once, either when the
	 * service connects or when refreshPlaylistAdapter runs with a service present, and is then
	 * reset to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Asks for playback from index 0 when no explicit track was given; onCreate clears it, and the
	 * same two places that read autoPlayTrack consume it.
	 */
	private boolean autoPlayPending;
	// Track info dialog state
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog, saved in onSaveInstanceState and applied after
	 * layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Field values shown in the track info dialog; applyTrackInfo or the callback classes fill
	 * them, and they survive recreation through the saved state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched, with the task fetching it; both are cleared when the info
	 * arrives, when the progress dialog is cancelled and in onDestroy. A non-null pendingItem in
	 * the saved state makes onCreate treat the dialog as still open.
	 */
	AudioItem pendingItem;
	InfoLoadTask pendingTask;
	/**
	 * URL of the last stream whose info lookup reported a failure code; volatile because
	 * StreamCallback.onProgress writes it from the task. onPrepareDialog skips the lookup for a
	 * stream with this URL.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the track info dialog is shown or being fetched; its OK button and cancel
	 * listener clear it.
	 */
	boolean showingTrackInfo;
	// Connections
	private ServiceConnection playerConnection = new ServiceConnection() {

		// Runs when the bind from onStart or playTrackAt completes: it records the service,
		// redraws the controls, and settles which playlist instance the activity and service share
		// before any pending autoplay starts.
		@Override
		public final void onServiceConnected(ComponentName name,
			IBinder service) {

			// serviceRef.get() can return null, so each use of audioService below is guarded.
			final LocalBinder binder = (LocalBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			refreshControls();

			// Paused playback of this list brings back the blinking time after a reconnection.
			if (audioService != null && isPlayingPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkTask != null) {
						blinkTask.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist svclist = audioService.getPlaylist();

				// Three cases: the service holds a non-empty list equal to ours, so its instance
				// and current index are adopted; it holds an empty list or none, so it receives
				// ours; or it holds a different list, which is not changed here.
				if (svclist != null && svclist.size() != 0) {
					if (playlist.isSameAs(svclist)) {
						// Sharing one object means later changes to order, repeat mode or index
						// through either reference are seen by both.
						playlist = svclist;

						audioService.playerType = 0;
						audioService.setResumePlayback(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
							.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(svclist);
						}
					}
				}
				else {
					// The service receives our list so that the play, next and previous intents
					// act on it.
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setResumePlayback(false);
				}

				// An explicit track wins over a plain autoplay request, and both flags are cleared
				// so a later reconnection does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			// The indicators are refreshed after any playlist swap so they reflect the stored
			// preferences.
			updateShuffleIndicator(getPlaylistMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {

			serviceBound = false;
		}

	};
	/**
	 * Binds the download cache: it calls switchFile and then requestLoad with the two file names
	 * in that order, and then starts a CacheSyncTask to reconcile cache records with this
	 * playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {

			final LocalBinder binder = (LocalBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;

			cacheService.switchFile("audio_cache.dat");
			cacheService.requestLoad("Audio489480_cache.dat");

			// The sync task reads the list and the services through its activity field.
			cacheSyncTask = new CacheSyncTask();
			// The task reads the activity's playlist and service fields from its background
			// thread, so it needs this reference before execute.
			cacheSyncTask.activity = Audio489480.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {

			cacheBound = false;
			pendingConnection = null;
		}

	};
	// Timer task for blinking the current time

	private Blinker blinkTask = new Blinker(new Runnable() {

		@Override
		public final void run() {

			// Each tick flips the time text between visible and invisible; resetBlink stops the
			// blinker and forces the text visible, so a stop never leaves it hidden.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE
					: View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}

		}
	});
	/**
	 * Progress poller: it reads the service position and reposts itself one second later only
	 * while the service reports playing, so it ends on its own after a pause or stop.
	 */
	private Runnable progressRunnable = new Runnable() {

		@Override
		public final void run() {

			if (audioService == null || progressBar == null)
				return;

			int pos = audioService.getCurrentPosition();
			// A position of -1 means the service has none, and the time then shows 0:00.
			if (pos != -1) {
				progressBar.setProgress(pos);
				setCurrentTimeText(TimeFormat.format(pos));
			}
			else {
				progressBar.setProgress(pos);
				setCurrentTimeText("0:00");
			}

			if (audioService.isPlaying()) {
				progressBar.postDelayed(this, 1000);
			}

		}

	};

	@Override
	public final void onItemClick(int position) {

		// Negative positions are ignored.
		if (position < 0)
			return;

		playTrackAt(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the row menu: the group id encodes the action and the item id carries the row
	 * position, which onContextItemSelected reads back. An invalid position adds nothing, and a
	 * null item gets a generic header and no track info entry.
	 */
	@Override
	public final void onCreateItemMenu(ContextMenu menu, int position) {

		// Build up the context menu items.
		if (playlist == null || !playlist.isValidIndex(position))
			return;

		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0,
				R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Ringtones cannot be set on devices without a phone
		if (ringtoneAllowed && hasPhone()) {
			// Group ids 1 to 4 match the ringtone, notification, alarm and share cases in
			// onContextItemSelected.
			menu.add(1, position, 0,
				R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed) {
			menu.add(2, position, 0,
				R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed) {
			menu.add(3, position, 0,
				R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed) {
			menu.add(4, position, 0,
				R.string.audio_context_menu_share);
		}
	}

	/**
	 * @return The activity title used for analytics
	 */
	@Override
	protected String getActivityTitleForAnalytics() {

		return getString(R.string.Audio489480_activity_title);
	}

	/**
	 * @return The activity type used for analytics
	 */
	@Override
	protected String getActivityTypeForAnalytics() {

		return "Audio";
	}

	/**
	 * Specify whether the activity will participate in customizing the
	 * window color specified in the theme.
	 *
	 * @return true to customize the window color, false otherwise.
	 */
	@Override
	protected boolean getHandleCustomWindowColor() {

		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {

		return getResources()
			.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {

		return false;
	}

	@Override
	protected boolean isParentReachable() {

		return Audio489480.navHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {

		// This activity has a toolbar.
		return true;
	}

	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. The
	 * stored request resumes only if writing is now allowed and both type and track are still set;
	 * when writing is still refused, the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
		Intent data) {

		// Check which request we're responding to
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// We can write to system settings, so set the ringtone.
				if (permissionRequestType != -1 && permissionRequestTrack != -1) {
					setRingtoneWithPermission(permissionRequestType,
						permissionRequestTrack);
				}
			}
			else {
				// We can't write to system settings, so clear the pending request.
				permissionRequestType = -1;
				permissionRequestTrack = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();
	}

	/**
	 * Handles the control bar; play, pause and stop send action intents to AudioService and do
	 * nothing while no service reference exists.
	 */
	@Override
	public void onClick(View view) {

		if (view == null)
			return;

		final int id = view.getId();

		if (id == R.id.play) {
			if (audioService != null) {
				// The service gets this list first, so PLAY with the playlist's current index acts
				// on the list shown here. Example: after track 3 was played through playTrackAt,
				// TRACK_INDEX is 3; with no playlist it is 0.
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;

				final Intent intent = new Intent(
					audioService.getPlayAction(), null, this,
					audioService.getClass());
				int track = 0;

				if (playlist != null) {
					track = playlist.getCurrentIndex();
				}

				intent.putExtra("com.jalvazo.bot.lagugalaump3.extra.TRACK_INDEX", track);
				intent.putExtra("com.jalvazo.bot.lagugalaump3.extra.PLAYER_TYPE", 0);
				startService(intent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				final Intent intent = new Intent(
					audioService.getPauseAction(), null, this,
					audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				final Intent intent = new Intent(
					audioService.getStopAction(), null, this,
					audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev) {
			// When the service plays this list it moves the track itself; otherwise only the local
			// cursor moves and the rows are redrawn, so the next play press starts from the new
			// index.
			if (isPlayingPlaylist()) {
				final Intent intent = new Intent(
					audioService.getPreviousAction(), null, this,
					audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
				return;
			}
		}
		else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				final Intent intent = new Intent(
					audioService.getNextAction(), null, this,
					audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				playlist.next(MANUAL_ADVANCE);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
				return;
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// Switches sequential to shuffle; any order that is not sequential switches back to
			// sequential.
			if (getPlaylistMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
				setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE,
					getString(R.string.audio_shuffle_is_on));
			}
			else {
				setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL,
					getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming each new
			// mode.
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	/**
	 * Dispatches a row menu action: the item id is the track index and the group id the action. An
	 * item id of -1 or an unknown group goes to the base class, and the handled groups return
	 * true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {

		final int track = menuItem.getItemId();

		if (track == -1) {
			return super.onContextItemSelected(menuItem);
		}

		switch (menuItem.getGroupId()) {
			// Ringtone, notification and alarm follow one pattern: when system settings can be
			// written, go on to the storage permission step, otherwise ask for write-settings
			// access first and resume from onActivityResult.
			case 1: // Set ringtone
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						this.setRingtoneWithPermission(1, track);
					}
					else {
						this.requestWriteSettingsPermission(1, track);
					}
				}
				break;
			case 2: // Set notification sound
				if (notificationAllowed) {
					if (canWriteSettings()) {
						this.setRingtoneWithPermission(2, track);
					}
					else {
						this.requestWriteSettingsPermission(2, track);
					}
				}
				break;
			case 3: // Set alarm sound
				if (alarmAllowed) {
					if (canWriteSettings()) {
						this.setRingtoneWithPermission(3, track);
					}
					else {
						this.requestWriteSettingsPermission(3, track);
					}
				}
				break;
			case 4: // Share
				if (shareAllowed) {
					Intent intent = null;
					int msg = 0;

					if (playlist != null) {
						AudioItem item = playlist.getItem(track);
						if (item != null) {
							// buildTrackLabel returns an empty string when the item has neither
							// title nor URI, which is what selects the app-name text below.
							String shareString = buildTrackLabel(item);

							// Falls back to the generic "listening to" label built from the
							// resolved defaultNameRes.
							if (shareString.length() == 0) {
								shareString = getString(
									R.string.listening_to,
									AppName.getName(this,
										this.defaultNameRes));
							}

							intent = new Intent(
								android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(
								android.content.Intent.EXTRA_TEXT,
								shareString);
						}
						else {
							msg = R.string.error_could_not_get_selected_item;
							Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
						}
					}
					else {
						msg = R.string.error_no_playlist;
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
				break;
			case 6: // Track info
				if (playlist != null) {
					AudioItem item = playlist.getItem(track);
					if (item != null) {
						item.type.isLiveStream();
						// onPrepareDialog for STATE_NO_INFO reads pendingItem to choose and start
						// the info task, so it must be set before showDialog.
						pendingItem = item;
						showDialog(STATE_NO_INFO);
					}
				}
				break;
			// Downloads the track and arranges for playback to start when the download completes;
			// only downloadable items that are not live streams qualify.
			case 11: // Download, then play
				if (playlist != null) {
					AudioItem item = playlist.getItem(track);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						// Each PendingIntent gets its own request code from RequestCodes.next,
						// because intents that differ only in extras would otherwise resolve to
						// one existing PendingIntent.
						final int requestCode = RequestCodes.next();
						final String title = item.title;

						// The PLAY intent carries what the service needs later: track index,
						// player type, playlist id when there is a list, manager prefix, the title
						// when non-empty, and a pending LOAD intent for this screen's saved
						// playlist file.
						Intent service = new Intent("com.jalvazo.bot.lagugalaump3.audio.action.PLAY", null, this,
							AudioService.class);
						service.putExtra("com.jalvazo.bot.lagugalaump3.extra.TRACK_INDEX", track);
						service.putExtra("com.jalvazo.bot.lagugalaump3.extra.PLAYER_TYPE", 0);

						Playlist p = this.playlist;
						if (p != null) {
							service.putExtra("com.jalvazo.bot.lagugalaump3.extra.PLAYLIST_ID", p.id);
						}

						service.putExtra("com.jalvazo.bot.lagugalaump3.extra.PLAYLIST_MANAGER_PREFIX",
							Audio489480_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							service.putExtra("com.jalvazo.bot.lagugalaump3.extra.TITLE", title);
						}

						Intent loadIntent = Audio489480_PlaylistManager.getLoadIntent(this,
							"Audio489480_playlist.json");
						service.putExtra("com.jalvazo.bot.lagugalaump3.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, service, 0);
						if (autoplayIntent != null) {
							// A bound cache service is called directly; otherwise a DOWNLOAD
							// intent with AUTOPLAY true starts it and carries the same pending
							// play intent.
							if (cacheService != null) {
								cacheService.download(item.uri, false, true, autoplayIntent);
							}
							else {
								Intent serviceIntent = new Intent(
									"com.jalvazo.bot.lagugalaump3.AudioCache.action.DOWNLOAD", null,
									this.getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.jalvazo.bot.lagugalaump3.extra.FROM_URI", item.uri);
								serviceIntent.putExtra("com.jalvazo.bot.lagugalaump3.extra.AUTOPLAY", true);
								serviceIntent.putExtra("com.jalvazo.bot.lagugalaump3.extra.AUTOPLAY_INTENT", autoplayIntent);

								startService(serviceIntent);
							}
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
							return true;
						}

						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			// Plain download with no autoplay, under the same downloadable and not-live-stream
			// rule.
			case 12: // Download
				if (playlist != null) {
					AudioItem item = playlist.getItem(track);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(item.uri);
						}
						else {
							Intent serviceIntent = new Intent("com.jalvazo.bot.lagugalaump3.AudioCache.action.DOWNLOAD",
								null,
								this.getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.jalvazo.bot.lagugalaump3.extra.FROM_URI", item.uri);
							serviceIntent.putExtra("com.jalvazo.bot.lagugalaump3.extra.AUTOPLAY", false);

							startService(serviceIntent);
						}
					}
				}
				break;
			// Cancelling needs the bound cache service; without it nothing happens.
			case 13:
				if (playlist != null && cacheService != null) {
					AudioItem item = playlist.getItem(track);
					if (item != null) {
						cacheService.cancelDownload(item.uri);
					}
				}
				break;
			// Groups 14 and 15 both play the row.
			case 14:
			case 15: // Play
				playTrackAt(track);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop apply only when the service plays this list and the row is its
			// current track, so the entry on any other row does nothing.
			case 16: // Pause
				if (audioService != null && playlist != null) {
					Playlist svclist = audioService.getPlaylist();

					if (playlist.isSameAs(svclist) && playlist.isCurrentIndex(track)) {

						audioService.playerType = 0;
						audioService.setResumePlayback(false);

						final Intent intent = new Intent(
							audioService.getPauseAction(), null, this,
							audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17: // Stop
				if (audioService != null && playlist != null) {
					Playlist svclist = audioService.getPlaylist();

					if (playlist.isSameAs(svclist) && playlist.isCurrentIndex(track)) {

						audioService.playerType = 0;
						audioService.setResumePlayback(false);

						final Intent intent = new Intent(
							audioService.getStopAction(), null, this,
							audioService.getClass());
						startService(intent);
					}
				}
				break;
			// Restart rewinds with seekTo(0) when the row is the current track of this list, and
			// sets the cached resume position to 0 whenever the cache service is bound. Rows are
			// redrawn only if one of these happened.
			case 18: // Restart
				if (audioService != null && playlist != null) {
					boolean changed = false;
					Playlist svclist = audioService.getPlaylist();

					if (playlist.isSameAs(svclist) && playlist.isCurrentIndex(track)) {
						audioService.playerType = 0;
						audioService.setResumePlayback(false);

						audioService.seekTo(0);

						if (cacheService != null) {
							cacheService.setPlaybackPosition(playlist.getItemUri(track), 0);
						}

						changed = true;
					}
					else if (cacheService != null) {
						cacheService.setPlaybackPosition(playlist.getItemUri(track), 0);

						changed = true;
					}

					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Removes the cached file directly when the cache service is bound, or with a DELETE
			// intent otherwise.
			case 19: // Delete download
				if (playlist != null) {
					AudioItem item = playlist.getItem(track);
					if (item != null) {
						if (cacheService != null) {
							cacheService.deleteCached(item.uri);
						}
						else {
							Intent serviceIntent = new Intent("com.jalvazo.bot.lagugalaump3.AudioCache.action.DELETE",
								null,
								this.getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.jalvazo.bot.lagugalaump3.extra.FROM_URI", item.uri);

							startService(serviceIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
		}

		return true;
	}

	/**
	 * The order matters: the music controls are inflated before buttons are looked up, saved state
	 * is restored before the playlist path is chosen, and the list is then built here, requested
	 * from the manager, or left to arrive by broadcast when the manager is already busy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio489480_activity_title);

		// Inflate the music controls.
		ViewStub mediaControlsStub = findViewById(R.id.music_controls);
		if (mediaControlsStub != null) {
			mediaControlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated root's own id instead of assigning a new one.
			mediaControlsStub.setInflatedId(View.NO_ID);
			View mediaControlsView = mediaControlsStub.inflate();
			if (mediaControlsView == null) {
				mediaControlsStub.setVisibility(View.GONE);
			}
		}

		// Each button is looked up only when its field is still null.
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		// setHasFixedSize tells RecyclerView that content changes never alter its own size, so it
		// can skip relayout of the list view itself.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks defaultNameRes as not yet resolved.
		if (defaultNameRes == -1) {
			defaultNameRes = AppName.getDefaultResId(this);
		}

		// The local flag also becomes true when a fetch was in progress at save time, because
		// pendingItem is restored.
		boolean showingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				showingTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The restored title is shown again before the service reconnects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Get extras
		Intent intent = getIntent();
		// The autoplay index comes only from the launching intent, and a missing extra yields -1.
		if (intent != null) {
			// Store the track index to auto play with this activity.
			autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);

			boolean fromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
		}
		autoPlayPending = false;

		// With the manager idle, the list is loaded from its saved file or built now from resource
		// arrays; with the manager busy, its result arrives later through PlaylistManagerReceiver.
		if (!Audio489480_PlaylistManager.isLoadingOrExpanding(this)) {
			// Get the playlist flag
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio489480_track_types,
				R.array.Audio489480_track_files);

			if (playlistExpandable) {
				// Load the saved playlist
				needRefreshAction = true;
				// The maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, except when the
				// track info dialog was open or being fetched, where 0 is passed.
				loadPlaylist((this.showingTrackInfo || showingTrackInfo) ? 0L : 24 * 60 * 60 * 1000L);
			}
			else {
				// Non-expandable lists come straight from the four resource arrays, with order and
				// repeat mode taken from the stored preferences.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio489480/playlist_923139_781143_489480";
				Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio489480_track_files,
					R.array.Audio489480_track_titles,
					R.array.Audio489480_track_descriptions, R.array.Audio489480_track_types);
				tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksBuilder.order = getPlaylistMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.ownerClassName = this.getClass().getName();
				this.playlist = tracksBuilder.build();

				refreshPlaylistAdapter();
			}
		}
		else {
			// On a fresh start the flag is recomputed; after recreation the restored values are
			// kept.
			if (savedInstanceState == null) {
				// Get the playlist flag
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio489480_track_types,
					R.array.Audio489480_track_files);
				needRefreshAction = playlistExpandable;
			}

			// An expansion in progress keeps the refresh spinner, or records that it should spin
			// once the menu exists.
			if (Audio489480_PlaylistManager.isExpanding(this)) {
				// Expand in progress. Animate the action bar item.
				updateRefreshMenu();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdController.loadAd(this,
			(LinearLayout) findViewById(R.id.contentAdLayout));

		// The display is read only to record the initial rotation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 makes applyToolbarColors take the text color from the toolbar theme.
		applyToolbarColors(-1);
	}

	/**
	 * Builds the two managed dialogs; other ids go to the base class.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		switch (id) {
			case STATE_NO_INFO:
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running fetch, forgets the item, and
				// removes the dialog so the next request builds a fresh one; if no task is set,
				// nothing is cleared.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {

						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;

							pendingItem = null;

							removeDialog(STATE_NO_INFO);
						}
					}
				});
				return dialog;

			case STATE_TRACK_INFO:
				final LayoutInflater factory = LayoutInflater.from(this);

				// Kept in a field because onPrepareDialog fills these views and
				// onSaveInstanceState reads their scroll offset.
				trackInfoView = factory.inflate(
					R.layout.audio_track_info, null);

				return new AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(
						trackInfoView)
					.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
								int whichButton) {

								// OK and cancel both clear showingTrackInfo, so the saved state no
								// longer marks the dialog as shown.
								showingTrackInfo = false;
							}
						})
					.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {

								showingTrackInfo = false;
							}
						})
					.create();
		}

		return super.onCreateDialog(id);
	}

	/**
	 * Share is pinned to the action bar when shareAsAction is set and removed otherwise. The
	 * refresh item stays only when needRefreshAction is set, and a spinner requested earlier is
	 * applied now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareAsAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}

		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshAnimating) {
				updateRefreshMenu();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {

		super.onDelayedAdLoad();

		AdController.loadAd(this,
			(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {

		// Cancels any info fetch still running and drops the service reference before the base
		// teardown.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Options menu actions; handled stays false for the two shuffle items and for unknown ids,
	 * which then also go to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;
		int id = item.getItemId();

		// Handle item selection
		switch (id) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.refresh: {
				// The list scroll position and player state are saved before the list is expanded
				// again.
				savePlaybackState();
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.share: {
				// Share text prefers the service's now-playing text, ignoring the no_track string,
				// plus the URL when the current item is a URL; otherwise it uses the playlist's
				// current item; if both give nothing it uses the app name.
				String trackName = "";

				if (audioService != null && audioService.isTrackLoaded()) {
					String title = audioService.getNowPlayingText();
					if (title != null
						&& title.length() > 0
						&& !title.equals(getString(R.string.no_track))) {

						trackName = getString(R.string.listening_to,
							title);
					}
					AudioItem current = audioService.getCurrentItem();
					if (current != null && current.isUrl()) {
						if (trackName.length() > 0) {
							trackName += " ";
						}
						trackName += current.uri;
					}
				}
				else if (playlist != null) {
					int track = playlist.getCurrentIndex();

					// -1 means the playlist has no current track.
					if (track != -1) {
						trackName = buildTrackLabel(playlist.getCurrentItem());
					}
				}

				String shareString = trackName.length() == 0 ? getString(
					R.string.listening_to, AppName.getName(this,
						this.defaultNameRes))
					: trackName;

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareString);
				startActivity(intent);

				handled = true;
				break;
			}
			case R.id.stop:
				if (audioService != null) {
					final Intent stopIntent = new Intent(
						audioService.getStopAction(), null, this,
						audioService.getClass());
					startService(stopIntent);
				}

				handled = true;
				break;
		}

		if (!handled) {
			return super.onOptionsItemSelected(item);
		}
		else {
			return true;
		}

	}

	@Override
	protected void onPause() {

		super.onPause();

		// Saving here covers every way of leaving the screen, since onPause runs before stop or
		// destruction.
		savePlaybackState();

		retainingConfig = false;
	}

	/**
	 * Fills the managed dialogs each time they are shown: STATE_TRACK_INFO copies the stored
	 * fields into its views, and STATE_NO_INFO starts the fetch whose result later replaces it.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);

		switch (id) {
			case STATE_TRACK_INFO:
				// Skipped unless the dialog is meant to be visible and its view exists.
				if (!showingTrackInfo || trackInfoView == null)
					return;

				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					}
					else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				// Artist, album, year, shoutcast and description follow one rule: heading, line
				// view and text are shown only for a non-empty value and set to GONE otherwise, so
				// an empty field from one track leaves no gap or stale text.
				View artist_heading = trackInfoView.findViewById(R.id.artist_heading);
				View artist_line = trackInfoView.findViewById(R.id.artist_line);
				TextView input_artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artist_heading != null) {
						artist_heading.setVisibility(View.VISIBLE);
					}
					if (artist_line != null) {
						artist_line.setVisibility(View.VISIBLE);
					}

					if (input_artist != null) {
						input_artist.setText(trackInfoArtist);
						input_artist.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artist_heading != null) {
						artist_heading.setVisibility(View.GONE);
					}
					if (artist_line != null) {
						artist_line.setVisibility(View.GONE);
					}

					if (input_artist != null) {
						input_artist.setVisibility(View.GONE);
					}
				}

				View album_heading = trackInfoView.findViewById(R.id.album_heading);
				View album_line = trackInfoView.findViewById(R.id.album_line);
				TextView input_album = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (album_heading != null) {
						album_heading.setVisibility(View.VISIBLE);
					}
					if (album_line != null) {
						album_line.setVisibility(View.VISIBLE);
					}

					if (input_album != null) {
						input_album.setText(trackInfoAlbum);
						input_album.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (album_heading != null) {
						album_heading.setVisibility(View.GONE);
					}
					if (album_line != null) {
						album_line.setVisibility(View.GONE);
					}

					if (input_album != null) {
						input_album.setVisibility(View.GONE);
					}
				}

				View year_heading = trackInfoView.findViewById(R.id.year_heading);
				View year_line = trackInfoView.findViewById(R.id.year_line);
				TextView input_year = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (year_heading != null) {
						year_heading.setVisibility(View.VISIBLE);
					}
					if (year_line != null) {
						year_line.setVisibility(View.VISIBLE);
					}

					if (input_year != null) {
						input_year.setText(trackInfoYear);
						input_year.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (year_heading != null) {
						year_heading.setVisibility(View.GONE);
					}
					if (year_line != null) {
						year_line.setVisibility(View.GONE);
					}

					if (input_year != null) {
						input_year.setVisibility(View.GONE);
					}
				}

				View shoutcast_heading = trackInfoView
					.findViewById(R.id.shoutcast_heading);
				View shoutcast_line = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView input_shoutcast = (TextView) trackInfoView
					.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcast_heading != null) {
						shoutcast_heading.setVisibility(View.VISIBLE);
					}
					if (shoutcast_line != null) {
						shoutcast_line.setVisibility(View.VISIBLE);
					}

					if (input_shoutcast != null) {
						input_shoutcast.setText(trackInfoShoutcast);
						input_shoutcast.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcast_heading != null) {
						shoutcast_heading.setVisibility(View.GONE);
					}
					if (shoutcast_line != null) {
						shoutcast_line.setVisibility(View.GONE);
					}

					if (input_shoutcast != null) {
						input_shoutcast.setVisibility(View.GONE);
					}
				}

				View description_heading = trackInfoView
					.findViewById(R.id.description_heading);
				View description_line = trackInfoView
					.findViewById(R.id.description_line);
				TextView input_description = (TextView) trackInfoView
					.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (description_heading != null) {
						description_heading.setVisibility(View.VISIBLE);
					}
					if (description_line != null) {
						description_line.setVisibility(View.VISIBLE);
					}

					if (input_description != null) {
						input_description.setText(trackInfoDescription);
						input_description.setVisibility(View.VISIBLE);

						final ScrollView scrollView = trackInfoView
							.findViewById(R.id.scrollview);

						if (scrollView != null) {
							// Scrolling is posted so it runs after the new text is laid out;
							// ScrollView clamps scrollTo to the current content height.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (description_heading != null) {
						description_heading.setVisibility(View.GONE);
					}
					if (description_line != null) {
						description_line.setVisibility(View.GONE);
					}

					if (input_description != null) {
						input_description.setVisibility(View.GONE);
					}
				}
				break;
			// Chooses the fetch by item kind: live streams get a stream info lookup, assets a
			// local metadata read, other items a remote one. With no pending item the progress
			// dialog is removed and a toast shown instead.
			case STATE_NO_INFO:
				AudioItem item = this.pendingItem;
				if (item == null) {
					if (handler != null) {
						handler.post(new TrackInfoDismisser(this));
					}
					return;
				}

				if (item.type.isLiveStream()) {
					// A stream whose URL last failed is shown without contacting it again, using
					// empty stream info.
					if (isNewBadHtml(item.uri)) {
						this.pendingItem = item;

						StreamCallback callback = new StreamCallback(this, item);
						StreamInfoTask task = new StreamInfoTask(callback);
						this.pendingTask = task;

						task.execute(new String[]{item.uri});
					}
					else {
						// Show the track info without stream metadata.
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				}
				else {
					this.pendingItem = item;

					TrackInfoCallback callback = new TrackInfoCallback(this, item);

					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						this.pendingTask = task;

						// Asset paths are relative to the playlist folder. Example: folder music
						// and uri a.mp3 open music/a.mp3; a null or empty folder opens a.mp3.
						try {
							String path = item.uri;
							String assetPath = playlist.folder;

							if (assetPath != null && !"".equals(assetPath)) {
								path = assetPath + "/" + path;
							}

							AssetFileDescriptor afd = getAssets().openFd(path);

							task.execute(new AssetFileDescriptor[]{afd});
						}
						catch (IOException e) {
							// If the asset cannot be opened, the dialog still appears with only
							// title and description, posted to run after this call returns.
							e.printStackTrace();

							this.pendingTask = null;
							this.pendingItem = null;

							if (handler != null) {
								handler.post(new TrackInfoApplier(this, item));
							}
						}
					}
					else {
						RemoteInfoTask task = new RemoteInfoTask(callback);
						this.pendingTask = task;

						task.execute(new String[]{item.uri});
					}
				}
				break;
		}

	}

	/**
	 * Checks the radio items matching the stored shuffle and repeat modes before the menu shows.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem subMenuItem;
		SubMenu subMenu;

		subMenuItem = menu.findItem(R.id.shuffle_mode);
		if (subMenuItem != null) {
			subMenu = subMenuItem.getSubMenu();
			if (subMenu != null) {
				subMenuItem = subMenu.findItem(
					(getPlaylistMode() == Playlist.PlaylistOrder.SEQUENTIAL)
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);

				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}

		subMenuItem = menu.findItem(R.id.repeat_mode);
		if (subMenuItem != null) {
			subMenu = subMenuItem.getSubMenu();
			if (subMenu != null) {
				int id = R.id.repeat_mode_off;
				// OFF and any other mode keep the repeat_mode_off id.
				switch (getRepeatMode()) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				subMenuItem = subMenu.findItem(id);

				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request codes are the sound types that setRingtoneWithPermission passes to
	 * requestPermissions: 1 ringtone, 2 notification, 3 alarm. A grant sets the sound for the
	 * stored track; a denial or empty result does nothing. The pending request is cleared
	 * afterwards in every case, other codes included.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
		String[] permissions, int[] grantResults) {

		boolean granted;
		switch (requestCode) {
			case 1:
				granted = grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED;
				if (granted) {
					setRingtoneFromItem(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				granted = grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED;
				if (granted) {
					setRingtoneFromItem(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				granted = grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED;
				if (granted) {
					setRingtoneFromItem(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		permissionRequestType = -1;
		permissionRequestTrack = -1;
	}

	@Override
	protected void onRestart() {

		super.onRestart();

		// Only expandable lists are checked. An EXPANDED status starts a new expansion, and a
		// SAVED status reloads with the one-day limit of 86,400,000 ms.
		if (playlistExpandable) {
			// Check whether the playlist has been expanded or saved.
			AdController.refresh();
			PlaylistStatus status = Audio489480_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				// Load the saved playlist, or expand it if the saved file is too old.
				final long MAX_PLAYLIST_AGE = 24 * 60 * 60 * 1000;
				loadPlaylist(MAX_PLAYLIST_AGE);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {

		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {

		// Marks a configuration-change recreation; onPause resets the flag.
		retainingConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the dialog, title and refresh state that onCreate restores. The scroll offset is read
	 * from the live view only while the track info dialog is shown; otherwise it is not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the playback service once per start cycle and registers the receivers, each behind a
	 * null check so a repeated onStart does not register twice.
	 */
	@Override
	protected void onStart() {

		super.onStart();

		// Stream type can change in the preferences
		streamType = PodcastPreferences.getPlayerType(this);

		// Bind and start the playback service
		if (!serviceBound && !bindRequested) {
			bindRequested = true;

			// The bind uses an intent with the START action, and BIND_AUTO_CREATE creates the
			// service if it is not running.
			final Intent intent = new Intent(
				"com.jalvazo.bot.lagugalaump3.audio.action.START", null, this,
				AudioService.class);
			intent.putExtra("com.jalvazo.bot.lagugalaump3.extra.PLAYER_TYPE", 0);

			bindService(intent, playerConnection,
				Context.BIND_AUTO_CREATE);
		}

		// The cache service is bound on every start and unbound in onStop.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection,
			Context.BIND_AUTO_CREATE);

		// Receivers go through LocalBroadcastManager, so they hear only broadcasts sent inside
		// this app's process.
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
				"com.jalvazo.bot.lagugalaump3.broadcast.STATE_CHANGED");
			intentFilter
				.addAction("com.jalvazo.bot.lagugalaump3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter
				.addAction("com.jalvazo.bot.lagugalaump3.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.jalvazo.bot.lagugalaump3.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.jalvazo.bot.lagugalaump3.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.jalvazo.bot.lagugalaump3.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.jalvazo.bot.lagugalaump3.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
				"com.jalvazo.bot.lagugalaump3.Audio489480.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter
				.addAction("com.jalvazo.bot.lagugalaump3.Audio489480.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.jalvazo.bot.lagugalaump3.Audio489480.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.jalvazo.bot.lagugalaump3.Audio489480.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.jalvazo.bot.lagugalaump3.Audio489480.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Redraws the controls even before the service connects, which shows the idle state.
		refreshControls();
	}

	/**
	 * Undoes onStart: it saves an expandable list when allowed, cancels the cache sync, unbinds
	 * both services, unregisters the receivers, and stops the spinner and the blinker.
	 */
	@Override
	protected void onStop() {

		super.onStop();

		if (playlistExpandable) {
			// The save is skipped while the manager saves or expands the list, because both use
			// the same playlist file.
			if (!Audio489480_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Called without a check because onStart binds the cache service on every start.
		unbindService(cacheConnection);
		cacheBound = false;

		// Either flag means a bind is outstanding, so the connection is released even if
		// onServiceConnected has not run yet.
		if (serviceBound || bindRequested) {
			this.unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The cached views are dropped so refreshControls and setTrackTitle look them up again
		// next time.
		titleView = null;
		progressBar = null;

		stopRefreshAnimation();
		resetBlink();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {

		// A color of -1 leaves the control bar background unchanged; the text color is applied
		// either way.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout mediaControlsView = (LinearLayout) findViewById(R.id.music_controls);
			if (mediaControlsView != null) {
				mediaControlsView.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {

	}

	@Override
	protected void setContentView() {

		setContentView(R.layout.audio_main);
	}

	/**
	 * Recolors the control views. A color of -1 takes the normal color from
	 * ThemeAttrs.getPrimaryColor of the toolbar style when that style resolves; any other value is
	 * used as given. The accent color comes from getSecondaryColor with the normal color as
	 * default and tints only the shuffle and repeat indicators.
	 */
	private void applyToolbarColors(int color) {

		// Saves the normal color of the text and text button (used as symbol color in the play
		// control button).
		if (color == -1) {
			int tbstyle = ThemeAttrs.getStyleId(this,
				R.attr.toolbar_theme);
			if (tbstyle != 0) {
				normalColor = ThemeAttrs.getPrimaryColor(
					ThemeAttrs.obtainStyle(this,
						tbstyle));
			}
		}
		else {
			normalColor = color;
		}

		accentColor = normalColor;

		int tgstyle = ThemeAttrs.getStyleId(this, R.attr.toolbar_theme);
		if (tgstyle != 0) {
			accentColor = ThemeAttrs.getSecondaryColor(
				ThemeAttrs.obtainStyle(this, tgstyle),
				normalColor);
		}

		ImageView pView = (ImageView) findViewById(R.id.play);
		if (pView != null) {
			pView.setColorFilter(normalColor,
				PorterDuff.Mode.SRC_IN);
		}
		pView = (ImageView) findViewById(R.id.pause);
		if (pView != null) {
			pView.setColorFilter(normalColor,
				PorterDuff.Mode.SRC_IN);
		}

		TextView tView = (TextView) findViewById(R.id.track_title);
		if (tView != null) {
			tView.setTextColor(normalColor);
		}

		tView = (TextView) findViewById(R.id.time_current);
		if (tView != null) {
			tView.setTextColor(normalColor);
		}

		ImageView bView = (ImageView) findViewById(R.id.prev);
		if (bView != null) {
			bView.setColorFilter(normalColor,
				PorterDuff.Mode.SRC_IN);
		}
		bView = (ImageView) findViewById(R.id.next);
		if (bView != null) {
			bView.setColorFilter(normalColor,
				PorterDuff.Mode.SRC_IN);
		}

		bView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (bView != null) {
			bView.setColorFilter(accentColor,
				PorterDuff.Mode.SRC_IN);
		}
		bView = (ImageView) findViewById(R.id.indicator_repeat);
		if (bView != null) {
			bView.setColorFilter(accentColor,
				PorterDuff.Mode.SRC_IN);
		}

		tView = (TextView) findViewById(R.id.time_total);
		if (tView != null) {
			tView.setTextColor(normalColor);
		}
	}

	/**
	 * Fills the dialog fields for a live stream. With stream info, the title gets the current song
	 * after a blank line, so title Radio and song X give Radio, an empty line, then X, and the
	 * shoutcast field lists status, listeners, peak, maximum and bitrate on separate lines.
	 * Without it, only title and description are set.
	 */
	private void applyTrackInfo(AudioItem item, ShoutcastInfo info) {

		// The shared empty instance is compared by reference to detect a missing lookup result.
		if (info != null && info != ShoutcastInfo.empty()) {
			String nl = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + nl + nl
					+ info.getSongTitle();
			}
			else {
				trackInfoTitle = item.title;
			}

			trackInfoArtist = "";
			trackInfoAlbum = "";
			trackInfoYear = "";

			// A non-zero status shows as online and zero as offline.
			trackInfoShoutcast = getString((info.status != 0)
				? R.string.metadata_status_online
				: R.string.metadata_status_offline) + nl
				+ getString(R.string.metadata_current_listeners,
				info.currentListeners, info.uniqueListeners)
				+ nl
				+ getString(R.string.metadata_peak_listeners,
				info.peakListeners) + nl
				+ getString(R.string.metadata_max_listeners,
				info.maxListeners) + nl
				+ getString(R.string.metadata_bitrate, info.bitrate);
		}
		else {
			trackInfoTitle = item.title;
			trackInfoArtist = "";
			trackInfoAlbum = "";
			trackInfoYear = "";
			trackInfoShoutcast = "";
		}

		trackInfoDescription = item.description;
	}

	/**
	 * Builds the share label: the title, then the present parts among album, artist and year
	 * joined by commas in parentheses, then the URI for URL items; with no title the bare URI is
	 * used. Example: title Song, no album, artist A, year 1999 gives Song (A, 1999). The result is
	 * wrapped in listening_to, or is empty when nothing was found.
	 */
	private String buildTrackLabel(AudioItem item) {

		String trackName = "";

		if (item == null) {
			trackName = "";
		}
		else if (item.title != null && item.title.length() > 0) {
			String title = item.title;
			String album = item.album;
			String artist = item.artist;
			String year = item.year;

			boolean haveAlbum = (album != null && album.length() > 0);
			boolean haveArtist = (artist != null && artist.length() > 0);
			boolean haveYear = (year != null && year.length() > 0);

			if (haveAlbum || haveArtist || haveYear) {
				trackName = title + " (";
				if (haveAlbum) {
					trackName += album;
					if (haveArtist) {
						trackName += ", " + artist;
						if (haveYear) {
							trackName += ", " + year;
						}
					}
					else if (haveYear) {
						trackName += ", " + year;
					}
				}
				else if (haveArtist) {
					trackName += artist;
					if (haveYear) {
						trackName += ", " + year;
					}
				}
				else if (haveYear) {
					trackName += year;
				}
				trackName += ")";
			}
			else {
				trackName = title;
			}

			// Append the track URI, if applicable
			if (item.isUrl()) {
				// The space goes in only when text precedes the URI.
				if (trackName.length() > 0) {
					trackName += " ";
				}
				trackName += item.uri;
			}

		}
		else if (item.uri != null && item.uri.length() > 0) {
			trackName = item.uri;
		}

		return trackName.length() == 0 ? "" : getString(R.string.listening_to, trackName);
	}

	/**
	 * Before API 23 there is no runtime grant for writing system settings, so writing is treated
	 * as allowed.
	 */
	private boolean canWriteSettings() {

		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		else {
			return true;
		}

	}

	/**
	 * Lowercases the activity type and appends _event, giving audio_event.
	 */
	private static String getAnalyticsEventName() {

		return "Audio".toLowerCase() + "_"
			+ "event";
	}

	/**
	 * Named preference file for the shuffle and repeat modes, separate from getPreferences, which
	 * stores the list position in a file tied to this activity class.
	 */
	private SharedPreferences getPrefs() {

		return getSharedPreferences(
			"com.jalvazo.bot.lagugalaump3.AudioActivity",
			Context.MODE_PRIVATE);
	}

	/**
	 * Reads the stored order, with an absent key giving SEQUENTIAL; valueOf throws for a stored
	 * name that matches no constant. The fallbacks to the playlist, the service and SEQUENTIAL run
	 * only when the preferences object is null.
	 */
	private Playlist.PlaylistOrder getPlaylistMode() {

		Playlist.PlaylistOrder order = null;

		SharedPreferences settings = getPrefs();
		if (settings != null) {
			order = Playlist.PlaylistOrder.valueOf(settings.getString(PREF_PLAYLIST_MODE,
				Playlist.PlaylistOrder.SEQUENTIAL.name()));
		}

		if (order == null) {
			if (this.playlist != null) {
				order = this.playlist.order;
			}
			else if (audioService != null) {
				order = audioService.getPlaylistOrder();
			}
			else {
				order = Playlist.PlaylistOrder.SEQUENTIAL;
			}
		}

		return order;
	}

	/**
	 * Same lookup as getPlaylistMode for the repeat mode, defaulting to OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {

		Playlist.RepeatMode repeat = null;

		SharedPreferences settings = getPrefs();
		if (settings != null) {
			repeat = Playlist.RepeatMode.valueOf(settings.getString(PREF_REPEAT_MODE,
				Playlist.RepeatMode.OFF.name()));
		}

		if (repeat == null) {
			if (this.playlist != null) {
				repeat = this.playlist.repeatMode;
			}
			else if (audioService != null) {
				repeat = audioService.getRepeatMode();
			}
			else {
				repeat = Playlist.RepeatMode.OFF;
			}
		}

		return repeat;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, so
	 * refreshPlaylistAdapter can scroll back there, plus the player state and current index when a
	 * playlist exists. commit writes synchronously before returning.
	 */
	private void savePlaybackState() {

		if (layoutManager != null) {
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == -1) {
				pos = 0;
			}

			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", pos);

					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * True only with a bound cache service, a non-empty name and an existing file at the path the
	 * service maps it to.
	 */
	private boolean isFileCached(String audioPath) {

		return (cacheService != null
			&& audioPath != null
			&& audioPath.length() > 0 && new File(cacheService
			.getFilePath(audioPath)).exists());
	}

	/**
	 * A null TelephonyManager counts as having a phone, so the ringtone option stays available in
	 * that case.
	 */
	private boolean hasPhone() {

		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		return (tm == null)
			|| tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * True when the service holds a list equal to ours by isSameAs, whatever its play state;
	 * refreshControls and AudioServiceReceiver are gated on it.
	 */
	private boolean isPlayingPlaylist() {

		boolean isPlayingPlaylist = false;

		if (this.audioService != null && playlist != null) {
			if (playlist.isSameAs(this.audioService.getPlaylist())) {
				isPlayingPlaylist = true;
			}
		}

		return isPlayingPlaylist;
	}

	/**
	 * Seeds the manager with a list built without tracks that carries the path, source, stored
	 * modes and owner class, then sends EXPAND with the resource array ids and file name and asks
	 * for a save afterwards. The spinner starts at once; PLAYLIST_EXPANDED or ERROR_EXPANDING
	 * stops it.
	 */
	private void expandPlaylist() {

		// Start fetching the expanded playlist.
		final Intent intent = new Intent(
			"com.jalvazo.bot.lagugalaump3.Audio489480.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio489480_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio489480/playlist_923139_781143_489480";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.order = getPlaylistMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = this.getClass().getName();
		Audio489480_PlaylistManager.setPlaylist(builder.build());

		intent.putExtra(
			"com.jalvazo.bot.lagugalaump3.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio489480_track_files);
		intent.putExtra(
			"com.jalvazo.bot.lagugalaump3.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio489480_track_titles);
		intent.putExtra(
			"com.jalvazo.bot.lagugalaump3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio489480_track_descriptions);
		intent.putExtra(
			"com.jalvazo.bot.lagugalaump3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio489480_track_types);
		intent.putExtra(
			"com.jalvazo.bot.lagugalaump3.PlaylistManager.extra.FILENAME",
			"Audio489480_playlist.json");
		intent.putExtra(
			"com.jalvazo.bot.lagugalaump3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		updateRefreshMenu();
	}

	/**
	 * maxAge is in milliseconds; PlaylistManagerReceiver handles the resulting broadcast, and
	 * PLAYLIST_NOT_LOADED leads to an expansion.
	 */
	private void loadPlaylist(long maxAge) {

		// Start fetching the saved playlist
		final Intent intent = new Intent(
			"com.jalvazo.bot.lagugalaump3.Audio489480.PlaylistManager.action.LOAD", null,
			this,
			Audio489480_PlaylistManager.class);
		intent.putExtra("com.jalvazo.bot.lagugalaump3.PlaylistManager.extra.FILENAME",
			"Audio489480_playlist.json");
		intent.putExtra(
			"com.jalvazo.bot.lagugalaump3.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAge);
		startService(intent);
	}

	/**
	 * The list goes through the manager's static setter before the SAVE intent, since the intent
	 * carries only the file name.
	 */
	private void savePlaylist() {

		// Save playlist
		final Intent intent = new Intent(
			"com.jalvazo.bot.lagugalaump3.Audio489480.PlaylistManager.action.SAVE", null, this,
			Audio489480_PlaylistManager.class);
		intent.putExtra("com.jalvazo.bot.lagugalaump3.PlaylistManager.extra.FILENAME",
			"Audio489480_playlist.json");
		Audio489480_PlaylistManager.setPlaylist(this.playlist);
		startService(intent);
	}

	/**
	 * A null URI returns false, so such a stream is shown without a lookup.
	 */
	private boolean isNewBadHtml(String uri) {

		return (uri != null && !uri.equals(lastBadHtml));
	}

	/**
	 * Creates the adapter on first use and later only swaps its list. It then restores the saved
	 * scroll position and, when the service exists, consumes any pending autoplay.
	 */
	private void refreshPlaylistAdapter() {

		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
				this,
				this, // OnItemClickListener
				this, // OnItemMenuListener
				playlist,
				R.layout.audio_list_row_audio489480)); // Row layout
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null) {
			int pos = settings.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(pos);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				// Autoplay starts only when the service is stopped, or paused on a different list;
				// a service that is playing, or paused on this list, is left alone, but the
				// request is still consumed.
				if (audioService.isStopped() || (audioService.isPaused() && (!sameList))) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending) {
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && (!sameList))) {
					playTrackAt(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Redraws the control bar from the service. When the service is missing or plays another list,
	 * everything is reset to idle and the method returns; otherwise maximum, position, times and
	 * title come from the loaded track, the poller starts while playing, and the seek listener is
	 * attached.
	 */
	private void refreshControls() {

		// Update button visibility.
		this.progressBar = findViewById(R.id.seekbar);

		if (this.progressBar == null)
			return;

		if (audioService == null
			|| !isPlayingPlaylist()) {

			this.progressBar.setEnabled(false);
			this.progressBar.setProgress(0);
			updatePlayPauseButtons(false);

			this.setCurrentTimeText("0:00");
			this.setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			resetBlink();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}

			return;
		}

		this.progressBar.setEnabled(true);

		if (audioService.isTrackLoaded()) {
			int duration = audioService.getDuration();

			// The maximum is set before the position, because SeekBar clamps a progress value
			// above the old maximum.
			this.progressBar.setMax(duration);

			// The service title replaces the view only when no title or the no_track text is
			// shown, so an error message or blanked title stays.
			if (this.titleView == null || statusText == null
				|| statusText.equals(getString(R.string.no_track))) {
				setTrackTitle(audioService.getNowPlayingText());
			}

			int time = audioService.getCurrentPosition();
			if (time != -1) {
				progressBar.setProgress(time);
				this.setCurrentTimeText(TimeFormat.format(time));
			}
			else {
				progressBar.setProgress(0);
				this.setCurrentTimeText("0:00");
			}

			duration = audioService.getDuration();
			if (duration != -1) {
				this.setTotalTimeText(TimeFormat.format(duration));
			}
			else {
				this.setTotalTimeText("0:00");
			}

			// Each call while playing posts another poller run one second later.
			if (audioService.isPlaying()) {
				this.progressBar.postDelayed(progressRunnable, 1000);
			}

		}
		else {
			this.progressBar.setProgress(0);
		}

		// A user drag seeks only when the service plays this list, but the time text follows the
		// thumb either way.
		this.progressBar
			.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public final void onProgressChanged(SeekBar seekBar,
					int progress, boolean fromUser) {

					if (fromUser) {

						if (audioService != null) {
							if (isPlayingPlaylist()) {
								audioService
									.seekTo(progress);
							}

							Audio489480.this
								.setCurrentTimeText(TimeFormat
									.format(progress));
						}

					}

				}

				@Override
				public final void onStartTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public final void onStopTrackingTouch(SeekBar seekBar) {

				}

			});

		updatePlayPauseButtons(audioService.isPlaying());
	}

	private void updatePlayPauseButtons(boolean isPlaying) {

		// Pause shows only while playing this list and play in every other case, so one of the two
		// is visible when both views exist.
		final boolean playing = isPlaying && isPlayingPlaylist();

		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Sets the list's current index first, then asks the service to play that index if the adapter
	 * has an item there. When serviceBound is false the same play intent is also used to bind
	 * again, and onServiceConnected redraws; otherwise the controls are redrawn now.
	 */
	private void playTrackAt(int index) {

		if (this.playlist != null)
			this.playlist.setCurrentIndex(index);

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem item = null;

		if (adapter != null) {
			item = ((PlaylistAdapter) adapter)
				.getItem(index);

			if (item != null && audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;
				audioService.setResumePlayback(false);

				final Intent intent = new Intent(
					audioService.getPlayAction(), null, this,
					audioService.getClass());
				intent.putExtra(
					"com.jalvazo.bot.lagugalaump3.extra.TRACK_INDEX",
					index);
				startService(intent);

				// Clearing the cached title view makes the next setTrackTitle look it up again.
				titleView = null;

				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, playerConnection,
						Context.BIND_AUTO_CREATE);
				}
				else {
					refreshControls();
				}
			}
		}
	}

	private void setTrackTitle(String title) {

		// The text is recorded even when the view is missing, so it can still be saved and
		// restored.
		statusText = title;

		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Shuffle on is tinted with the normal color; sequential and any other order restore the
	 * shuffle icon and use the accent color.
	 */
	private void updateShuffleIndicator(Playlist.PlaylistOrder order) {

		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffle == null)
			return;

		switch (order) {
			case SHUFFLE:
				shuffle.setColorFilter(normalColor,
					PorterDuff.Mode.SRC_IN);
				break;
			case SEQUENTIAL:
				shuffle.setImageDrawable(getResources()
					.getDrawable(
						R.drawable.ic_shuffle_black_24dp));

				shuffle.setColorFilter(accentColor,
					PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffle.setImageDrawable(getResources()
					.getDrawable(
						R.drawable.ic_shuffle_black_24dp));

				shuffle.setColorFilter(accentColor,
					PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	/**
	 * ALL_TRACKS and ONE_TRACK use the normal color, OFF and others the accent color, and
	 * ONE_TRACK has its own icon. In the ALL_TRACKS case the second setColorFilter replaces the
	 * first, so the normal color is what shows.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {

		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeat == null)
			return;

		switch (mode) {
			case ALL_TRACKS:
				repeat.setImageDrawable(getResources()
					.getDrawable(R.drawable.ic_repeat_black_24dp));

				repeat.setColorFilter(ThemeAttrs.getColor(this,
					R.attr.colorPrimary));
				repeat.setColorFilter(normalColor,
					PorterDuff.Mode.SRC_IN);
				break;
			case OFF:
				repeat.setImageDrawable(getResources()
					.getDrawable(R.drawable.ic_repeat_black_24dp));

				repeat.setColorFilter(accentColor,
					PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeat.setImageDrawable(getResources()
					.getDrawable(R.drawable.ic_repeat_one_black_24dp));

				repeat.setColorFilter(normalColor,
					PorterDuff.Mode.SRC_IN);
				break;

			default:
				repeat.setImageDrawable(getResources()
					.getDrawable(R.drawable.ic_repeat_black_24dp));

				repeat.setColorFilter(accentColor,
					PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	/**
	 * Applies the order to our list, reshuffling it when switching to shuffle, and to the
	 * service's list, which is reshuffled only when hasSameOrder says it differs from ours. The
	 * order is then stored, and a toast shows for a non-empty msg.
	 */
	private void setPlaylistMode(Playlist.PlaylistOrder order, String msg) {

		if (this.playlist != null) {
			playlist.order = order;
			if (order == Playlist.PlaylistOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist svclist = null;
		if (audioService != null) {
			svclist = audioService.getPlaylist();
		}

		if (svclist != null) {
			svclist.order = order;
			if (order == Playlist.PlaylistOrder.SHUFFLE) {
				boolean sameList = false;
				if (playlist != null) {
					sameList = svclist.hasSameOrder(playlist);
				}

				if (!sameList) {
					svclist.shuffle();
				}
			}
		}

		updateShuffleIndicator(order);

		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, order.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Pushes the repeat mode to the service and our list, updates the icon and stores the mode; no
	 * toast when msg is null or empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {

		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (this.playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	private void setTotalTimeText(String text) {

		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {

		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void resetProgressDisplay() {

		// The bar is looked up again here because onStop clears the field.
		if (progressBar == null) {
			progressBar = findViewById(R.id.seekbar);
		}

		if (progressBar != null) {
			progressBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void resetBlink() {

		// Does nothing until the time view has been looked up once, since the blinker only ever
		// hides that view.
		if (blinkTask != null && currentTimeView != null) {
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void stopRefreshAnimation() {

		// Removing the action view brings back the static refresh icon.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		refreshAnimating = false;
	}

	private void updateRefreshMenu() {

		final boolean needAnimation;

		// With the menu item present the spinner appears now; otherwise refreshAnimating records
		// the request for onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
			needAnimation = false;
		}
		else {
			needAnimation = true;
		}

		refreshAnimating = needAnimation;
	}

	private void showToast(String msg) {

		if (msg != null && msg.length() > 0) {
			// One Toast is reused, so a new message replaces the current one instead of queueing
			// behind it.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	private Toast toast = null;

	/**
	 * Called from info callbacks: pending fields are cleared at once, and the swap from progress
	 * dialog to result dialog is posted to the UI thread handler.
	 */
	private void showTrackInfo(final AudioItem item,
		final ShoutcastInfo shoutcast) {
		// Show the dialog on the UI thread.

		pendingTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {

					removeDialog(STATE_NO_INFO);

					applyTrackInfo(item, shoutcast);

					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(STATE_TRACK_INFO);

				}
			});
		}
	}

	/**
	 * Second step for system sounds, which needs external storage write access. Without it, a
	 * rationale dialog or a direct request follows, using requestType as the request code so
	 * onRequestPermissionsResult knows the sound type; with it, the sound is set now and the
	 * pending request cleared.
	 */
	private void setRingtoneWithPermission(int requestType,
		int track) {

		final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

		this.permissionRequestType = requestType;
		this.permissionRequestTrack = track;

		int grantResult = ContextCompat.checkSelfPermission(this,
			permission);
		if (grantResult != PackageManager.PERMISSION_GRANTED) {
			// File modification permission has not been granted. Should we request it?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				// Ask the user to grant the permission.
				this.showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int id) {

							switch (id) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
										Audio489480.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequestType);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									permissionRequestType = -1;
									permissionRequestTrack = -1;
									break;
							}

						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {

							permissionRequestType = -1;
							permissionRequestTrack = -1;
						}
					});
			}
			else {
				// Request the permission directly.
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
			}
		}
		else {
			// Permission already granted, so set the sound from the track.
			switch (requestType) {
				case 1:
					this.setRingtoneFromItem(track, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					this.setRingtoneFromItem(track, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					this.setRingtoneFromItem(track, RingtoneManager.TYPE_ALARM);
					break;
			}

			permissionRequestType = -1;
			permissionRequestTrack = -1;
		}
	}

	/**
	 * Records the request and asks the user to open the system write-settings page for this
	 * package; the outcome returns to onActivityResult with request code 50. The negative button,
	 * any other button and cancel drop the request.
	 */
	private void requestWriteSettingsPermission(int requestType,
		int track) {

		this.permissionRequestType = requestType;
		this.permissionRequestTrack = track;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int id) {

					switch (id) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(
								Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri
								.parse("package:"
									+ "com.jalvazo.bot.lagugalaump3"));
							startActivityForResult(intent,
								50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							permissionRequestType = -1;
							permissionRequestTrack = -1;
							break;
					}

				}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {

					permissionRequestType = -1;
					permissionRequestTrack = -1;
				}
			});
	}

	private void showConfirmDialog(String message,
		DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancel) {

		// Both buttons share one listener, which tells them apart by its which argument.
		AlertDialog alertDialog = new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(onCancel)
			.create();

		alertDialog.show();
	}

	/**
	 * Checks run in order: external storage mounted, a playlist, a valid index with an item, not a
	 * live stream, then a phone when the type is ringtone. Only then is SetRingtoneService started
	 * with item, folder and type; each failure shows a toast. Example: an alarm sound on a device
	 * without a phone passes, a ringtone does not.
	 */
	private void setRingtoneFromItem(int track, int ringtoneType) {

		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			String type = getRingtoneTypeName(ringtoneType);
			String noStorageMsg = getString(R.string.unable_to_set_no_external_storage, type);
			Toast.makeText(this, noStorageMsg, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist.isValidIndex(track)) {
			item = playlist.getItem(track);
		}

		if (item != null) {
			if (item.type.isLiveStream()) {
				String errMsg = getString(R.string.unable_to_set_live_stream,
					getRingtoneTypeName(ringtoneType));
				Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
				return;
			}

			if (hasPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
				// This sound type can be set on this device.
				final Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.jalvazo.bot.lagugalaump3.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.jalvazo.bot.lagugalaump3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.jalvazo.bot.lagugalaump3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

				startService(intent);
			}
			else {
				// Cannot set ringtones on wifi-only devices. Tell user why and abort.
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
					Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, R.string.error_could_not_get_selected_item,
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to labels; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {

		int stringId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(stringId);
	}

	/**
	 * Handles playback broadcasts; each one is dropped unless the service is playing this list, so
	 * playback of a different list does not change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (!isPlayingPlaylist()) {
				return;
			}
			else if ("com.jalvazo.bot.lagugalaump3.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.jalvazo.bot.lagugalaump3.extra.STATE");
				int playerType = intent.getIntExtra("com.jalvazo.bot.lagugalaump3.extra.PLAYER_TYPE", 0);
				// valueOf throws on a missing or unknown state string.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					// Preparing shows the new title and the pause button at position zero; Playing
					// redraws from the service; Paused starts the time blink; Stopped zeroes
					// progress and blanks a real title. Rows are redrawn after any state.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						resetBlink();

						if (progressBar != null) {
							progressBar.setProgress(0);
						}
						Audio489480.this.setCurrentTimeText("0:00");
						break;

					case Playing:
						refreshControls();

						updatePlayPauseButtons(true);
						resetBlink();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTask != null) {
							blinkTask.start();
						}
						break;

					case Stopped:
						resetProgressDisplay();

						updatePlayPauseButtons(false);
						resetBlink();

						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.jalvazo.bot.lagugalaump3.broadcast.POSITION_CHANGED".equals(action)) {
				if (progressBar != null) {
					// SEEK_POSITION defaults to 0 when absent.
					int position = intent.getIntExtra("com.jalvazo.bot.lagugalaump3.extra.SEEK_POSITION", 0);
					progressBar.setProgress(position);
					Audio489480.this.setCurrentTimeText(TimeFormat.format(position));
				}
			}
			else if ("com.jalvazo.bot.lagugalaump3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Get track name in case it's not in the playlist
				String trackName = intent.getStringExtra("com.jalvazo.bot.lagugalaump3.extra.NOW_PLAYING_TEXT");

				// Empty text shows no_track. While stopped with a real title shown, incoming text
				// is blanked, so a last update after completion does not bring the old title back.
				if (trackName == null || trackName.length() == 0) {
					trackName = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
					&& statusText != null && !statusText.equals(getString(R.string.no_track))) {

					// Ignore the completing blip.
					trackName = "";
				}

				setTrackTitle(trackName);
			}
			else if ("com.jalvazo.bot.lagugalaump3.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.jalvazo.bot.lagugalaump3.broadcast.ERROR".equals(action)) {
				// Error text replaces the title; a broadcast without a message changes nothing.
				String msg = intent.getStringExtra("com.jalvazo.bot.lagugalaump3.extra.ERROR_MESSAGE");
				if (msg != null) {
					setTrackTitle(msg);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.jalvazo.bot.lagugalaump3.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.jalvazo.bot.lagugalaump3.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Applies results from Audio489480_PlaylistManager. LOADED and EXPANDED replace our list with
	 * the manager's, apply the stored modes, merge the service's current track, rebuild the
	 * adapter, and hand the list to the service when it had none or the same list. NOT_LOADED
	 * starts an expansion, and ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.jalvazo.bot.lagugalaump3.Audio489480.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				Playlist svclist = null;
				boolean playing = false;

				// playing is decided against the old list, before it is replaced.
				if (audioService != null) {
					svclist = audioService.getPlaylist();

					if (svclist == null || svclist.isSameAs(playlist)) {
						playing = true;
					}
				}

				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.PlaylistOrder shuffle = Audio489480.this.getPlaylistMode();

				Playlist p = Audio489480_PlaylistManager.getPlaylist();

				if (p != null) {
					Audio489480.this.playlist = p;
					Audio489480.this.playlist.repeatMode = repeat;
					Audio489480.this.playlist.order = shuffle;

					// Merging happens before the adapter refresh so the rows show the service's
					// current track.
					mergePlaylist(Audio489480.this.playlist);

					refreshPlaylistAdapter();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
					// Only the LOADED path saves here; the EXPAND request already asked the
					// manager to save.
					Audio489480.this.savePlaylist();

					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}

					Audio489480.this.refreshControls();

					if (audioService != null && isPlayingPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTask != null) {
								blinkTask.start();
							}
						}
					}
				}
			}
			else if ("com.jalvazo.bot.lagugalaump3.Audio489480.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Tried to load cached playlist, but it wasn't loaded. Expand the playlist instead.
				Audio489480.this.expandPlaylist();
			}
			else if ("com.jalvazo.bot.lagugalaump3.Audio489480.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				Playlist svclist = null;
				boolean playing = false;

				if (audioService != null) {
					svclist = audioService.getPlaylist();

					if (svclist == null || svclist.isSameAs(playlist)) {
						playing = true;
					}
				}

				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.PlaylistOrder shuffle = Audio489480.this.getPlaylistMode();

				Playlist p = Audio489480_PlaylistManager.getPlaylist();

				if (p != null) {
					Audio489480.this.playlist = p;
					Audio489480.this.playlist.repeatMode = repeat;
					Audio489480.this.playlist.order = shuffle;

					mergePlaylist(Audio489480.this.playlist);

					refreshPlaylistAdapter();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());

					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}

				stopRefreshAnimation();
			}
			else if ("com.jalvazo.bot.lagugalaump3.Audio489480.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.jalvazo.bot.lagugalaump3.Audio489480.PlaylistManager.broadcast.ERROR".equals(action)) {
				PlaylistStatus status;
				String statusType = intent
					.getStringExtra("com.jalvazo.bot.lagugalaump3.PlaylistManager.extra.STATUS");

				if (statusType != null) {
					// valueOf throws on an unknown status name; ERROR_LOADING and ERROR_SAVING
					// take no action here.
					status = PlaylistStatus.valueOf(statusType);
					switch (status) {
						case ERROR_EXPANDING:
							Audio489480.this.stopRefreshAnimation();
							break;
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Reconciles the service's list with target, then hands target to the service. If the service
	 * list does not match ours by matches but is the same list as target by isSameAs, target's
	 * index follows the service's track; if it is neither, the method returns and the service
	 * keeps its list. With no service list, target is handed over directly.
	 */
	private void mergePlaylist(Playlist target) {

		if (audioService != null && target != null) {
			Playlist svclist = audioService.getPlaylist();
			if (svclist != null) {
				Playlist.emptyPlaylist();
				if (!svclist.matches(this.playlist)) {
					if (!svclist.isSameAs(target)) {
						return;
					}

					int index = svclist.getCurrentIndex();
					// The service's own index is trusted only if it still points at the playing
					// item. Example: index 4 whose item differs from the current one triggers a
					// search in target by item, then by URI; a hit at 7 makes 7 current, while -1
					// leaves target's index unchanged.
					if (index == -1
						|| !AudioItem.isSame(svclist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = target.indexOf(item);
							if (index == -1) {
								index = target.indexOfUri(item.uri);
							}
						}
						else {
							index = -1;
						}
					}

					if (target.isValidIndex(index)) {
						target.setCurrentIndex(index);
					}
				}

				// The service's play state is copied so rows show the right state for the current
				// track.
				target.playerState = audioService.getState();
			}

			audioService.setPlaylist(target);
			audioService.playerType = 0;
		}
	}

	/**
	 * Background reconciliation of cache records against disk and playback. For each track with a
	 * cache record it clears the available flag when the file is gone, settles DOWNLOADED records,
	 * resumes QUEUED downloads when connected, and resets stale PLAYING or STREAMING marks, while
	 * the track being played gets its live status. It returns whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Set before execute; the task reads the activity's fields from a background thread.
		 */
		Audio489480 activity;

		@Override
		protected final Object doInBackground(Object[] args) {

			boolean downloadsChanged = false;

			if (activity.playlist == null || activity.cacheService == null) {
				if (activity.playlist != null) {
				}
			}
			else {
				AudioItem current = null;
				boolean playing = false;

				// Storage and network are checked once per run, not per track.
				boolean allowDownloaded = NetworkState.isStorageAvailable();
				boolean allowQueued = NetworkState.isConnected();

				if (activity.audioService != null) {
					playing = activity.playlist.isSameAs(activity.audioService
						.getPlaylist());
					// When the service plays another list, playing is false, so every track counts
					// as not current below.
					current = playing ? activity.audioService.getCurrentItem()
						: AudioItem.empty();

					int count = activity.playlist.size();

					for (int i = 0; i < count && !this.isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);

						if (item == null)
							continue;

						String url = item.uri;
						boolean sameTrack = item.isSameTrack(current);

						boolean cached = activity.cacheService.containsItem(url);

						if (cached) {
							CacheItem cacheItem = activity.cacheService
								.getCacheItem(url);

							// A record marked downloaded whose file is missing, or whose storage
							// is unavailable, loses its available flag.
							if (cacheItem.downloaded) {
								boolean exists = allowDownloaded
									&& activity
									.isFileCached(cacheItem.fileName);

								if (!exists) {
									activity.cacheService
										.setAvailable(url, false);
									downloadsChanged = true;
								}
							}
							else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
								// A DOWNLOADED record not yet flagged becomes available if the
								// file exists and goes back to READY otherwise; either way it
								// counts as a change.
								boolean exists = allowDownloaded
									&& activity
									.isFileCached(cacheItem.fileName);

								if (exists) {
									activity.cacheService
										.setAvailable(url, true);
								}
								else {
									activity.cacheService
										.setStatus(url,
											CacheItem.Status.READY);
								}

								downloadsChanged = true;
							}

							CacheItem.Status cs = cacheItem.state;

							// QUEUED records restart only with network and only for downloadable
							// items that are not live streams.
							if (allowQueued
								&& cs == CacheItem.Status.QUEUED) {
								if (item.isDownloadable()
									&& !item.type.isLiveStream()) {
									activity.cacheService
										.download(item.uri);
								}
							}
							else if (cs == CacheItem.Status.PLAYING
								|| cs == CacheItem.Status.STREAMING) {
								// A PLAYING or STREAMING mark on any track other than the one
								// playing from this list is reset to STOPPED.
								if (!playing || !sameTrack) {
									activity.cacheService
										.setStatus(url,
											CacheItem.Status.STOPPED);
									downloadsChanged = true;
								}
							}

						}

						// The playing track is marked STREAMING or PLAYING from the service's
						// mode, or PAUSED; a stopped service leaves its mark unchanged.
						if (playing && sameTrack) {
							if (activity.audioService
								.isPlaying()) {
								if (activity.audioService
									.isStreaming()) {
									activity.cacheService
										.setStatus(
											url,
											CacheItem.Status.STREAMING);
								}
								else {
									activity.cacheService
										.setStatus(
											url,
											CacheItem.Status.PLAYING);
								}
								downloadsChanged = true;
							}
							else if (activity.audioService
								.isPaused()) {
								activity.cacheService
									.setStatus(url,
										CacheItem.Status.PAUSED);
								downloadsChanged = true;
							}
						}

					}

				}
				else { // Audio service is null.
					// Without a service only the file checks run, and play marks are left as they
					// are.
					int count = activity.playlist.size();

					for (int i = 0; i < count && !this.isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);

						if (item == null)
							continue;

						String url = item.uri;

						boolean cached = activity.cacheService.containsItem(url);

						if (cached) {
							CacheItem cacheItem = activity.cacheService
								.getCacheItem(url);

							// Update cache item states.
							if (cacheItem.downloaded) {
								boolean exists = allowDownloaded
									&& activity
									.isFileCached(cacheItem.fileName);

								if (!exists) {
									activity.cacheService
										.setAvailable(url,
											false);
									downloadsChanged = true;
								}
							}
							else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
								boolean exists = allowDownloaded
									&& activity
									.isFileCached(cacheItem.fileName);

								if (exists) {
									activity.cacheService
										.setAvailable(url,
											true);
								}
								else {
									activity.cacheService
										.setStatus(url,
											CacheItem.Status.READY);
								}

								downloadsChanged = true;
							}

						}
					}
				}
			}

			return new Boolean(downloadsChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {

			Boolean downloadsChanged = (Boolean) result;

			// Rows are redrawn only when a change was made and the task was not cancelled.
			if (!this.isCancelled()) {
				if (downloadsChanged && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}

		}

	}

	/**
	 * Connects a stream info task to the activity: a loaded result opens the track info dialog
	 * through showTrackInfo, and onProgress records failing URLs in lastBadHtml.
	 */
	static final class StreamCallback implements StreamInfoTask.ProgressListener {
		final Audio489480 audio;
		final AudioItem item;
		StreamCallback(final Audio489480 audio, final AudioItem item) {
			this.audio = audio;
			this.item = item;
		}
		@Override
		public final void onInfoLoaded(final ShoutcastInfo scinfo) {
			audio.showTrackInfo(item, scinfo);
		}
		@Override
		public final void onProgress(final String url, final int code) {
			// Only codes -3 and -1, a failed lookup, store the stream's url, and all others are
			// dropped.
			if (code != -3 && code != -1)
			{return;}
			audio.lastBadHtml = url;
		}
	}

	/**
	 * Fills the track info fields for one item and replaces dialog STATE_NO_INFO with dialog STATE_TRACK_INFO.
	 */
	static final class TrackInfoCallback implements MetadataListener {
		final Audio489480 audio;
		final AudioItem item;
		TrackInfoCallback(final Audio489480 audio, final AudioItem item) {this.audio = audio; this.item = item; }

		@Override
		public final void onInfoLoaded(final Metadata md) {
			// Unlike showTrackInfo, this swaps the dialogs directly instead of posting to the
			// handler.
			audio.removeDialog(STATE_NO_INFO);
			audio.pendingTask = null;
			audio.pendingItem = null;
			audio.trackInfoTitle = item.title;
			// Metadata fields may themselves be null; onPrepareDialog hides null and empty values
			// alike.
			if (md != null) {
				audio.trackInfoArtist = md.artist;
				audio.trackInfoAlbum = md.album;
				audio.trackInfoYear = md.year;
			} else {
				audio.trackInfoArtist = "";
				audio.trackInfoAlbum = "";
				audio.trackInfoYear = "";			
			}
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
			audio.trackInfoScrollY = 0;
			audio.showingTrackInfo = true;
			audio.showDialog(STATE_TRACK_INFO);
		}

	}

	/**
	 * Shows dialog STATE_TRACK_INFO with only title and description filled. This is the same end state as a null
	 * metadata result.
	 */
	static final class TrackInfoApplier implements Runnable {
		final Audio489480 audio;
		final AudioItem item;
		TrackInfoApplier(final Audio489480 audio, final AudioItem item) {this.audio = audio; this.item = item;}
		@Override
		public final void run() {
				audio.removeDialog(STATE_NO_INFO);
				audio.pendingTask = null;
				audio.pendingItem = null;
				audio.trackInfoTitle = item.title;
				audio.trackInfoArtist = "";
				audio.trackInfoAlbum = "";
				audio.trackInfoYear = "";
				audio.trackInfoShoutcast = "";
				audio.trackInfoDescription = item.description;
				audio.trackInfoScrollY = 0;
				audio.showingTrackInfo = true;
				audio.showDialog(STATE_TRACK_INFO);		
		}
	}

	/**
	 * Removes dialog STATE_NO_INFO and reports the failure in a long toast. No track info fields are changed.
	 */
	static final class TrackInfoDismisser implements Runnable {
		final Audio489480 audio;
		TrackInfoDismisser(final Audio489480 audio) {this.audio = audio;}
		@Override
		public final void run() {
			audio.removeDialog(STATE_NO_INFO);
			Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}

}
