/*
 * Runs on the IntentService worker thread, one intent at a time. It reads the item, folder and
 * type extras, opens the audio, writes it into MediaStore, sets the default, then broadcasts the
 * result. Results go only through LocalBroadcastManager, so only receivers inside this app process
 * hear them. Any failure along the way stops the chain and sends ERROR instead.
 */
package com.mivorio.dev468896.app499259;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies its audio to the public
 * folder of that sound type, adds it to MediaStore as that type and sets it with RingtoneManager.
 * Reports RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.mivorio.dev468896.app499259.SetRingtoneService.";
	private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	private static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	private static final String BROADCAST_ERROR = PREFIX + "ERROR";
	private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev468896.app499259.extra.ERROR_MESSAGE";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		// The file name is the url's last segment, so "sounds/bell.mp3" gives "bell.mp3". It names
		// the copied file and drives the MIME type guess.
		String name = Uri.parse(item.url).getLastPathSegment();
		try {
			Uri uri;
			InputStream in = open(item, folder);
			try {
				uri = store(in, name, item.title, type);
			} finally {
				// The input is closed here, because copy closes only the output stream.
				in.close();
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		} catch (IOException | RuntimeException e) {
			sendError(getString(R.string.error_message, e.getMessage()));
			return;
		}
		Intent done = new Intent(BROADCAST_RINGTONE_SET);
		// The DEFAULT category is added, so receivers must include it in their filters.
		done.addCategory(Intent.CATEGORY_DEFAULT);
		// The type is echoed back, so a receiver can tell which default sound changed.
		done.putExtra(EXTRA_RINGTONE_TYPE, type);
		LocalBroadcastManager.getInstance(this).sendBroadcast(done);
	}

	// The item's audio: a bundled asset under the playlist's folder, a local file, a raw resource or its URL.
	private InputStream open(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			// Assets sit under the playlist's folder, so folder "Music" and url "bell.mp3" open
			// "Music/bell.mp3". An empty or null folder opens the url alone.
			return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url);
		} else if (item.isLocalFile()) {
			return new FileInputStream(item.url);
		} else if (item.isResource()) {
			// The url is the resource's name under the app's raw type, looked up to an identifier.
			return getResources().openRawResource(getResources().getIdentifier(item.url, "raw", getPackageName()));
		}
		return new URL(item.url).openStream();
	}

	// Copies the audio into the type's public folder and returns its MediaStore entry.
	private Uri store(InputStream in, String name, String title, int type) throws IOException {
		// Alarm and notification types get their own public folder, and every other type goes to
		// the ringtones folder.
		String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
				: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: Environment.DIRECTORY_RINGTONES;
		// The MIME type is guessed from the file extension, falling back to audio/mpeg when the
		// extension is unknown.
		String mimeType = URLConnection.guessContentTypeFromName(name);
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
		// For the three known types, exactly one flag is true, and the file is never listed as
		// music.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// From Android 10 MediaStore places the file itself and hands out a stream to write it.
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			// insert creates the entry, and the returned uri is then opened to write the audio
			// into it.
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			copy(in, getContentResolver().openOutputStream(uri));
			return uri;
		}
		File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
		// The public folder may not exist yet on older versions, so it is created first.
		file.getParentFile().mkdirs();
		copy(in, new FileOutputStream(file));
		// Before Android 10, the entry points at the already-written file through its DATA path.
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		return getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int n;
			// read returns -1 at end of stream, which ends the copy.
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		} finally {
			// The output is closed even after a failed read or write, so the file or MediaStore
			// stream is released.
			out.close();
		}
	}

	private void sendError(String message) {
		Intent error = new Intent(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(EXTRA_ERROR_MESSAGE, message);
		LocalBroadcastManager.getInstance(this).sendBroadcast(error);
	}
}
