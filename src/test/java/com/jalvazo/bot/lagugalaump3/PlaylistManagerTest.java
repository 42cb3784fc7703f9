/*
 * Runs the same load, expand, save and cancel checks against each of three playlist manager
 * services, one run per parameter row. Each run registers a local receiver for the manager's
 * broadcasts and records each one as its short name, with ":" and the status extra appended when
 * that extra is present. Jobs go through an IntentServiceController one at a time, and the main
 * looper is drained after each so queued broadcasts arrive before the assertions. The manager's
 * static playlist is set and read through the row's method references, and the last status is read
 * from shared preferences named after the prefix.
 */
package com.jalvazo.bot.lagugalaump3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** LOAD, EXPAND, SAVE and CANCEL through each of the three playlist managers. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Extra keys share this one prefix for every manager, while action and broadcast names use the
	 * per-screen prefix built in the constructor.
	 */
	private static final String EXTRA = "com.jalvazo.bot.lagugalaump3.PlaylistManager.extra.";
	private static final String FILE = "test_playlist.json";

	/**
	 * "{0}" labels each run with its screen string, so a failure shows which manager broke.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> managers() {
		// Each row holds the screen name, the manager class, and that manager's static setter and
		// getter; the casts are needed because an Object[] gives a method reference no target
		// type.
		return Arrays.asList(new Object[][] {
			{"Audio489480", Audio489480_PlaylistManager.class,
				(Consumer<Playlist>) Audio489480_PlaylistManager::setPlaylist,
				(Supplier<Playlist>) Audio489480_PlaylistManager::getPlaylist},
			{"Audio547382", Audio547382_PlaylistManager.class,
				(Consumer<Playlist>) Audio547382_PlaylistManager::setCurrentPlaylist,
				(Supplier<Playlist>) Audio547382_PlaylistManager::getCurrentPlaylist},
			{"Audio547394", Audio547394_PlaylistManager.class,
				(Consumer<Playlist>) Audio547394_PlaylistManager::setPlaylist,
				(Supplier<Playlist>) Audio547394_PlaylistManager::getPlaylist},
		});
	}

	private final String prefix;
	private final Class<? extends IntentService> manager;
	private final Consumer<Playlist> setPlaylist;
	private final Supplier<Playlist> getPlaylist;
	/**
	 * Kept in arrival order, since the tests compare whole lists or pick entries by index.
	 */
	private final List<String> broadcasts = new ArrayList<String>();
	private Application app;

	public PlaylistManagerTest(String screen, Class<? extends IntentService> manager, Consumer<Playlist> set,
			Supplier<Playlist> get) {
		// For "Audio547382" this gives "com.jalvazo.bot.lagugalaump3.Audio547382.PlaylistManager";
		// ".action.X" and ".broadcast.X" are appended to it, and it also names the preferences
		// file.
		this.prefix = "com.jalvazo.bot.lagugalaump3." + screen + ".PlaylistManager";
		this.manager = manager;
		this.setPlaylist = set;
		this.getPlaylist = get;
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
				"PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(prefix + ".broadcast." + name);
		}
		// With the default category in the filter, broadcasts that carry that category still
		// match; intents without categories match either way.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Strips prefix plus ".broadcast.", so a stale load is recorded as
				// "PLAYLIST_NOT_LOADED:STALE" and an expansion as plain "PLAYLIST_EXPANDED".
				String name = intent.getAction().substring(prefix.length() + ".broadcast.".length());
				String status = intent.getStringExtra(EXTRA + "STATUS");
				broadcasts.add(status == null ? name : name + ":" + status);
			}
		}, filter);
		// The playlist lives in a static field that outlasts a test, so each test starts from
		// null.
		setPlaylist.accept(null);
	}

	private Intent intent(String action) {
		// Every job names the same file, so what expand or save writes is what a later load reads.
		return new Intent(prefix + ".action." + action).putExtra(EXTRA + "FILENAME", FILE);
	}

	private Intent expandIntent() {
		// All three managers expand the Audio547382 arrays, and SAVE_AFTER_EXPANDING is why one
		// expand job yields both an expanded and a saved broadcast.
		return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio547382_track_files)
			.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio547382_track_titles)
			.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio547382_track_descriptions)
			.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio547382_track_types)
			.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	/** Runs one job; a cancel, if given, reaches the service first, as onStartCommand does. */
	private void run(Intent job, boolean cancelFirst) {
		IntentServiceController<? extends IntentService> controller =
			Robolectric.buildIntentService(manager, job).create();
		if (cancelFirst) {
			controller.get().onStartCommand(new Intent(prefix + ".action.CANCEL"), 0, 1);
		}
		controller.handleIntent();
		// LocalBroadcastManager delivers through the main looper, so without this idle the
		// receiver would not yet have run.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String status() {
		// Returns null when the manager has never stored a status.
		return app.getSharedPreferences(prefix, Context.MODE_PRIVATE).getString("STATUS", null);
	}

	private static Playlist template() {
		// The id's part before the slash becomes the folder, which the load check later expects to
		// be "Audio547382".
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio547382/playlist_1", "Owner");
		builder.order = Playlist.PlaylistOrder.SHUFFLE;
		return builder.build();
	}

	private void writeFile(String text) throws Exception {
		FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	@Test
	public void expandSavesThenLoadReadsTheList() {
		setPlaylist.accept(template());
		// A player waiting for this list, as after a download's autoplay, plays on the expansion.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
		String extra = "com.jalvazo.bot.lagugalaump3.extra.";
		// Asks the player for track 1 of a list it does not have, handing it a pending LOAD for
		// this manager; the asserts below show the player takes the expanded list and keeps index
		// 1.
		player.get().onStartCommand(new Intent(player.get().getPlayAction()).putExtra(extra + "TRACK_INDEX", 1)
			.putExtra(extra + "PLAYLIST_ID", "Audio547382/playlist_1")
			.putExtra(extra + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, intent("LOAD").setClass(app, manager), 0)), 0, 1);
		run(expandIntent(), false);
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
		assertEquals("SAVED", status());
		Playlist expanded = getPlaylist.get();
		assertEquals(3, expanded.size());
		assertEquals("Audio547382/playlist_1", expanded.id);
		assertEquals("Owner", expanded.name);
		assertEquals(expanded, player.get().getPlaylist());
		assertEquals(1, expanded.getCurrentIndex());
		player.destroy();

		// Clearing the static list forces the next load to come from the saved file.
		setPlaylist.accept(null);
		run(intent("LOAD"), false);
		// Index 2, because the expand job already left two entries.
		assertEquals("PLAYLIST_LOADED", broadcasts.get(2));
		assertEquals("FRESH", status());
		Playlist loaded = getPlaylist.get();
		assertEquals(expanded.id, loaded.id);
		assertEquals("Audio547382", loaded.folder);
		assertEquals("track2.wav", loaded.getItem(1).uri);
		assertEquals(true, loaded.getItem(2).type.isLiveStream());
		assertEquals("Live radio", loaded.getItem(2).title);

		setPlaylist.accept(loaded);
		run(intent("SAVE"), false);
		assertEquals("PLAYLIST_SAVED", broadcasts.get(3));
	}

	@Test
	public void loadReportsStaleMissingAndBadFiles() throws Exception {
		// No file yet gives NOT_FOUND; a timestamp of 1000 ms after the epoch and one an hour
		// ahead are both STALE, and text that does not parse gives ERROR_LOADING.
		run(intent("LOAD"), false);
		writeFile("{\"timestamp\":1000,\"id\":\"x\",\"tracks\":[]}");
		run(intent("LOAD"), false);
		writeFile("{\"timestamp\":" + (System.currentTimeMillis() + 3600000) + ",\"id\":\"x\",\"tracks\":[]}");
		run(intent("LOAD"), false);
		writeFile("not a playlist");
		run(intent("LOAD"), false);
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_NOT_LOADED:STALE",
			"PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_NOT_LOADED:ERROR_LOADING"), broadcasts);
		// No failed load leaves a list behind.
		assertNull(getPlaylist.get());
	}

	@Test
	public void cancelAndMissingListsEndInErrors() {
		setPlaylist.accept(template());
		// Cancelling before each job turns expand and load into CANCELLED errors; with the list
		// cleared, expand and save fail, and the stored status keeps only the last of these,
		// ERROR_SAVING.
		run(expandIntent(), true);
		run(intent("LOAD"), true);
		setPlaylist.accept(null);
		run(expandIntent(), false);
		run(intent("SAVE"), false);
		assertEquals(Arrays.asList("ERROR:CANCELLED_EXPANDING", "ERROR:CANCELLED_LOADING",
			"ERROR:ERROR_EXPANDING", "ERROR:ERROR_SAVING"), broadcasts);
		assertEquals("ERROR_SAVING", status());
	}
}
