/*
 * Reads values from a context's theme: colors through obtainStyledAttributes and resource ids
 * through Theme.resolveAttribute, and it can wrap a context in another theme. blendColor builds on
 * getAttrColor, so both the input's partner color and its fallback of 0 come from the same theme
 * lookup. All methods are static and keep no state between calls.
 */
package net.talnevik.soundtrackofpes2014;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colors and theme references from a context's theme.
 */
public class ThemeHelper {

    /**
     * The color the theme attribute resolves to, 0 when the theme does not set it. A color state
     * list gives its default color.
     */
    public static int getAttrColor(Context context, int attr) {
        // The one-element array makes the requested attribute index 0 of the TypedArray; recycle
        // has to come after the read, because the array goes back to a shared pool.
        TypedArray array = context.obtainStyledAttributes(new int[] { attr });
        int color = array.getColor(0, 0);
        array.recycle();
        return color;
    }

    /**
     * The resource id the theme attribute points at, 0 when none.
     */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // The true argument follows references to the end, so an attribute that points at another
        // attribute yields the final resource; a literal color in the theme has no resource id and
        // yields 0 here.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context getThemeContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The primary text color of the context's theme.
     */
    public static int resolveColor(Context context) {
        return getAttrColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * Mixes the color half and half with the theme's colorPrimary, channel by channel, so
     * inactive icons look dimmer than active ones.
     */
    public static int blendColor(Context context, int color) {
        int other = getAttrColor(context, R.attr.colorPrimary);
        int blended = 0;
        // Each pass handles one byte: shift 0 is blue, 8 green, 16 red and 24 alpha, so alpha is
        // averaged too. The >>> keeps the top byte from sign-extending, and an averaged channel is
        // at most 255, so OR-ing it back never spills into the next byte.
        for (int shift = 0; shift < 32; shift += 8) {
            // Integer division truncates, so channels of 0xFF and 0x00 give 0x7F, not 0x80.
            int channel = (((color >>> shift) & 0xff) + ((other >>> shift) & 0xff)) / 2;
            blended |= channel << shift;
        }
        return blended;
    }
}
