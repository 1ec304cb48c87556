package com.E.L.I.lab.dev3939.andapps011;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the title, artist, album and year tags of a track given by its path or address. The
 * listener is told in either case, with null values when the track cannot be read, so the caller
 * can close its progress dialog.
 */
public class LoadMetadataTask extends MetadataTask<String, String[]> {
    private final OnMetadataTaskFinishedListener listener;

    public LoadMetadataTask(OnMetadataTaskFinishedListener listener) {
        this.listener = listener;
    }

    /**
     * Title, artist, album and year of the retriever's source, in that order.
     */
    static String[] readTags(MediaMetadataRetriever retriever) {
        return new String[]{
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String[] doInBackground(String... uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            String source = uri[0];
            // A plain path is read as a file; an http(s) address needs the form that takes headers.
            if (source.toLowerCase().startsWith("http://") || source.toLowerCase().startsWith("https://")) {
                retriever.setDataSource(source, new HashMap<String, String>());
            } else {
                retriever.setDataSource(source);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return new String[4];
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        if (listener != null) {
            listener.onMetadataTaskFinished(tags[0], tags[1], tags[2], tags[3]);
        }
    }
}
