/*
 * Checks Playlist on its own, each list built through PlaylistBuilder from three asset tracks. It
 * covers how next and previous move the current index under each repeat mode and advance reason,
 * that a shuffled pass visits every track once, and which resource arrays count as expandable. It
 * also covers how addTracks replaces a remote m3u entry with that list's tracks, fetched from a
 * local MediaServer.
 */
package com.jalvazo.bot.lagugalaump3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import mediaserver.MediaServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The playlist rules the manager jobs and the service rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	/**
	 * isExpandable reads resource arrays through this application context.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	private Playlist list(Playlist.RepeatMode repeat) {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("A/list", "Owner");
		builder.repeatMode = repeat;
		// All three descriptions are null.
		return builder.addTracks(new String[] {"a.wav", "b.wav", "c.wav"}, new String[] {"A", "B", "C"},
			new String[3], new String[] {"ASSET", "ASSET", "ASSET"}).build();
	}

	/**
	 * Records the index after each next; for example "0 1 2 -1" means the list began before track
	 * 0 and ended at -1 once an OFF list ran out.
	 */
	private static String walk(Playlist p, Playlist.AdvanceReason reason, int steps) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < steps; i++) {
			p.next(reason);
			s.append(p.getCurrentIndex()).append(' ');
		}
		return s.toString().trim();
	}

	@Test
	public void nextAndPreviousFollowRepeatMode() {
		assertEquals("0 1 2 -1", walk(list(Playlist.RepeatMode.OFF), Playlist.AdvanceReason.AUTOMATIC, 4));
		assertEquals("0 1 2 0", walk(list(Playlist.RepeatMode.ALL_TRACKS), Playlist.AdvanceReason.AUTOMATIC, 4));
		// A MANUAL advance wraps from the last track to 0 even with repeat off.
		assertEquals("0 1 2 0", walk(list(Playlist.RepeatMode.OFF), Playlist.AdvanceReason.MANUAL, 4));

		Playlist one = list(Playlist.RepeatMode.ONE_TRACK);
		one.setCurrentIndex(1);
		// ONE_TRACK keeps an automatic advance on track 1, while a manual one still moves on to 2.
		assertEquals("1 1", walk(one, Playlist.AdvanceReason.AUTOMATIC, 2));
		assertEquals("2", walk(one, Playlist.AdvanceReason.MANUAL, 1));

		one.setCurrentIndex(0);
		// From index 0, previous wraps to the last track, 2, then steps back to 1.
		one.previous();
		assertEquals(2, one.getCurrentIndex());
		one.previous();
		assertEquals(1, one.getCurrentIndex());
	}

	@Test
	public void shuffledOrderVisitsEachTrackOnce() {
		Playlist p = list(Playlist.RepeatMode.OFF);
		p.order = Playlist.PlaylistOrder.SHUFFLE;
		// Three distinct indexes out of three steps prove that no track repeats within the pass.
		Set<String> seen = new HashSet<String>(Arrays.asList(walk(p, Playlist.AdvanceReason.AUTOMATIC, 3).split(" ")));
		assertEquals(new HashSet<String>(Arrays.asList("0", "1", "2")), seen);
		p.next(Playlist.AdvanceReason.AUTOMATIC);
		assertEquals(-1, p.getCurrentIndex());

		Playlist other = list(Playlist.RepeatMode.OFF);
		other.order = Playlist.PlaylistOrder.SHUFFLE;
		// A separate shuffled list of the same tracks is expected not to match p's order, while a
		// list always matches its own.
		assertFalse(other.hasSameOrder(p));
		assertTrue(p.hasSameOrder(p));
	}

	@Test
	public void onlyARemotePlaylistMakesAListExpandable() {
		// Of the three screens' arrays, only Audio547394's make a list expandable.
		assertFalse(Playlist.isExpandable(context, R.array.Audio489480_track_types, R.array.Audio489480_track_files));
		assertFalse(Playlist.isExpandable(context, R.array.Audio547382_track_types, R.array.Audio547382_track_files));
		assertTrue(Playlist.isExpandable(context, R.array.Audio547394_track_types, R.array.Audio547394_track_files));
	}

	@Test
	public void addTracksExpandsAnM3uIntoItsTracks() throws Exception {
		// Port 0 lets the system pick a free port, which the m3u URL then carries.
		MediaServer server = new MediaServer(0);
		server.start();
		String m3u = "http://127.0.0.1:" + server.getPort() + "/playlist.m3u";
		String[] files = {"track1.wav", m3u}, titles = {"Track 1", "Remote"}, descriptions = {"d1", "d2"},
			types = {"ASSET", "URL"};
		Playlist p;
		try {
			// The list is built while the server is up, and the finally block stops the server
			// even if the build throws.
			p = new Playlist.PlaylistBuilder("Audio547394/list", "Owner").addTracks(files, titles, descriptions, types).build();
		}
		finally {
			server.stop();
		}
		// Three items: the asset, plus the m3u's two tracks in place of the single URL entry.
		assertEquals(3, p.size());
		assertEquals("Audio547394", p.folder);
		AudioItem remote = p.getItem(1);
		assertEquals("http://127.0.0.1:" + server.getPort() + "/tracks/track1.mp3", remote.uri);
		// The title comes from the m3u's "artist - title" line, while the description "d2" is
		// carried over from the URL entry.
		assertEquals("Local Server - Remote Track One", remote.title);
		assertEquals("d2", remote.description);
		assertTrue(remote.isDownloadable());
		assertTrue(p.getItem(2).uri.endsWith("/tracks/track2.mp3"));

		// The server is gone: the list cannot be expanded, so the manager reports ERROR_EXPANDING.
		assertNull(new Playlist.PlaylistBuilder("Audio547394/list", "Owner").addTracks(files, titles, descriptions, types).build());
	}
}
