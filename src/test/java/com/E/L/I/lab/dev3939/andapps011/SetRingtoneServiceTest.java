package com.E.L.I.lab.dev3939.andapps011;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ContentProviderController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> results = new ArrayList<>();

    /**
     * The device's media store: keeps the inserted rows and answers for each row's address.
     */
    public static class MediaStoreProvider extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The values are copied, so later changes by the caller do not alter the stored row.
            rows.add(new ContentValues(values));
            // The first insert returns the given address with id 1 appended, the second with id 2.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        private ContentValues row(Uri uri) {
            // Id 1 maps to list index 0; an id with no row throws IndexOutOfBoundsException.
            return rows.get((int) ContentUris.parseId(uri) - 1);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // Only the first projected column is answered, in a single row, which is all the test
            // query at the end of the first test needs.
            cursor.addRow(new Object[]{row(uri).get(projection[0])});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // The MIME type is the one stored with the row at insert time.
            return row(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        AppHost.reset();
        // The copy goes to public external storage, which has to be reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);
    }

    /**
     * Sends the result for request code 2 with write access granted, then pumps so that anything
     * the screen starts has run.
     */
    private static void grantStorage(Audio50770 activity) {
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        AppHost.pump();
    }

    @Test
    public void assetTrackBecomesNotificationSound() throws Exception {
        // Registered under the "media" authority, so MediaStore addresses resolve to this
        // provider.
        MediaStoreProvider media = Robolectric.buildContentProvider(MediaStoreProvider.class).create("media").get();
        // RingtoneManager reads the type through the address with the user id (user 0) added.
        ContentProviderController.of(media).create("0@media");
        // As the screen's setAsRingtone sends it for the first shipped track
        app.startService(new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.AUDIO_ITEM, new AudioItem("tone_a.wav", "Tone A", "", AudioItem.Type.FILE))
                .putExtra(SetRingtoneService.AUDIO_FOLDER, "Audio50770/playlist_405717_57219_50770")
                .putExtra(SetRingtoneService.RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION));
        AppHost.pump();

        // Exactly one broadcast is expected, RINGTONE_SET, with no ERROR.
        assertEquals(List.of(SetRingtoneService.RINGTONE_SET), results);
        // The stored default notification address leads back through the provider to the inserted
        // row's DATA path.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        String path;
        try (Cursor cursor = app.getContentResolver().query(sound, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            path = cursor.getString(0);
        }
        // The copy is expected in the public Notifications folder under the asset's own file name.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "tone_a.wav");
        assertEquals(copy.getAbsolutePath(), path);
        try (InputStream in = app.getAssets().open("Audio50770/playlist_405717_57219_50770/tone_a.wav")) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
        // The first inserted row marks the file as a notification sound.
        assertEquals(true, media.rows.get(0).getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
    }

    @Test
    public void liveStreamIsAnErrorAndBadIndexShowsToast() {
        // A LIVE_STREAM item has no file to copy, so the service must answer with ERROR.
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.AUDIO_ITEM, new AudioItem("http://127.0.0.1:1/stream", "Live", "",
                        AudioItem.Type.LIVE_STREAM))
                .putExtra(SetRingtoneService.RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
        app.startService(intent);
        AppHost.pump();
        assertEquals(List.of(SetRingtoneService.ERROR), results);

        // The permission result with no track waiting (index -1) sets nothing.
        Audio50770 activity = AppHost.launch(null).get();
        grantStorage(activity);
        // The toast uses the text of R.string.error_could_not_get_selected_item.
        assertEquals(activity.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
        // The permission result adds no broadcast, so the only entry is still the earlier ERROR.
        assertEquals(1, results.size());
    }
}
