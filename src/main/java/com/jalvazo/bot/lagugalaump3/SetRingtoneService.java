package com.jalvazo.bot.lagugalaump3;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, the notification sound or the alarm sound. It copies the track
 * (an asset under the playlist's asset folder, otherwise the file at the item's url) into the
 * external storage folder for that sound type, adds the copy to the media store as that type and
 * makes it the type's default. The screens start it once the write-settings grant and the storage
 * permission are in place; it answers with the local broadcast RINGTONE_SET, or ERROR when it
 * cannot.
 */
public class SetRingtoneService extends IntentService {

	private static final String PREFIX = "com.jalvazo.bot.lagugalaump3.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

		String action = PREFIX + "ERROR";
		try {
			String path = copy(item, folder, type).getAbsolutePath();
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, path);
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(path));
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

			// A file set before is registered anew.
			getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				MediaStore.MediaColumns.DATA + " = ?", new String[]{path});
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if (uri != null) {
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				action = PREFIX + "RINGTONE_SET";
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		LocalBroadcastManager.getInstance(this)
			.sendBroadcast(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT));
	}

	/**
	 * Copies the item's audio into the external storage folder for the sound type, under the
	 * name of its uri's last segment.
	 */
	private File copy(AudioItem item, String folder, int type) throws IOException {
		File directory = Environment.getExternalStoragePublicDirectory(
			type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
				: Environment.DIRECTORY_RINGTONES);
		directory.mkdirs();
		File file = new File(directory, Uri.parse(item.uri).getLastPathSegment());

		// Asset paths are relative to the playlist's asset folder when one is set, as in the screens.
		try (InputStream in = item.isAsset()
				? getAssets().open((folder != null && !"".equals(folder)) ? folder + "/" + item.uri : item.uri)
				: new URL(item.uri).openStream();
			OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			for (int count; (count = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, count);
			}
		}
		return file;
	}
}
