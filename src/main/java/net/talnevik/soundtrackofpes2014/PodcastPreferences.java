/*
 * Chooses the player type; the context is ignored and STREAM is always returned.
 */
package net.talnevik.soundtrackofpes2014;

import android.content.Context;

/**
 * Player preferences. This build has a single player type.
 */
public class PodcastPreferences {

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
