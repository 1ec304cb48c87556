package com.E.L.I.lab.dev3939.andapps011;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title, artist, album and year tags of a track inside the APK's assets, through the
 * asset's file descriptor, which is closed afterwards. The listener is told in either case, with
 * null values when the track cannot be read.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, String[]> {
    private final OnMetadataTaskFinishedListener listener;

    public AssetMetadataTask(OnMetadataTaskFinishedListener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... descriptor) {
        AssetFileDescriptor afd = descriptor[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return LoadMetadataTask.readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return new String[4];
        } finally {
            LoadMetadataTask.release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        if (listener != null) {
            listener.onMetadataTaskFinished(tags[0], tags[1], tags[2], tags[3]);
        }
    }
}
