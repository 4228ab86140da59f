/*
 * Looks up a display title by position: the class-name string array picks the entry, and a string
 * resource named after that entry gives the text.
 */
package net.talnevik.soundtrackofpes2014;

import android.content.Context;

/**
 * Titles of the activities listed in activity_000_classes.
 */
public class ActivityTitles {

    /**
     * The string "<entry>_activity_title" of the entry at index, "" when there is none.
     */
    static String get(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classNames.length) {
            return "";
        }
        // getIdentifier answers 0 when no such string exists, so an entry with no matching title
        // string yields "".
        int resId = context.getResources().getIdentifier(classNames[index] + "_activity_title", "string",
                context.getPackageName());
        return resId != 0 ? context.getString(resId) : "";
    }
}
