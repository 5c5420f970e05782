/*
 * Handles one ringtone request per intent on the IntentService worker thread, which keeps the
 * media store insert, the asset or network read and the file copy off the main thread. Each
 * request reads the track, its asset folder and the RingtoneManager type from the extras. The
 * outcome goes back only as a broadcast whose action is RINGTONE_SET or ERROR.
 */
package com.mivorio.dev654108.app650243;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound: adds it to the MediaStore in
 * the public folder for that sound with the matching flag, copies its audio (an asset, or a remote
 * file) there and sets it as the default. Answers RINGTONE_SET, or ERROR when it cannot (a live
 * stream has no file to copy).
 */
public class SetRingtoneService extends IntentService {
    /**
     * These are the extra keys of the request and the two broadcast actions of its answer; a
     * caller registers for both actions to learn the outcome.
     */
    static final String AUDIO_ITEM = "com.mivorio.dev654108.app650243.SetRingtoneService.AUDIO_ITEM";
    static final String AUDIO_FOLDER = "com.mivorio.dev654108.app650243.SetRingtoneService.AUDIO_FOLDER";
    static final String RINGTONE_TYPE = "com.mivorio.dev654108.app650243.SetRingtoneService.RINGTONE_TYPE";
    static final String RINGTONE_SET = "com.mivorio.dev654108.app650243.SetRingtoneService.RINGTONE_SET";
    static final String ERROR = "com.mivorio.dev654108.app650243.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Starts as ERROR, so a missing track or a live stream skips the work and still gets an
        // answer.
        String result = ERROR;
        if (item != null && !item.trackType.isLiveStream()) {
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            // The file name is the URL's last path segment; for example, sounds/bell.mp3 gives
            // bell.mp3.
            String name = Uri.parse(item.url).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // For the three RingtoneManager types exactly one of these flags is true; any other
            // type leaves all three false but still uses the ringtones folder.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // From Android 10 the media store places the file itself; before, it is named by its path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
            }
            // Assets are opened relative to the asset folder: folder audio and url bell.mp3 give
            // audio/bell.mp3, while a null or empty folder uses the url alone. A remote track
            // ignores this path and opens item.url.
            String asset = folder == null || folder.length() == 0 ? item.url : folder + "/" + item.url;
            try {
                Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // Try-with-resources closes both streams before the default is set, so the sound
                // is fully written by the time it becomes the default.
                try (InputStream in = item.isAsset() ? getAssets().open(asset) : new URL(item.url).openStream();
                     OutputStream out = getContentResolver().openOutputStream(uri)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1)
                        out.write(buffer, 0, count);
                }
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = RINGTONE_SET;
            } catch (IOException | RuntimeException e) {
                result = ERROR;
            }
        }
        Intent answer = new Intent(result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(answer);
    }
}
