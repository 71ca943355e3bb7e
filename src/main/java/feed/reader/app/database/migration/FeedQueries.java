package feed.reader.app.database.migration;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import feed.reader.app.database.ReaderDatabase;

/**
 * The feeds of the first database version. Upgrading drops that version's other tables but keeps
 * its {@code feeds} table, so the subscriptions can be copied into the new {@code feed} table.
 */
public class FeedQueries {

    /** Feed addresses that are not carried over. */
    public static final String[] SKIPPED_URLS = {};

    private static final String OLD_TABLE = "feeds";

    public static boolean hasOldFeeds(ReaderDatabase database) {
        SQLiteDatabase db = database.getDatabase();
        return DatabaseUtils.queryNumEntries(db, "sqlite_master", "type = ? AND name = ?", new String[]{"table", OLD_TABLE}) > 0
                && DatabaseUtils.queryNumEntries(db, OLD_TABLE) > 0;
    }

    public static List<FeedSource> getOldFeeds(ReaderDatabase database) {
        List<FeedSource> feeds = new ArrayList<>();
        try (Cursor cursor = database.getDatabase().query(OLD_TABLE, new String[]{"name", "url", "link"}, null, null, null, null, "_id")) {
            while (cursor.moveToNext()) {
                feeds.add(new FeedSource(cursor.getString(0), cursor.getString(1), cursor.getString(2)));
            }
        }
        return feeds;
    }

    /** Marks the migration done: the old table goes, so it runs once. */
    public static void updateMigration(ReaderDatabase database) {
        database.getDatabase().execSQL("DROP TABLE IF EXISTS " + OLD_TABLE);
    }
}
