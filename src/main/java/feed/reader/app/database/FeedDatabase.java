/*
 * Seeds and maintains the reader's SQLite data. On first run it creates the four navigation
 * category rows and loads default feeds and YouTube sources from a bundled JSON asset, carrying
 * over feeds from an older store when any are found. Deleting a feed, category or YouTube source
 * runs on a new background thread: dependent rows are handled first, per-item preference keys are
 * removed, then after a one-second pause the refresh-all preference is toggled. Most steps catch
 * and log their own exceptions through Timber, so callers get no result or error back. The static
 * synchronized helpers share the class lock, so their single queries never overlap across those
 * threads.
 */
package feed.reader.app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import feed.reader.app.AppSettings;
import feed.reader.app.database.migration.FeedQueries;
import feed.reader.app.database.migration.FeedSource;
import feed.reader.app.models.Article;
import feed.reader.app.models.Setting;
import feed.reader.app.models.Source;
import feed.reader.app.models.YoutubeVideo;
import feed.reader.app.util.AppPreferences;
import feed.reader.app.util.AppUtils;
import timber.log.Timber;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jumborss.worldnews.R;

public class FeedDatabase {
    public static void initializeDatabase(final Context context) {
        // The body runs only while the first-run flag is set, and insertNavCategories clears that
        // flag only when all four category rows insert, so a failed first run is retried on a
        // later call.
        if (AppPreferences.isAppFirstTimeDatabase(context)) {

            try {
                ReaderDatabase database = ReaderDatabase.getInstance(context);

                // When old feeds exist, defaults are loaded with includeFeeds false, so the
                // migrated list takes the place of the bundled feeds while categories and YouTube
                // sources are still inserted.
                if (FeedQueries.hasOldFeeds(database)) {
                    List<FeedSource> feedSources = FeedQueries.getOldFeeds(database);

                    if (feedSources != null && !feedSources.isEmpty()) {
                        populateDatabase(context, database, false);
                        for (FeedSource oldFeedSource : feedSources) {
                            // URLs found in the skip list are not carried over, and
                            // updateMigration is called once for each feed that is inserted, not
                            // once for the whole batch.
                            if (!AppUtils.contains(oldFeedSource.getUrl(), FeedQueries.SKIPPED_URLS)) {
                                database.insertFeed(oldFeedSource.getName(), oldFeedSource.getUrl(), oldFeedSource.getLink());
                                FeedQueries.updateMigration(database);
                            }
                        }
                    } else {
                        // Old feed data exists but is null or empty, so the bundled feeds are used
                        // as on a fresh install.
                        populateDatabase(context, database, true);
                    }
                } else {
                    populateDatabase(context, database, true);
                }
            } catch (Exception e) {
                // Any failure above falls back to a full population, which can run after a partial
                // population has already inserted rows; a failure here is swallowed and only the
                // first error is logged.
                try {
                    populateDatabase(context, ReaderDatabase.getInstance(context), true);
                } catch (Exception ignored) {
                }
                Timber.d("initializeDatabase() error= %s", e.getMessage());
            }
        }
    }

    /**
     * Categories go first because insertNavCategories is where the first-run flag is decided; the
     * defaults come after and do not affect that flag.
     */
    private static void populateDatabase(final Context context, ReaderDatabase database, final boolean includeFeeds) {
        insertNavCategories(context, database);
        insertDefaults(context, database, includeFeeds);
    }

    private static void insertNavCategories(final Context context, ReaderDatabase database) {
        // On an empty category table with default row ids, this order makes uncategorised the
        // fourth row, which is the id deleteCategoryAndRefresh assigns to orphaned feeds.
        long allItemsLocalID = insertCategoryRow(context.getString(R.string.nav_drawer_all_items), false, database);
        boolean allItemsSuccess = -1L != allItemsLocalID;

        long bookmarksLocalID = insertCategoryRow(context.getString(R.string.nav_drawer_bookmarks), false, database);
        boolean bookmarksSuccess = -1L != bookmarksLocalID;

        long youtubeLocalID = insertCategoryRow(context.getString(R.string.nav_drawer_youtube), false, database);
        boolean youtubeSuccess = -1L != youtubeLocalID;

        // Uncategorised is the only built-in category created with isExpanded true.
        long uncategorisedLocalID = insertCategoryRow(context.getString(R.string.nav_drawer_uncategorised), true, database);
        boolean uncategorisedSuccess = -1L != uncategorisedLocalID;

        boolean isEveryRowSuccessfullyInserted = allItemsSuccess && bookmarksSuccess &&
                youtubeSuccess && uncategorisedSuccess;

        // The first-run flag stays set unless all four category rows were inserted, so a partial
        // failure makes initializeDatabase run again on the next call. A rerun inserts the rows
        // again, and any already present are counted as failures if the table rejects duplicates.
        AppPreferences.setAppFirstTimeDatabase(context, !isEveryRowSuccessfullyInserted);
    }

