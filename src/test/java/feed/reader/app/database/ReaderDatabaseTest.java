/*
 * Tests the store's unread counts and read marking on a fixture rebuilt before each test: a new
 * category holding News and Sport, Science left in category 4, six entries timed 1 to 6 seconds,
 * and two bookmarks. The tests use 1 for All items, 2 for Bookmarks and 4 for Uncategorised;
 * tearDown drops the singleton so each test starts from a fresh file.
 */
package feed.reader.app.database;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import feed.reader.app.TestSupport;
import feed.reader.app.models.Article;
import feed.reader.app.models.Entry;
import feed.reader.app.models.Setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The store's rules under the entry list and the drawer: unread counts, marking read, deleting a category. */
@RunWith(RobolectricTestRunner.class)
public class ReaderDatabaseTest {

    private final Context context = TestSupport.app();
    private final ReaderDatabase db = ReaderDatabase.getInstance(context);
    private int news;
    private int sport;
    private int science;
    /**
     * Entry ids in insertion order: n1 to n4, s1, c1.
     */
    private int[] ids;

    @Before
    public void setUp() {
        int category = (int) db.insertCategory(new Setting("World", true, true));
        news = (int) db.insertFeed("News", "http://news.test/rss", "http://news.test/");
        sport = (int) db.insertFeed("Sport", "http://sport.test/rss", "http://sport.test/");
        science = (int) db.insertFeed("Science", "http://science.test/rss", "http://science.test/");
        db.updateFeedCategory(news, category);
        db.updateFeedCategory(sport, category);
        // News: entries at 1..4 (4 newest); Sport: 5; Science: 6
        ids = new int[]{
                entry(news, "n1", 1), entry(news, "n2", 2), entry(news, "n3", 3), entry(news, "n4", 4),
                entry(sport, "s1", 5), entry(science, "c1", 6)};
        // Bookmarks n2 (News) and c1 (Science).
        db.updateEntryBookmark(ids[1], true);
        db.updateEntryBookmark(ids[5], true);
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.resetDatabase();
    }

    private int entry(int feedId, String title, long time) {
        // Times are stored in milliseconds; the URL is unique per title, so the entry's id can be
        // read back by it.
        db.insertEntry(context, new Entry(feedId, title, "", "", time * 1000, "http://e.test/" + title, "", "<p>" + title + "</p>", title));
        return db.getEntryByUrl("http://e.test/" + title).getId();
    }

    private int category(int feedId) {
        return db.getFeed(feedId).getCategoryId();
    }

    @Test
    public void unreadCountsPerFeedCategoryAllAndBookmarks() {
        int world = category(news);
        assertEquals(4, db.getUnreadEntryCount(news, false));
        // World is News 4 plus Sport 1; category 4 holds only Science's c1; All items has all six;
        // Bookmarks has n2 and c1.
        assertEquals(5, db.getUnreadEntryCount(world, true));
        assertEquals(1, db.getUnreadEntryCount(4, true));
        assertEquals(6, db.getUnreadEntryCount(1, true));
        assertEquals(2, db.getUnreadEntryCount(2, true));
        assertEquals(2, db.countUnreadEntries(true));

        // Reading n2 lowers its feed's count from 4 to 3 and the bookmark count from 2 to 1.
        db.updateEntryUnread(ids[1], false);
        assertEquals(3, db.getUnreadEntryCount(news, false));
        assertEquals(1, db.getUnreadEntryCount(2, true));
    }

    @Test
    public void markAllReadCoversOnlyTheSection() {
        // Science's only entry is read, 6 to 5; then Bookmarks reads n2 too (c1 already read), 4;
        // then World reads n1, n3, n4 and s1, 0.
        db.markEntriesRead(science, false);
        assertEquals(5, db.getUnreadEntryCount(1, true));
        db.markEntriesRead(2, true);
        assertEquals(4, db.getUnreadEntryCount(1, true));
        db.markEntriesRead(category(news), true);
        assertEquals(0, db.getUnreadEntryCount(1, true));
    }

    @Test
    public void markAboveReadFollowsTheSortOrder() {
        // Newest first: the entries above n2 are the newer ones
        db.markAboveEntriesRead(context, ids[1], news, false);
        // In News, n3 and n4 are marked; n1 and the chosen n2 stay unread, and Sport's s1 is
        // outside the section.
        assertTrue(db.getEntry(ids[0]).isUnread());
        assertTrue(db.getEntry(ids[1]).isUnread());
        assertFalse(db.getEntry(ids[2]).isUnread());
        assertFalse(db.getEntry(ids[3]).isUnread());
        assertTrue(db.getEntry(ids[4]).isUnread());

        // Oldest first: the entries above s1 are the older ones, in every feed for All items
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("oldest_first", true).commit();
        // commit writes the preference before this call reads it; in All items n1 to n4 (times 1
        // to 4) are above s1, while s1 and the newer c1 stay unread.
        db.markAboveEntriesRead(context, ids[4], 1, true);
        assertFalse(db.getEntry(ids[0]).isUnread());
        assertTrue(db.getEntry(ids[4]).isUnread());
        assertTrue(db.getEntry(ids[5]).isUnread());
    }

    @Test
    public void markAboveReadInBookmarksTouchesOnlyBookmarks() {
        // Newest first in Bookmarks: c1 (6), then n2 (2); above n2 is c1 alone
        db.markAboveEntriesRead(context, ids[1], 2, true);
        assertFalse(db.getEntry(ids[5]).isUnread());
        // n3, n4 and s1 are not bookmarks, so they stay unread.
        assertTrue(db.getEntry(ids[2]).isUnread());
        assertTrue(db.getEntry(ids[3]).isUnread());
        assertTrue(db.getEntry(ids[4]).isUnread());
    }

    @Test
    public void deletingACategoryMovesItsFeedsToUncategorised() throws Exception {
        int world = category(news);
        FeedDatabase.deleteCategoryFromDatabase(context, db.getCategory(world));
        // Waits up to five seconds, in 100 ms steps, for the category to disappear, as the
        // deletion may finish after the call returns.
        for (int i = 0; i < 50 && db.getCategory(world) != null; i++) {
            Thread.sleep(100);
        }
        assertNull(db.getCategory(world));
        // Both former World feeds now report category 4.
        assertEquals(4, category(news));
        assertEquals(4, category(sport));
        for (Article feed : db.getFeedsByCategory(4)) {
            assertEquals(4, feed.getCategoryId());
        }
    }
}
