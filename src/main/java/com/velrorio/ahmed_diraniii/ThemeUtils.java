package com.velrorio.ahmed_diraniii;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Theme look-ups for the colours of the music controls. */
public class ThemeUtils {

    /** @return The resource id a theme attribute points at, 0 when the theme doesn't set it. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /** @return The context wrapped in the given theme. */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** @return The primary text colour of a (toolbar) theme: the colour of active icons and text. */
    public static int getTextColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary, Color.WHITE);
    }

    /** @return The inactive colour: the active one faded by the theme's disabled alpha. */
    public static int getSecondaryColor(Context themed, int activeColor) {
        TypedArray a = themed.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        return ColorUtils.setAlphaComponent(activeColor, Math.round(Color.alpha(activeColor) * alpha));
    }

    /** @return The colour a theme attribute names, 0 when unset. */
    public static int resolveColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    private static int getColor(Context context, int attr, int defaultColor) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, defaultColor);
        a.recycle();
        return color;
    }
}