    /**
     * insertOrThrow raises on a constraint violation where insert would return -1, so the catch
     * turns every failure into -1, the value insertNavCategories tests for.
     */
    private static long insertCategoryRow(String title, boolean expanded, ReaderDatabase database) {
        long localID;

        try {
            ContentValues values = new ContentValues();
            values.put("title", title);
            values.put("isExpanded", expanded);

            localID = database.getDatabase().insertOrThrow(
                    "category",
                    null,
                    values);
        } catch (Exception e) {
            Timber.d("insertCategory() error= %s", e.getMessage());
            localID = -1L;
        }

        return localID;
    }

    private static void insertDefaults(Context context, final ReaderDatabase database,
                                       final boolean insertFeeds) {
        try {
            String jsonString;

            // If the asset can't be read, jsonString stays null, the JSONObject parse below then
            // fails, and the inner catch logs it, so no defaults of either kind are inserted.
            try {
                jsonString = AppUtils.readAssetFile(context, "default_feeds.json");
            } catch (Exception e) {
                Timber.d("insertDefaults() error= %s", e.getMessage());
                jsonString = null;
            }

            try {
                JSONObject json = new JSONObject(jsonString);
                JSONArray defaultsArray = json.getJSONArray("defaults");

                // An empty array has no element 0, so isNull(0) is true and the block is skipped;
                // an array whose first entry is null is skipped the same way.
                if (!defaultsArray.isNull(0) && defaultsArray.length() > 0) {

                    List<String> defaultsCountryIds = new ArrayList<>();

                    for (int i = 0; i < defaultsArray.length(); i++) {
                        JSONObject defaultObj = defaultsArray.getJSONObject(i);
                        String defaultCountryId = defaultObj.getString("id");

                        defaultsCountryIds.add(defaultCountryId);
                    }

                    String deviceCountryId = AppUtils.getCountryId();
                    // With default ids "us", "gb" and "in" and a device id of "gb", index 1 is
                    // chosen; an id missing from the list, such as "fr", falls back to the first
                    // entry at index 0.
                    int defaultIndex = defaultsCountryIds.contains(deviceCountryId) ? defaultsCountryIds.indexOf(deviceCountryId) : 0;
                    JSONObject countryDefaults = defaultsArray.getJSONObject(defaultIndex);

                    // Feeds are added only when asked for, while the YouTube sources below are
                    // always added for the chosen country.
                    if (insertFeeds) {
                        JSONArray feedsArray = countryDefaults.getJSONArray("feeds");

                        if (!feedsArray.isNull(0) && feedsArray.length() > 0) {
                            for (int i = 0; i < feedsArray.length(); i++) {
                                // The try sits inside the loop so that a malformed entry or a
                                // failed insert skips only that feed and the rest are still added.
                                try {
                                    JSONObject feedObj = feedsArray.getJSONObject(i);
                                    String name = feedObj.getString("name");
                                    String feedURL = feedObj.getString("url");
                                    String link = feedObj.getString("web");
                                    String feedLink;

                                    // A full address such as one starting with "https" is kept as
                                    // is; a bare value like "news" becomes the short-link base, a
                                    // slash, then "news".
                                    if (link.startsWith("http")) {
                                        feedLink = link;
                                    } else {
                                        feedLink = AppSettings.getShortLinkUrl() + "/" + link;
                                    }

                                    database.insertFeed(name, feedURL, feedLink);
                                } catch (Exception e) {
                                    Timber.d("feedsArray error= %s", e.getMessage());
                                }
                            }
                        }
                    }

                    JSONArray youtubeArray = countryDefaults.getJSONArray("youtube");

                    if (!youtubeArray.isNull(0) && youtubeArray.length() > 0) {
                        for (int i = 0; i < youtubeArray.length(); i++) {
                            try {
                                JSONObject youtubeObj = youtubeArray.getJSONObject(i);
                                String id = youtubeObj.getString("id");
                                String name = youtubeObj.getString("name");
                                // Ids starting with "PL" are playlists
                                boolean isChannel = !id.startsWith("PL");

                                // Each JSON entry becomes a Source with its id, title and channel
                                // flag and is then handed to insertYoutubeType; the database
                                // assigns the row id.
                                Source newType = new Source();
                                newType.setUniqueId(id);
                                newType.setTitle(name);
                                newType.setChannel(isChannel);

                                database.insertYoutubeType(newType);
                            } catch (Exception e) {
                                Timber.d("youtubeArray error= %s", e.getMessage());
                            }
                        }
                    }
                }
            } catch (Exception error) {
                Timber.d("insertDefaults(1) error= %s", error.getMessage());
            }
        } catch (Exception e) {
            Timber.d("insertDefaults() error= %s", e.getMessage());
        }
    }

