/*
 * Tests drive AudioService through onStartCommand and direct calls, with ShadowMediaPlayer in
 * place of real playback: every source reports a 1000 ms duration, and BROKEN raises an error 10
 * ms in. Each broadcast is recorded as its short name followed by the value of any of four extras,
 * so expected lists read like "STATE_CHANGED Playing". send and idle run the main looper, then
 * return and clear the events since the last call, so each assertion sees only what its own step
 * caused.
 */
package com.jalvazo.bot.lagugalaump3;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** AudioService run through its start commands, with ShadowMediaPlayer standing in for playback. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	private static final String PREFIX = "com.jalvazo.bot.lagugalaump3.";
	/**
	 * The "http" prefix makes playlist() mark it as a URL track.
	 */
	private static final String REMOTE = "http://127.0.0.1:8765/tracks/track1.mp3";
	private static final String BROKEN = "http://127.0.0.1:8765/broken.mp3";

	private final List<String> events = new ArrayList<String>();
	private AudioService service;

	@Before
	public void setUp() {
		// Turns file-descriptor sources into string keys, so the info provider below can also
		// answer for asset tracks.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			// 1000 ms long and prepared with no delay, so a play reaches "Playing" once the looper
			// is idled.
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
			if (source.equals(DataSource.toDataSource(BROKEN))) {
				// Only BROKEN fails, 10 ms into playback.
				info.scheduleErrorAtOffset(10, 1, -1004);
			}
			return info;
		});
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] { "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED",
			"TRACK_CHANGED", "ERROR" }) {
			filter.addAction(PREFIX + "broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// For example, STATE_CHANGED with STATE "Playing" becomes "STATE_CHANGED Playing";
				// an empty NOW_PLAYING_TEXT leaves the trailing space that the stop lists expect.
				String event = intent.getAction().substring((PREFIX + "broadcast.").length());
				for (String extra : new String[] { "STATE", "NOW_PLAYING_TEXT", "SEEK_POSITION", "ERROR_MESSAGE" }) {
					if (intent.hasExtra(PREFIX + "extra." + extra)) {
						event += " " + intent.getExtras().get(PREFIX + "extra." + extra);
					}
				}
				events.add(event);
			}
		}, filter);
		// Only created; each test sets a playlist before it plays.
		service = Robolectric.buildService(AudioService.class).create().get();
	}

	/**
	 * Files starting with "http" are URL tracks and all others ASSET; titles are cut to the number
	 * of files.
	 */
	private static Playlist playlist(String... files) {
		String[] types = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			types[i] = files[i].startsWith("http") ? "URL" : "ASSET";
		}
		String[] titles = { "Track 1", "Track 2", "Remote" };
		// The second name is the activity class that the notification reopens, as the first test
		// checks.
		return new Playlist.PlaylistBuilder("Audio489480/playlist_1", PREFIX + "Audio489480")
			.addTracks(files, Arrays.copyOf(titles, files.length), new String[files.length], types).build();
	}

	/** Runs an action and returns the broadcasts it led to. */
	private List<String> send(String action, int track) {
		// Every action carries TRACK_INDEX, though only play uses a value other than 0 here.
		Intent intent = new Intent(action).putExtra(PREFIX + "extra.TRACK_INDEX", track);
		service.onStartCommand(intent, 0, 1);
		return idle(Duration.ZERO);
	}

	private List<String> idle(Duration duration) {
		// idleFor moves the looper clock forward by duration and runs what falls due; ZERO runs
		// only what is already due.
		shadowOf(Looper.getMainLooper()).idleFor(duration);
		List<String> sent = new ArrayList<String>(events);
		events.clear();
		return sent;
	}

	@Test
	public void playsAssetAndRemoteTracksAndFollowsTheControls() {
		service.setPlaylist(playlist("track1.wav", "track2.wav", REMOTE));

		assertEquals(Arrays.asList("NOW_PLAYING_TEXT_CHANGED Track 1", "STATE_CHANGED Preparing", "TRACK_CHANGED",
			"STATE_CHANGED Playing"), send(service.getPlayAction(), 0));
		assertTrue(service.isPlaying() && service.isTrackLoaded() && !service.isStreaming());
		assertEquals(1000, service.getDuration());
		// The notification's content intent reopens the playlist's activity and marks that it came
		// from the notification.
		Intent reopen = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
		assertEquals(PREFIX + "Audio489480", reopen.getComponent().getClassName());
		assertTrue(reopen.getBooleanExtra("fromNotification", false));

		service.seekTo(500);
		assertEquals(Arrays.asList("POSITION_CHANGED 500"), idle(Duration.ZERO));

		// Play resumes the paused track; a tap (resume playback cleared) starts it again.
		assertEquals(Arrays.asList("STATE_CHANGED Paused"), send(service.getPauseAction(), 0));
		assertEquals(Arrays.asList("STATE_CHANGED Playing"), send(service.getPlayAction(), 0));
		send(service.getPauseAction(), 0);
		service.setResumePlayback(false);
		// Index 1, because the now-playing text comes first, as on the first play.
		assertEquals("STATE_CHANGED Preparing", send(service.getPlayAction(), 0).get(1));

		assertEquals("NOW_PLAYING_TEXT_CHANGED Track 2", send(service.getNextAction(), 0).get(0));
		// From Track 2, next reaches the remote track, which plays as a stream.
		assertEquals("NOW_PLAYING_TEXT_CHANGED Remote", send(service.getNextAction(), 0).get(0));
		assertTrue(service.isPlaying() && service.isStreaming());
		assertEquals("NOW_PLAYING_TEXT_CHANGED Track 2", send(service.getPreviousAction(), 0).get(0));

		assertEquals(Arrays.asList("STATE_CHANGED Stopped", "NOW_PLAYING_TEXT_CHANGED "),
			send(service.getStopAction(), 0));
		assertFalse(service.isTrackLoaded());
		// With no track loaded the position reads -1.
		assertEquals(-1, service.getCurrentPosition());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void endOfTrackFollowsRepeatAndShuffle() {
		Playlist list = playlist("track1.wav", "track2.wav", REMOTE);
		service.setPlaylist(list);

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		send(service.getPlayAction(), 1);
		// Idling for the full 1000 ms reaches the end, and ONE_TRACK starts Track 2 again.
		assertEquals("NOW_PLAYING_TEXT_CHANGED Track 2", idle(Duration.ofMillis(1000)).get(0));

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send(service.getPlayAction(), 2);
		// ALL_TRACKS wraps from the last track, index 2, back to index 0.
		assertEquals("NOW_PLAYING_TEXT_CHANGED Track 1", idle(Duration.ofMillis(1000)).get(0));

		// Shuffled, the next track is the one after it in the list's play order.
		list.order = Playlist.PlaylistOrder.SHUFFLE;
		// The expected successor of index 0 is worked out on the list first; playing 0 then
		// running to the end must land on it.
		list.shuffle();
		list.setCurrentIndex(0);
		list.next(Playlist.AdvanceReason.MANUAL);
		int after = list.getCurrentIndex();
		send(service.getPlayAction(), 0);
		idle(Duration.ofMillis(1000));
		assertEquals(after, list.getCurrentIndex());
		assertTrue(service.isPlaying());

		// Without repeat the last track in play order ends playback.
		list.order = Playlist.PlaylistOrder.SEQUENTIAL;
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		send(service.getPlayAction(), 2);
		assertEquals(Arrays.asList("STATE_CHANGED Stopped", "NOW_PLAYING_TEXT_CHANGED "), idle(Duration.ofMillis(1000)));
		// Ending without repeat also clears the list's current index to -1.
		assertEquals(-1, list.getCurrentIndex());
	}

	@Test
	public void unplayableSourcesBroadcastAnError() {
		service.setPlaylist(playlist("missing.wav", "track2.wav", BROKEN));

		// The events from the fourth on: "missing.wav" cannot be opened, so playback stops with an
		// error naming the title.
		assertEquals(Arrays.asList("STATE_CHANGED Stopped", "ERROR Cannot play Track 1"),
			send(service.getPlayAction(), 0).subList(3, 5));
		send(service.getPlayAction(), 2);
		// BROKEN fails at 10 ms, well inside the 100 ms idled.
		assertEquals(Arrays.asList("STATE_CHANGED Stopped", "ERROR Cannot play Remote"), idle(Duration.ofMillis(100)));
		assertTrue(service.isStopped());
	}

	@Test
	public void playForAListNotHeldLoadsItAndPlaysOnceLoaded() {
		Context context = RuntimeEnvironment.getApplication();
		Playlist list = playlist("track1.wav", "track2.wav");
		// The load intent is wrapped as a PendingIntent in the play intent, for the service to
		// send when it does not hold the list.
		Intent load = Audio489480_PlaylistManager.getLoadIntent(context, "Audio489480_playlist.json");
		Intent play = new Intent(service.getPlayAction()).putExtra(PREFIX + "extra.TRACK_INDEX", 1)
			.putExtra(PREFIX + "extra.PLAYLIST_ID", list.id)
			.putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 0, load, 0));

		service.onStartCommand(play, 0, 1);
		// The service fires that load intent because it holds no playlist with this id.
		assertEquals(load.getAction(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
		Playlist other = playlist("track1.wav");
		other.id = "other";
		// A loaded list with another id is ignored: nothing is broadcast and no playlist is set.
		AudioService.onPlaylistLoaded(other);
		assertTrue(idle(Duration.ZERO).isEmpty());
		assertNull(service.getPlaylist());

		// The matching list plays the remembered index 1, Track 2.
		AudioService.onPlaylistLoaded(list);
		assertEquals("NOW_PLAYING_TEXT_CHANGED Track 2", idle(Duration.ZERO).get(0));
		assertTrue(service.isPlaying());
		assertEquals(list, service.getPlaylist());
	}
}
