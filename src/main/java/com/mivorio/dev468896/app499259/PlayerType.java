package com.mivorio.dev468896.app499259;

/**
 * How an episode is played; the names are the values of the DEFAULT_PLAY_MODE preference.
 */
public enum PlayerType {
    /** Plays straight from the URL. */
    STREAM,
    /** Downloads the file into the audio cache first, then plays the copy. */
    DOWNLOAD_AND_PLAY
}
