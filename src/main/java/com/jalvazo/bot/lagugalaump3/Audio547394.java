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
 * Acts as click listener for its own control buttons and as item and item-menu listener for
 * PlaylistAdapter, so row taps reach onItemClick and long presses reach onCreateItemMenu and then
 * onContextItemSelected.
 */
public class Audio547394 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener,
		PlaylistAdapter.OnItemMenuListener
{
	/**
	 * Static, so every instance of this screen shares it; isParentReachable asks it whether the
	 * parent screen can be reached.
	 */
	private static AndromoActivity.ReachabilityChecker parentChecker = new AndromoActivity.ReachabilityChecker();
	private static boolean active = true;

	/**
	 * Tint for the play, pause, previous and next buttons and the title and time text;
	 * applyToolbarTheme replaces it from the toolbar theme or a swatch, and the shuffle and repeat
	 * indicators use it for their active state.
	 */
	private int primaryColor = -536870913;
	/**
	 * Tint for the shuffle and repeat indicators when inactive; applyToolbarTheme sets it from the
	 * theme's secondary color, or to primaryColor when the theme has no toolbar style.
	 */
	private int secondaryColor = -536870913;

	/**
	 * Set when a refresh spinner is wanted before the options menu has created refreshItem;
	 * onCreateOptionsMenu starts the spinner once the item exists, and the flag survives
	 * recreation through the saved state.
	 */
	private boolean progressPending;
	/**
	 * True for expandable playlists; it keeps the refresh item in the options menu, which
	 * onCreateOptionsMenu otherwise removes.
	 */
	private boolean needRefresh;

	private ImageButton playButton;
	private ImageButton pauseButton;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;

	/**
	 * serviceBound turns true only in onServiceConnected, while bindRequested marks a bindService
	 * call already made, so onStart does not bind twice while a connection is pending; onStop
	 * clears both.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * Asks for the first track to start once both the playlist and the service exist;
	 * onServiceConnected and refreshList consume it.
	 */
	private boolean autoPlayPending;

	private Playlist playlist;
	private PlayerType playerType = PlayerType.STREAM;
	private MenuItem refreshItem;

	private AudioService audioService;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private ServiceHandle.Listener cacheListener;
	private CacheUpdateTask cacheUpdateTask;
	private int toolbarColor;

	/**
	 * Track whose info is being fetched for the info dialog; saved across recreation so that
	 * onPrepareDialog restarts the lookup after a rotation mid-fetch.
	 */
	AudioItem pendingItem;
	/**
	 * Running tag or stream info task; cancelled when its progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	InfoLoadTask infoTask;
	/**
	 * True while the track info dialog should be on screen; its OK button and its cancel clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * Uri of the last live stream whose info lookup returned null; hasNewHtml uses it to skip
	 * repeating a lookup for the same uri. Volatile because the stream info callback writes it.
	 */
	volatile String lastBadHtml;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private String statusText;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Root view of the track info dialog, inflated in onCreateDialog and filled in
	 * onPrepareDialog; onSaveInstanceState reads its scroll position from it.
	 */
	private View infoView;
	/**
	 * Texts shown by the track info dialog; the two showTrackInfo methods fill them and
	 * onSaveInstanceState keeps them across recreation.
	 */
	String infoTitle;
	String infoDescription;
	String infoArtist;
	String infoAlbum;
	String infoYear;
	/**
	 * Vertical scroll of the info dialog's description, restored after layout by a posted
	 * scrollTo.
	 */
	int scrollY;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private boolean playlistExpandable;
	/**
	 * String resource of the app name used in share text when nothing better is known; -1 until
	 * onCreate resolves it.
	 */
	int defaultNameRes = -1;
	String infoShoutcast;

	/**
	 * Request kind (1 ringtone, 2 notification, 3 alarm) and list position held while a permission
	 * dialog or the settings screen is open; -1 in either means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingPosition = -1;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra, -1 for none; played and reset by
	 * onServiceConnected or refreshList, whichever first finds both playlist and service.
	 */
	private int autoPlayTrack = -1;
	/**
	 * One toast reused by showToast, so a new message replaces the text of the last instead of
	 * queueing another.
	 */
	private Toast toast = null;

	/**
	 * Feature switches deciding which row menu entries onCreateItemMenu adds and whether
	 * onContextItemSelected acts on them; shareOnActionBar moves share into the toolbar.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareOnActionBar = true;

	/**
	 * Connection to AudioService. onServiceConnected reconciles this screen's playlist with the
	 * service's before running any pending auto-play, so auto-play waits until both exist.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder carries a reference to the service; if the referent is gone, audioService
			// stays null and the checks below skip all playlist work.
			audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
			serviceBound = true;
			bindControls();

			// Resumes the blinking time when the service holds this playlist in the paused state.
			if ((audioService != null) && isPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused))
				startBlinking();

			if ((playlist != null) && (audioService != null))
			{
				Playlist activePlaylist = audioService.getPlaylist();
				if ((activePlaylist != null) && (activePlaylist.size() != 0))
				{
					// When the service already holds this playlist, the screen adopts the
					// service's instance so both share one current index and order; a different
					// playlist in the service is left alone.
					if (playlist.isSameAs(activePlaylist))
					{
						playlist = activePlaylist;
						audioService.playerType = 0;
						audioService.setResumePlayback(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(activePlaylist);
					}
				}
				else
				{
					// With no playlist or an empty one in the service, this screen's list becomes
					// the service's.
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setResumePlayback(false);
				}

				// An explicit track from the launch intent takes precedence over the generic
				// first-track auto-play.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}

			updateModeButtons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * Connection to AudioCacheService. On connect it points the service at its cache files and
	 * starts CacheUpdateTask to check the playlist's entries against disk.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.requestLoad("Audio547394_cache.dat");

			// The task reads the activity through this field from its background thread, so it
			// must be set before execute.
			cacheUpdateTask = new CacheUpdateTask();
			cacheUpdateTask.activity = Audio547394.this;
			cacheUpdateTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheListener = null;
		}
	};

	/**
	 * Builds the options menu: share becomes an always-shown toolbar action or is removed, and
	 * refresh is kept only for expandable playlists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (this.shareOnActionBar) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// refreshItem exists only after inflation, so a spinner requested earlier through
		// startRefreshProgress is started here.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				this.startRefreshProgress();
			}
		}
		else {
			// With refreshItem null, later startRefreshProgress calls only set progressPending.
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the shuffle and repeat radio items to match the saved modes each time the menu is
	 * shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleRoot = menu.findItem(R.id.shuffle_mode);
		if (shuffleRoot != null) {
			SubMenu shuffleMenu = shuffleRoot.getSubMenu();
			if (shuffleMenu != null)
			{
				Playlist.PlaylistOrder order = getPlaylistOrder();
				// Any order other than SEQUENTIAL shows as shuffle on.
				int menuItemId = (order == Playlist.PlaylistOrder.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = shuffleMenu.findItem(menuItemId);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		MenuItem repeatRoot = menu.findItem(R.id.repeat_mode);
		if (repeatRoot != null) {
			SubMenu repeatMenu = repeatRoot.getSubMenu();
			if (repeatMenu != null)
			{
				Playlist.RepeatMode repeat = getRepeatMode();
				// OFF, and any mode not listed below, leaves the repeat-off item checked.
				int menuItemId = R.id.repeat_mode_off;
				switch (repeat)
				{
					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;
				}

				MenuItem item = repeatMenu.findItem(menuItemId);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// Saves scroll and track position, then asks the playlist manager to expand the
			// playlist again, which also starts the spinner.
			case R.id.refresh:
				savePreferences();
				this.expandPlaylist();

				getEventName();
				this.getActivityTitleForAnalytics();

				handled = true;
				break;

			// Repeat items do nothing without a playlist, and the selection then falls through to
			// the superclass.
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.share:
			{
				// Share text prefers the service's loaded track: its now-playing title unless that
				// equals the no_track text, then the item's uri when it is a url. Without a loaded
				// track it uses this playlist's current item, and failing both the app name.
				String statusText = "";
				if ((audioService != null) && audioService.isTrackLoaded())
				{
					String title = audioService.getNowPlayingText();
					boolean hasTitle = ((title != null) && (title.length() > 0) && !title.equals(this.getString(R.string.no_track)));
					if (hasTitle)
						statusText = this.getString(R.string.listening_to, title);

					AudioItem podcastInfo = audioService.getCurrentItem();
					if ((podcastInfo != null) && podcastInfo.isUrl())
					{
						if (statusText.length() > 0)
							statusText += " ";
						statusText += podcastInfo.uri;
					}
				}
				else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
				{
					AudioItem audioItem = this.playlist.getCurrentItem();
					statusText = getNowPlayingText(audioItem);
				}

				if (statusText.length() == 0)
				{
					statusText = this.getString(R.string.listening_to, AppName.getName(this, this.defaultNameRes));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, statusText);

				this.startActivity(intent);
				handled = true;
				break;
			}

			// Shuffle items leave handled false, so after changing the order the selection also
			// reaches the superclass.
			case R.id.shuffle_mode_off:
				this.setPlaylistOrder(Playlist.PlaylistOrder.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				this.setPlaylistOrder(Playlist.PlaylistOrder.SHUFFLE, null);
				break;

			case R.id.stop:
				if (this.audioService != null)
				{
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					this.startService(i); // issue stop request
				}
				handled = true;
				break;
		}

		if (!handled)
		{
			return super.onOptionsItemSelected(item);
		}
		else
			return true;
	}

	/**
	 * Dispatches the control buttons by view id; play, pause and stop are sent to the service as
	 * start intents, while previous and next reach the service only when it holds this playlist.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;

		int id = view.getId();
		if (id == R.id.play)
		{
			// Play is ignored until the service is bound; it hands this playlist to the service
			// and requests the playlist's current index, or 0 when there is no playlist.
			if (this.audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;

				Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int index = (playlist != null ? playlist.getCurrentIndex() : 0);
				i.putExtra("com.jalvazo.bot.lagugalaump3.extra.TRACK_INDEX", index);
				i.putExtra("com.jalvazo.bot.lagugalaump3.extra.PLAYER_TYPE", 0);
				this.startService(i); // issue play request

				getEventName();
				this.getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (this.audioService != null)
			{
				Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				this.startService(i); // issue pause request
			}
		}
		else if (id == R.id.stop)
		{
			if (this.audioService != null)
			{
				Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				this.startService(i); // issue stop request
			}
		}
		else if (id == R.id.prev)
		{
			// When the service holds another playlist, previous and next only move this list's
			// cursor and redraw the rows, leaving playback alone.
			if (isPlaylistPlaying())
			{
				this.startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else if (this.playlist != null)
			{
				this.playlist.previous();
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next)
		{
			if (isPlaylistPlaying())
			{
				this.startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (this.playlist != null)
			{
				this.playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle)
		{
			// A tap flips between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
			if (getPlaylistOrder() == Playlist.PlaylistOrder.SEQUENTIAL)
				this.setPlaylistOrder(Playlist.PlaylistOrder.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
			else
				this.setPlaylistOrder(Playlist.PlaylistOrder.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			// Each tap steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
			// the new mode.
			switch (getRepeatMode())
			{
				case OFF:
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions are ignored; any other row plays through playTrack.
		if (position < 0)
			return;

		playTrack(position);

		getEventName();
		this.getActivityTitleForAnalytics();
	}

	/**
	 * Builds a row's long-press menu. Each entry's group id names the action (6 info, 1 ringtone,
	 * 2 notification, 3 alarm, 4 share) and its item id is the row position, which
	 * onContextItemSelected reads back.
	 */
	@Override
	public final void onCreateItemMenu(ContextMenu menu, int position)
	{
		// Nothing is added for an out-of-range position or before the playlist exists.
		if ((this.playlist != null) && this.playlist.isValidIndex(position))
		{
			AudioItem audioItem = this.playlist.getItem(position);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			// The ringtone entry needs both the feature switch and a phone as judged by hasPhone.
			if (this.ringtoneEnabled && this.hasPhone())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (this.notificationEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (this.alarmEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (this.shareEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Saves scroll and track position whenever the screen leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePreferences();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdController.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onDestroy()
	{
		// Cancels a running info lookup and drops the item and service references held by this
		// instance.
		if (this.infoTask != null)
		{
			this.infoTask.cancel(true);
			this.infoTask = null;
		}
		this.pendingItem = null;
		this.audioService = null;

		super.onDestroy();
	}

	/**
	 * Applies a toolbar color swatch: a primary other than -1 colors the controls bar background,
	 * and the secondary swatch is passed to applyToolbarTheme as the tint for the control icons
	 * and text.
	 */
	@Override
	protected void onToolbarSwatchReady(int primary, int secondary)
	{
		if (primary != -1) {
			this.toolbarColor = primary;
			LinearLayout musicControlsLayout = (LinearLayout) this.findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		this.applyToolbarTheme(secondary);
	}

	/**
	 * Writes the first fully visible row, the playlist's player state and current index to this
	 * activity's private preferences; refreshList reads listIndex back to restore scroll. Nothing
	 * is written before layoutManager exists.
	 */
	private void savePreferences()
	{
		if (this.layoutManager != null)
		{
			int firstVisibleListItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			// No fully visible row, as in an empty list, is stored as 0.
			if (firstVisibleListItem == -1)
				firstVisibleListItem = 0;

			SharedPreferences settings = this.getPreferences(MODE_PRIVATE);
			if (settings != null)
			{
				SharedPreferences.Editor prefsEditor = settings.edit();
				if (prefsEditor != null)
				{
					prefsEditor.putInt("listIndex", firstVisibleListItem);

					if (this.playlist != null)
					{
						prefsEditor.putString("playerState", this.playlist.playerState.name());
						prefsEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}

					// commit writes synchronously, so the values are stored before onPause
					// returns.
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * Asks the playlist manager to write the current playlist to Audio547394_playlist.json; the
	 * playlist itself travels through the manager's static setter, not the intent.
	 */
	private void savePlaylist()
	{
		Intent i = new Intent("com.jalvazo.bot.lagugalaump3.Audio547394.PlaylistManager.action.SAVE", null, this,
				Audio547394_PlaylistManager.class);
		i.putExtra("com.jalvazo.bot.lagugalaump3.PlaylistManager.extra.FILENAME", "Audio547394_playlist.json");
		Audio547394_PlaylistManager.setPlaylist(this.playlist);
		this.startService(i);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio547394_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Shuffle and repeat modes live in this named file, separate from the activity-private file
	 * used by savePreferences and refreshList.
	 */
	private SharedPreferences getPrefs()
	{
		String appPrefsName = "com.jalvazo.bot.lagugalaump3.AudioActivity";

		return getSharedPreferences(appPrefsName, MODE_PRIVATE);
	}

	/**
	 * Reads the saved order, defaulting to SEQUENTIAL when none is stored. Only when the
	 * preferences object is null does it fall back to this playlist's order, then the service's,
	 * then SEQUENTIAL.
	 */
	private Playlist.PlaylistOrder getPlaylistOrder()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.PlaylistOrder playlistOrder = (prefs != null ? Playlist.PlaylistOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name())) : null);
		if (playlistOrder == null)
		{
			if (this.playlist != null)
				playlistOrder = this.playlist.order;
			else if (this.audioService != null)
				playlistOrder = this.audioService.getPlaylistOrder();
			else
				playlistOrder = Playlist.PlaylistOrder.SEQUENTIAL;
		}

		return playlistOrder;
	}

	/**
	 * Same lookup as getPlaylistOrder for the repeat mode under REPEAT_MODE, defaulting to OFF.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode repeatMode = (prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null);
		if (repeatMode == null)
		{
			if (this.playlist != null)
				repeatMode = this.playlist.repeatMode;
			else if (this.audioService != null)
				repeatMode = this.audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		this.setToolbarTitle(R.string.Audio547394_activity_title);

		// The controls bar is a ViewStub filled with the music_controls layout; NO_ID as inflated
		// id keeps whatever id that layout sets. A failed inflation hides the stub.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		// The buttons are kept in fields because updateControls toggles their visibility later.
		if (this.playButton == null)
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		if (this.playButton != null)
			this.playButton.setOnClickListener(this);

		if (this.pauseButton == null)
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		if (this.pauseButton != null)
			this.pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		recyclerView = (RecyclerView) this.findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (this.defaultNameRes == -1)
			this.defaultNameRes = AppName.getDefaultResId(this);

		boolean gettingTrackInfo = false;
		// Restores the info dialog contents, the pending lookup, the shown title and the menu
		// flags written by onSaveInstanceState; the keys must match that method's.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A parcelled item means a lookup was running when the activity was recreated.
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				gettingTrackInfo = true;
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				this.setTrackTitle(statusText);
			this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = this.getIntent();
		if (intent != null)
		{
			// The track to play on start comes from the intent; -1 means none.
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		this.autoPlayPending = false;

		// When the manager is not already loading, an expandable playlist is loaded from its saved
		// file and a fixed one is built right away from resource arrays; otherwise the manager's
		// pending result arrives through PlaylistManagerReceiver.
		if (!Audio547394_PlaylistManager.isLoading(this))
		{
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio547394_track_types, R.array.Audio547394_track_files);
			if (this.playlistExpandable)
			{
				this.needRefresh = true;

				// A saved playlist is loaded with a one-day limit (1000 * 60 * 60 * 24 =
				// 86,400,000 ms), or 0 while track info is showing or being fetched.
				final long maxPlaylistAge = (this.showingTrackInfo || gettingTrackInfo) ? 0 : (1000 * 60 * 60 * 24);
				this.startLoad(maxPlaylistAge);
			}
			else
			{
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio547394/playlist_923139_781143_547394";
				// Files, titles, descriptions and types come from parallel resource arrays read by
				// addTracks.
				Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio547394_track_files, R.array.Audio547394_track_titles, R.array.Audio547394_track_descriptions, R.array.Audio547394_track_types);
				tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				// Order and repeat come from the saved preferences so a rebuilt list keeps the
				// user's modes.
				tracksBuilder.order = getPlaylistOrder();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.ownerClassName = getClass().getName();

				this.playlist = tracksBuilder.build();
				this.refreshList();
			}
		}
		else
		{
			// Only a fresh start decides expandability here; after recreation the restored flags
			// already hold it.
			if (savedInstanceState == null)
				this.playlistExpandable = this.needRefresh = Playlist.isExpandable(this, R.array.Audio547394_track_types, R.array.Audio547394_track_files);

			// If the manager is mid-expansion, the spinner shows until PLAYLIST_EXPANDED or an
			// expansion error arrives.
			if (Audio547394_PlaylistManager.isExpanding(this))
			{
				this.startRefreshProgress();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdController.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

		WindowManager window = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
		Display display = window.getDefaultDisplay();
		if (display != null)
			this.rotation = display.getRotation();

		// -1 tells applyToolbarTheme to take the colors from the toolbar theme.
		this.applyToolbarTheme(-1);
	}

	/**
	 * Resolves primaryColor and secondaryColor and tints the controls. A primary of -1 means read
	 * it from the toolbar theme, keeping the old value when the theme has no style; any other
	 * value is used as is. Play, pause, previous, next, title and times take the primary color,
	 * the shuffle and repeat indicators the secondary.
	 */
	private void applyToolbarTheme(int primary)
	{
		int toolbarTheme;
		if (primary == -1) {
			toolbarTheme = ThemeAttrs.getStyleId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				primary = ThemeAttrs.getPrimaryColor(ThemeAttrs.obtainStyle(this, toolbarTheme));
				this.primaryColor = primary;
			}
		}
		else {
			this.primaryColor = primary;
		}

		// Falls back to the primary color when no toolbar style is set.
		secondaryColor = primaryColor;
		toolbarTheme = ThemeAttrs.getStyleId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.obtainStyle(this, toolbarTheme), primaryColor);
		}

		ImageView imageView = (ImageView) this.findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) this.findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		{
			TextView textView = (TextView) this.findViewById(R.id.track_title);
			if (textView != null) {
				textView.setTextColor(primaryColor);
			}

			textView = (TextView) this.findViewById(R.id.time_current);
			if (textView != null) {
				textView.setTextColor(primaryColor);
			}
		}

		imageView = (ImageView) this.findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) this.findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		{
			TextView textView = (TextView) this.findViewById(R.id.time_total);
			if (textView != null) {
				textView.setTextColor(primaryColor);
			}
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist file, passing maxPlaylistAge in
	 * milliseconds; PLAYLIST_LOADED or PLAYLIST_NOT_LOADED comes back to PlaylistManagerReceiver,
	 * which answers the latter with expandPlaylist.
	 */
	private void startLoad(long maxPlaylistAge) {
		Intent i = new Intent("com.jalvazo.bot.lagugalaump3.Audio547394.PlaylistManager.action.LOAD", null, this,
				Audio547394_PlaylistManager.class);
		i.putExtra("com.jalvazo.bot.lagugalaump3.PlaylistManager.extra.FILENAME", "Audio547394_playlist.json");
		i.putExtra("com.jalvazo.bot.lagugalaump3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
		this.startService(i);
	}

	/**
	 * Rebuilds the playlist through the manager: a playlist with path, source, order, repeat mode
	 * and owner but no tracks added here goes through the manager's static setter, and the
	 * resource array ids travel in the intent. The intent also asks for the result to be saved to
	 * the same json file, and the spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
	 */
	private void expandPlaylist() {
		Intent i = new Intent("com.jalvazo.bot.lagugalaump3.Audio547394.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Audio547394_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio547394/playlist_923139_781143_547394";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.order = this.getPlaylistOrder();
		builder.repeatMode = this.getRepeatMode();
		builder.ownerClassName = this.getClass().getName();

		Playlist root = builder.build();
		Audio547394_PlaylistManager.setPlaylist(root);

		i.putExtra("com.jalvazo.bot.lagugalaump3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio547394_track_files);
		i.putExtra("com.jalvazo.bot.lagugalaump3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio547394_track_titles);
		i.putExtra("com.jalvazo.bot.lagugalaump3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio547394_track_descriptions);
		i.putExtra("com.jalvazo.bot.lagugalaump3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio547394_track_types);
		i.putExtra("com.jalvazo.bot.lagugalaump3.PlaylistManager.extra.FILENAME", "Audio547394_playlist.json");
		i.putExtra("com.jalvazo.bot.lagugalaump3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(i);

		this.startRefreshProgress();
	}

	/**
	 * Removes the spinner from the refresh item and clears any pending request, so a later menu
	 * creation does not restart it.
	 */
	private void stopRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, null);
		}
		this.progressPending = false;
	}

	/**
	 * Also records the text in statusText, which is saved across recreation and compared with
	 * no_track by bindControls and the receivers; the view is looked up lazily because onStop and
	 * playTrack null it.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (this.titleView == null)
			this.titleView = (TextView) this.findViewById(R.id.track_title);

		if (this.titleView != null)
			this.titleView.setText(title);
	}

	/**
	 * Looks the view up lazily, since onCreate runs before the controls are bound.
	 */
	private void setCurrentTime(String currentTime) {
		if (this.currentTimeView == null)
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);

		if (this.currentTimeView != null)
			this.currentTimeView.setText(currentTime);
	}

	private void setTotalTime(String totalTime) {
		if (this.totalTimeView == null)
			this.totalTimeView = (TextView) this.findViewById(R.id.time_total);

		if (this.totalTimeView != null)
			this.totalTimeView.setText(totalTime);
	}

	private boolean blinkVisible = false;

	/**
	 * Leaves the current time visible after stopping, since the blinker may have left it hidden;
	 * does nothing until currentTimeView has been found.
	 */
	private void stopBlinking() {
		if (this.blinker != null && this.currentTimeView != null)
		{
			this.blinker.stop();

			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (this.blinker != null)
			this.blinker.start();
	}

	/**
	 * Created during construction on the main thread; showTrackInfo and the info lookups post
	 * their dialog work to it.
	 */
	private final Handler handler = new Handler();

	// Toggles the current time view on each tick while playback is paused
	private Blinker blinker = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				// blinkVisible holds the visibility for the next run, so successive runs alternate
				// hidden and shown.
				int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
				currentTimeView.setVisibility(visibility);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Syncs the seek bar, times, title and play/pause buttons with the service. While the service
	 * holds this playlist, the bar is enabled, scaled to the track duration and positioned, and
	 * progressRunnable starts if playback runs; otherwise every control is reset to the no-track
	 * state and the rows are redrawn.
	 */
	private void bindControls()
	{
		int currentSeekPosition;

		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);

		if (this.seekBar != null)
		{
			if (this.audioService != null && isPlaylistPlaying())
			{
				this.seekBar.setEnabled(true);
				if (this.audioService.isTrackLoaded())
				{
					this.seekBar.setMax(this.audioService.getDuration());

					// The service's title replaces the shown text only when nothing, or the
					// no_track text, is shown, so any other text such as an error message is kept.
					if ((this.titleView == null) || (this.statusText == null) || (this.statusText.equals(this.getString(R.string.no_track))))
					{
						String title = this.audioService.getNowPlayingText();
						this.setTrackTitle(title);
					}

					currentSeekPosition = this.audioService.getCurrentPosition();
					// -1 means the service knows no position yet; the bar then starts at 0 and the
					// label at 0:00.
					if (currentSeekPosition != -1)
					{
						this.seekBar.setProgress(currentSeekPosition);
						String currentTimeString = TimeFormat.format(currentSeekPosition);
						this.setCurrentTime(currentTimeString);
					}
					else
					{
						this.seekBar.setProgress(0);
						this.setCurrentTime("0:00");
					}

					int duration = this.audioService.getDuration();
					// An unknown duration of -1 shows as 0:00.
					String durationString = (duration != -1 ? TimeFormat.format(duration) : "0:00");
					this.setTotalTime(durationString);

					// Polling starts only while playing; progressRunnable stops rescheduling
					// itself once playback stops.
					if (this.audioService.isPlaying())
						this.seekBar.postDelayed(this.progressRunnable, CHECK_BUFFERING_INTERVAL);
				}
				else
				{
					this.seekBar.setProgress(0);
				}

				// Each call attaches a new listener, replacing the earlier one.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							// Dragging seeks only while this playlist is in the service; the time
							// label follows the thumb either way.
							if (isPlaylistPlaying())
								audioService.seekTo(progress);
							String text = TimeFormat.format(progress);
							setCurrentTime(text);
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				// Play or pause visibility follows whether the service is actually playing.
				this.updateControls(this.audioService.isPlaying());
			}
			else
			{
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				this.updateControls(false);
				this.setCurrentTime("0:00");
				this.setTotalTime("0:00");
				this.setTrackTitle(this.getString(R.string.no_track));
				this.stopBlinking();

				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Shows pause while this playlist is playing and play otherwise; both conditions are needed,
	 * so playback of another playlist still shows play here.
	 */
	private void updateControls(boolean playing)
	{
		boolean isTheCurrentPlaylistPlaying = (playing && isPlaylistPlaying());

		if (this.playButton == null)
			this.playButton = (ImageButton) findViewById(R.id.play);
		if (this.playButton != null)
			this.playButton.setVisibility(isTheCurrentPlaylistPlaying ? View.GONE : View.VISIBLE);

		if (this.pauseButton == null)
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		if (this.pauseButton != null)
			this.pauseButton.setVisibility(isTheCurrentPlaylistPlaying ? View.VISIBLE : View.GONE);
	}

	/**
	 * True when the service is bound and holds a playlist that isSameAs this one, whether or not
	 * audio is running; callers check the playback state separately.
	 */
	private boolean isPlaylistPlaying()
	{
		return ((this.audioService != null) && (this.playlist != null) && this.playlist.isSameAs(this.audioService.getPlaylist()));
	}

	private void updateModeButtons()
	{
		this.updateOrderButton(this.getPlaylistOrder());
		this.updateRepeatButton(this.getRepeatMode());
	}

	/**
	 * Request code for the system screen that grants permission to modify settings, checked in
	 * onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Before Android M the settings permission is granted at install, so writing counts as
	 * allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		else {
			return true;
		}
	}

	/**
	 * Remembers the request, then asks whether to open the system screen where the app can be
	 * allowed to modify settings; declining or cancelling clears the pending request, while
	 * accepting resumes it in onActivityResult.
	 */
	private void requestWriteSettings(final int type, final int position) {
		this.pendingRequestCode = type;
		this.pendingPosition = position;

		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// Opens the settings page for this app's own package.
								Uri uri = Uri.parse("package:com.jalvazo.bot.lagugalaump3");
								intent.setData(uri);
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingPosition = -1;
								break;
						}
					}
				},
				// Cancel
				new DialogInterface.OnCancelListener(){
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingPosition = -1;
					}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Rechecks the permission on return rather than relying on resultCode, and resumes the
		// parked ringtone request when it is now allowed.
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS:
				boolean granted = this.canWriteSettings();
				if (granted) {
					if ((this.pendingRequestCode != -1) && (this.pendingPosition != -1)) {
						this.setAsRingtoneOrSound(this.pendingRequestCode, this.pendingPosition);
					}
				}
				else {
					this.pendingRequestCode = -1;
					this.pendingPosition = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					this.setRingtone(this.pendingPosition, 1);
				}
				break;
			}
			case 2: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					this.setRingtone(this.pendingPosition, 2);
				}
				break;
			}
			case 3: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					this.setRingtone(this.pendingPosition, 4);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		this.pendingRequestCode = -1;
		this.pendingPosition = -1;
	}

	/**
	 * Saves the info dialog contents and scroll, the pending lookup item, the refresh flags and
	 * the shown title; onCreate reads the same keys back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (this.pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingItem);
		}

		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll is read only while the dialog is showing; otherwise the stored scrollY is
		// saved as is.
		if (this.showingTrackInfo && (this.infoView != null)) {
			View scroller = this.infoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				this.scrollY = scroller.getScrollY();
				outState.putInt("TrackInfoScrollY", this.scrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.infoTitle);
		outState.putString("TrackInfoAlbum", this.infoAlbum);
		outState.putString("TrackInfoArtist", this.infoArtist);
		outState.putString("TrackInfoYear", this.infoYear);
		outState.putString("TrackInfoShoutcast", this.infoShoutcast);
		outState.putString("TrackInfoDescription", this.infoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
		outState.putBoolean("NeedRefreshAction", this.needRefresh);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	/**
	 * Creates the managed dialogs: 2 is the track info dialog, 3 a progress dialog shown while the
	 * info is fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			case 2:
				// Kept in infoView so onPrepareDialog can fill it each time dialog 2 is shown.
				this.infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.infoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the lookup, forgets the item and removes dialog 3 so the next
				// request builds it anew.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Fills dialog 2 from the info fields and starts the lookup for dialog 3. In dialog 2, each
	 * optional section's heading, divider and text are hidden when its value is null or empty.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 2:
				if (this.showingTrackInfo && (this.infoView != null)){
					TextView textView;
					View headingView, lineView;

					textView = (TextView) this.infoView.findViewById(R.id.title_text);
					if (textView != null) {
						// An empty title shows the track_has_no_title text instead.
						String title = ((this.infoTitle != null) && (this.infoTitle.length() > 0) ? this.infoTitle : this.getString(R.string.track_has_no_title));
						textView.setText(title);
					}

					headingView = this.infoView.findViewById(R.id.artist_heading);
					lineView = this.infoView.findViewById(R.id.artist_line);
					textView = (TextView) this.infoView.findViewById(R.id.artist_text);
					if ((this.infoArtist != null) && (this.infoArtist.length() > 0)){
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(this.infoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					headingView = this.infoView.findViewById(R.id.album_heading);
					lineView = this.infoView.findViewById(R.id.album_line);
					textView = (TextView) this.infoView.findViewById(R.id.album_text);
					if ((this.infoAlbum != null) && (this.infoAlbum.length() > 0)){
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(this.infoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					headingView = this.infoView.findViewById(R.id.year_heading);
					lineView = this.infoView.findViewById(R.id.year_line);
					textView = (TextView) this.infoView.findViewById(R.id.year_text);
					if ((this.infoYear != null) && (this.infoYear.length() > 0)) {
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(this.infoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					headingView = this.infoView.findViewById(R.id.shoutcast_heading);
					lineView = this.infoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) this.infoView.findViewById(R.id.shoutcast_text);
					if ((this.infoShoutcast != null) && (this.infoShoutcast.length() > 0)){
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(this.infoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					headingView = this.infoView.findViewById(R.id.description_heading);
					lineView = this.infoView.findViewById(R.id.description_line);
					textView = (TextView) this.infoView.findViewById(R.id.description_text);
					if ((this.infoDescription != null) && (this.infoDescription.length() > 0)){
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(this.infoDescription);
							textView.setVisibility(View.VISIBLE);

							// The saved scroll is posted so it applies after the description has
							// been laid out.
							final ScrollView scroller = (ScrollView) this.infoView.findViewById(R.id.scrollview);
							if (scroller != null) {
								scroller.post(new Runnable() {
									@Override
									public void run() {
										scroller.scrollTo(0, scrollY);
									}
								});
							}
						}
					}
					else {
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
				}
				break;

			case 3:
			{
				// Copied into a final local so the callbacks can still read the item after
				// this.pendingItem is cleared.
				final AudioItem pendingItem = this.pendingItem;
				if (pendingItem != null){
					// Live streams query the stream for song and listener info, unless the same
					// uri failed last time, in which case empty info shows at once.
					if (pendingItem.type.isLiveStream()){
						if (hasNewHtml(pendingItem.uri)) {
							this.pendingItem = pendingItem;
							StreamInfoTask.ProgressListener callback = new StreamInfoTask.ProgressListener() {
								@Override
								public void onInfoLoaded(ShoutcastInfo info) {
									// A failed lookup is remembered so the next request for this
									// uri goes straight to the empty info.
									if (info == null) {
										lastBadHtml = pendingItem.uri;
										info = ShoutcastInfo.empty();
									}
									showTrackInfo(pendingItem, info);
								}

								@Override
								public void onProgress(String url, int code) {
									// A failed lookup also arrives as a null info above, which
									// records the stream.
								}
							};
							StreamInfoTask task = new StreamInfoTask(callback);
							infoTask = task;
							task.execute(new String[]{pendingItem.uri});
						}
						else {
							showTrackInfo(pendingItem, ShoutcastInfo.empty());
						}
					}
					else {
						// Other tracks have their tags read, from the packaged asset when the item
						// is one and from its uri otherwise.
						this.pendingItem = pendingItem;
						MetadataListener callback = new MetadataListener() {
							@Override
							public void onInfoLoaded(Metadata metadata) {
								// A track that could not be read shows its title and description only.
								if (metadata == null)
									showTrackInfo(pendingItem, "", "", "", "");
								else
									showTrackInfo(pendingItem, metadata.title, metadata.album, metadata.artist, metadata.year);
							}
						};
						if (pendingItem.isAsset()){
							AssetInfoTask task = new AssetInfoTask(callback);
							infoTask = task;
							try {
								final String assetPathName = pendingItem.uri;
								final String audioFilesDirectory = playlist.folder;
								// Assets sit under the playlist's folder when one is set: folder
								// music and uri a.mp3 open music/a.mp3, while an empty folder
								// opens a.mp3.
								String source = ((audioFilesDirectory != null) && !"".equals(audioFilesDirectory) ? audioFilesDirectory + "/" + assetPathName : assetPathName);
								AssetFileDescriptor descriptor = getAssets().openFd(source);
								task.execute(descriptor);
							} catch (IOException ex) {
								// When the asset cannot be opened, the info dialog still appears
								// with the item's own title and description.
								ex.printStackTrace();
								infoTask = null;
								this.pendingItem = null;
								if (handler != null){
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
											showTrackInfo(pendingItem, "", "", "", "");
										}
									});
								}
							}
						}
						else {
							RemoteInfoTask task = new RemoteInfoTask(callback);
							infoTask = task;
							task.execute(new String[]{pendingItem.uri});
						}
					}
				}
				else {
					// With nothing to look up, the progress dialog is removed once onPrepareDialog
					// has returned.
					if (handler != null){
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
				}
				break;
			}
		}
	}

	/**
	 * True for any non-null uri other than the last one whose lookup failed.
	 */
	private boolean hasNewHtml(String streamUrl) {
		return ((streamUrl != null) && !streamUrl.equals(this.lastBadHtml));
	}

	/**
	 * Clears the lookup state at once, then on the handler closes the progress dialog, stores the
	 * tags with the item's title as fallback and its description, resets the scroll and opens
	 * dialog 2.
	 */
	private void showTrackInfo(final AudioItem audioItem, final String title, final String album, final String artist, final String year)
	{
		this.infoTask = null;
		this.pendingItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);

					infoTitle = ((title != null) && (title.length() > 0) ? title : audioItem.title);
					infoAlbum = album;
					infoArtist = artist;
					infoYear = year;
					infoShoutcast = "";
					infoDescription = audioItem.description;
					scrollY = 0;

					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	}

	/**
	 * Works like the tag variant but builds a multi-line stream summary instead of tags. A null
	 * info, or the very object ShoutcastInfo.empty() returns, shows only the item's title.
	 */
	private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo info)
	{
		this.infoTask = null;
		this.pendingItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);

					String shoutcastText;
					if ((info != null) && (info != ShoutcastInfo.empty())) {
						String separator = System.getProperty("line.separator");
						// With item title Radio and song title Tune the title reads Radio, two
						// line separators, then Tune; an empty song title leaves just Radio.
						infoTitle = (info.getSongTitle().length() > 0 ? audioItem.title + separator + separator + info.getSongTitle() : audioItem.title);

						// Any nonzero status reads as online, zero as offline.
						int statusStringResId = ((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
						String statusString = getString(statusStringResId);

						String currentListeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						String peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
						String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
						String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
						shoutcastText = statusString + separator + currentListeners + separator + peakListeners + separator + maxListeners + separator + bitrate;
					}
					else {
						infoTitle = audioItem.title;
						shoutcastText = "";
					}
					infoShoutcast = shoutcastText;
					infoArtist = "";
					infoAlbum = "";
					infoYear = "";
					infoDescription = audioItem.description;
					scrollY = 0;

					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	}

	/**
	 * The item id carries the row position and the group id the action; an id of -1 is passed to
	 * the superclass untouched.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();
		if (position == -1)
			return super.onContextItemSelected(item);

		switch (item.getGroupId())
		{
			// Track info: remembers the item and shows the progress dialog, whose onPrepareDialog
			// starts the lookup.
			case 6:
				if (this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem(position);
					if (audioItem != null)
					{
						audioItem.type.isLiveStream();
						this.pendingItem = audioItem;
						this.showDialog(3);
					}
				}
				return true;

			// Ringtone, notification and alarm first need permission to modify system settings;
			// without it the request is parked and the settings screen offered.
			case 1:
				if (this.ringtoneEnabled)
				{
					if (this.canWriteSettings())
						setAsRingtoneOrSound(1, position);
					else
						requestWriteSettings(1, position);
				}
				return true;

			case 2:
				if (this.notificationEnabled)
				{
					if (this.canWriteSettings())
						setAsRingtoneOrSound(2, position);
					else
						requestWriteSettings(2, position);
				}
				return true;

			case 3:
				if (this.alarmEnabled)
				{
					if (this.canWriteSettings())
						setAsRingtoneOrSound(3, position);
					else
						requestWriteSettings(3, position);
				}
				return true;

			// Shares the row's now-playing text, or the app name line when the item yields none; a
			// missing playlist or item shows an error toast instead.
			case 4:
				if (this.shareEnabled)
				{
					Intent intent = null;
					int errorMessageId = 0;
					if (this.playlist != null)
					{
						AudioItem audioItem = this.playlist.getItem(position);
						if (audioItem != null)
						{
							String statusText = this.getNowPlayingText(audioItem);
							if (statusText.length() == 0)
							{
								statusText = this.getString(R.string.listening_to, AppName.getName(this, this.defaultNameRes));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, statusText);
						}
						else
							errorMessageId = R.string.error_could_not_get_selected_item;
					}
					else
						errorMessageId = R.string.error_no_playlist;

					if (errorMessageId != 0)
					{
						Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
					{
						this.startActivity(intent);
					}
				}
				return true;

			// Downloads a track and asks for it to play afterwards: a PendingIntent to the
			// service's PLAY action carries index, playlist id, manager prefix, title and a
			// PendingIntent that reloads the saved playlist, and goes to the cache service with
			// the download request.
			case 11:
				if (this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem(position);
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()){
						// Each PendingIntent gets its own request code from RequestCodes.next, so
						// otherwise equal intents are not merged into one.
						int requestCode = RequestCodes.next();
						Playlist currentList = this.playlist;
						String audioTitle = audioItem.title;

						Intent playIntent = new Intent("com.jalvazo.bot.lagugalaump3.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.jalvazo.bot.lagugalaump3.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.jalvazo.bot.lagugalaump3.extra.PLAYER_TYPE", 0);
						if (currentList != null)
							playIntent.putExtra("com.jalvazo.bot.lagugalaump3.extra.PLAYLIST_ID", currentList.id);
						playIntent.putExtra("com.jalvazo.bot.lagugalaump3.extra.PLAYLIST_MANAGER_PREFIX", Audio547394_PlaylistManager.getPrefix());
						if ((audioTitle != null) && !audioTitle.isEmpty())
							playIntent.putExtra("com.jalvazo.bot.lagugalaump3.extra.TITLE", audioTitle);

						Intent loadIntent = Audio547394_PlaylistManager.getLoadIntent(this, "Audio547394_playlist.json");
						playIntent.putExtra("com.jalvazo.bot.lagugalaump3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingPlayIntent == null)
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}

						// When the cache service is not bound, the same request goes through a
						// start intent instead.
						if (this.audioCacheService != null) {
							this.audioCacheService.download(audioItem.uri, false, true, pendingPlayIntent);
						}
						else {
							Intent i = new Intent("com.jalvazo.bot.lagugalaump3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.jalvazo.bot.lagugalaump3.extra.FROM_URI", audioItem.uri);
							i.putExtra("com.jalvazo.bot.lagugalaump3.extra.AUTOPLAY", true);
							i.putExtra("com.jalvazo.bot.lagugalaump3.extra.AUTOPLAY_INTENT", pendingPlayIntent);
							this.startService(i);
						}

						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				return true;

			// Download only, with no playback afterwards; live streams and items that are not
			// downloadable are skipped.
			case 12:
				if (this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem(position);
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()){
						if (this.audioCacheService != null)
							this.audioCacheService.download(audioItem.uri);
						else {
							Intent i = new Intent("com.jalvazo.bot.lagugalaump3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.jalvazo.bot.lagugalaump3.extra.FROM_URI", audioItem.uri);
							i.putExtra("com.jalvazo.bot.lagugalaump3.extra.AUTOPLAY", false);
							this.startService(i);
						}
					}
				}
				return true;

			// Cancelling a download needs the bound cache service; otherwise nothing happens.
			case 13:
				if ((this.playlist != null) && (this.audioCacheService != null))
				{
					AudioItem audioItem = this.playlist.getItem(position);
					if (audioItem != null){
						this.audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				return true;

			case 14:
			case 15:
				playTrack(position);

				getEventName();
				getActivityTitleForAnalytics();
				return true;

			// Pause and stop act only on the row that is the current track of the playlist the
			// service holds.
			case 16:
				if ((this.audioService != null) && (this.playlist != null)
						&& this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
					this.audioService.playerType = 0;
					this.audioService.setResumePlayback(false);

					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					this.startService(intent); // issue pause request
				}
				return true;

			case 17:
				if ((this.audioService != null) && (this.playlist != null)
						&& this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
					this.audioService.playerType = 0;
					this.audioService.setResumePlayback(false);

					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					this.startService(intent); // issue stop request
				}
				return true;

			// Restarts a track from the beginning: the current track of the service's list is also
			// seeked to 0, and any track's stored position in the cache service is reset; rows are
			// redrawn only when something was reset.
			case 18:
				if ((this.audioService != null) && (this.playlist != null)) {
					boolean positionReset = false;
					if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
						this.audioService.playerType = 0;
						this.audioService.setResumePlayback(false);
						this.audioService.seekTo(0);

						if (this.audioCacheService != null) {
							this.audioCacheService.setPlaybackPosition(this.playlist.getItemUri(position), 0);
						}

						positionReset = true;
					}
					else if (this.audioCacheService != null) {
						this.audioCacheService.setPlaybackPosition(this.playlist.getItemUri(position), 0);

						positionReset = true;
					}

					if (positionReset) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;

			// Deletes the cached copy, through the bound service or a start intent.
			case 19:
				if (this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem(position);
					if (audioItem != null)
					{
						if (this.audioCacheService != null)
							this.audioCacheService.deleteCached(audioItem.uri);
						else {
							Intent i = new Intent("com.jalvazo.bot.lagugalaump3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.jalvazo.bot.lagugalaump3.extra.FROM_URI", audioItem.uri);
							this.startService(i);
						}
					}
				}
				return true;

			default:
				return super.onContextItemSelected(item);
		}
	}

	/**
	 * Second gate after the settings permission: storage write permission, requested with the
	 * request kind as request code, with an explanation dialog first when Android suggests one.
	 * When already granted it maps the kind to a ringtone type, calls setRingtone at once and
	 * clears the pending request.
	 */
	private void setAsRingtoneOrSound(final int type, final int position)
	{
		this.pendingRequestCode = type;
		this.pendingPosition = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio547394.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingPosition = -1;
										break;
								}
							}
						},
						// Cancel
						new DialogInterface.OnCancelListener(){
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingPosition = -1;
							}
						});
				// onRequestPermissionsResult finishes the request, so the pending values stay set
				// here.
				return;
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			// Kind 3 maps to ringtone type 4, as in onRequestPermissionsResult; other kinds do
			// nothing.
			switch (type) {
				case 1: {
					this.setRingtone(position, 1);
					break;
				}
				case 2: {
					this.setRingtone(position, 2);
					break;
				}
				case 3: {
					this.setRingtone(position, 4);
					break;
				}
				default:
					break;
			}

			this.pendingRequestCode = -1;
			this.pendingPosition = -1;
		}
	}

	/**
	 * Requires mounted external storage, an existing item that is not a live stream and, for type
	 * 1, a phone; then hands the item, its folder and the type to SetRingtoneService. Each refusal
	 * shows a toast, most of them naming the sound kind.
	 */
	private void setRingtone(int position, int ringtoneType) {
		if ("mounted".equals(Environment.getExternalStorageState()))
		{
			int errorMessageId;
			if (this.playlist != null)
			{
				AudioItem audioItem = this.playlist.isValidIndex(position) ? this.playlist.getItem(position) : null;
				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream()) {
						String type = this.getTypeName(ringtoneType);
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, type), Toast.LENGTH_LONG).show();
						return;
					}

					// Type 1 is refused on devices without telephony.
					if (!this.hasPhone() && (ringtoneType == 1)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent i = new Intent(this, SetRingtoneService.class);
					i.putExtra("com.jalvazo.bot.lagugalaump3.SetRingtoneService.AUDIO_ITEM", audioItem);
					i.putExtra("com.jalvazo.bot.lagugalaump3.SetRingtoneService.AUDIO_FOLDER",
							this.playlist.folder);
					i.putExtra("com.jalvazo.bot.lagugalaump3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					this.startService(i);
					return;
				}
				else
					errorMessageId = R.string.error_could_not_get_selected_item;
			}
			else
				errorMessageId = R.string.error_no_playlist;

			Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
		}
		else
		{
			String type = this.getTypeName(ringtoneType);
			Toast.makeText(this,
					this.getString(R.string.unable_to_set_no_external_storage, type),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts only the types setRingtone receives (1, 2, 4); any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeName(int type)
	{
		String typeName = "";
		switch (type)
		{
			case 1:
				typeName = this.getString(R.string.ringtone);
				break;

			case 2:
				typeName = this.getString(R.string.notification_sound);
				break;

			case 4:
				typeName = this.getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return typeName;
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by its which argument; back or
	 * outside touch goes to the cancel listener.
	 */
	private void showConfirmDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener canceller)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(text)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(canceller)
				.create()
				.show();
	}

	private void showToast(String text)
	{
		// Null or empty text shows nothing.
		if ((text != null) && (text.length() > 0))
		{
			if (this.toast == null)
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (this.toast != null)
			{
				this.toast.setText(text);
				this.toast.show();
			}
		}
	}

	/**
	 * Builds the share line for one item: album, artist and year that are present go in
	 * parentheses after the title, separated by commas, and a url item then gets its uri after a
	 * space. Title Intro with only artist Band gives Intro (Band); with no title the uri alone is
	 * used.
	 */
	private String getNowPlayingText(AudioItem audioItem) {
		String info = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if ((title != null) && (title.length() > 0)) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));
				if (hasAlbum || hasArtist || hasYear) {
					String extra = title + " (";

					if (hasAlbum) {
						extra += album;

						if (hasArtist)
							extra += ", " + artist;

						if (hasYear)
							extra += ", " + year;
					} else if (hasArtist) {
						extra += artist;

						if (hasYear)
							extra += ", " + year;
					} else if (hasYear)
						extra += year;

					title = extra + ")";
				}

				info = (audioItem.isUrl() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title);
			}
			else if ((audioItem.uri != null) && (audioItem.uri.length() > 0))
				info = audioItem.uri;
		}

		// With no item, or neither title nor uri, the text is empty and the caller falls back.
		return info.length() == 0 ? "" : this.getString(R.string.listening_to, info);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * On return to an expandable playlist, an expanded one is expanded again and a saved one
	 * reloaded with the same one-day limit (86,400,000 ms) that onCreate uses.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (this.playlistExpandable)
		{
			AdController.refresh();
			PlaylistStatus status = Audio547394_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				this.expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
				this.startLoad(86400000L);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Milliseconds between seek bar updates by progressRunnable.
	 */
	private static final int CHECK_BUFFERING_INTERVAL = 1000;

	private int rotation = -1;

	/**
	 * Puts a spinner on the refresh item when it exists; before the menu is built it only sets
	 * progressPending for onCreateOptionsMenu.
	 */
	private void startRefreshProgress()
	{
		if (this.refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, new ProgressBar(this));
			this.progressPending = false;
		}
		else
			this.progressPending = true;
	}

	/**
	 * Copies the service's position to the seek bar and time label, rescheduling itself every
	 * CHECK_BUFFERING_INTERVAL ms only while the service reports playing.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int currentSeekPosition = audioService.getCurrentPosition();
					if (currentSeekPosition != -1)
					{
						seekBar.setProgress(currentSeekPosition);
						String currentTimeString = TimeFormat.format(currentSeekPosition);
						setCurrentTime(currentTimeString);
					}
					else
					{
						seekBar.setProgress(currentSeekPosition);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, CHECK_BUFFERING_INTERVAL);
				}
			}
		}
	};

	/**
	 * Binds the playback and cache services and registers the three local receivers, each only if
	 * not already done, then syncs the controls; onStop releases the same set.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			// BIND_AUTO_CREATE creates the service if needed; playbackConnection finishes the
			// setup in onServiceConnected.
			Intent intent = new Intent("com.jalvazo.bot.lagugalaump3.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.jalvazo.bot.lagugalaump3.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound)
			this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);

		if (this.audioServiceReceiver == null){
			// The filter lists every action AudioServiceReceiver tells apart.
			IntentFilter filter = new IntentFilter("com.jalvazo.bot.lagugalaump3.broadcast.STATE_CHANGED");
			filter.addAction("com.jalvazo.bot.lagugalaump3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.jalvazo.bot.lagugalaump3.broadcast.POSITION_CHANGED");
			filter.addAction("com.jalvazo.bot.lagugalaump3.broadcast.TRACK_CHANGED");
			filter.addAction("com.jalvazo.bot.lagugalaump3.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.audioServiceReceiver = new Audio547394.AudioServiceReceiver();
			if (this.audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
		}

		if (this.setRingtoneReceiver == null){
			IntentFilter filter = new IntentFilter("com.jalvazo.bot.lagugalaump3.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.jalvazo.bot.lagugalaump3.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.setRingtoneReceiver = new Audio547394.SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
		}

		if (this.playlistManagerReceiver == null){
			// The filter lists every action PlaylistManagerReceiver tells apart.
			IntentFilter playlistFilter = new IntentFilter("com.jalvazo.bot.lagugalaump3.Audio547394.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.jalvazo.bot.lagugalaump3.Audio547394.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.jalvazo.bot.lagugalaump3.Audio547394.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.jalvazo.bot.lagugalaump3.Audio547394.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.jalvazo.bot.lagugalaump3.Audio547394.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.playlistManagerReceiver = new Audio547394.PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
		}

		// onServiceConnected calls this again once the service is bound.
		this.bindControls();
	}

	/**
	 * Shuffle on tints the indicator with the primary color, off and any other value with the
	 * secondary.
	 */
	private void updateOrderButton(Playlist.PlaylistOrder order) {
		ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int displayColor;
			switch (order) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					displayColor = secondaryColor;
					break;

				case SHUFFLE:
					displayColor = primaryColor;
					break;

				default: {
					shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			shuffleButton.setColorFilter(displayColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the order to this playlist and to the service's, reshuffling the service's copy only
	 * when there is no local playlist or hasSameOrder reports a difference, then saves the mode
	 * under PLAYLIST_MODE and shows the toast if one is given.
	 */
	private void setPlaylistOrder(Playlist.PlaylistOrder order, String toastMessage) {
		if (this.playlist != null) {
			this.playlist.order = order;
			if (order == Playlist.PlaylistOrder.SHUFFLE) {
				this.playlist.shuffle();
			}
		}

		Playlist activePlaylist = (this.audioService != null ? this.audioService.getPlaylist() : null);
		if (activePlaylist != null)
		{
			activePlaylist.order = order;
			if ((order == Playlist.PlaylistOrder.SHUFFLE)
					&& ((this.playlist == null) || !activePlaylist.hasSameOrder(this.playlist)))
				activePlaylist.shuffle();
		}

		this.updateOrderButton(order);

		SharedPreferences settings = this.getPrefs();
		if (settings != null)
		{
			SharedPreferences.Editor prefsEditor = settings.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("PLAYLIST_MODE", order.name());
				prefsEditor.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0))
		{
			this.showToast(toastMessage);
		}
	}

	/**
	 * ONE_TRACK shows the repeat-one icon; ALL_TRACKS and OFF share the repeat icon and differ by
	 * tint, primary when on and secondary when off.
	 */
	private void updateRepeatButton(Playlist.RepeatMode repeat) {
		ImageView repeatButton = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			int displayColor;
			switch (repeat) {
				case OFF:
					repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					displayColor = secondaryColor;
					break;

				case ONE_TRACK: {
					repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					displayColor = primaryColor;
					break;
				}

				case ALL_TRACKS:
					repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
					displayColor = primaryColor;
					break;

				default:
					repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatButton.setColorFilter(displayColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the mode on the service when bound and on this playlist, updates the indicator, saves
	 * the mode under REPEAT_MODE and shows the toast if one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (this.playlist != null)
		{
			this.playlist.repeatMode = repeatMode;
		}

		this.updateRepeatButton(repeatMode);

		SharedPreferences settings = this.getPrefs();
		if (settings != null)
		{
			SharedPreferences.Editor prefsEditor = settings.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0))
		{
			this.showToast(toastMessage);
		}
	}

	/**
	 * Shows the current playlist, creating the adapter once and later swapping its playlist, then
	 * scrolls to the saved row and runs any pending auto-play.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio547394));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		SharedPreferences settings = this.getPreferences(MODE_PRIVATE);
		if (settings != null)
		{
			int index = settings.getInt("listIndex", 0);

			if (this.layoutManager != null)
				this.layoutManager.scrollToPosition(index);
		}

		if ((playlist != null) && (this.audioService != null)){
			if (this.autoPlayTrack >= 0){
				boolean isSameList = playlist.isSameAs(this.audioService.getPlaylist());
				// Auto-play starts only when the service is stopped, or paused on a different
				// list; while playing, or paused on this same list, nothing starts.
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSameList))
					playTrack(this.autoPlayTrack);

				// The explicit track is consumed even when nothing was played, so it cannot fire
				// later.
				this.autoPlayTrack = -1;
			}
			else {
				// Without a pending request there is nothing to play.
				if (!this.autoPlayPending)
					return;

				boolean isSameList = playlist.isSameAs(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSameList))
					playTrack(0);
			}

			this.autoPlayPending = false;
		}
	}

	/**
	 * Moves the playlist cursor to position and, when the adapter has an item there and the
	 * service is bound, hands the list to the service and requests that index. If the connection
	 * has dropped, the play intent is reused to bind again.
	 */
	private void playTrack(int position) {
		if (this.playlist != null)
			this.playlist.setCurrentIndex(position);

		AudioItem audioItem = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null){
			audioItem = adapter.getItem(position);
		}
		if ((audioItem != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			audioService.setResumePlayback(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.jalvazo.bot.lagugalaump3.extra.TRACK_INDEX", position);
			this.startService(intent); // issue play request

			// Forces setTrackTitle to look the title view up again.
			this.titleView = null;

			if (!serviceBound){
				this.bindRequested = true;
				this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				this.bindControls();
			}
		}
	}

	/**
	 * Saves an expandable playlist, cancels the cache check, unbinds both services and unregisters
	 * the three receivers, then stops the spinner and the blinking.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable playlist that the manager is not saving or expanding is written out before
		// the screen goes away.
		if (this.playlistExpandable && !Audio547394_PlaylistManager.isSaving(this)) {
			this.savePlaylist();
		}

		// Cancelling makes the task's loop stop at the next item and its onPostExecute skip the
		// redraw.
		if (this.cacheUpdateTask != null){
			this.cacheUpdateTask.cancel(true);
			this.cacheUpdateTask = null;
		}

		// A bind still pending is released too. Both flags are reset so the next onStart binds again.
		if (this.serviceBound || this.bindRequested){
			this.unbindService(this.playbackConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}

		if (this.cacheBound){
			this.unbindService(this.cacheConnection);
			this.cacheBound = false;
		}

		if (this.audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		if (this.playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		// Cleared so the next lookups find these views afresh after the screen returns.
		this.titleView = null;
		this.seekBar = null;

		this.stopRefreshProgress();
		this.stopBlinking();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * A missing TelephonyManager counts as having a phone; only an explicit PHONE_TYPE_NONE counts
	 * as none.
	 */
	private boolean hasPhone()
	{
		TelephonyManager telephoneManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		return (telephoneManager == null) || (telephoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Runs off the main thread after the cache service connects, bringing the playlist's cache
	 * entries in line with the files on disk and the service's playback state; onPostExecute
	 * redraws the rows when anything changed.
	 */
	final class CacheUpdateTask extends AsyncTask<Object, Integer, Boolean>
	{
		Audio547394 activity;

		@Override
		protected Boolean doInBackground(Object... params) {
			boolean updated = false;
			if (this.activity.playlist != null)
			{
				if (this.activity.audioCacheService != null)
				{
					// Without external storage no cached file counts as existing, so downloaded
					// entries are marked unavailable.
					boolean useExternal = NetworkState.isStorageAvailable();
					boolean download = NetworkState.isConnected();

					if (this.activity.audioService != null) {
						boolean activePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
						// When another playlist is active, rows are compared with
						// AudioItem.empty() rather than the service's current item.
						AudioItem currentItem = (activePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty());
						int count = this.activity.playlist.size();
						for (int i = 0; i < count; i++)
						{
							if (this.isCancelled())
								break;

							AudioItem audioItem = this.activity.playlist.getItem(i);
							if (audioItem != null)
							{
								String sourceUri = audioItem.uri;
								boolean isCurrentSong = audioItem.isSameTrack(currentItem);
								if (this.activity.audioCacheService.containsItem(sourceUri)) {
									CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(sourceUri);
									// A downloaded entry whose file is gone is marked unavailable.
									if (cacheItem.downloaded)
									{
										boolean fileExists = (
												useExternal
														&& (this.activity.audioCacheService != null)
														&& (cacheItem.fileName != null)
														&& (cacheItem.fileName.length() > 0)
														&& (new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())
										);
										if (!fileExists)
										{
											this.activity.audioCacheService.setAvailable(sourceUri, false);
											updated = true;
										}
									}
									else if (cacheItem.state == CacheItem.Status.DOWNLOADED)
									{
										// An entry in DOWNLOADED state without the flag gets the
										// flag back if its file exists, and otherwise returns to
										// READY.
										boolean fileExists = (
												useExternal
														&& (this.activity.audioCacheService != null)
														&& (cacheItem.fileName != null)
														&& (cacheItem.fileName.length() > 0)
														&& (new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())
										);
										if (fileExists)
										{
											this.activity.audioCacheService.setAvailable(sourceUri, true);
										}
										else
										{
											this.activity.audioCacheService.setStatus(sourceUri, CacheItem.Status.READY);
										}
										updated = true;
									}

									CacheItem.Status state = cacheItem.state;
									// With a network connection, queued entries that are
									// downloadable and not live streams are started.
									if (download && (state == CacheItem.Status.QUEUED))
									{
										if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
										{
											this.activity.audioCacheService.download(audioItem.uri);
										}
									}
									else if (((state == CacheItem.Status.PLAYING) || (state == CacheItem.Status.STREAMING)) && (!activePlaylist || !isCurrentSong))
									{
										this.activity.audioCacheService.setStatus(sourceUri, CacheItem.Status.STOPPED);
										updated = true;
									}
								}

								// The current track of the active playlist mirrors the service:
								// STREAMING or PLAYING while playing, PAUSED while paused, and no
								// change otherwise.
								if (activePlaylist && isCurrentSong){
									CacheItem.Status state;

									if (this.activity.audioService.isPlaying())
									{
										if (this.activity.audioService.isStreaming())
											state = CacheItem.Status.STREAMING;
										else
											state = CacheItem.Status.PLAYING;
									}
									else if (this.activity.audioService.isPaused())
										state = CacheItem.Status.PAUSED;
									else
										continue;

									this.activity.audioCacheService.setStatus(sourceUri, state);
									updated = true;
								}
							}
						}
					}
					else
					{
						// Without the playback service only the file checks run.
						int count = this.activity.playlist.size();
						for (int i = 0; i < count; i++)
						{
							if (this.isCancelled())
								break;

							AudioItem audioItem = this.activity.playlist.getItem(i);
							if (audioItem != null)
							{
								String sourceUri = audioItem.uri;

								if (!this.activity.audioCacheService.containsItem(sourceUri))
									continue;

								CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(sourceUri);
								if (cacheItem.downloaded)
								{
									boolean fileExists = (
											useExternal
													&& (this.activity.audioCacheService != null)
													&& (cacheItem.fileName != null)
													&& (cacheItem.fileName.length() > 0)
													&& (new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())
									);
									if (fileExists)
										continue;

									this.activity.audioCacheService.setAvailable(sourceUri, false);
									updated = true;
								}
								else if (cacheItem.state == CacheItem.Status.DOWNLOADED)
								{
									boolean fileExists = (
											useExternal
													&& (this.activity.audioCacheService != null)
													&& (cacheItem.fileName != null)
													&& (cacheItem.fileName.length() > 0)
													&& (new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())
									);
									if (fileExists)
										this.activity.audioCacheService.setAvailable(sourceUri, true);
									else
									{
										this.activity.audioCacheService.setStatus(sourceUri, CacheItem.Status.READY);
									}
									updated = true;
								}
							}
						}
					}
				}
				else if (this.activity.playlist != null) {
				}
			}

			return new Boolean(updated);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean listUpdated) {
			// Only a changed cache on a task still running triggers a redraw.
			if (this.isCancelled())
				return;

			if (listUpdated)
			{
				if (this.activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Reflects playback broadcasts in the controls, ignoring every broadcast while the service
	 * holds a different playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlaylistPlaying())
				return;

			if ("com.jalvazo.bot.lagugalaump3.broadcast.STATE_CHANGED".equals(action)){
				String state = intent.getStringExtra("com.jalvazo.bot.lagugalaump3.extra.STATE");
				// The state extra is a PlaybackState name: Playing resyncs everything, Stopped and
				// Preparing reset the position, Paused starts the blinking time.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Playing:
						bindControls();
						updateControls(true);
						stopBlinking();
						break;

					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar) Audio547394.this.findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						updateControls(false);
						stopBlinking();
						// A stopped player blanks the title, unless it already shows no_track.
						if ((statusText != null) && !statusText.equals(Audio547394.this.getString(R.string.no_track)))
							setTrackTitle("");
						break;

					case Preparing:
						if (audioService != null) {
							String title = audioService.getNowPlayingText();
							setTrackTitle(title);
						}
						updateControls(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;

					case Paused:
						updateControls(false);
						startBlinking();
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.jalvazo.bot.lagugalaump3.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates are dropped until bindControls has found the seek bar.
				if (seekBar != null){
					int seekPosition = intent.getIntExtra("com.jalvazo.bot.lagugalaump3.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);

					String currentTimeString = TimeFormat.format(seekPosition);
					setCurrentTime(currentTimeString);
				}
			}
			else if ("com.jalvazo.bot.lagugalaump3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.jalvazo.bot.lagugalaump3.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track; other text is blanked while the service is stopped,
				// unless no_track is already shown.
				if ((text == null) || (text.length() == 0))
				{
					text = Audio547394.this.getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
				{
					if ((statusText != null) && !statusText.equals(Audio547394.this.getString(R.string.no_track)))
						text = "";
				}

				setTrackTitle(text);
			}
			else if ("com.jalvazo.bot.lagugalaump3.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.jalvazo.bot.lagugalaump3.broadcast.ERROR".equals(action)){
				String errorMessage = intent.getStringExtra("com.jalvazo.bot.lagugalaump3.extra.ERROR_MESSAGE");
				// An error message replaces the title until the next title change.
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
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
			boolean isRingtoneSet = "com.jalvazo.bot.lagugalaump3.SetRingtoneService.RINGTONE_SET".equals(action);
			boolean isError = "com.jalvazo.bot.lagugalaump3.SetRingtoneService.ERROR".equals(action);
		}
	}

	/**
	 * Applies the manager's results: a loaded or expanded playlist replaces this one with the
	 * saved shuffle and repeat modes, is merged into the service and shown; a failed load falls
	 * back to expanding; expansion results and errors end the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.jalvazo.bot.lagugalaump3.Audio547394.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed against the old playlist before it is replaced: the new one goes to the
				// service only if the service had none or held this screen's list.
				boolean autoPlay = (audioService != null)
						&& ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.PlaylistOrder order = getPlaylistOrder();

				Playlist loadedPlaylist = Audio547394_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeat;
					playlist.order = order;

					autoMerge(playlist);
					refreshList();
					updateModeButtons();
					// A loaded playlist is written back at once; expansion was requested with
					// SAVE_AFTER_EXPANDING instead.
					savePlaylist();
					if (autoPlay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}

					bindControls();

					// Resumes the blinking time if the service is paused on this list.
					if ((audioService != null) && isPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused))
						startBlinking();
				}
			}
			else if ("com.jalvazo.bot.lagugalaump3.Audio547394.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.jalvazo.bot.lagugalaump3.Audio547394.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean autoPlay = (audioService != null)
						&& ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.PlaylistOrder order = getPlaylistOrder();

				Playlist expandedPlaylist = Audio547394_PlaylistManager.getPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeat;
					playlist.order = order;

					autoMerge(playlist);
					refreshList();
					updateModeButtons();
					if (autoPlay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}

				stopRefreshProgress();
			}
			else if ("com.jalvazo.bot.lagugalaump3.Audio547394.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.jalvazo.bot.lagugalaump3.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					// ERROR_SAVING and ERROR_LOADING need no action here; only ERROR_EXPANDING
					// stops the spinner.
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;

						default:
							break;
					}
				}
			}
		}

		// Hands the given playlist to the service, keeping the current track when the service plays the same list
		private void autoMerge(Playlist destination) {
			if ((audioService != null) && (destination != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null) {
					Playlist.emptyPlaylist();
					// Both callers set playlist to destination first; when matches reports true,
					// the position search below is skipped.
					if (!servicePlaylist.matches(playlist)) {
						// A service holding some other list keeps it, and nothing is handed over.
						if (!servicePlaylist.isSameAs(destination))
							return;

						int index = servicePlaylist.getCurrentIndex();
						// The service's index counts only if it points at the item the service
						// reports as current; otherwise that item is looked up in the new list,
						// first as an item and then by uri, so a track that moved from index 2 to
						// index 3 is still found.
						if ((index == -1) || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
							AudioItem audioItem = audioService.getCurrentItem();
							if (audioItem != null) {
								index = destination.indexOf(audioItem);
								if (index == -1)
									index = destination.indexOfUri(audioItem.uri);
							}
							else
								index = -1;
						}

						if (destination.isValidIndex(index))
							destination.setCurrentIndex(index);
					}

					// The new list takes over the service's player state, such as Paused, before
					// being handed over.
					destination.playerState = audioService.getState();
				}

				audioService.setPlaylist(destination);
				audioService.playerType = 0;
			}
		}
	}
}
