package com.velrorio.ahmed_diraniii;

import android.content.Context;

/** The app's name, for share texts that have nothing else to say. */
public class AppColors {

    /** @return The resource id of the app's label. */
    public static int getThemeId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** @return The text of the label id from {@link #getThemeId(Context)}. */
    public static String getAppName(Context context, int id) {
        return context.getString(id);
    }
}
