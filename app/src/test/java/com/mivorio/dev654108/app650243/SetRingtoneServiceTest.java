/*
 * Robolectric tests run SetRingtoneService's intent handling synchronously and read its reply from
 * the broadcasts the shadow application recorded: an asset track is expected to be copied,
 * registered as a ringtone and made the default, while a live stream gets ERROR.
 */
package com.mivorio.dev654108.app650243;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.content.Intent;
import android.media.RingtoneManager;
import android.provider.MediaStore;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private String answer(AudioItem item, String folder) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.AUDIO_FOLDER, folder)
                .putExtra(SetRingtoneService.RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // handleIntent runs the service's work on the test thread, so the reply broadcast is
        // already recorded when it returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).handleIntent();
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // The last recorded broadcast is taken as the service's answer; it must carry the default
        // category, and its action names the outcome.
        Intent answer = broadcasts.get(broadcasts.size() - 1);
        assertTrue(answer.hasCategory(Intent.CATEGORY_DEFAULT));
        return answer.getAction();
    }

    @Test
    public void setsTheCopiedTrackAsTheDefaultRingtone() throws IOException {
        assertEquals(SetRingtoneService.RINGTONE_SET, answer(new AudioItem("two.ogg", "Spoken two", "", AudioItem.TrackType.ASSET), "Audio175415"));
        ContentResolver resolver = app.getContentResolver();
        // The system ringtone setting holds the content URI of the copied track, which is then
        // queried for its title and flags.
        Uri uri = Uri.parse(Settings.System.getString(resolver, Settings.System.RINGTONE));
        try (Cursor row = resolver.query(uri, new String[]{MediaStore.MediaColumns.TITLE,
                MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_ALARM}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("Spoken two", row.getString(0));
            // The copy is flagged as a ringtone and not as an alarm, matching TYPE_RINGTONE in the
            // request.
            assertEquals(1, row.getInt(1));
            assertEquals(0, row.getInt(2));
        }
        // The asset is opened at the folder plus the item's URL, and equal sizes show the whole
        // file was copied.
        try (InputStream copy = resolver.openInputStream(uri); InputStream asset = app.getAssets().open("Audio175415/two.ogg")) {
            assertEquals(asset.available(), copy.available());
        }
    }

    @Test
    public void answersErrorForALiveStream() {
        assertEquals(SetRingtoneService.ERROR,
                answer(new AudioItem("http://localhost:8765/stream", "Test radio", "", AudioItem.TrackType.STREAM), ""));
    }
}
