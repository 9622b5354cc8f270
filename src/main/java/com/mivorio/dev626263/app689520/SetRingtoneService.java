/*
 * Each request runs on the IntentService worker thread, one at a time. onHandleIntent reads the
 * item and type, copy chooses the folder and media store flags and writes the bytes that open
 * supplies, and the Uri that copy returns becomes the default for that type. Any IOException or
 * SecurityException on the way turns the reply into ERROR with the exception's message; no state
 * is kept between requests.
 */
package com.mivorio.dev626263.app689520;

import android.app.IntentService;
import android.content.ContentResolver;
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
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a playlist track the phone's ringtone, notification or alarm sound (RINGTONE_TYPE as in
 * RingtoneManager): copies the asset (from AUDIO_FOLDER) or the downloaded file of AUDIO_ITEM to
 * the type's folder on external storage, adds it to the media store and sets it as the default.
 * Answers with a local RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev626263.app689520.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        // A missing type counts as a ringtone.
        final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // The reply starts as success and is changed only in the catch.
        final Intent result = new Intent(PREFIX + "RINGTONE_SET");
        try {
            RingtoneManager.setActualDefaultRingtoneUri(this, type,
                    this.copy(item, intent.getStringExtra(PREFIX + "AUDIO_FOLDER"), type));
        } catch (IOException | SecurityException e) {
            // The message goes under an extra key outside PREFIX. Other exceptions, such as item
            // being null when AUDIO_ITEM is missing, are not caught, and then no reply is sent.
            result.setAction(PREFIX + "ERROR").putExtra("com.mivorio.dev626263.app689520.extra.ERROR_MESSAGE", e.getMessage());
        }
        // The reply carries CATEGORY_DEFAULT, so a receiver's filter must list that category too.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result.addCategory(Intent.CATEGORY_DEFAULT));
    }

    /** Copies the track into the type's folder and gives its media store entry. */
    private Uri copy(final AudioItem item, final String folder, final int type) throws IOException {
        // Any type other than notification or alarm, including an unknown value, uses the
        // ringtones folder.
        final String dir = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The file takes the URL's last path segment: tones/bell.ogg gives bell.ogg.
        final String name = Uri.parse(item.url).getLastPathSegment();
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // For a type other than the three known ones, all three flags are false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        final ContentResolver resolver = this.getContentResolver();
        try (InputStream in = this.open(item, folder)) {
            Uri sound = null;
            final OutputStream out;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store makes the file in the folder.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
                // On Q and later the row comes first and the bytes are written through its Uri; a
                // null Uri leaves out null and ends in the IOException below.
                sound = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = sound != null ? resolver.openOutputStream(sound) : null;
            } else {
                // Before Q the file is written straight into the public folder, and the row,
                // pointing at it through DATA, is added only after the copy.
                final File file = new File(Environment.getExternalStoragePublicDirectory(dir), name);
                file.getParentFile().mkdirs();
                values.put(MediaStore.MediaColumns.DATA, file.getPath());
                out = new FileOutputStream(file);
            }
            if (out == null) {
                throw new IOException("The media store did not take " + name);
            }
            try (OutputStream target = out) {
                final byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                    target.write(buffer, 0, n);
                }
            }
            // Null here only before Q, because on Q the row already exists.
            if (sound == null) {
                sound = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
            if (sound == null) {
                throw new IOException("The media store did not take " + name);
            }
            return sound;
        }
    }

    // An asset is read from the folder; any other track only once it is downloaded.
    private InputStream open(final AudioItem item, final String folder) throws IOException {
        if (item.source == AudioItem.Type.ASSET) {
            // A null or empty folder makes item.url the asset path itself; folder tones and url
            // bell.ogg give tones/bell.ogg.
            return this.getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.url : item.url);
        }
        final AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        // No registered cache or no finished download ends in FileNotFoundException, which is an
        // IOException, so the reply is ERROR.
        if (cache == null || !cache.isDownloaded(item.url)) {
            throw new FileNotFoundException(item.url + " is not downloaded");
        }
        return new FileInputStream(cache.getFilePath(item.url));
    }
}
