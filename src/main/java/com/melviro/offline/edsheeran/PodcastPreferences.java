/*
 * Reads the chosen player type from a private preferences file named after the class, which is
 * kept apart from the app's default preferences.
 */
package com.melviro.offline.edsheeran;

import android.content.Context;
import android.content.SharedPreferences;

public class PodcastPreferences {

    /**
     * The stored player type, STREAM while none is stored. The name is stored, so a name PlayerType
     * lacks makes valueOf throw.
     */
    public static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.melviro.offline.edsheeran.PodcastPreferences", Context.MODE_PRIVATE);
        return PlayerType.valueOf(prefs.getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
