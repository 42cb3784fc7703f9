/*
 * Robolectric tests that drive the Audio547382 screen against real AudioService and
 * AudioCacheService instances built in setUp, whose binders stand in for the screen's bindService
 * calls. setUp makes AsyncTask work run inline, maps asset descriptors to "asset@offset" sources
 * so tags can be registered per asset, and gives every media a 60-second length. Each test opens
 * the screen with start, acts through click, tap, choose or menu items, and follows every action
 * with idle. idle pumps the main looper and feeds AudioService intents into onStartCommand while
 * keeping all other started intents in started. Assertions then read views, service state, toasts,
 * dialogs and the recorded intents.
 */
package com.jalvazo.bot.lagugalaump3;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import mediaserver.MediaServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Audio547382's jobs, run through the screen with AudioService and AudioCacheService bound. */
@RunWith(RobolectricTestRunner.class)
public class Audio547382Test {

	/**
	 * Prefix of the AudioService action bound in setUp and of the SetRingtoneService extra keys
	 * read in settingASoundGoesThroughBothPermissionsToSetRingtoneService.
	 */
	private static final String PREFIX = "com.jalvazo.bot.lagugalaump3.";

	private final Application app = RuntimeEnvironment.getApplication();
	/** The intents the screen started, other than AudioService's (those the service runs). */
	private final List<Intent> started = new ArrayList<Intent>();
	/**
	 * Built once per test in setUp and kept across controller.recreate, so playback and cache
	 * state outlive a single screen.
	 */
	private AudioService service;
	private AudioCacheService cache;
	private ActivityController<Audio547382> controller;
	private Audio547382 activity;

