package feed.reader.app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import feed.reader.app.models.Article;
import feed.reader.app.models.Entry;
import feed.reader.app.models.FeedTable;
import feed.reader.app.models.Setting;
import feed.reader.app.models.Source;
import feed.reader.app.models.YoutubeVideo;
import feed.reader.app.util.AppPreferences;
import timber.log.Timber;

import java.util.ArrayList;
import java.util.List;

public class ReaderDatabase extends SQLiteOpenHelper {

	// Database Version
    private static final int DATABASE_VERSION = 2;
    
	// Database Name
    private static final String DATABASE_NAME = "RssReader.db";
   
	private static ReaderDatabase instance;
    
    /**
     * Static and shared by every caller; close() nulls it so the next getDatabase() opens a fresh
     * handle.
     */
    private static SQLiteDatabase database;
	
	private ReaderDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
	
	/**
	 * Holds the application context, so the singleton never keeps an Activity alive.
	 */
	public static synchronized ReaderDatabase getInstance(Context context) {
        if (instance == null) {
        	instance = new ReaderDatabase(context.getApplicationContext());
        }
        return instance;
    }
	
	/**
	 * Reopens when the cached handle is closed, so callers can use it again after close().
	 */
	public synchronized SQLiteDatabase getDatabase() {
		if (database == null || !database.isOpen()) {
			database = getWritableDatabase();
		}
		return database;
	}
    
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Views are dropped before the tables they read from, and everything is dropped first
		// because onUpgrade also calls this method, so upgrading rebuilds the schema and discards
		// stored data.
		db.execSQL("DROP VIEW IF EXISTS unread_feeds;");
		db.execSQL("DROP VIEW IF EXISTS unread_categories;");
		db.execSQL("DROP TABLE IF EXISTS category;");
		db.execSQL("DROP TABLE IF EXISTS feed;");
		db.execSQL("DROP TABLE IF EXISTS entries;");
		db.execSQL("DROP TABLE IF EXISTS youtube_video;");
		db.execSQL("DROP TABLE IF EXISTS youtube_type;");
		
		db.execSQL("CREATE TABLE IF NOT EXISTS category"
				+ "(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
				+ "title TEXT NOT NULL, autoUpdate INTEGER DEFAULT 0, "
				+ "isExpanded INTEGER DEFAULT 0)");
		db.execSQL(FeedTable.CREATE_TABLE_SQL);
		db.execSQL("CREATE TABLE IF NOT EXISTS entries (" 
			+ "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " 
			+ "feed_id INTEGER NOT NULL,"
			+ "title TEXT,"
			+ "author TEXT,"
			+ "date TEXT,"
			+ "date_millis LONG,"
			+ "url TEXT,"
			+ "image_url TEXT,"
			+ "content TEXT,"
			+ "excerpt TEXT,"
			+ "unread INTEGER DEFAULT 1,"
			+ "recent_read INTEGER DEFAULT 0,"
			+ "bookmark INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE IF NOT EXISTS youtube_video"
				+ " (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " 
				+ "type_id INTEGER NOT NULL,"
				+ "videoId TEXT,"
				+ "title TEXT,"
				+ "channel_title TEXT,"
				+ "date TEXT,"
				+ "date_millis LONG,"
				+ "duration TEXT,"
				+ "views TEXT,"
				+ "thumb TEXT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS youtube_type"
				+ " (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
				+ "uniqueId TEXT NOT NULL,"
				+ "title TEXT NOT NULL,"
				+ "isChannel INTEGER NOT NULL,"
				+ "isNotify INTEGER DEFAULT 0,"
				+ "_order INTEGER NOT NULL DEFAULT -1)");
		
		// unread is NULL for a feed with no entries, since SUM over only LEFT JOIN misses yields
		// NULL.
		db.execSQL("CREATE VIEW unread_feeds AS SELECT feed._id AS _id, "
				+ "category_id, feed.title AS title, "
				+ "site_url, icon_url, has_icon, "
				+ "SUM(entries.unread) AS unread "
				+ "FROM feed "
				+ "LEFT JOIN entries ON (entries.feed_id = feed._id) "
				+ "GROUP BY feed._id, feed.title;");
		
