package com.E.L.I.lab.dev3939.andapps011;

import android.content.Context;

/**
 * Player settings.
 */
public class PodcastPreferences {

    /**
     * The app has only the stream player, so there is nothing to choose from.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