	@Before
	public void setUp() {
		// AsyncTask work then runs on the calling thread, so a lookup's background part ends
		// before the call returns and only its posted results wait for idle;
		// cancellingTheProgressDialogStopsTheLookup swaps this for a queue.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Sources opened from a file descriptor become "asset@" plus the offset, the same key
		// addTags builds, so tags registered for an asset match what the screen's retriever opens;
		// an asset at offset 1024 becomes "asset@1024".
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// Every source reports 60000 ms with no preparation delay, which the screen shows as
		// "1:00".
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		service = Robolectric.buildService(AudioService.class).create().get();
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		// Binding by component name hands the screen the cache service's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
			cache.onBind(null));
		// AudioService's binder is returned only for an intent equal to this one, the START action
		// with AudioService as component, so the screen must bind with exactly that.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
			new Intent(PREFIX + "audio.action.START", null, app, AudioService.class),
			new ComponentName(app, AudioService.class), service.onBind(null));
	}

	/**
	 * setup takes the screen through create, start and resume; idle then lets bind callbacks and
	 * started intents run before the test looks.
	 */
	private Audio547382 start(Intent intent) {
		controller = Robolectric.buildActivity(Audio547382.class, intent).setup();
		activity = controller.get();
		idle();
		return activity;
	}

	/** Runs the main looper and hands AudioService the intents the screen sent it. */
	private void idle() {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		looper.idle();
		// The looper is idled after every intent, because onStartCommand or the screen's reaction
		// to it can post work or start further services; the loop ends only when no started
		// service is left.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; looper.idle()) {
			if (AudioService.class.getName().equals(intent.getComponent().getClassName()))
				service.onStartCommand(intent, 0, 1);
			else
				started.add(intent);
		}
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private boolean visible(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private RecyclerView list() {
		return (RecyclerView) activity.findViewById(R.id.recycler);
	}

	/**
	 * Reads the attached child views, so it lists the rows the RecyclerView has laid out rather
	 * than every adapter item.
	 */
	private List<String> rows() {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list().getChildCount(); i++)
			titles.add(((TextView) list().getChildAt(i).findViewById(R.id.row_title)).getText().toString());
		return titles;
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	private void tap(int row) {
		list().getChildAt(row).performClick();
		idle();
	}

	/** Long-presses the row and chooses the context menu item with that title. */
	private ContextMenuBuilder choose(int row, String title) {
		// createContextMenu lets the row and its listener fill the builder as a long-press would;
		// every item whose title matches is selected, and the menu is returned for header and item
		// checks.
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		list().getChildAt(row).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().equals(title))
				activity.onContextItemSelected(menu.getItem(i));
		return menu;
	}

	/** The text of a view in the dialog shown last, or null when that view is hidden. */
	private static String dialogText(int id) {
		// The view must exist in that dialog, or the cast or lookup fails.
		TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	private void addTags(String asset) throws IOException {
		// The descriptor is opened only for its start offset, which yields the same "asset@offset"
		// key the transform in setUp gives the screen's retriever.
		AssetFileDescriptor afd = app.getAssets().openFd(asset);
		DataSource source = DataSource.toDataSource("asset@" + afd.getStartOffset());
		afd.close();
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
	}

	/**
	 * Takes the next started activity off the queue, so successive calls read successive shares.
	 */
	private String sharedText() {
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		return share.getStringExtra(Intent.EXTRA_TEXT);
	}

	/**
	 * Returns the first recorded intent addressed to that class, or null when the screen started
	 * none.
	 */
	private Intent startedService(Class<?> cls) {
		for (Intent intent : started)
			if (cls.getName().equals(intent.getComponent().getClassName()))
				return intent;
		return null;
	}

	/**
	 * Sets the write-settings app-op for this app's uid to allowed or errored, which decides
	 * whether the screen must send the user to the system settings first.
	 */
	private void allowWriteSettings(boolean allowed) {
		AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
			allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	@Test
	public void opensWithItsTitleTracksAndIdleControls() {
		// A null intent opens the screen as a launcher would, with the three built-in rows and no
		// track selected.
		start(null);

		assertEquals("Songs and Radio", activity.getSupportActionBar().getTitle());
		assertEquals(Arrays.asList("Track 1", "Track 2", "Live radio"), rows());
		assertEquals("No track", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
		assertEquals("0:00", text(R.id.time_total));
		assertTrue(visible(R.id.play));
		assertFalse(visible(R.id.pause));
		Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
		assertTrue(menu.findItem(R.id.share).isVisible());
		assertNull("the list is not expandable", menu.findItem(R.id.refresh));
	}

	@Test
	public void aTappedTrackPlaysAndTheControlsFollowTheService() {
		start(null);
		tap(0);
		assertEquals("Track 1", service.getCurrentItem().title);
		assertTrue(service.isPlaying());
		assertEquals("Track 1", text(R.id.track_title));
		// The 60000 ms length from setUp, shown as minutes and seconds.
		assertEquals("1:00", text(R.id.time_total));
		assertTrue(visible(R.id.pause));
		assertFalse(visible(R.id.play));

		// pause: the time blinks; play resumes the same track
		click(R.id.pause);
		assertTrue(service.isPaused());
		assertTrue(visible(R.id.play));
		assertFalse(visible(R.id.time_current));
		click(R.id.play);
		assertTrue(service.isPlaying());
		assertEquals("Track 1", service.getCurrentItem().title);
		assertTrue(visible(R.id.time_current));

		// seek by dragging
		SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
		// fromUser is true, so the screen treats it as a drag and seeks the service; 30000 ms then
		// reads "0:30".
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
		idle();
		assertEquals(30000, service.getCurrentPosition());
		assertEquals("0:30", text(R.id.time_current));

		click(R.id.next);
		assertEquals("Track 2", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Track 1", service.getCurrentItem().title);

		// The stop item reaches the service through an intent, so idle must run before its state
		// is read.
		shadowOf(activity).clickMenuItem(R.id.stop);
		idle();
		assertTrue(service.isStopped());
		assertEquals("No track", text(R.id.track_title));
		assertTrue(visible(R.id.play));
	}

	@Test
	public void aTrackThatFailsShowsTheServicesError() {
		// Preparing this stream throws, and the third row, Live radio, plays it, as the shared
		// text in theOptionsMenuSharesAndTellsThereIsNoCurrentTrack shows.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:8765/stream"), new IOException("refused"));
		start(null);
		tap(2);
		assertEquals("Cannot play Live radio", text(R.id.track_title));
		assertTrue(visible(R.id.play));
	}

	@Test
	public void nextAndPreviousMoveTheLocalCursorWhileTheServicePlaysAnotherList() {
		// The service starts out holding a one-track list of another folder, so next and previous
		// only move the screen's own cursor and leave the service without a current item.
		service.setPlaylist(new Playlist.PlaylistBuilder("Other/playlist", "Other")
			.addTracks(new String[] { "a.wav" }, new String[] { "A" }, new String[] { "" }, new String[] { "ASSET" }).build());
		start(null);
		click(R.id.next);
		click(R.id.next);
		click(R.id.next);
		click(R.id.prev);
		assertNull(service.getCurrentItem());
		// play hands this list to the service, at the local cursor
		click(R.id.play);
		assertEquals("Track 2", service.getCurrentItem().title);
	}

	@Test
	public void shuffleAndRepeatCycleWithToastsAndAreKept() {
		start(null);
		// Shuffle toggles, while repeat cycles off, current song, all songs and off again, each
		// change announced by a toast and passed to the service.
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.PlaylistOrder.SHUFFLE, service.getPlaylist().order);
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		click(R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());

		// The menu items set the modes directly rather than cycling them; idle lets the resulting
		// intents reach the service.
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
		idle();
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		assertEquals(Playlist.PlaylistOrder.SEQUENTIAL, service.getPlaylist().order);

		// a new screen takes them from the preferences
		controller.pause().stop().destroy();
		start(null);
		Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
		assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
		assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
	}

	@Test
	public void theOptionsMenuSharesAndTellsThereIsNoCurrentTrack() {
		start(null);
		shadowOf(activity).clickMenuItem(R.id.share);
		// With nothing played the share text names the app; once the live stream plays it carries
		// the title and the stream's address.
		assertEquals("Listening to Lagu Gala MP3", sharedText());
		tap(2);
		shadowOf(activity).clickMenuItem(R.id.share);
		assertEquals("Listening to Live radio http://127.0.0.1:8765/stream", sharedText());
		shadowOf(activity).clickMenuItem(R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aLongPressedRowOffersItsMenu() {
		start(null);
		// Choosing Share both starts the share and returns the filled menu, whose header is the
		// row's title.
		ContextMenuBuilder menu = choose(1, "Share");
		assertEquals("Track 2", menu.getHeaderTitle());
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < menu.size(); i++)
			titles.add(menu.getItem(i).getTitle().toString());
		assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound",
			"Share"), titles);
		assertEquals("Listening to Track 2", sharedText());
	}

	@Test
	public void trackInfoShowsTheTagsOfAnAssetTrack() throws IOException {
		addTags("Audio547382/track1.wav");
		start(null);
		choose(0, "Track info");
		// Because background work runs inline but its result is posted, the progress dialog is
		// still up until the looper idles.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		idle();
		// (Robolectric's removeDialog forgets the dialog without dismissing it)
		assertNull(shadowOf(activity).getDialogById(3));
		assertEquals("Track 1", dialogText(R.id.title_text));
		// The shoutcast field is hidden for an asset track, so dialogText gives null for it.
		assertEquals(Arrays.asList("Artist", "Album", "1999", null, "A short tone (A4)"), Arrays.asList(
			dialogText(R.id.artist_text), dialogText(R.id.album_text), dialogText(R.id.year_text),
			dialogText(R.id.shoutcast_text), dialogText(R.id.description_text)));
	}

	@Test
	public void trackInfoOfTheLiveStreamShowsItsStatusThenTitleAndDescriptionWhenTheLookupFails() throws IOException {
		// The stub server is started on port 0 and the third row is pointed at the port it
		// reports, so the lookup reaches a live server; after server.stop the same lookup fails.
		MediaServer server = new MediaServer(0);
		server.start();
		start(null);
		String url = "http://127.0.0.1:" + server.getPort() + "/stream";
		((PlaylistAdapter) list().getAdapter()).getItem(2).uri = url;
		try {
			choose(2, "Track info");
			idle();
			// Only the start of the title is checked; what follows the "Remote Track" part is left
			// open.
			assertTrue(dialogText(R.id.title_text).startsWith("Live radio\n\nRemote Track"));
			assertEquals("Online\nListeners: 0 (0 unique)\nPeak listeners: 0\nMax listeners: 32\nBitrate: 128 kbps",
				dialogText(R.id.shoutcast_text));
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Robolectric's showDialog prepares a dialog only when it creates it (Activity's does each time)
			activity.removeDialog(2);
		}
		finally {
			server.stop();
		}

		choose(2, "Track info");
		idle();
		// With the server gone, the dialog falls back to the row's own title and description and
		// hides the stream status.
		assertEquals(Arrays.asList("Live radio", null, "A live stream"), Arrays.asList(dialogText(R.id.title_text),
			dialogText(R.id.shoutcast_text), dialogText(R.id.description_text)));
	}

	@Test
	public void cancellingTheProgressDialogStopsTheLookup() throws IOException {
		List<Runnable> lookups = new ArrayList<Runnable>();
		// Lookups are queued instead of run, so the progress dialog can be cancelled while the
		// work is still pending.
		ShadowPausedAsyncTask.overrideExecutor(lookups::add);
		addTags("Audio547382/track1.wav");
		start(null);
		choose(0, "Track info");
		Dialog progress = ShadowDialog.getLatestDialog();
		progress.cancel();
		for (Runnable lookup : lookups)
			lookup.run();
		idle();
		// Running the queued lookups after the cancel brings up no new dialog: the cancelled
		// progress dialog stays the last one shown and stays hidden.
		assertEquals(progress, ShadowDialog.getLatestDialog());
		assertFalse(progress.isShowing());
	}

	@Test
	public void settingASoundGoesThroughBothPermissionsToSetRingtoneService() {
		// Storage is mounted but writing settings is denied, so the ringtone request first goes
		// through a confirmation dialog and then the system settings screen.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		allowWriteSettings(false);
		start(null);
		choose(0, "Set as ringtone");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

		allowWriteSettings(true);
		// The settings result comes back with the op now allowed, after which the screen asks for
		// the storage permission; granting it lets SetRingtoneService be started.
		shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
			new int[] { PackageManager.PERMISSION_GRANTED });
		idle();

		Intent set = startedService(SetRingtoneService.class);
		// The extras carry the row's item, whose uri is the asset name, the screen's asset folder
		// and the ringtone type chosen.
		assertEquals("track1.wav", ((AudioItem) set.getParcelableExtra(PREFIX + "SetRingtoneService.AUDIO_ITEM")).uri);
		assertEquals("Audio547382", set.getStringExtra(PREFIX + "SetRingtoneService.AUDIO_FOLDER"));
		assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(PREFIX + "SetRingtoneService.RINGTONE_TYPE", 0));
	}

	@Test
	public void liveStreamsAndMissingStorageAreRefused() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		allowWriteSettings(true);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		start(null);
		// A live stream is refused for any sound, and with storage removed an asset track is
		// refused too; neither case starts SetRingtoneService.
		choose(2, "Set as notification sound");
		assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		choose(0, "Set as alarm sound");
		assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
		idle();
		assertNull(startedService(SetRingtoneService.class));
	}

	@Test
	public void theAutoPlayTrackExtraPlaysThatTrackOnceBound() {
		// The extra is a zero-based row, so 1 plays Track 2 once the service is bound.
		start(new Intent(app, Audio547382.class).putExtra("AutoPlayTrack", 1));
		assertEquals("Track 2", service.getCurrentItem().title);
		assertEquals("Track 2", text(R.id.track_title));
	}

	@Test
	public void rotationKeepsTheTitleAndTheTrackInfo() throws IOException {
		addTags("Audio547382/track1.wav");
		start(null);
		tap(0);
		choose(0, "Track info");
		idle();
		// recreate replaces the screen, so the field the helpers read must be taken from the
		// controller again.
		controller.recreate();
		activity = controller.get();
		idle();
		assertEquals("Track 1", text(R.id.track_title));
		// Robolectric's ShadowActivity keeps shown dialogs to itself, so Activity saves none: show the
		// info dialog as Activity.restoreManagedDialogs would
		activity.showDialog(2);
		assertEquals(Arrays.asList("Track 1", "Artist"), Arrays.asList(dialogText(R.id.title_text),
			dialogText(R.id.artist_text)));
	}

	@Test
	public void theCacheSyncMarksThePlayingTrackAndClearsMissingDownloads() {
		start(null);
		tap(0);
		// Track 2 is marked available in the cache, though the screen never downloaded it, so the
		// sync that the rebind starts is expected to clear it while marking the playing Track 1.
		cache.setAvailable("track2.wav", true);
		// a new screen binds the cache service again, which starts the sync
		controller.recreate();
		activity = controller.get();
		idle();
		assertEquals(CacheItem.Status.PLAYING, cache.getCacheItem("track1.wav").state);
		assertFalse(cache.isCached("track2.wav"));
	}
}
