/*
 * Drives SetRingtoneService on an asset track once for each ringtone type. Each run checks the
 * copy in the matching public folder, the media store row inserted for it with exactly one type
 * flag set, the new default sound URI, and the broadcast. A fake content provider registered under
 * the media store authority keeps the inserted rows, and a local receiver records broadcast
 * actions. A missing asset must produce only an ERROR broadcast, with no row and no default alarm.
 */
package com.jalvazo.bot.lagugalaump3;

import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	private static final String PREFIX = "com.jalvazo.bot.lagugalaump3.SetRingtoneService.";
	private static final String FOLDER = "Audio489480";
	private static final String TRACK = "track1.wav";

	private final Context context = RuntimeEnvironment.getApplication();
	private final List<String> broadcasts = new ArrayList<>();
	/**
	 * A new provider per test, so row indexes start at 0 in each test.
	 */
	private final MediaStoreProvider mediaStore = new MediaStoreProvider();

	/** The media store of a device with legacy storage: it keeps the rows inserted. */
	private static final class MediaStoreProvider extends ContentProvider {
		/**
		 * Rows in insertion order, so row i belongs to the i-th run.
		 */
		final List<ContentValues> rows = new ArrayList<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			rows.add(values);
			// The id is the row count, so the first insert gets 1; this is why the test expects id
			// i + 1 for run i.
			return ContentUris.withAppendedId(uri, rows.size());
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}

	@Before
	public void setUp() {
		// Routes the service's media store calls through the resolver to this fake.
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, mediaStore);
		// registered as the screens do
		IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
		filter.addAction(PREFIX + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				broadcasts.add(intent.getAction());
			}
		}, filter);
	}

	private void run(String uri, int type) {
		Intent intent = new Intent(context, SetRingtoneService.class)
			.putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(uri, "Track one", "", AudioItem.TrackType.ASSET))
			.putExtra(PREFIX + "AUDIO_FOLDER", FOLDER)
			.putExtra(PREFIX + "RINGTONE_TYPE", type);
		// The service runs synchronously, and idling the main looper delivers its broadcast before
		// the checks.
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent().destroy();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void setsAnAssetTrackAsEachSoundType() throws IOException {
		// The asset's bytes are read once, to compare against each copy.
		ByteArrayOutputStream asset = new ByteArrayOutputStream();
		try (InputStream in = context.getAssets().open(FOLDER + "/" + TRACK)) {
			for (int b; (b = in.read()) != -1; ) {
				asset.write(b);
			}
		}
		// These three arrays line up by index: a type, its public folder, and the flag its row
		// must set.
		int[] types = {TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM};
		String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
			Environment.DIRECTORY_ALARMS};
		String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE,
			MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
		for (int i = 0; i < types.length; i++) {
			// No default exists before the run, so the later URI can only have come from the
			// service.
			assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, types[i]));
			run(TRACK, types[i]);

			File copy = new File(Environment.getExternalStoragePublicDirectory(folders[i]), TRACK);
			assertArrayEquals(asset.toByteArray(), Files.readAllBytes(copy.toPath()));
			ContentValues values = mediaStore.rows.get(i);
			assertEquals(copy.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
			for (int j = 0; j < flags.length; j++) {
				// Only the flag matching the type is true; for the alarm run, IS_ALARM is true
				// while IS_RINGTONE and IS_NOTIFICATION are false.
				assertEquals(i == j, values.getAsBoolean(flags[j]));
			}
			// The default must point at the fake's row for this run, id i + 1.
			assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, i + 1),
				RingtoneManager.getActualDefaultRingtoneUri(context, types[i]));
		}
		assertEquals(asList(PREFIX + "RINGTONE_SET", PREFIX + "RINGTONE_SET", PREFIX + "RINGTONE_SET"),
			broadcasts);
	}

	@Test
	public void reportsErrorAndSetsNothingWhenTheTrackCannotBeCopied() {
		// No such asset exists in the folder, so the copy fails.
		run("missing.wav", TYPE_ALARM);

		assertEquals(asList(PREFIX + "ERROR"), broadcasts);
		assertTrue(mediaStore.rows.isEmpty());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, TYPE_ALARM));
	}
}
