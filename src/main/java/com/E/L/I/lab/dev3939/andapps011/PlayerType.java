package com.E.L.I.lab.dev3939.andapps011;

/**
 * The kind of player a screen uses; this app only has the stream player (AudioService).
 */
public enum PlayerType {
    STREAM
}
