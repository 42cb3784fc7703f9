/*
 * Runs the Audio489480 screen end to end under Robolectric. setUp builds the two services and
 * registers their binders for the screen's bind intents. It queues AsyncTasks instead of running
 * them and keys media fakes by asset offset. Robolectric only records started services, so deliver
 * hands the screen's last request to AudioService.onStartCommand. Most steps are followed by idle
 * to run main-looper work. The helpers share the service, cache, controller and activity fields;
 * open sets the last two.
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
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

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
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Audio489480's jobs through the screen as it runs: the AudioService and the AudioCacheService are
 * bound through Robolectric's service binding; the intents the screen starts are handed to the
 * service here; the asset tracks play with media info from ShadowMediaPlayer.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio489480Test {

	/**
	 * Action, extra and file names in these tests are built on this prefix.
	 */
	private static final String PREFIX = "com.jalvazo.bot.lagugalaump3.";

	private final Application app = RuntimeEnvironment.getApplication();
	/** The AsyncTasks the screen starts, run when a test says so. */
	private final List<Runnable> tasks = new ArrayList<Runnable>();
	private AudioService service;
	private AudioCacheService cache;
	private ActivityController<Audio489480> controller;
	private Audio489480 activity;

	@Before
	public void setUp() {
		// Each AsyncTask the screen starts is held in the list. This lets a test see the progress
		// dialog before runTasks lets the lookup finish.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		// Every descriptor-based data source is named "asset@" plus its offset. asset() builds the
		// same string from an asset's start offset, so a fake can target one asset track.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// Every source reports a 5000 ms duration with no preparation delay. That duration is why
		// a playing track shows "0:05" and the seek bar's maximum is 5000.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		// Storage is mounted by default; one test sets it to removed to check the refusal.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		service = Robolectric.buildService(AudioService.class).create().get();
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		// A bind with an intent equal to this one is connected to the real service's binder. The
		// screen's bind intent must match in action, class and package, or no connection is made.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
			new Intent(PREFIX + "audio.action.START", null, app, AudioService.class),
			new ComponentName(app, AudioService.class), service.onBind(null));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
			new ComponentName(app, AudioCacheService.class), cache.onBind(null));
	}

	private Audio489480 open(Intent intent) {
		// setup() takes the activity through create, start and resume. The idle that follows lets
		// the service connection callbacks run before any assertion.
		controller = Robolectric.buildActivity(Audio489480.class, intent).setup();
		idle();
		return activity = controller.get();
	}

	private Audio489480 open() {
		return open(new Intent(app, Audio489480.class));
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void runTasks() {
		// Tasks are taken from the front until the list is empty, so a task queued while another
		// runs is also run. The final idle delivers their results posted to the main looper.
		while (!tasks.isEmpty()) {
			tasks.remove(0).run();
		}
		idle();
	}

	/** The last intent the screen started with this action or to this service class, or null. */
	private Intent started(String name) {
		// The last match wins, so a test sees the most recent request of that kind. A name matches
		// either an action or a service class name.
		Intent found = null;
		for (Intent intent : shadowOf(app).getAllStartedServices()) {
			if (name.equals(intent.getAction()) || name.equals(intent.getComponent().getClassName())) {
				found = intent;
			}
		}
		return found;
	}

	/** Hands the screen's last request of this kind to the playback service. */
	private void deliver(String action) {
		Intent intent = started(PREFIX + "audio.action." + action);
		assertNotNull(action, intent);
		// The record is cleared so a later started() or deliver() sees only requests made after
		// this one.
		shadowOf(app).clearStartedServices();
		// Flags 0 and start id 1 stand for a plain first start.
		service.onStartCommand(intent, 0, 1);
		idle();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	private void tap(int row) {
		((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).performClick();
		// A row tap starts a PLAY request, which only takes effect once it is delivered.
		deliver("PLAY");
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private boolean visible(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private Menu optionsMenu() {
		return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
	}

	private ContextMenu contextMenu(int row) {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
		return menu;
	}

	/**
	 * Items are chosen by group id. The tests use 1 for ringtone, 2 for notification, 3 for alarm,
	 * 4 for share and 6 for track info.
	 */
	private void choose(ContextMenu menu, int group) {
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				activity.onContextItemSelected(menu.getItem(i));
				idle();
				return;
			}
		}
		// A missing group fails the test here rather than silently doing nothing.
		throw new AssertionError("no item of group " + group);
	}

	private String asset(String name) throws IOException {
		AssetFileDescriptor afd = app.getAssets().openFd("Audio489480/" + name);
		// Closing right away is enough because only the start offset is used. It gives the key the
		// transform produces when the screen opens that asset.
		afd.close();
		return "asset@" + afd.getStartOffset();
	}

	/** The user's grant to modify system settings, which Settings.System.canWrite reads. */
	private void setWriteSettings(int mode) {
		((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
			Process.myUid(), app.getPackageName(), mode);
	}

	private Intent startedActivity() {
		// Each call consumes one started activity, so successive calls return successive intents.
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void opensWithTitleTracksAndIdleControls() {
		open();

		assertEquals("Songs", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
		RecyclerView rows = (RecyclerView) activity.findViewById(R.id.recycler);
		assertEquals(2, rows.getChildCount());
		assertEquals("Track 1", ((TextView) rows.getChildAt(0).findViewById(R.id.row_title)).getText().toString());
		assertEquals("Track 2", ((TextView) rows.getChildAt(1).findViewById(R.id.row_title)).getText().toString());
		assertEquals("No track", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
		assertEquals("0:00", text(R.id.time_total));
		assertTrue(visible(R.id.play));
		assertFalse(visible(R.id.pause));
		// The asset-only list is built directly and handed to the service: no playlist manager.
		assertNull(started(PREFIX + "Audio489480.PlaylistManager.action.LOAD"));
		assertEquals("Audio489480/playlist_923139_781143_489480", service.getPlaylist().id);

		// Play with no current track plays the first one.
		click(R.id.play);
		deliver("PLAY");
		assertTrue(service.isPlaying());
		assertEquals("Track 1", text(R.id.track_title));
		assertTrue(visible(R.id.pause));
	}

	@Test
	public void tappedTrackPlaysAndControlsFollowTheService() {
		open();
		tap(1);

		// Row 1 is Track 2, and the service's current index follows the tap. The 5000 ms fake
		// duration gives 5000/1000 = 5 seconds, shown as "0:05".
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		assertTrue(service.isPlaying());
		assertEquals("Track 2", text(R.id.track_title));
		assertTrue(visible(R.id.pause));
		assertFalse(visible(R.id.play));
		assertEquals("0:05", text(R.id.time_total));
		assertEquals(5000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
	}

	@Test
	public void trackThatFailsShowsTheServiceError() throws IOException {
		// Only the data source at Track 1's asset offset throws. The screen then shows the
		// service's error text for that title, and the play button stays visible.
		ShadowMediaPlayer.addException(DataSource.toDataSource(asset("track1.wav")), new IOException("bad"));
		open();
		tap(0);

		assertEquals("Cannot play Track 1", text(R.id.track_title));
		assertTrue(visible(R.id.play));
	}

	@Test
	public void pauseBlinksTheTimeAndPlayResumes() {
		open();
		tap(0);

		click(R.id.pause);
		deliver("PAUSE");
		assertTrue(service.isPaused());
		assertTrue(visible(R.id.play));
		// While paused, the current time blinks: it is hidden now and shown again once the clock
		// moves on by 500 ms.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());

		click(R.id.play);
		// Play after pause names the current track, index 0, rather than starting over with no
		// index.
		assertEquals(0, started(PREFIX + "audio.action.PLAY").getIntExtra(PREFIX + "extra.TRACK_INDEX", -1));
		deliver("PLAY");
		assertTrue(service.isPlaying());
		assertTrue(visible(R.id.pause));
	}

	@Test
	public void nextPreviousAndStopGoThroughTheServiceHoldingOurList() {
		open();
		tap(0);

		click(R.id.next);
		deliver("NEXT");
		assertEquals("Track 2", text(R.id.track_title));
		click(R.id.prev);
		deliver("PREVIOUS");
		assertEquals("Track 1", text(R.id.track_title));

		activity.onOptionsItemSelected(optionsMenu().findItem(R.id.stop));
		deliver("STOP");
		assertTrue(service.isStopped());
		assertEquals("0:00", text(R.id.time_current));
		assertTrue(visible(R.id.play));
	}

	@Test
	public void nextMovesOnlyTheLocalCursorWhenTheServiceHoldsAnotherList() {
		Playlist other = new Playlist.PlaylistBuilder("Other/list", "Other")
			.addTracks(new String[]{"a.wav"}, new String[]{"A"}, new String[]{""}, new String[]{"ASSET"}).build();
		service.setPlaylist(other);
		open();

		// The service holds a different list, so next only moves this screen's cursor. From no
		// current track it marks row 0, sends no NEXT request and leaves the service's list object
		// unchanged.
		click(R.id.next);

		assertNull(started(PREFIX + "audio.action.NEXT"));
		assertTrue(service.getPlaylist() == other);
		assertTrue(((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0).isActivated());
	}

	@Test
	public void draggingTheSeekBarSeeksTheService() {
		open();
		tap(0);

		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		// The listener is called directly with fromUser true, as a drag would call it. 3000 ms
		// shows as "0:03".
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
		idle();

		assertEquals(3000, service.getCurrentPosition());
		assertEquals("0:03", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatCycleWithToastsAreKeptAndReachTheService() {
		open();

		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.PlaylistOrder.SHUFFLE, service.getPlaylist().order);
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());

		// Each press moves repeat from off to one track, to all tracks, and back to off.
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		click(R.id.indicator_repeat);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());

		activity.onOptionsItemSelected(optionsMenu().findItem(R.id.shuffle_mode_on));
		activity.onOptionsItemSelected(optionsMenu().findItem(R.id.repeat_mode_all));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		// A new screen reads the choice from the preferences.
		controller.pause().stop().destroy();
		open();
		// The toolbar menu is rebuilt so its checked items reflect the stored choices.
		activity.invalidateOptionsMenu();
		idle();
		assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
		assertEquals(Playlist.PlaylistOrder.SHUFFLE, service.getPlaylist().order);
	}

	@Test
	public void optionsMenuSharesStopsAndGoesToTheCurrentTrack() {
		open();
		Menu menu = optionsMenu();
		// The asset-only list has nothing to reload, so it offers no refresh item.
		assertNull(menu.findItem(R.id.refresh));

		activity.onOptionsItemSelected(menu.findItem(R.id.share));
		// With no current track, the share text falls back to the app's name.
		assertEquals("Listening to Lagu Gala MP3", startedActivity().getStringExtra(Intent.EXTRA_TEXT));
		tap(0);
		activity.onOptionsItemSelected(menu.findItem(R.id.share));
		assertEquals("Listening to Track 1", startedActivity().getStringExtra(Intent.EXTRA_TEXT));

		activity.onOptionsItemSelected(menu.findItem(R.id.goto_current_track));
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
		activity.onOptionsItemSelected(menu.findItem(R.id.stop));
		assertNotNull(started(PREFIX + "audio.action.STOP"));
	}

	@Test
	public void longPressMenuIsTitledWithTheTrackAndSharesIt() {
		open();
		ContextMenu menu = contextMenu(0);

		assertEquals("Track 1", ((ContextMenuBuilder) menu).getHeaderTitle().toString());
		String[] titles = {"Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share"};
		// Five items are offered when the device has a phone; deviceWithoutPhoneOffersNoRingtone
		// checks the four offered without one.
		assertEquals(titles.length, menu.size());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], menu.getItem(i).getTitle().toString());
		}
		choose(menu, 4);
		assertEquals("Listening to Track 1", startedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoShowsProgressThenTheTags() throws IOException {
		DataSource track = DataSource.toDataSource(asset("track1.wav"));
		ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
		ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
		ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
		open();

		// Track info first shows a progress dialog. The tags arrive only after runTasks, and the
		// info dialog then replaces the progress dialog.
		choose(contextMenu(0), 6);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		runTasks();

		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info instanceof AlertDialog);
		assertTrue(info.isShowing());
		assertEquals("Track 1", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Tone Maker", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
		assertEquals("Tones", ((TextView) info.findViewById(R.id.album_text)).getText().toString());
		assertEquals("2020", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
		assertEquals("A short tone (A4)", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void failedTrackInfoLookupShowsTitleAndDescriptionOnly() throws IOException {
		// The lookup for Track 2 fails, so the dialog hides the tag fields and keeps the title and
		// description.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(asset("track2.wav")), new IllegalArgumentException());
		open();

		choose(contextMenu(1), 6);
		runTasks();

		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Track 2", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
		assertEquals(View.GONE, info.findViewById(R.id.year_text).getVisibility());
		assertEquals("A short tone (E5)", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
	}

	@Test
	public void cancellingTheProgressStopsTheLookup() {
		open();
		choose(contextMenu(0), 6);
		Dialog progress = ShadowDialog.getLatestDialog();

		// Cancelling before the queued task runs means no info dialog ever appears; the latest
		// dialog is still the progress dialog.
		progress.cancel();
		runTasks();

		assertFalse(progress.isShowing());
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
	}

	@Test
	public void ringtoneIsSetAfterTheWriteSettingsGrant() {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// With the grant in errored mode, Settings.System.canWrite is false. Confirming therefore
		// opens the write-settings screen for a result instead of starting the service.
		setWriteSettings(AppOpsManager.MODE_ERRORED);
		open();

		choose(contextMenu(0), 1);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNull(started(SetRingtoneService.class.getName()));
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		// The grant is allowed before the result comes back, so the screen's check on return
		// passes and it starts SetRingtoneService.
		setWriteSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);

		Intent intent = started(SetRingtoneService.class.getName());
		assertEquals("Track 1", ((AudioItem) intent.getParcelableExtra(PREFIX + "SetRingtoneService.AUDIO_ITEM")).title);
		// The folder extra carries the list's asset folder, under which SetRingtoneService opens
		// the asset track.
		assertEquals("Audio489480", intent.getStringExtra(PREFIX + "SetRingtoneService.AUDIO_FOLDER"));
		assertEquals(RingtoneManager.TYPE_RINGTONE, intent.getIntExtra(PREFIX + "SetRingtoneService.RINGTONE_TYPE", 0));
	}

	@Test
	public void storagePermissionIsAskedForFirst() {
		open();

		choose(contextMenu(1), 2);
		// Without the storage permission the screen first asks for it, here with request code 2.
		// Answering with that code and a grant lets it go on to start the service.
		assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
		assertNull(started(SetRingtoneService.class.getName()));
		activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
			new int[]{PackageManager.PERMISSION_GRANTED});

		Intent intent = started(SetRingtoneService.class.getName());
		assertEquals(RingtoneManager.TYPE_NOTIFICATION, intent.getIntExtra(PREFIX + "SetRingtoneService.RINGTONE_TYPE", 0));
	}

	@Test
	public void missingExternalStorageIsRefusedWithAToast() {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Even with the permission granted, removed storage makes the screen refuse with a toast
		// and start nothing.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		open();

		choose(contextMenu(0), 3);

		assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
		assertNull(started(SetRingtoneService.class.getName()));
	}

	@Test
	public void deviceWithoutPhoneOffersNoRingtone() {
		// A device without a phone gets no ringtone item, so notification sound moves up to the
		// second place.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
			.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		open();

		ContextMenu menu = contextMenu(0);

		assertEquals(4, menu.size());
		assertEquals("Set as notification sound", menu.getItem(1).getTitle().toString());
	}

	@Test
	public void autoPlayTrackExtraPlaysThatTrackOnceBound() {
		// The AutoPlayTrack extra names row 1, which is played through a PLAY request once the
		// screen is bound.
		open(new Intent(app, Audio489480.class).putExtra("AutoPlayTrack", 1));

		deliver("PLAY");

		assertEquals("Track 2", text(R.id.track_title));
		assertTrue(service.isPlaying());
	}

	@Test
	public void rotationKeepsTheTitleAndTheTrackInfoDialog() {
		open();
		tap(1);
		choose(contextMenu(0), 6);
		runTasks();

		// After recreation both the current-track title and the open info dialog come back, still
		// showing the row that was asked about.
		controller.recreate();
		activity = controller.get();
		idle();

		assertEquals("Track 2", text(R.id.track_title));
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Track 1", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
	}

	// Cache wiring

	@Test
	public void cacheServiceIsBoundOnStartAndSyncsTheListsEntries() {
		// The map is stored under audio_cache.dat before the screen opens, so the cache service
		// starts from it.
		AudioCacheMap map = new AudioCacheMap(null);
		// Marked downloaded, but the file is gone.
		map.setStatus("track1.wav", CacheItem.Status.DOWNLOADED);
		AudioCacheService.putCacheMap("audio_cache.dat", map);
		open();

		Intent load = null;
		for (Intent intent : shadowOf(app).getAllStartedServices()) {
			// The screen asks the cache service to merge this list's own cache file,
			// Audio489480_cache.dat, and delete it.
			if ("Audio489480_cache.dat".equals(intent.getStringExtra(PREFIX + "extra.FILENAME"))) {
				load = intent;
			}
		}
		assertTrue(load.getBooleanExtra(PREFIX + "extra.MERGE_AND_DELETE", false));
		runTasks();
		// Once the queued work has run, the entry that was marked downloaded without a file reads
		// READY.
		assertEquals(CacheItem.Status.READY, cache.getCacheItem("track1.wav").state);

		controller.pause().stop();
		// Stopping the screen releases every service binding it made on start.
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
	}
}