    /**
     * The count runs on a new thread and the result is stored only in preferences, so the caller
     * cannot wait on it; errors during the count are caught inside saveLastUnreadCount.
     */
    public static void setLastUnreadEntriesCount(final Context context) {
        try {
            new Thread(() -> saveLastUnreadCount(context)).start();
        } catch (Exception e) {
            Timber.d("setLastUnreadEntriesCount() error= %s", e.getMessage());
        }
    }

    private static void saveLastUnreadCount(Context context) {
        try {
            ReaderDatabase database = ReaderDatabase.getInstance(context);
            int unreadCount = database.countUnreadEntries(false);

            AppPreferences.setLastUnreadCount(context, unreadCount);
        } catch (Exception e) {
            Timber.d("setLastUnreadEntriesCount(0) error= %s", e.getMessage());
        }
    }

    /**
     * Returns as soon as the thread starts; the only sign that the feed was removed is the
     * refresh-all toggle at the end of deleteFeedAndRefresh.
     */
    public static void deleteFeedFromDatabase(final Context context, final Article feed) {
        try {
            new Thread(() -> deleteFeedAndRefresh(context, feed)).start();
        } catch (Exception e) {
            Timber.d("deleteFeedFromDatabase() error= %s", e.getMessage());
        }
    }

    private static void deleteFeedAndRefresh(final Context context, Article feed) {
        try {
            ReaderDatabase database = ReaderDatabase.getInstance(context);
            int entryRows = 0;
            int feedRows = 0;

            // The feed row is deleted only when its entries were removed or it had none. For
            // example, a feed with 3 entries gets 3 back and goes ahead; an empty feed gets 0,
            // hasEntries is false, and it also goes ahead; a delete that fails while entries
            // remain leaves the feed in place.
            if (deleteFeedEntries(feed, database) > 0 || !hasEntries(feed.getId(), database)) {
                entryRows = 1;
            }

            if (entryRows == 1) {
                feedRows = deleteFeed(feed, database);

                // The refresh key is removed whenever the feed delete is attempted, even if that
                // delete matched no row.
                AppPreferences.removePrefKey(context, "is_feed_refreshed_" + feed.getId());
            }

            final boolean isDeleted = feedRows > 0;

            if (isDeleted) {
                try {
                    // An interrupted sleep is ignored and the toggle still runs, so a successful
                    // delete always ends with one refresh-all toggle.
                    Thread.sleep(1000L);
                } catch (Exception exc) {
                    /* Empty */
                }

                AppPreferences.toggleRefreshAll(context);
            }
        } catch (Exception e) {
            Timber.d("deleteFeedFromDatabase() run() error= %s", e.getMessage());
        }
    }

    /**
     * Returns 0 both when nothing matched and when the delete threw, so callers cannot tell those
     * cases apart.
     */
    private static synchronized int deleteFeedEntries(Article feed, final ReaderDatabase database) {
        int rows = 0;

        try {
            rows = database.getDatabase().delete("entries",
                    "feed_id = ?",
                    new String[] {String.valueOf(feed.getId())});
        } catch (Exception exc) {
            Timber.d("deleteFeedEntries() error= %s", exc.getMessage());
        }

        return rows;
    }

    private static synchronized int deleteFeed(Article feed, final ReaderDatabase database) {
        int rows = 0;

        try {
            rows = database.getDatabase().delete("feed",
                    "_id = ?",
                    new String[] {String.valueOf(feed.getId())});
        } catch (Exception exc) {
            Timber.d("deleteFeed() error= %s", exc.getMessage());
        }

        return rows;
    }

