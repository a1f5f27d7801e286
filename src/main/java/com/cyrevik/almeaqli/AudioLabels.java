package com.cyrevik.almeaqli;

import android.content.Context;

final class AudioLabels {
    private AudioLabels() {
    }

    /**
     * The title of the screen at the given index of activity_000_classes, or "" when there is none.
     */
    static String getLabel(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classes.length) {
            return "";
        }
        // Looks up the string named after the class plus "_activity_title"; getIdentifier returns
        // 0 when there is none.
        int resId = context.getResources().getIdentifier(classes[index] + "_activity_title", "string", context.getPackageName());
        return (resId != 0) ? context.getString(resId) : "";
    }
}
