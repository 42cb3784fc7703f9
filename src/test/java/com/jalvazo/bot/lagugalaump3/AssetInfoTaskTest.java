/*
 * Tests AssetInfoTask and RemoteInfoTask under Robolectric. setUp makes each task's background
 * work run inside execute. The results are still posted to the main looper, so each test idles it
 * before checking. The listener records every delivered Metadata in arrival order, nulls included.
 * ShadowMediaMetadataRetriever is primed with tags or an exception, keyed by the exact data source
 * each task is expected to open.
 */
package com.jalvazo.bot.lagugalaump3;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** AssetInfoTask and RemoteInfoTask. */
@RunWith(RobolectricTestRunner.class)
public class AssetInfoTaskTest {

	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Results arrive in the order the tasks were executed; a failed lookup appears as a null
	 * entry, so the count still matches.
	 */
	private final List<Metadata> loaded = new ArrayList<>();
	private final MetadataListener listener = new MetadataListener() {
		@Override
		public void onInfoLoaded(Metadata metadata) {
			loaded.add(metadata);
		}
	};

	@Before
	public void setUp() {
		// With this executor doInBackground runs synchronously during execute. onPostExecute is
		// still queued on the main looper, which is why the tests idle the looper before
		// asserting.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	private static void addTags(DataSource source) {
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "Song");
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "1999");
	}

	private static void assertTags(Metadata metadata) {
		assertEquals(asList("Song", "Album", "Artist", "1999"),
			asList(metadata.title, metadata.album, metadata.artist, metadata.year));
	}

	@Test
	public void readsTheTagsOfTheAssetsPartOfItsFile() throws IOException {
		File apk = folder.newFile();
		// The descriptor covers bytes 10 to 59 of an empty temporary file; no real audio is
		// needed, because the shadow retriever only matches data sources.
		AssetFileDescriptor afd = new AssetFileDescriptor(
			ParcelFileDescriptor.open(apk, ParcelFileDescriptor.MODE_READ_ONLY), 10, 50);
		// The tags are registered for the descriptor with offset 10 and length 50. The task finds
		// them only if it opens the retriever with that offset and length, not the whole file.
		addTags(DataSource.toDataSource(afd.getFileDescriptor(), 10, 50));

		new AssetInfoTask(listener).execute(afd);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, loaded.size());
		assertTags(loaded.get(0));
	}

	@Test
	public void readsTheTagsOfAUrlOrDeliversNullWhenItCannot() {
		// No server is contacted: the shadow retriever answers from what is registered for each
		// URL string.
		String track = "http://127.0.0.1:8765/tracks/track1.mp3";
		String missing = "http://127.0.0.1:8765/tracks/missing.mp3";
		addTags(DataSource.toDataSource(track));
		// IllegalArgumentException is a RuntimeException, which RemoteInfoTask catches; the task
		// then returns null, and that null is delivered as the second result.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(missing),
			new IllegalArgumentException("setDataSource failed"));

		new RemoteInfoTask(listener).execute(track);
		new RemoteInfoTask(listener).execute(missing);
		// Both tasks have already finished their background work inside execute. One idle delivers
		// both results, in execute order: track first, missing second.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(2, loaded.size());
		assertTags(loaded.get(0));
		assertNull(loaded.get(1));
	}
}
