package com.E.L.I.lab.dev3939.andapps011;

/**
 * Told on the main thread when a file track's tags have been read. A value the track does not
 * carry, or every value when the track could not be read, is null.
 */
public interface OnMetadataTaskFinishedListener {
    void onMetadataTaskFinished(String title, String artist, String album, String year);
}
