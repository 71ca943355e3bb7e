package feed.reader.app.util;

import android.content.Context;
import android.graphics.Typeface;

/**
 * The typefaces of the entry list: unread rows are set heavier than read rows.
 */
public class TypefaceHelper {

    public static Typeface getUnreadTitleTypeface(Context context) {
        return Typeface.create("sans-serif", Typeface.BOLD);
    }

    public static Typeface getReadTitleTypeface(Context context) {
        return Typeface.create("sans-serif", Typeface.NORMAL);
    }

    public static Typeface getUnreadTypeface(Context context) {
        return Typeface.create("sans-serif-medium", Typeface.NORMAL);
    }

    public static Typeface getReadTypeface(Context context) {
        return Typeface.create("sans-serif", Typeface.NORMAL);
    }
}
