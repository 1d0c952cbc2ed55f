/*
 * Reads the player type from the default shared preferences, matching the stored string against
 * the names of the PlayerType constants.
 */
package com.branerix.souidane;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences {
    private static final String PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(final Context context) {
        final String name = PreferenceManager.getDefaultSharedPreferences(context).getString(PLAYER_TYPE, null);
        for (final PlayerType type : PlayerType.values()) {
            if (type.name().equals(name))
                return type;
        }
        // A missing key gives null and matches no constant, so it falls back to STREAM, as any
        // unknown name does.
        return PlayerType.STREAM;
    }
}
