/*
 * Robolectric tests that drive the Audio547394 screen with its services run as the system would:
 * AudioService bound by component, AudioCacheService bound through its explicit intent, and a stub
 * MediaServer on port 8765 serving the remote tracks. runServices pumps the main looper and
 * dispatches started intents until none is left, handing player intents to onStartCommand, running
 * each playlist manager intent in a newly built IntentService after logging its action, and
 * keeping every other intent in started. setUp clears the manager's playlist and tearDown closes
 * the screen and the server, so tests do not share lists, receivers or the port. Tests act through
 * tap, click, menu items and context menu groups, then assert views, service state, toasts,
 * dialogs and the recorded intents.
 */
package com.jalvazo.bot.lagugalaump3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mediaserver.MediaServer;

/** Audio547394's jobs, with its services run as the system would and the stubs media server as the web. */
@RunWith(RobolectricTestRunner.class)
public class Audio547394Test {

	/**
	 * Served by the stub server that setUp starts on port 8765; they are the third and fourth rows
	 * of the expanded list.
	 */
	private static final String REMOTE1 = "http://127.0.0.1:8765/tracks/track1.mp3";
	private static final String REMOTE2 = "http://127.0.0.1:8765/tracks/track2.mp3";

	private final Application app = RuntimeEnvironment.getApplication();
	/** Started services other than the player and the playlist manager, in order. */
	private final List<Intent> started = new ArrayList<Intent>();
	/** The playlist manager's actions run, in order. */
	private List<String> actionLog = new ArrayList<String>();
	private MediaServer server;
	private AudioService service;
	private AudioCacheService cache;
	private ActivityController<Audio547394> controller;
	private Audio547394 screen;

