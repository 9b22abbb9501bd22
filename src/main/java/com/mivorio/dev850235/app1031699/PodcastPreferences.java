package com.mivorio.dev850235.app1031699;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The playback-type preference ("player_type" in the default shared preferences).
 */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * A missing or unrecognised value, such as the name of a removed constant, falls back to
     * STREAM instead of throwing.
     */
    static PlayerType getPlayerType(Context c) {
        String value = PreferenceManager.getDefaultSharedPreferences(c).getString("player_type", null);
        if (value != null) {
            try {
                return PlayerType.valueOf(value);
            } catch (IllegalArgumentException e) {
                // unknown value: use the default
            }
        }
        return PlayerType.STREAM;
    }
}
