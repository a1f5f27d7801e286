/*
 * Static helpers that read colours and resource ids from a context's theme and wrap a context in
 * another theme.
 */
package com.cyrevik.almeaqli;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

final class ThemeUtils {
    private ThemeUtils() {
    }

    static int getAttrColor(Context context, int attr) {
        // The attribute is read through a one-entry TypedArray, hence index 0; white comes back
        // when it is unset, and the array is recycled before returning.
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, Color.WHITE);
        a.recycle();
        return color;
    }

    /**
     * Returns the theme resource the attribute points to, or 0 when the theme does not set it.
     */
    static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context themedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    static int getTextColor(Context context) {
        return getAttrColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The active colour at half its alpha.
     */
    static int getInactiveColor(Context context, int activeColor) {
        // Keeps the RGB bits and halves the alpha, e.g. 0xFF2196F3 becomes 0x7F2196F3 because 255
        // / 2 is 127.
        return (activeColor & 0x00ffffff) | ((Color.alpha(activeColor) / 2) << 24);
    }
}