	@Before
	public void setUp() throws Exception {
		// The port matches REMOTE1 and REMOTE2, so the expanded list's remote rows reach this
		// server.
		server = new MediaServer(8765);
		server.start();
		// Cleared through the manager's static setter so no list from an earlier test is reused.
		Audio547394_PlaylistManager.setPlaylist(null);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// Every source reports 90000 ms with no preparation delay, shown as "1:30".
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
		service = Robolectric.buildService(AudioService.class).create().get();
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
			service.onBind(null));
		// The cache binder is returned only for an intent equal to this explicit one, so the
		// screen must bind AudioCacheService with exactly that intent.
		Intent cacheIntent = new Intent(app, AudioCacheService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
			cacheIntent.getComponent(), cache.onBind(cacheIntent));
	}

	@After
	public void tearDown() {
		// Its receivers go, so no screen of this test hears the next test's broadcasts.
		controller.close();
		server.stop();
	}

	/** Opens the screen and runs what it starts, up to its expanded list. */
	private void open(Intent intent) {
		controller = Robolectric.buildActivity(Audio547394.class, intent).setup();
		screen = controller.get();
		runServices();
	}

	/** Hands the started player and playlist manager intents to their services, until none is left. */
	private void runServices() {
		idle();
		// ArrayList.add always returns true, so the log entry is made inside the condition and
		// every manager intent is then handled; handleIntent runs the IntentService's work on this
		// thread, with a new instance for each intent.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
			String name = intent.getComponent().getClassName();
			if (name.equals(AudioService.class.getName()))
				service.onStartCommand(intent, 0, 1);
			else if (name.equals(Audio547394_PlaylistManager.class.getName()) && actionLog.add(
					intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1)))
				Robolectric.buildIntentService(Audio547394_PlaylistManager.class, intent).create().handleIntent();
			else
				started.add(intent);
		}
	}

	/**
	 * Only pumps the looper; intents started meanwhile stay queued until runServices.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private boolean visible(int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private Menu menu() {
		return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
	}

	private List<String> rows() {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++)
			titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
		return titles;
	}

	private void tap(int position) {
		((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position).performClick();
		runServices();
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		runServices();
	}

	/**
	 * With no intent the screen loads and expands the list, giving two asset rows and two remote
	 * rows; the refresh item shows no progress view once the expansion is done.
	 */
	@Test
	public void opensWithItsTitleTheExpandedListAndIdleControls() {
		open(null);
		assertEquals("Online Songs", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
		assertEquals(Arrays.asList("Track 1", "Track 2", "Local Server - Remote Track One",
			"Local Server - Remote Track Two"), rows());
		assertEquals("No track", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
		assertEquals("0:00", text(R.id.time_total));
		assertTrue(visible(R.id.play));
		assertFalse(visible(R.id.pause));
		assertNull(menu().findItem(R.id.refresh).getActionView());
	}

	@Test
	public void aTappedTrackPlaysAndTheControlsAndSeekBarFollowTheService() {
		open(null);
		tap(1);
		assertTrue(service.isPlaying());
		assertEquals("Track 2", text(R.id.track_title));
		// The 90000 ms length from setUp; the drag to 65000 ms then reads "1:05".
		assertEquals("1:30", text(R.id.time_total));
		assertTrue(visible(R.id.pause));
		assertFalse(visible(R.id.play));

		SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 65000, true);
		idle();
		assertEquals(65000, service.getCurrentPosition());
		assertEquals("1:05", text(R.id.time_current));

		// Paused, the time blinks; play resumes the same track where it was.
		click(R.id.pause);
		assertTrue(service.isPaused() && visible(R.id.play));
		// Within 100 ms of pausing, the blink has already hidden the current time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertFalse(visible(R.id.time_current));
		click(R.id.play);
		assertTrue(service.isPlaying() && visible(R.id.time_current));
		// At least the dragged position, since playback may have moved on after resuming.
		assertTrue(service.getCurrentPosition() >= 65000);

		click(R.id.pause);
		// A stopped screen stops blinking, and blinks again once started.
		controller.pause().stop();
		for (int tick = 0; tick < 2; tick++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			assertTrue(visible(R.id.time_current));
		}
		controller.restart().resume();
		runServices();
		// After restart the visibility must flip within 500 ms, whichever state it started in.
		boolean shown = visible(R.id.time_current);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertFalse(shown == visible(R.id.time_current));
		click(R.id.next);
		assertEquals("Local Server - Remote Track One", text(R.id.track_title));
		click(R.id.prev);
		// Read through the service's now-playing text, which must name Track 2 again after next
		// and prev.
		assertEquals("Track 2", service.getNowPlayingText());
		menu().performIdentifierAction(R.id.stop, 0);
		runServices();
		assertTrue(service.isStopped());
		assertEquals("No track", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void aTrackThatFailsShowsTheServiceError() throws Exception {
		// Loading REMOTE2 throws, and the fourth row plays it.
		ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE2), new IOException("gone"));
		open(null);
		tap(3);
		assertEquals("Cannot play Local Server - Remote Track Two", text(R.id.track_title));
		assertTrue(visible(R.id.play));
	}

	@Test
	public void prevAndNextMoveTheLocalCursorWhenTheServiceHoldsAnotherListAndToastWithoutAList() {
		// Built without runServices, so the manager has not yet loaded a list and next can only
		// toast.
		controller = Robolectric.buildActivity(Audio547394.class).setup();
		screen = controller.get();
		screen.findViewById(R.id.next).performClick();
		assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());

		runServices();
		// The service now holds another, empty list, so next moves only the screen's cursor and
		// starts no service.
		service.setPlaylist(Playlist.emptyPlaylist());
		screen.findViewById(R.id.next).performClick();
		screen.findViewById(R.id.next).performClick();
		// runServices drained the queue before, so any intent found here came from the two clicks.
		assertNull(shadowOf(app).getNextStartedService());
		controller.pause();
		// The cursor is kept in the screen's preferences under "currentTrack" when it pauses;
		// after the two clicks it holds 1.
		assertEquals(1, screen.getPreferences(Context.MODE_PRIVATE).getInt("currentTrack", -1));
	}

	@Test
	public void shuffleAndRepeatCycleWithToastsAndAreKeptAndAppliedToTheServiceList() {
		open(null);
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.PlaylistOrder.SHUFFLE, service.getPlaylistOrder());
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		// The service's order is checked at once, with no runServices between, so the change must
		// reach it without a queued intent.
		menu().performIdentifierAction(R.id.shuffle_mode_off, 0);
		assertEquals(Playlist.PlaylistOrder.SEQUENTIAL, service.getPlaylistOrder());

		// A new screen's list takes the kept modes.
		controller.pause().stop().destroy();
		// The destroyed screen's modes come back from preferences and are applied to the list the
		// service gets.
		open(null);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		assertEquals(Playlist.PlaylistOrder.SEQUENTIAL, service.getPlaylistOrder());
		menu().performIdentifierAction(R.id.repeat_mode_single, 0);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		// Called by hand so the checked state is refreshed before the menu is read.
		screen.onPrepareOptionsMenu(menu());
		assertTrue(menu().findItem(R.id.repeat_mode_single).isChecked());
	}

	@Test
	public void optionsMenuSharesStopsGoesToTheTrackAndRefreshesWithProgress() {
		open(null);
		tap(2);
		menu().performIdentifierAction(R.id.share, 0);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Local Server - Remote Track One " + REMOTE1, share.getStringExtra(Intent.EXTRA_TEXT));

		menu().performIdentifierAction(R.id.goto_current_track, 0);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
		menu().performIdentifierAction(R.id.stop, 0);
		runServices();
		assertTrue(service.isStopped());

		// The refresh queues an EXPAND action for the manager and shows a ProgressBar as the
		// item's action view; peekNextStartedService leaves the intent for runServices, which
		// removes the progress once the list is expanded.
		menu().performIdentifierAction(R.id.refresh, 0);
		assertTrue(menu().findItem(R.id.refresh).getActionView() instanceof ProgressBar);
		assertEquals(Audio547394_PlaylistManager.getPrefix() + "action.EXPAND", shadowOf(app).peekNextStartedService().getAction());
		runServices();
		assertNull(menu().findItem(R.id.refresh).getActionView());
		assertEquals(4, rows().size());
	}

	/** Fills the context menu of a row as a long-press does. */
	private ContextMenuBuilder longPress(int position) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position).createContextMenu(menu);
		return menu;
	}

	/**
	 * Selects items by group id, as the tests use them: 6 track info, 2 notification sound, 3
	 * alarm sound, 4 share. Only the looper is idled, so intents started by the item stay queued.
	 */
	private void choose(int position, int group) {
		ContextMenuBuilder menu = longPress(position);
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getGroupId() == group)
				screen.onContextItemSelected(menu.getItem(i));
		idle();
	}

	@Test
	public void longPressMenuIsTitledWithTheTrackAndSharesIt() {
		open(null);
		ContextMenuBuilder menu = longPress(2);
		assertEquals("Local Server - Remote Track One", menu.getHeaderTitle());
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < menu.size(); i++)
			titles.add(menu.getItem(i).getTitle().toString());
		assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound",
			"Share"), titles);
		choose(2, 4);
		assertEquals("Listening to Local Server - Remote Track One " + REMOTE1,
			shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		// Without a phone there is no ringtone to set.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertEquals(4, longPress(0).size());
	}

	/**
	 * Builds the source from the asset's descriptor, offset and length, which the transform in
	 * setUp turns into the same "asset@offset" key the screen's retriever opens; the descriptor is
	 * closed afterwards.
	 */
	private static DataSource asset(String name) throws IOException {
		try (AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio547394/" + name)) {
			return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		}
	}

	/**
	 * Returns null for a hidden field, so a tag the lookup did not find shows up as null.
	 */
	private String info(int id) {
		View view = ShadowDialog.getLatestDialog().findViewById(id);
		return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
	}

	/** Closes the info dialog; Robolectric's showDialog prepares only a dialog it creates, so it goes too. */
	private void closeInfo() {
		ShadowDialog.getLatestDialog().cancel();
		screen.removeDialog(2);
		idle();
	}

	@Test
	public void trackInfoShowsTheTagsOfAssetAndRemoteTracksAndTitleAndDescriptionWhenTheLookupFails() throws Exception {
		// Tags are registered for the asset track1 and for REMOTE1, while the retriever throws for
		// REMOTE2, so the fourth row falls back to its title and description.
		ShadowMediaMetadataRetriever.addMetadata(asset("track1.wav"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
		ShadowMediaMetadataRetriever.addMetadata(asset("track1.wav"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		ShadowMediaMetadataRetriever.addMetadata(REMOTE1, MediaMetadataRetriever.METADATA_KEY_TITLE, "Remote Track One");
		ShadowMediaMetadataRetriever.addMetadata(REMOTE1, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Stub Album");
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(REMOTE2), new IllegalArgumentException());
		open(null);

		choose(0, 6);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(Arrays.asList("Track 1", "Tone Maker", null, "2024", "A short tone (A4)"), Arrays.asList(
			info(R.id.title_text), info(R.id.artist_text), info(R.id.album_text), info(R.id.year_text), info(R.id.description_text)));
		closeInfo();

		choose(2, 6);
		assertEquals(Arrays.asList("Remote Track One", "Stub Album", null), Arrays.asList(
			info(R.id.title_text), info(R.id.album_text), info(R.id.artist_text)));
		closeInfo();

		choose(3, 6);
		assertEquals(Arrays.asList("Local Server - Remote Track Two", null, "A track from the web"), Arrays.asList(
			info(R.id.title_text), info(R.id.album_text), info(R.id.description_text)));
	}

	@Test
	public void cancellingTheProgressDialogStopsTheLookup() {
		// The executor is swapped after open, so loading the list still ran inline and only the
		// info lookup is queued.
		List<Runnable> queued = new ArrayList<Runnable>();
		open(null);
		ShadowPausedAsyncTask.overrideExecutor(queued::add);
		choose(0, 6);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		progress.cancel();
		idle();
		for (Runnable task : queued)
			task.run();
		idle();
		// After the cancel, the queued lookup brings up no info dialog: the progress dialog stays
		// the last one shown and stays hidden.
		assertEquals(progress, ShadowDialog.getLatestDialog());
		assertFalse(progress.isShowing());
	}

	private void writeSettings(int mode) {
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
			Process.myUid(), app.getPackageName(), mode);
	}

	@Test
	public void alarmSoundGoesThroughTheWriteSettingsAndStoragePermissionsToSetRingtoneService() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The write-settings op is errored, so the alarm sound request first goes through a
		// confirmation dialog and the system settings screen.
		writeSettings(AppOpsManager.MODE_ERRORED);
		open(null);
		choose(0, 3);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

		writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
		// Back from settings with the op allowed, the screen asks for the storage permission with
		// request code 3, answered by hand below.
		assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
			new int[] {PackageManager.PERMISSION_GRANTED});
		runServices();

		// The last intent kept by runServices must be the one for SetRingtoneService.
		Intent set = started.get(started.size() - 1);
		assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
		String extra = "com.jalvazo.bot.lagugalaump3.SetRingtoneService.";
		assertEquals("Track 1", ((AudioItem) set.getParcelableExtra(extra + "AUDIO_ITEM")).title);
		assertEquals("Audio547394", set.getStringExtra(extra + "AUDIO_FOLDER"));
		assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra(extra + "RINGTONE_TYPE", 0));

		// Without external storage the sound is refused.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// Row 1, group 2 asks for the notification sound, which the screen refuses while storage
		// is missing.
		choose(1, 2);
		assertEquals("Unable to set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aSavedListLoadsWithoutExpandingAndARestartAfterExpandedExpandsAgain() {
		open(null);
		// The first screen expands and saves the list; runServices lets the manager finish before
		// the log is replaced.
		controller.pause().stop().destroy();
		runServices();
		List<String> actions = actionLog = new ArrayList<String>();
		// The second screen finds the saved list and only loads and saves it, with no expansion.
		open(null);
		assertEquals(Arrays.asList("LOAD", "SAVE"), actions);
		assertEquals(4, rows().size());

		controller.pause().stop();
		runServices();
		// Marking the manager's status as expanded makes the restarted screen ask for an expansion
		// again, and only that.
		app.getSharedPreferences("com.jalvazo.bot.lagugalaump3.Audio547394.PlaylistManager", Context.MODE_PRIVATE)
			.edit().putString("STATUS", "EXPANDED").commit();
		actions.clear();
		controller.restart().resume();
		runServices();
		assertEquals(Arrays.asList("EXPAND"), actions);
	}

	@Test
	public void autoPlayTrackPlaysThatTrackOnceTheListIsThere() {
		open(new Intent(app, Audio547394.class).putExtra("AutoPlayTrack", 1));
		assertTrue(service.isPlaying());
		assertEquals("Track 2", text(R.id.track_title));
	}

	@Test
	public void rotationKeepsTheTitleAndTheTrackInfoDialog() throws Exception {
		ShadowMediaMetadataRetriever.addMetadata(asset("track2.wav"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
		open(null);
		tap(1);
		choose(1, 6);
		controller.recreate();
		screen = controller.get();
		runServices();
		assertEquals("Track 2", text(R.id.track_title));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Tone Maker", info(R.id.artist_text));
	}

	@Test
	public void rotationDuringAnExpansionKeepsTheRefreshProgress() {
		controller = Robolectric.buildActivity(Audio547394.class).setup();
		screen = controller.get();
		// Only the first intent the screen started, the load, is run by hand; anything else it
		// started stays queued.
		Intent load = shadowOf(app).getNextStartedService();
		Robolectric.buildIntentService(Audio547394_PlaylistManager.class, load).create().handleIntent();
		idle();
		// The manager is on the expansion the screen asked for.
		app.getSharedPreferences("com.jalvazo.bot.lagugalaump3.Audio547394.PlaylistManager", Context.MODE_PRIVATE)
			.edit().putString("STATUS", "EXPANDING").commit();
		controller.recreate();
		screen = controller.get();
		idle();
		// The recreated screen reads that status and shows the refresh progress; the queued work
		// from runServices then finishes the list and removes it.
		assertTrue(menu().findItem(R.id.refresh).getActionView() instanceof ProgressBar);
		runServices();
		assertNull(menu().findItem(R.id.refresh).getActionView());
		assertEquals(4, rows().size());
	}

	@Test
	public void theCacheServiceMergesTheScreensOldCacheFileAndItsSyncTaskMirrorsThePlayer() {
		open(null);
		// Opening the screen starts AudioCacheLoader last, naming the screen's old cache file in
		// its FILENAME extra.
		Intent merge = started.get(started.size() - 1);
		assertEquals(AudioCacheLoader.class.getName(), merge.getComponent().getClassName());
		assertEquals("Audio547394_cache.dat", merge.getStringExtra("com.jalvazo.bot.lagugalaump3.extra.FILENAME"));

		tap(2);
		// The statuses are set by hand with REMOTE1 playing in the player; the sync that the
		// restart starts must turn the playing track to STREAMING and the other to STOPPED.
		cache.setStatus(REMOTE1, CacheItem.Status.READY);
		cache.setStatus(REMOTE2, CacheItem.Status.PLAYING);
		controller.pause().stop();
		runServices();
		controller.restart().resume();
		runServices();
		assertEquals(CacheItem.Status.STREAMING, cache.getCacheItem(REMOTE1).state);
		assertEquals(CacheItem.Status.STOPPED, cache.getCacheItem(REMOTE2).state);
	}
}
