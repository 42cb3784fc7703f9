package com.jalvazo.bot.lagugalaump3;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer. The screens bind it, hand it their list and
 * send it the actions below; it answers with local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
	MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState {
		Preparing, Playing, Paused, Stopped
	}

	private static final String ACTION_PREFIX = "com.jalvazo.bot.lagugalaump3.audio.action.";
	private static final String EXTRA_PREFIX = "com.jalvazo.bot.lagugalaump3.extra.";
	private static final String BROADCAST_PREFIX = "com.jalvazo.bot.lagugalaump3.broadcast.";
	private static final String CHANNEL_ID = "playback";
	private static final int NOTIFICATION_ID = 1;

	/** The running service, reached by the playlist managers' static calls. */
	private static AudioService instance;

	public int playerType;

	private Playlist playlist;
	private PlaybackState state = PlaybackState.Stopped;
	private MediaPlayer player;
	private AudioItem currentItem;
	private boolean prepared;
	private boolean resumePlayback;
	private String nowPlayingText = "";
	// A PLAY for a list the service does not hold waits here until the manager has loaded it.
	private String pendingPlaylistId;
	private int pendingTrack;
	private Handler handler;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Called by a playlist manager's worker thread after a fresh load. A PLAY waiting for this list
	 * plays now.
	 */
	public static void onPlaylistLoaded(final Playlist loaded) {

		final AudioService service = instance;
		if (service != null) {
			service.handler.post(new Runnable() {

				@Override
				public void run() {

					if (service.pendingPlaylistId != null && service.pendingPlaylistId.equals(loaded.id)) {
						service.pendingPlaylistId = null;
						service.playlist = loaded;
						service.play(service.pendingTrack);
					}
				}
			});
		}
	}

	/**
	 * Called by a playlist manager's worker thread with the list its expansion built. A PLAY
	 * waiting for this list plays now, as after a load.
	 */
	public static void onPlaylistExpanded(final Playlist expanded) {

		onPlaylistLoaded(expanded);
	}

	@Override
	public void onCreate() {

		super.onCreate();
		instance = this;
		handler = new Handler();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
	}

	@Override
	public void onDestroy() {

		player.release();
		instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {

		return new LocalBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		String action = intent != null ? intent.getAction() : null;

		if (getPlayAction().equals(action)) {
			playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
			int track = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", 0);
			String id = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");

			if (id != null && loadIntent != null && (playlist == null || !id.equals(playlist.id))) {
				// The manager loads the list and hands it over through onPlaylistLoaded.
				pendingPlaylistId = id;
				pendingTrack = track;
				try {
					loadIntent.send();
				}
				catch (PendingIntent.CanceledException e) {
					pendingPlaylistId = null;
				}
			}
			else {
				play(track);
			}
		}
		else if (getPauseAction().equals(action)) {
			if (state == PlaybackState.Playing) {
				player.pause();
				resumePlayback = true;
				setState(PlaybackState.Paused);
			}
		}
		else if (getStopAction().equals(action)) {
			stop();
			setNowPlayingText("");
		}
		else if (getPreviousAction().equals(action) && playlist != null) {
			playlist.previous();
			play(playlist.getCurrentIndex());
		}
		else if (getNextAction().equals(action) && playlist != null) {
			playlist.next(Playlist.AdvanceReason.MANUAL);
			play(playlist.getCurrentIndex());
		}

		return START_NOT_STICKY;
	}

	/**
	 * Loads the track at index of the list (-1: the first in play order) and plays it once prepared.
	 * The paused current track resumes instead when resume playback is set.
	 */
	private void play(int index) {

		if (index == -1 && playlist != null) {
			// No current track: start at the first track of the list's play order.
			playlist.next(Playlist.AdvanceReason.MANUAL);
			index = playlist.getCurrentIndex();
		}
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		if (item == null)
			return;

		playlist.setCurrentIndex(index);
		if (resumePlayback && state == PlaybackState.Paused && item.isSameTrack(currentItem)) {
			player.start();
			setState(PlaybackState.Playing);
			return;
		}

		player.reset();
		prepared = false;
		currentItem = item;
		setNowPlayingText(item.title);
		setState(PlaybackState.Preparing);
		broadcastManager.sendBroadcast(broadcast("TRACK_CHANGED"));

		try {
			if (item.isAsset()) {
				String folder = playlist.folder;
				AssetFileDescriptor fd = getAssets().openFd(folder != null && !folder.isEmpty()
					? folder + "/" + item.uri : item.uri);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			}
			else {
				player.setDataSource(item.uri);
			}
			player.prepareAsync();
		}
		catch (IOException e) {
			fail();
		}
	}

	private void stop() {

		player.reset();
		prepared = false;
		setState(PlaybackState.Stopped);
	}

	/** Stops and reports the track that cannot be played. */
	private void fail() {

		stop();
		broadcastManager.sendBroadcast(broadcast("ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE",
			getString(R.string.audio_service_error, nowPlayingText)));
	}

	@Override
	public void onPrepared(MediaPlayer mp) {

		prepared = true;
		mp.start();
		setState(PlaybackState.Playing);
	}

	/** The next track follows the list's order and repeat mode. */
	@Override
	public void onCompletion(MediaPlayer mp) {

		int next = -1;
		if (playlist != null) {
			playlist.next(Playlist.AdvanceReason.AUTOMATIC);
			next = playlist.getCurrentIndex();
		}
		if (next != -1) {
			play(next);
		}
		else {
			stop();
			setNowPlayingText("");
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {

		fail();
		return true;
	}

	private Intent broadcast(String name) {

		Intent intent = new Intent(BROADCAST_PREFIX + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	private void setNowPlayingText(String text) {

		nowPlayingText = text;
		broadcastManager.sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED")
			.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", text));
	}

	/**
	 * Keeps the list's copy of the state for the rows, broadcasts it, and keeps the service in the
	 * foreground while a track plays.
	 */
	private void setState(PlaybackState newState) {

		state = newState;
		if (playlist != null) {
			playlist.playerState = newState;
		}
		broadcastManager.sendBroadcast(broadcast("STATE_CHANGED")
			.putExtra(EXTRA_PREFIX + "STATE", newState.name())
			.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType));

		if (newState == PlaybackState.Playing) {
			startForeground(NOTIFICATION_ID, buildNotification());
		}
		else {
			stopForeground(newState == PlaybackState.Stopped);
		}
	}

	/** The notification's tap reopens the screen that owns the list (its name). */
	private android.app.Notification buildNotification() {

		if (Build.VERSION.SDK_INT >= 26) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
				new NotificationChannel(CHANNEL_ID, getString(R.string.audio_service_channel),
					NotificationManager.IMPORTANCE_LOW));
		}

		Intent intent = new Intent().setClassName(this, playlist.name);
		intent.putExtra("fromNotification", true);

		return new NotificationCompat.Builder(this, CHANNEL_ID)
			.setSmallIcon(android.R.drawable.ic_media_play)
			.setContentTitle(nowPlayingText)
			.setContentText(getString(R.string.app_name))
			.setContentIntent(PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT))
			.build();
	}

	public String getPlayAction() {

		return ACTION_PREFIX + "PLAY";
	}

	public String getPauseAction() {

		return ACTION_PREFIX + "PAUSE";
	}

	public String getStopAction() {

		return ACTION_PREFIX + "STOP";
	}

	public String getPreviousAction() {

		return ACTION_PREFIX + "PREVIOUS";
	}

	public String getNextAction() {

		return ACTION_PREFIX + "NEXT";
	}

	public Playlist getPlaylist() {

		return playlist;
	}

	public void setPlaylist(Playlist playlist) {

		this.playlist = playlist;
	}

	public void setResumePlayback(boolean resumePlayback) {

		this.resumePlayback = resumePlayback;
	}

	public PlaybackState getState() {

		return state;
	}

	public boolean isPlaying() {

		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {

		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {

		return state == PlaybackState.Stopped;
	}

	/** Playing from the network rather than from the app's assets. */
	public boolean isStreaming() {

		return currentItem != null && !currentItem.isAsset();
	}

	public boolean isTrackLoaded() {

		return prepared;
	}

	public AudioItem getCurrentItem() {

		return currentItem;
	}

	public String getNowPlayingText() {

		return nowPlayingText;
	}

	/** Duration in ms, -1 while no track is loaded. */
	public int getDuration() {

		return prepared ? player.getDuration() : -1;
	}

	/** Position in ms, -1 while no track is loaded. */
	public int getCurrentPosition() {

		return prepared ? player.getCurrentPosition() : -1;
	}

	public void seekTo(int position) {

		if (prepared) {
			player.seekTo(position);
			broadcastManager.sendBroadcast(broadcast("POSITION_CHANGED")
				.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position));
		}
	}

	public Playlist.PlaylistOrder getPlaylistOrder() {

		return playlist != null ? playlist.order : Playlist.PlaylistOrder.SEQUENTIAL;
	}

	public Playlist.RepeatMode getRepeatMode() {

		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}
}
