package com.E.L.I.lab.dev3939.andapps011;

/**
 * Told on the main thread with a live stream's server status; ShoutcastMetadata.empty() when it
 * could not be read.
 */
public interface OnShoutcastMetadataListener {
    void onShoutcastMetadata(ShoutcastMetadata metadata);
}
