package com.velrorio.ahmed_diraniii;

import android.content.Context;

/** The listener's player settings. */
public class PodcastPreferences {

    /** The app plays every track through the one streaming player. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
