package feed.reader.app.models;

/**
 * The {@code feed} table. New feeds go to category 4 (uncategorised), update automatically and
 * show thumbnails until their preferences say otherwise.
 */
public class FeedTable {

    public static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS feed"
            + "(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
            + "category_id INTEGER NOT NULL DEFAULT 4, "
            + "title TEXT, url TEXT NOT NULL, site_url TEXT, icon_url TEXT, "
            + "has_icon INTEGER DEFAULT 0, auto_update INTEGER DEFAULT 1, "
            + "show_thumbnails INTEGER DEFAULT 1)";
}