		db.execSQL("CREATE VIEW unread_categories AS SELECT category._id AS _id, "
				+ "category.title AS title, "
				+ "category.isExpanded AS isExpanded, "
				+ "SUM(entries.unread) AS unread "
				+ "FROM category "
				+ "LEFT JOIN feed ON (feed.category_id = category._id) "
				+ "LEFT JOIN entries ON (entries.feed_id = feed._id) "
				+ "GROUP BY category._id, category.title;");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only version 1 has its old tables and views removed; any other old version goes straight
		// to onCreate.
		if (oldVersion == 1)
			try {
				db.execSQL("DROP VIEW IF EXISTS cats_unread;");
				db.execSQL("DROP VIEW IF EXISTS feeds_unread;");
				db.execSQL("DROP TABLE IF EXISTS categories;");
				db.execSQL("DROP TABLE IF EXISTS articles;");
				db.execSQL("DROP TABLE IF EXISTS countries;");
				db.execSQL("DROP TABLE IF EXISTS suggestions;");
			} catch (Exception e) {
				e.printStackTrace();
			}
		onCreate(db);
	}
	
	@Override  
	public synchronized void close() { 
		// The helper is closed first, then the cached handle if it is still open.
		super.close();  
		if(database != null && database.isOpen()) {  
			database.close();  
			database = null;  
		}  
	} 
	
	public synchronized List<Setting> getCategoriesWithUnreadCounts() {
		List<Setting> categories = new ArrayList<>();
		Cursor cursor = null;
		try {
			// built-in categories 1 to 3 first, category 4 last, all others by title in between
			String orderBy = "CASE category._id " +
                    "WHEN 1 THEN 0 " +
                    "WHEN 2 THEN 1 " +
                    "WHEN 3 THEN 2 " +
                    "WHEN 4 THEN 100000 " +
                    "ELSE 3 " +
					"END, category.title";
			cursor = getDatabase().query("category" + 
					" LEFT JOIN feed ON (feed.category_id = category._id)" +
					" LEFT JOIN entries ON (entries.feed_id = feed._id)",
					new String[]{
							"category._id AS _id", 
							"category.title AS title", 
							"category.isExpanded AS isExpanded", 
							"SUM(entries.unread) AS unread"
					},
					null, 
					null, 
					"category._id, category.title",
					null,
					orderBy);
			if (cursor.moveToFirst()) {
				do {
					Setting category = new Setting();
					category.setId(cursor.getInt(cursor.getColumnIndex("_id")));
					category.setTitle(cursor.getString(cursor.getColumnIndex("title")));
					// A missing count from the LEFT JOINs reads as 0, so categories without feeds
					// or entries still appear with zero unread.
					category.setExpanded(cursor.getInt(cursor.getColumnIndex("isExpanded")) == 1);
					category.setUnreadCount(cursor.getInt(cursor.getColumnIndex("unread")));
					categories.add(category);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
			// On any query error null is returned rather than an empty list, so callers must check
			// for null.
			return null;
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return categories;
	}
	
	public synchronized List<Article> getSortedFeedsByCategory(int categoryId) {
		List<Article> feeds = new ArrayList<>();
		Cursor cursor = null;
		try {
			cursor = getDatabase().query("feed" + 
					" LEFT JOIN entries ON (entries.feed_id = feed._id)",
					new String[]{
							"feed._id AS _id", 
							"feed.category_id AS category_id", 
							"feed.title AS title", 
							"feed.site_url AS site_url", 
							"feed.icon_url AS icon_url", 
							"feed.has_icon AS has_icon", 
							"SUM(entries.unread) AS unread"
					},
					"feed.category_id = ?",
					new String[]{String.valueOf(categoryId)},
					"feed._id, feed.title",
					null, 
					"LOWER(feed.title)");
			if (cursor.moveToFirst()) {
				do {
					Article feed = new Article();
					feed.setId(cursor.getInt(cursor.getColumnIndex("_id")));
					feed.setCategoryId(cursor.getInt(cursor.getColumnIndex("category_id")));
					feed.setTitle(cursor.getString(cursor.getColumnIndex("title")));
					feed.setSiteUrl(cursor.getString(cursor.getColumnIndex("site_url")));
					feed.setIconUrl(cursor.getString(cursor.getColumnIndex("icon_url")));
					feed.setHasIcon(cursor.getInt(cursor.getColumnIndex("has_icon")) == 1);
					feed.setUnreadCount(cursor.getInt(cursor.getColumnIndex("unread")));
					feeds.add(feed);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return feeds;
	}
	
	public synchronized long insertFeed(String title, String feedUrl, String siteUrl) {
		try {
			ContentValues feedValues = new ContentValues();
			feedValues.put("title", title);
			feedValues.put("url", feedUrl);
			feedValues.put("site_url", siteUrl);
			// The feed url is the uniqueness key: an existing url updates title and site_url and
			// the method returns -1, the same value it returns on error.
			if (!isFeedExists(feedUrl)) {
				return getDatabase().insertOrThrow("feed", null, feedValues);
			} else {
				updateFeed(getDatabase(), title, feedUrl, siteUrl);
			}
		} catch (Exception e) {
			Timber.d("insertFeed() error= %s", e.getMessage());
		}
		return -1;
	}
	
	private synchronized void updateFeed(SQLiteDatabase db, String title, String feedUrl, String siteUrl) {
		try {
	    	ContentValues feedValues = new ContentValues();
	    	feedValues.put("title", title);
	    	feedValues.put("url", feedUrl);
	    	feedValues.put("site_url", siteUrl);
			db.update("feed", feedValues, "url = ?", new String[]{feedUrl});
		} catch (Exception e) {
            Timber.d("updateFeed() error= %s", e.getMessage());
		}
	}

	public synchronized void updateFeedIconData(int feedId, String iconLink) {
	    try {
	    	ContentValues feedValues = new ContentValues();
	    	feedValues.put("icon_url", iconLink);
	    	// has_icon follows the link: false when iconLink is null or empty.
	    	feedValues.put("has_icon", !TextUtils.isEmpty(iconLink));
	    	getDatabase().update("feed", feedValues, "_id = ?", new String[]{String.valueOf(feedId)});
		} catch (Exception e) {
            Timber.d("updateFeedIconData() error= %s feedId= %s", e.getMessage(), feedId);
		}
	}

	public synchronized void updateFeedCategory(int feedId, int toCategoryId) {
	    try {
	    	ContentValues feedValues = new ContentValues();
	    	feedValues.put("category_id", toCategoryId);
	    	getDatabase().update("feed", feedValues, "_id = ?", new String[]{String.valueOf(feedId)});
		} catch (Exception e) {
            Timber.d("updateFeedCategory() error= %s feedId= %s", e.getMessage(), feedId);
		}
	}
	
	public synchronized boolean isFeedExists(String feedUrl) {
		try {
			return DatabaseUtils.queryNumEntries(getDatabase(), "feed", "url = ?", new String[]{feedUrl}) > 0;
		} catch (Exception e) {
            Timber.d("isFeedExists() error= %s", e.getMessage());
		}
		return false;
	}

	public synchronized Article getFeed(long feedId) {
		Article feed = null;
		Cursor cursor = null;
		try {
			cursor = getDatabase().query("feed", 
					new String[] {
							"_id", 
							"category_id", 
							"title",
							"url", 
							"site_url",
							"auto_update",
							"has_icon",
							"show_thumbnails"
					}, 
					"_id = ? ", 
					new String[]{String.valueOf(feedId)},
					null, null, null, null);			
			// Only the first matching row is read; the constructor fills the fields and the
			// setters set them again, including the id.
			while (cursor.moveToNext()) {
				feed = new Article(cursor.getInt(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getInt(5) == 1, cursor.getInt(6) == 1, cursor.getInt(7) == 1);
				feed.setId(cursor.getInt(0));
				feed.setCategoryId(cursor.getInt(1));
				feed.setTitle(cursor.getString(2));
				feed.setUrl(cursor.getString(3));
				feed.setSiteUrl(cursor.getString(4));
				feed.setAutoUpdate(cursor.getInt(5) == 1);
				feed.setHasIcon(cursor.getInt(6) == 1);
				feed.setShowThumbnails(cursor.getInt(7) == 1);
				break;
			}
		} catch (Exception e) {
			Timber.d("getFeed() error= %s", e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return feed;
	}
	
	public synchronized List<Article> getAllFeeds() {
		List<Article> feedList = new ArrayList<>();
		Cursor cursor = null;
		try {
			cursor = getDatabase().query("feed", 
					new String[] {
							"_id", 
							"category_id", 
							"title",
							"url", 
							"site_url",
							"auto_update",
							"has_icon",
							"show_thumbnails"
					}, 
					null, 
					null,
					null, null, null, null);
			if (cursor.moveToFirst()) {
				do {
					Article feed = new Article();
					feed.setId(cursor.getInt(0));
					feed.setCategoryId(cursor.getInt(1));
					feed.setTitle(cursor.getString(2));
					feed.setUrl(cursor.getString(3));
					feed.setSiteUrl(cursor.getString(4));
					feed.setAutoUpdate(cursor.getInt(5) == 1);
					feed.setHasIcon(cursor.getInt(6) == 1);
					feed.setShowThumbnails(cursor.getInt(7) == 1);
					feedList.add(feed);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Timber.d("getAllFeeds() error= %s", e.getMessage());
			return null;
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return feedList;
	}
	
	public synchronized List<Article> getFeedsByCategory(long catId) {
		List<Article> feeds = new ArrayList<>();
		Cursor cursor = null;
		try {
			cursor = getDatabase().query("feed", 
					new String[] {
							"_id", 
							"category_id", 
							"title",
							"url", 
							"site_url",
							"auto_update",
							"has_icon",
							"show_thumbnails"
					}, 
					"category_id = ?", 
					new String[]{String.valueOf(catId)},
					null, null, null, null);
			if (cursor.moveToFirst()) {
				do {
					Article feed = new Article();
					feed.setId(cursor.getInt(0));
					feed.setCategoryId(cursor.getInt(1));
					feed.setTitle(cursor.getString(2));
					feed.setUrl(cursor.getString(3));
					feed.setSiteUrl(cursor.getString(4));
					feed.setAutoUpdate(cursor.getInt(5) == 1);
					feed.setHasIcon(cursor.getInt(6) == 1);
					feed.setShowThumbnails(cursor.getInt(7) == 1);
					feeds.add(feed);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Timber.d("getAllFeedsByCategory() error= %s", e.getMessage());
			return null;
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return feeds;
	}
	
	public synchronized long insertCategory(Setting category) {
		try {
			ContentValues categoryValues = new ContentValues();
			categoryValues.put("title", category.getTitle());
			// Titles are compared ignoring case, so "News" is refused when "news" exists; a
			// refused or failed insert returns -1.
			if (!isCategoryExists(category.getTitle())) {
				return getDatabase().insertOrThrow("category", null, categoryValues);
			}
		} catch (Exception e) {
            Timber.d("addCategory() error= %s", e.getMessage());
		}
		return -1;
	}
	
	private synchronized boolean isCategoryExists(String catName) {
		try {
			// If reading the categories fails, the list is null and the title is treated as new.
			List<Setting> categories = getAllCategories();
			if (categories != null && !categories.isEmpty()) {
				for (Setting category : categories) {
					// A category stored with a null title would throw here, which is caught and
					// reported as not existing.
					if (category.getTitle().equalsIgnoreCase(catName)) {
						return true;
					}
				}
			}
		} catch (Exception e) {
            Timber.d("isCategoryExists() error= %s", e.getMessage());
		}
		return false;
	}

	public synchronized Setting getCategory(long catId) {
		Setting category = null;
		Cursor cursor = null;
		try {
			cursor = getDatabase().query("category", new String[]{"_id", "title", "autoUpdate", "isExpanded"}, 
					"_id = ? ", new String[]{String.valueOf(catId)},
					null, null, null, null);
			while (cursor.moveToNext()) {
				category = new Setting(cursor.getString(1), cursor.getInt(2) == 1, cursor.getInt(3) == 1);
				category.setId(cursor.getInt(0));
				category.setTitle(cursor.getString(1));
				category.setAutoUpdate(cursor.getInt(2) == 1);
				category.setExpanded(cursor.getInt(3) == 1);
				break;
			}
		} catch (Exception e) {
            Timber.d("getCategory() error= %s", e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return category;
	}
	
	public synchronized List<Setting> getAllCategories() {
		List<Setting> allCategories = new ArrayList<>();
		Cursor cursor = null;
		try {
			// Reads columns by position, so it relies on the category table order: _id, title,
			// autoUpdate.
			cursor = getDatabase().rawQuery("SELECT * FROM category", null);
			if (cursor.moveToFirst()) {
				do {
					Setting category = new Setting();
					category.setId(cursor.getInt(0));
					category.setTitle(cursor.getString(1));
					category.setAutoUpdate(cursor.getInt(2) == 1);
					allCategories.add(category);
				} while(cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return allCategories;
	}
	
	public synchronized List<Setting> getSortedCategories() {
		List<Setting> categories = new ArrayList<>();
		Cursor cursor = null;
		try {
			// category 4 first, the rest by title; built-in categories 1 to 3 are left out
			String orderBy = "CASE _id " +
					"WHEN 4 THEN 1 ELSE 2 "
					+ "END, title";
			cursor = getDatabase().query("category", 
					new String[]{"_id", "title", "autoUpdate"},
					"_id > 3", null, null, null, orderBy);
			if (cursor.moveToFirst()) {
				do {
					Setting category = new Setting();
					category.setId(cursor.getInt(0));
					category.setTitle(cursor.getString(1));
					category.setAutoUpdate(cursor.getInt(2) == 1);
					categories.add(category);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return categories;
	}

	public synchronized boolean hasFeeds(int catId) {
		Cursor c = null;
		try {
			c = getDatabase().rawQuery("SELECT 1 FROM feed" +  
					" WHERE category_id = ?", new String[]{String.valueOf(catId)});
			// Selecting a constant per row keeps the lookup cheap; getCount runs the query and any
			// row means the category has feeds.
			return c.getCount() > 0;
		} catch (Exception e) {
            Timber.d("hasFeeds() error= %s", e.getMessage());
		} finally {
			if (c != null)
				c.close();
		}
		return false;
	}
	
	public synchronized void insertEntry(Context context, Entry entry) {
		try {
			String title = entry.getTitle();
		  	if (TextUtils.isEmpty(title)) {
		  		try {
		  			// Angle brackets are stripped from the platform's untitled string; if the
		  			// lookup throws, the literal "untitled" is used.
		  			title = context.getString(android.R.string.untitled).replaceAll("<", "").replaceAll(">", "");
		  		} catch (Exception e) {
		  			title = "untitled";
		  		}
		  	}
			ContentValues values = new ContentValues();
			values.put("feed_id", entry.getFeedId());
			values.put("title", title);
			values.put("author", entry.getAuthor());
			values.put("date", entry.getDate());
			values.put("date_millis", entry.getDateMillis());
			values.put("url", entry.getUrl());
			values.put("image_url", entry.getImageUrl());
			values.put("content", entry.getContent());
			values.put("excerpt", entry.getExcerpt());
			// An entry counts as already stored when its feed has a row with the same url, or one
			// with the same title and date_millis. Either match sends it to updateEntry instead of
			// inserting.
			if (!entryUrlExists(entry) && !entryTitleDateExists(entry)) {
				getDatabase().insertOrThrow("entries", null, values);
			} else {
				updateEntry(context, entry);
			}
		} catch (Exception e) {
            Timber.d("insertEntry() error= %s", e.getMessage());
		}
	}
	
	private synchronized void updateEntry(Context context, Entry entry) {
		try {
			String title = entry.getTitle();
			if (TextUtils.isEmpty(title)) {
		  		try {
		  			title = context.getString(android.R.string.untitled).replaceAll("<", "").replaceAll(">", "");
		  		} catch (Exception e) {
		  			title = "untitled";
		  		}
		  	}
			ContentValues values = new ContentValues();
			values.put("feed_id", entry.getFeedId());
			values.put("title", title);
			values.put("author", entry.getAuthor());
			values.put("date", entry.getDate());
			values.put("date_millis", entry.getDateMillis());
			values.put("url", entry.getUrl());
			values.put("image_url", entry.getImageUrl());
			values.put("content", entry.getContent());
			values.put("excerpt", entry.getExcerpt());			
			// The update matches only on feed_id and url, so an entry found through the title and
			// date_millis check with a changed url updates no row.
			getDatabase().update("entries", values, 
					"feed_id = ? AND url = ?", 
					new String[]{String.valueOf(entry.getFeedId()), entry.getUrl()});
		} catch (Exception e) {
            Timber.d("updateEntryList() error= %s", e.getMessage());
		}
	}
	
	private synchronized boolean entryUrlExists(Entry entry) {
		try {
			String whereClause = "feed_id = ? AND " +
                    "url = ?";
			String[] whereArgs = new String[]{String.valueOf(entry.getFeedId()), entry.getUrl()};
			return DatabaseUtils.queryNumEntries(getDatabase(), "entries", whereClause, whereArgs) > 0;
		} catch (Exception e) {
            Timber.d("isEntryUrlExists() error= %s", e.getMessage());
		}
		return false;
	}

	private synchronized boolean entryTitleDateExists(Entry entry) {
		try {
			String whereClause = "feed_id = ? AND " +
                    "title = ? AND " + "date_millis = ?";
			// The raw title is compared here, not the untitled fallback, so an entry with an empty
			// title is stored under the fallback text yet is looked up by its empty title.
			String[] whereArgs = new String[]{String.valueOf(entry.getFeedId()), entry.getTitle(), String.valueOf(entry.getDateMillis())};
			return DatabaseUtils.queryNumEntries(getDatabase(), "entries", whereClause, whereArgs) > 0;
		} catch (Exception e) {
            Timber.d("isEntryTitleDateExists() error= %s", e.getMessage());
		}
		return false;
	}
  	
  	public synchronized int countUnreadEntries(boolean isBookmarks) {
  		Cursor cursor = null;
		try {
			// Counts distinct urls, so the same article stored under two feeds counts once; rows
			// with a null url are not counted.
			cursor = isBookmarks ? getDatabase().query("entries", new String[]{"COUNT(DISTINCT url)"}, "unread = 1 AND bookmark = 1", new String[]{},
                    null, null, null) : getDatabase().query("entries", new String[]{"COUNT(DISTINCT url)"}, "unread = 1", new String[]{},
                    null, null, null);
			cursor.moveToFirst();
			return cursor.getInt(0);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return 0;
  	}

	public synchronized Entry getEntry(int entryId) {
		Entry entry = null;
		Cursor cursor = null;
		try {
			cursor = getDatabase().query("entries", 
					new String[] {
							"_id", 
							"feed_id",
							"title", 
							"url",
							"unread",
							"bookmark"
					}, 
					"_id = ?", 
					new String[]{String.valueOf(entryId)},
					null, null, null, null);			
			while (cursor.moveToNext()) {				
				entry = new Entry(cursor.getInt(1), cursor.getString(2), cursor.getString(3), cursor.getInt(4) == 1, cursor.getInt(5)==1);
				entry.setId(cursor.getInt(0));
				entry.setFeedId(cursor.getInt(1));
				entry.setTitle(cursor.getString(2));
				entry.setUrl(cursor.getString(3));
				entry.setUnread(cursor.getInt(4) == 1);
				entry.setBookmark(cursor.getInt(5) == 1);
				break;
			}
		} catch (Exception e) {
			Timber.d("getEntry() error= %s", e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return entry;
	}
	
	public synchronized Entry getEntryByUrl(String url) {
		Entry entry = null;
		Cursor cursor = null;
		try {
			cursor = getDatabase().query("entries", 
					new String[] {
							"_id", 
							"feed_id",
							"title", 
							"url",
							"unread",
							"bookmark"
					}, 
					"url = ?", 
					new String[]{url},
					null, null, null, null);			
			while (cursor.moveToNext()) {				
				entry = new Entry(cursor.getInt(1), cursor.getString(2), cursor.getString(3), cursor.getInt(4) == 1, cursor.getInt(5)==1);
				entry.setId(cursor.getInt(0));
				entry.setFeedId(cursor.getInt(1));
				entry.setTitle(cursor.getString(2));
				entry.setUrl(cursor.getString(3));
				entry.setUnread(cursor.getInt(4) == 1);
				entry.setBookmark(cursor.getInt(5) == 1);
				break;
			}
		} catch (Exception e) {
			Timber.d("getEntry() error= %s", e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return entry;
	}
	
	public synchronized int getUnreadEntryCount(long id, boolean isCategory) {
		Cursor cursor = null;
		try {
			if (isCategory) {
				String selection = null;
				String[] selectionArgs = null;
				// category 1 counts all entries, category 2 only bookmarked ones
				if (1L != id && 2L != id) {
					selection = "feed_id IN " + "(SELECT _id FROM feed WHERE " +
							"category_id = ?" + ")";
					selectionArgs = new String[]{String.valueOf(id)};
				} else if (2L == id) {
					selection = "bookmark = 1";
				}
				cursor = getDatabase().query("entries", new String[]{"SUM(unread)"}, selection, selectionArgs, null, null, null);
			} else {
				cursor = getDatabase().query("entries", new String[]{"SUM(unread)"}, "feed_id = ?", 
						new String[]{String.valueOf(id)}, null, null, null);
			}
			cursor.moveToFirst();
			// SUM over no rows gives SQL NULL, which getInt reads as 0, so an empty feed or
			// category reports zero.
			return cursor.getInt(0);
		} catch (Exception e) {
	    	Timber.d("getUnreadEntryCount() error= %s", e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return 0;
	}

	public synchronized int markEntriesRead(long id, boolean isCategory) {
		ContentValues values = new ContentValues();
		try {
			int rows;
			if (isCategory) {
				values.put("unread", false);
				values.put("recent_read", false); // clear recent read
				String selection = null;
				String[] selectionArgs = null;
				// Same id rules as the unread count: 1 marks every entry read, 2 only bookmarked
				// ones, any other id the entries of feeds in that category.
				if (1L != id && 2L != id) {
					selection = "feed_id IN " + "(SELECT _id FROM feed WHERE " +
                            "category_id = ?" + ")";
					selectionArgs = new String[]{String.valueOf(id)};
				} else if (2L == id) {
					selection = "bookmark = 1";
				}
				rows = getDatabase().update("entries", values, selection, selectionArgs);
			} else {
				values.put("unread", false);
				values.put("recent_read", false); // clear recent read
				rows = getDatabase().update("entries", values, "feed_id = ?", new String[]{String.valueOf(id)});
			}
			return rows;
		} catch (Exception e) {
            Timber.d("markEntriesRead() error= %s", e.getMessage());
		}
		return 0;
	}

	public synchronized int markAboveEntriesRead(Context context, int entryId, long id, boolean isCategory) {
		ContentValues values = new ContentValues();			
		int rows;
		String sign = "";
		// read above entries based on oldest first setting
		if (AppPreferences.isOldestFirst(context)) {
			sign = "<";
		} else {
			sign = ">";
		}
		try {
			if (isCategory) {
				values.put("unread", false);
				// Rows marked here stay flagged recent_read, unlike markEntriesRead, which clears
				// the flag.
				values.put("recent_read", true); // keep recent read
				String whereClause;
				String[] whereArgs;
				if (1L != id && 2L != id) {
					// The reference date comes from the subquery on entryId; if that id has no row
					// the comparison is against NULL and no row is updated.
					whereClause = "date_millis" + sign + " (SELECT date_millis FROM entries" +
							" WHERE _id = ?) AND unread = 1 AND " 
							+ "feed_id IN (SELECT _id FROM feed WHERE " +
                            "category_id = ?" + ")";
					whereArgs = new String[]{String.valueOf(entryId), String.valueOf(id)};
				} else {
					whereClause = "date_millis" + sign + " (SELECT date_millis FROM entries" +
							" WHERE _id = ?) AND unread = 1" + (2L == id ? " AND bookmark = 1" : "");
					whereArgs = new String[]{String.valueOf(entryId)};
				}
				rows = getDatabase().update("entries", values, whereClause, whereArgs);
			} else {
				values.put("unread", false);
				values.put("recent_read", true); // keep recent read
				String whereClause = "date_millis" + sign + " (SELECT date_millis FROM entries" +
						" WHERE _id = ?) AND unread = 1 AND feed_id = ?";
				rows = getDatabase().update("entries", values, whereClause, 			
						new String[]{String.valueOf(entryId), String.valueOf(id)});
			}
			return rows;
		} catch (Exception e) {
            Timber.d("markAboveEntriesRead() error= %s", e.getMessage());
		}
		return 0;
	}
	
	public synchronized int updateEntryUnread(int entryId, boolean isUnread) {
		try {
			ContentValues values = new ContentValues();
			values.put("unread", isUnread);
			// Marking an entry read flags it recent_read; marking it unread clears the flag.
			values.put("recent_read", !isUnread); // recent read
			return getDatabase().update("entries", values, "_id = ?",
					new String[]{String.valueOf(entryId)});
		} catch (Exception e) {
            Timber.d("updateEntryUnreadById() error= %s", e.getMessage());
		}
		return 0;
	}
	
	public synchronized void resetRecentRead() {
		try {
			ContentValues values = new ContentValues();
			values.put("recent_read", false);
			getDatabase().update("entries", values, "recent_read = ?", new String[]{String.valueOf(1)});
		} catch (Exception e) {
            Timber.d("updateAllRecentRead() error= %s", e.getMessage());
		}
	}
	
	public synchronized int updateEntryBookmark(int entryId, boolean isBookmark) {
		try {
			ContentValues values = new ContentValues();
			values.put("bookmark", isBookmark);
			return getDatabase().update("entries", values, "_id = ?",
					new String[]{String.valueOf(entryId)});
		} catch (Exception e) {
            Timber.d("updateEntryBookmarkById() error= %s", e.getMessage());
		}
		return 0;
	}
	
	private synchronized List<Entry> getAllEntries() {
		List<Entry> entriesList = new ArrayList<>();
		Cursor cursor = null;
		try {
			cursor = getDatabase().query("entries", new String[]{"_id"},
					null, null, null, null, "date_millis DESC, _id");
			if (cursor.moveToFirst()) {
				do {
					Entry entry = new Entry();
					entry.setId(cursor.getInt(0));
					entriesList.add(entry);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
            Timber.d("getAllEntries() error= %s", e.getMessage());
			return null;
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return entriesList;
	}

	private synchronized void deleteEntry(int id) {
		try {
			getDatabase().delete("entries", "_id = ?",
					new String[]{String.valueOf(id)});
		} catch (Exception e) {
            Timber.d("deleteEntry() error= %s", e.getMessage());
		} 
	}

	public synchronized void deleteExcessEntries(Context context) {
		// Runs before the try, so a storage limit that is not a whole number throws
		// NumberFormatException to the caller instead of being logged.
		int limit = Integer.parseInt(AppPreferences.getItemsStorageLimit(context));
		try {
			List<Entry> entries = getAllEntries();
			// The list is sorted newest first (date_millis DESC, then _id), so deletion keeps the
			// first limit rows; e.g. limit 100 with 130 entries deletes indexes 100 to 129.
			// Nothing is deleted when the count is at or below the limit.
			if (entries != null && !entries.isEmpty() && entries.size() > limit) {
				// Index limit - 1 is the last row kept; every index above it is removed, one
				// delete per row.
				final int lastKeptIndex = limit - 1;
				for (int index = 0; index < entries.size(); ++index) {
					if (index > lastKeptIndex) {
						Entry entry = entries.get(index);
						deleteEntry(entry.getId());
					}
				}
			}
		} catch (Exception e) {
            Timber.d("deleteExcessEntries() error= %s", e.getMessage());
		}
	}
	
	public synchronized long insertYoutubeType(Source type) {
		try {
			ContentValues typeValues = new ContentValues();
			typeValues.put("uniqueId", type.getUniqueId());
			typeValues.put("title", type.getTitle());
			// uniqueId decides whether the row is updated instead of inserted.
			typeValues.put("isChannel", type.isChannel());
			if (!youtubeTypeExists(type)) {
				return getDatabase().insertOrThrow("youtube_type", null, typeValues);
			} else {
				updateYoutubeType(type);
			}
		} catch (Exception e) {
            Timber.d("insertYouTubeType() error= %s", e.getMessage());
		}
		return -1;
	}
	
	public synchronized void updateYoutubeType(Source type) {
		try {
			ContentValues typeValues = new ContentValues();
			typeValues.put("uniqueId", type.getUniqueId());
			typeValues.put("title", type.getTitle());
			typeValues.put("isChannel", type.isChannel());
			getDatabase().update("youtube_type", typeValues, "uniqueId = ?", new String[]{type.getUniqueId()});
		} catch (Exception e) {
            Timber.d("updateYouTubeType() error= %s", e.getMessage());
		}
	}

	public synchronized Source getYoutubeType(long typeId) {
		Source type = null;
		Cursor cursor = null;
		try {
			cursor = getDatabase().query("youtube_type", 
					new String[] {
							"_id", 
							"uniqueId", 
							"title",
							"isChannel", 
							"isNotify",
							"_order"
						}, 
					"_id = ? ", 
					new String[]{String.valueOf(typeId)},
					null, null, null, null);			
			while (cursor.moveToNext()) {
				type = new Source(cursor.getString(1), cursor.getString(2), cursor.getInt(3) == 1, cursor.getInt(4) == 1, cursor.getInt(5));
				type.setId(cursor.getInt(0));
				type.setUniqueId(cursor.getString(1));
				type.setTitle(cursor.getString(2));
				type.setChannel(cursor.getInt(3) == 1);
				type.setNotify(cursor.getInt(4) == 1);
				type.setOrder(cursor.getInt(5));
				break;
			}
		} catch (Exception e) {
            Timber.d("getYouTubeType() error= %s", e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return type;
	}
	
	public synchronized void insertVideo(YoutubeVideo video) {
		try {
			ContentValues videoValues = new ContentValues();
			videoValues.put("type_id", video.getTypeId());
			videoValues.put("videoId", video.getVideoId());
			videoValues.put("title", video.getTitle());
			videoValues.put("channel_title", video.getChannelTitle());
			videoValues.put("date", video.getDate());
			videoValues.put("date_millis", video.getDateMillis());
			videoValues.put("duration", video.getDuration());
			videoValues.put("views", video.getViews());
			videoValues.put("thumb", video.getThumb());
			// A video is identified by type_id together with videoId, so the same video may be
			// stored once per type.
			if (!videoExists(video)) {
				getDatabase().insertOrThrow("youtube_video", null, videoValues);
			} else {
				updateVideo(video);
			}
		} catch (Exception e) {
            Timber.d("insertVideo() error= %s", e.getMessage());
		}
	}
	
	private synchronized void updateVideo(YoutubeVideo video) {
		try {
			ContentValues videoValues = new ContentValues();
			videoValues.put("type_id", video.getTypeId());
			videoValues.put("videoId", video.getVideoId());
			videoValues.put("title", video.getTitle());
			videoValues.put("channel_title", video.getChannelTitle());
			videoValues.put("date", video.getDate());
			videoValues.put("date_millis", video.getDateMillis());
			videoValues.put("duration", video.getDuration());
			videoValues.put("views", video.getViews());
			videoValues.put("thumb", video.getThumb());
			getDatabase().update("youtube_video", videoValues, "type_id = ? AND videoId = ?", 
					new String[]{String.valueOf(video.getTypeId()), video.getVideoId()});
		} catch (Exception e) {
            Timber.d("updateVideo() error= %s", e.getMessage());
		}
	}
	
	public synchronized int deleteYoutubeTypeVideos(int typeId) {
		try {
			return getDatabase().delete("youtube_video", "type_id = ?", new String[]{String.valueOf(typeId)});
		} catch (Exception e) {
            Timber.d("deleteYoutubeTypeVideos() error= %s", e.getMessage());
		}
		return 0;
	}
	
	/**
	 * The caller supplies the full SQL, which must return _id, uniqueId, title and isChannel first,
	 * in that column order, since they are read by position, and an _order column.
	 */
	public synchronized List<Source> getYoutubeTypes(String query) {
		List<Source> youtubeTypes = new ArrayList<>();
		Cursor cursor = null;
		try {
			cursor = getDatabase().rawQuery(query, null);
			if (cursor.moveToFirst()) {
				do {
					Source youtubeType = new Source();
					youtubeType.setId(cursor.getInt(0));
					youtubeType.setUniqueId(cursor.getString(1));
					youtubeType.setTitle(cursor.getString(2));
					youtubeType.setChannel(cursor.getInt(3) == 1);
					youtubeType.setOrder(cursor.getInt(cursor.getColumnIndex("_order")));
					youtubeTypes.add(youtubeType);
				} while(cursor.moveToNext());
			}
		} catch (Exception e) {
            Timber.d("getYouTubeTypes() error= %s", e.getMessage());
			return null;
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return youtubeTypes;
	}

	private synchronized boolean videoExists(YoutubeVideo video) {
		try {
			String whereClause = "type_id = ? AND " +
                    "videoId = ?";
			String[] whereArgs = new String[]{String.valueOf(video.getTypeId()), video.getVideoId()};
			return DatabaseUtils.queryNumEntries(getDatabase(), "youtube_video", whereClause, whereArgs) > 0;
		} catch (Exception e) {
            Timber.d("isVideoExists() error= %s", e.getMessage());
		}
		return false;
	}
	
	public synchronized boolean youtubeTypeExists(Source type) {
		try {
			// String.valueOf turns a null name into the text "null" rather than passing a null
			// argument.
			return DatabaseUtils.queryNumEntries(getDatabase(), "youtube_type", "uniqueId = ?", new String[]{String.valueOf(type.getUniqueId())}) > 0;
		} catch (Exception e) {
            Timber.d("isYoutubeTypeExists() error= %s", e.getMessage());
		}
		return false;
	}

}
