package com.E.L.I.lab.dev3939.andapps011;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Makes a playlist track the default ringtone, notification or alarm sound. The track is copied
 * to the public folder for that sound type, entered in the media store flagged as that type and
 * set as the default through RingtoneManager. Ends with a local RINGTONE_SET broadcast, or ERROR
 * when any step fails; a live stream cannot be set.
 */
public class SetRingtoneService extends IntentService {
    public static final String AUDIO_ITEM = "com.E.L.I.lab.dev3939.andapps011.SetRingtoneService.AUDIO_ITEM";
    /**
     * The playlist's folder under assets/, where its asset tracks lie.
     */
    public static final String AUDIO_FOLDER = "com.E.L.I.lab.dev3939.andapps011.SetRingtoneService.AUDIO_FOLDER";
    /**
     * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    public static final String RINGTONE_TYPE = "com.E.L.I.lab.dev3939.andapps011.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_SET = "com.E.L.I.lab.dev3939.andapps011.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.E.L.I.lab.dev3939.andapps011.SetRingtoneService.ERROR";
    private static final String TAG = "SetRingtoneService";

    public SetRingtoneService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean ok = false;
        if (intent != null) {
            AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
            String folder = intent.getStringExtra(AUDIO_FOLDER);
            int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            try {
                ok = setSound(item, folder, type);
            } catch (IOException | RuntimeException e) {
                Log.e(TAG, "Unable to set the sound", e);
            }
        }
        Intent result = new Intent(ok ? RINGTONE_SET : ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        if (item == null || item.type.isLiveStream()) {
            return false;
        }
        String directory = directoryForType(type);
        InputStream in = (directory != null ? openTrack(item, folder) : null);
        if (in == null) {
            return false;
        }
        // The copy keeps the track's file name, e.g. "tone_a.wav".
        String name = Uri.parse(item.uri).getLastPathSegment();
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        File file;
        try {
            file = new File(dir, name);
            dir.mkdirs();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        String mimeType = URLConnection.guessContentTypeFromName(name);
        if (mimeType != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        if (item.artist != null) {
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        }
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // The media store holds one row per path, so a row left by an earlier copy goes first.
        ContentResolver resolver = getContentResolver();
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        Uri soundUri = resolver.insert(contentUri, values);
        if (soundUri == null) {
            return false;
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
        return true;
    }

    /**
     * An asset under the playlist's folder, the downloaded copy of a remote track, or a local
     * file; null for a remote track that has not been downloaded.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(item.assetPath(folder));
        }
        if (item.isRemote()) {
            String cachedPath = AudioService.findCachedFile(item);
            return (cachedPath != null ? new FileInputStream(cachedPath) : null);
        }
        String path = item.uri.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri;
        return new FileInputStream(path);
    }

    private static String directoryForType(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return null;
        }
    }
}