    /**
     * Any matching row gives a count above zero. A query error is logged and reported as false,
     * the same answer as a feed with no entries.
     */
    private static synchronized boolean hasEntries(int feedId, final ReaderDatabase database) {
        Cursor cursor = null;
        boolean hasEntries = false;

        try {
            cursor = database.getDatabase().rawQuery("SELECT 1 FROM entries WHERE feed_id = ?",
                    new String[]{String.valueOf(feedId)});
            if (cursor.getCount() > 0) {
                hasEntries = true;
            }
        } catch (Exception exc) {
            Timber.d("hasEntries() error= %s", exc.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return hasEntries;
    }

    public static void deleteCategoryFromDatabase(final Context context, final Setting category) {
        try {
            new Thread(() -> deleteCategoryAndRefresh(context, category)).start();
        } catch (Exception e) {
            Timber.d("deleteCategoryFromDatabase() error= %s", e.getMessage());
        }
    }

    private static void deleteCategoryAndRefresh(final Context context, Setting category) {
        try {
            ReaderDatabase database = ReaderDatabase.getInstance(context);
            // Feeds are moved out of the category before it is deleted, so no feed keeps a
            // category_id pointing at a removed row.
            List<Article> feeds = database.getFeedsByCategory(category.getId());

            if (feeds != null && !feeds.isEmpty()) {
                for (Article feed : feeds) {
                    // A statement is compiled and closed for each feed. If one throws, control
                    // jumps to the outer catch, so the remaining feeds stay put and the category
                    // is not deleted.
                    SQLiteStatement st = database.getDatabase().compileStatement("UPDATE feed SET category_id = ? WHERE _id = ?");
                    // Move the feed to the fourth built-in category (uncategorised)
                    st.bindLong(1, 4L);
                    st.bindLong(2, feed.getId());
                    st.execute();
                    st.close();
                }
            }

            int rows = deleteCategory(category, database);
            final boolean isDeleted = rows > 0;

            // The refresh key is removed whether or not the delete matched a row, but the refresh
            // toggle below follows only a real deletion.
            AppPreferences.removePrefKey(context, "is_category_refreshed_" + category.getId());

            if (isDeleted) {
                try {
                    Thread.sleep(1000L);
                } catch (Exception exc) {
                    /* Empty */
                }

                AppPreferences.toggleRefreshAll(context);
            }
        } catch (Exception e) {
            Timber.d("deleteCategoryFromDatabase() run() error= %s", e.getMessage());
        }
    }

    private static synchronized int deleteCategory(Setting category, final ReaderDatabase database) {
        int rows = 0;

        try {
            rows = database.getDatabase().delete("category",
                    "_id = ?",
                    new String[] {String.valueOf(category.getId())});
        } catch (Exception exc) {
            Timber.d("deleteCategory() error= %s", exc.getMessage());
        }

        return rows;
    }

    public static void deleteYouTubeTypeFromDatabase(final Context context, final Source type) {
        try {
            new Thread(() -> deleteYouTubeTypeAndRefresh(context, type)).start();
        } catch (Exception e) {
            Timber.d("deleteYouTubeTypeFromDatabase() error= %s", e.getMessage());
        }
    }

    private static void deleteYouTubeTypeAndRefresh(final Context context, Source type) {
        try {
            ReaderDatabase database = ReaderDatabase.getInstance(context);
            int videoRows = 0;
            int typeRows = 0;

            // Same gate as for feeds: the type row is deleted only if its videos were deleted or
            // it had none, so a failed video delete with videos remaining keeps the type.
            if (database.deleteYoutubeTypeVideos(type.getId()) > 0 || !hasVideos(type.getId(), database)) {
                videoRows = 1;
            }

            if (videoRows == 1) {
                typeRows = deleteYoutubeType(type, database);

                AppPreferences.removePrefKey(context, "is_video_type_refreshed_" + type.getId());
                // This key has no separator before the id, so type id 7 gives
                // "youtube_next_page_token7".
                AppPreferences.removePrefKey(context, "youtube_next_page_token" + type.getId());
            }

            // The sleep and refresh toggle below follow only when the type row was actually
            // removed, matching the feed and category paths.
            final boolean isDeleted = typeRows > 0;

            if (isDeleted) {
                try {
                    Thread.sleep(1000L);
                } catch (Exception exc) {
                    /* Empty */
                }

                AppPreferences.toggleRefreshAll(context);
            }
        } catch (Exception e) {
            Timber.d("deleteYouTubeTypeFromDatabase() run() error= %s", e.getMessage());
        }
    }

    /**
     * Returns 0 when no row matched or when the delete threw; both count as not deleted in
     * deleteYouTubeTypeAndRefresh.
     */
    private static synchronized int deleteYoutubeType(Source type, final ReaderDatabase database) {
        int rows = 0;

        try {
            rows = database.getDatabase().delete("youtube_type",
                    "_id = ?",
                    new String[]{String.valueOf(type.getId())});
        } catch (Exception exc) {
            Timber.d("deleteYoutubeType() error= %s", exc.getMessage());
        }

        return rows;
    }

    /**
     * Mirrors hasEntries for the video table: any row for the type gives true, and a query error
     * is logged and reported as false.
     */
    private static synchronized boolean hasVideos(int typeId, final ReaderDatabase database) {
        Cursor cursor = null;
        boolean hasVideos = false;

        try {
            cursor = database.getDatabase().rawQuery("SELECT 1 FROM youtube_video WHERE type_id = ?",
                    new String[]{String.valueOf(typeId)});
            if (cursor.getCount() > 0) {
                hasVideos = true;
            }
        } catch (Exception exc) {
            Timber.d("hasVideos() error= %s", exc.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return hasVideos;
    }

    /**
     * Runs on the caller's thread, unlike the delete methods, and looks only at the newest video
     * id to decide whether to rebuild the table.
     */
    public static void truncateYoutubeVideoTable(final Context context) {
        try {
            ReaderDatabase database = ReaderDatabase.getInstance(context);
            List<YoutubeVideo> oldVideos = getOneVideo(database);

            // An empty list means the table exists but holds no videos, so nothing is done; null
            // means the query failed, and the table is created in case it is missing.
            if (oldVideos != null && !oldVideos.isEmpty()) {
                for (YoutubeVideo oldVideo : oldVideos) {
                    // Recreate the table once the row ids grow past this limit
                    if (oldVideo.getId() > 150000) {
                        // Dropping the table discards every stored video, then the same schema is
                        // created again so later inserts still have a table.
                        database.getDatabase().execSQL("DROP TABLE IF EXISTS youtube_video;");
                        database.getDatabase().execSQL("CREATE TABLE IF NOT EXISTS youtube_video (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, type_id INTEGER NOT NULL,videoId TEXT,title TEXT,channel_title TEXT,date TEXT,date_millis LONG,duration TEXT,views TEXT,thumb TEXT)");
                    }
                }
            } else if (oldVideos == null) {
                database.getDatabase().execSQL("CREATE TABLE IF NOT EXISTS youtube_video (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, type_id INTEGER NOT NULL,videoId TEXT,title TEXT,channel_title TEXT,date TEXT,date_millis LONG,duration TEXT,views TEXT,thumb TEXT)");
            }
        } catch (Exception e) {
            Timber.d("truncateYoutubeVideoTable() error= %s", e.getMessage());

            // The create is repeated on error so that a failure partway, such as after the drop,
            // still leaves a youtube_video table; errors here are swallowed.
            try {
                ReaderDatabase database = ReaderDatabase.getInstance(context);
                database.getDatabase().execSQL("CREATE TABLE IF NOT EXISTS youtube_video (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, type_id INTEGER NOT NULL,videoId TEXT,title TEXT,channel_title TEXT,date TEXT,date_millis LONG,duration TEXT,views TEXT,thumb TEXT)");
            } catch (Exception exc) {
                /* Empty */
            }
        }
    }

    /**
     * Sorting by _id in descending order with a limit of "1" returns at most the single highest
     * id, so the loop adds at most one video. The list is empty for an empty table and null on any
     * error, and truncateYoutubeVideoTable treats those two cases differently.
     */
    private static synchronized List<YoutubeVideo> getOneVideo(final ReaderDatabase database) {
        Cursor cursor = null;

        try {
            List<YoutubeVideo> videos = new ArrayList<>();

            cursor = database.getDatabase().query("youtube_video",
                    new String[] {"_id"},
                    null, null, null, null,
                    "_id DESC",
                    "1");

            if (cursor.moveToFirst()) {
                do {
                    YoutubeVideo video = new YoutubeVideo();
                    video.setId(cursor.getInt(0));

                    videos.add(video);
                } while (cursor.moveToNext());
            }

            return videos;
        } catch (Exception e) {
            Timber.d("getOneVideo() error= %s", e.getMessage());
            return null;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }
}
