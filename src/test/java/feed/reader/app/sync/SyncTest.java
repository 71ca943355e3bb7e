/*
 * Runs the sync job end to end under Robolectric against a local TestSupport.FeedServer. Before
 * each test, setUp empties the feed table of the shared ReaderDatabase and subscribes five feeds
 * whose addresses point at that server: three with entries, one serving broken.xml, and one whose
 * path serves nothing at first. syncAll schedules InstantSyncJob for category 1 and runs the
 * pending jobs at once, so every assertion after it sees a finished sync. titles reads back what
 * was stored for each feed, newest first, and tearDown closes the server and resets the database.
 */
package feed.reader.app.sync;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.evernote.android.job.util.support.PersistableBundleCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import feed.reader.app.MyApplication;
import feed.reader.app.TestSupport;
import feed.reader.app.database.ReaderDatabase;
import feed.reader.app.models.Article;
import feed.reader.app.util.AppPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A sync fetches the subscribed feeds over HTTP and stores their entries. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ja-rJP")
public class SyncTest {

    private final Context context = TestSupport.app();
    /**
     * One shared instance for the app context, so tearDown resets it after each test.
     */
    private final ReaderDatabase db = ReaderDatabase.getInstance(context);
    private TestSupport.FeedServer server;
    /**
     * Row ids from insertFeed, narrowed to int; titles and the preference calls take them as feed
     * ids.
     */
    private int rss;
    private int atom;
    private int latin1;
    private int broken;
    private int missing;

    @Before
    public void setUp() throws Exception {
        // Only this test's feeds: the seeded defaults are not reachable from here
        for (Article feed : db.getAllFeeds()) {
            // Deleting by _id directly on the table leaves only this test's five feeds, which is
            // what makes the unread total in the first test exactly 6.
            db.getDatabase().delete("feed", "_id = ?", new String[]{String.valueOf(feed.getId())});
        }
        server = new TestSupport.FeedServer();
        // putResource serves the named test resource at the path and returns its URL, which is
        // stored as the feed's address.
        rss = (int) db.insertFeed("Daily Planet", server.putResource("/rss", "rss.xml"), "http://planet.test/");
        atom = (int) db.insertFeed("Gotham Gazette", server.putResource("/atom", "atom.xml"), "http://gazette.test/");
        latin1 = (int) db.insertFeed("Die Zeitung", server.putResource("/latin1", "latin1.xml"), "http://zeitung.test/");
        broken = (int) db.insertFeed("Broken", server.putResource("/broken", "broken.xml"), "http://broken.test/");
        // url only builds the address: nothing is served at /gone until the failure test puts
        // atom.xml there, so this feed's first fetch fails.
        missing = (int) db.insertFeed("Gone", server.url("/gone"), "http://gone.test/");
    }

    @After
    public void tearDown() throws Exception {
        server.close();
        TestSupport.resetDatabase();
    }

    private void syncAll() {
        PersistableBundleCompat extras = new PersistableBundleCompat();
        // Id 1 with is_category true asks for a sync of category 1, the same pair given to
        // getUnreadEntryCount and carried by the SYNC_START broadcast.
        extras.putLong("id", 1);
        extras.putBoolean("is_category", true);
        InstantSyncJob.schedule(extras);
        // Runs the scheduled job now, so the sync has finished by the time syncAll returns.
        TestSupport.runPendingJobs();
    }

    private List<String> titles(int feedId) {
        List<String> titles = new ArrayList<>();
        try (Cursor c = db.getDatabase().query("entries", new String[]{"title"}, "feed_id = ?",
                new String[]{String.valueOf(feedId)}, null, null, "date_millis DESC")) {
            while (c.moveToNext()) {
                titles.add(c.getString(0));
            }
        }
        return titles;
    }

    @Test
    public void syncStoresEachEntryOnceAndTellsTheScreens() {
        syncAll();
        // A second sync of unchanged feeds must add nothing, so each feed still holds one row per
        // item.
        syncAll();

        assertEquals(List.of("Comet seen over Metropolis", "Bridge reopens", "Mayor elected"), titles(rss));
        assertEquals(List.of("Night watch expands", "Harbour cleaned"), titles(atom));
        assertEquals(List.of("Grüße aus München"), titles(latin1));
        // 3 + 2 + 1 = 6; the broken feed and the one with nothing at /gone add no rows.
        assertEquals(6, db.getUnreadEntryCount(1, true));
        assertFalse(AppPreferences.isSyncing(context));
        assertTrue(AppPreferences.isFindFavicon(context));

        // Broadcasts from both syncs are recorded, so the first is the first sync's start and the
        // last is the second sync's finish.
        List<Intent> broadcasts = shadowOf((Application) context).getBroadcastIntents();
        assertEquals("SYNC_START", broadcasts.get(0).getAction());
        assertEquals("SYNC_FINISH", broadcasts.get(broadcasts.size() - 1).getAction());
        assertEquals(1L, broadcasts.get(0).getLongExtra("id", 0));
    }

    @Test
    public void aFeedThatFailsKeepsItsEntriesAndTheOthersStillSync() throws Exception {
        syncAll();
        // The RSS address now serves an HTML page instead of a feed, yet its three stored entries
        // must survive.
        server.put("/rss", "<html><body>Service unavailable</body></html>".getBytes(StandardCharsets.UTF_8));
        server.putResource("/latin1", "broken.xml");
        // /gone now serves atom.xml, so the feed that failed the first time picks up the Atom
        // entries on the second sync.
        server.putResource("/gone", "atom.xml");
        syncAll();

        assertEquals(3, titles(rss).size());
        assertEquals(1, titles(latin1).size());
        assertTrue(titles(broken).isEmpty());
        assertEquals(List.of("Night watch expands", "Harbour cleaned"), titles(missing));
    }

    @Test
    public void aFeedDeclaringAnUnknownEncodingIsStillReadAndKeepsItsHttpsLinks() {
        // An encoding declaration the parser does not know must not stop parsing, and the https
        // link is stored unchanged, so the entry can be found by it.
        server.put("/rss", ("<?xml version=\"1.0\" encoding=\"x-unknown\"?><rss><channel><item><title>Secure</title>"
                + "<link>https://planet.test/secure</link></item></channel></rss>").getBytes(StandardCharsets.UTF_8));
        syncAll();
        assertEquals(List.of("Secure"), titles(rss));
        assertEquals("Secure", db.getEntryByUrl("https://planet.test/secure").getTitle());
    }

    @Test
    public void entriesBeyondTheStorageLimitGoOldestFirst() {
        // The limit is read from the default preferences as a string. With 6 entries and a limit
        // of 4, the two dropped are the oldest overall, both RSS items, so RSS keeps only its
        // newest while the other feeds keep all of theirs.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("items_storage_limit", "4").commit();
        syncAll();

        assertEquals(List.of("Comet seen over Metropolis"), titles(rss));
        assertEquals(List.of("Night watch expands", "Harbour cleaned"), titles(atom));
        assertEquals(List.of("Grüße aus München"), titles(latin1));
    }

    @Test
    public void newUnreadArticlesAreNotifiedOnce() {
        syncAll();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        assertEquals(1, notifications.size());
        // 6 is the total across the three readable feeds, reported in a single notification.
        assertEquals("6 new unread articles", shadowOf(notifications.get(0)).getContentText().toString());
        Intent opens = shadowOf(notifications.get(0).contentIntent).getSavedIntent();
        assertTrue(opens.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals(context.getPackageName(), opens.getPackage());

        // With the first notice cleared, the second sync finds no new unread entries, so it posts
        // nothing.
        manager.cancelAll();
        syncAll();
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    @Test
    public void aNewProcessForgetsTheLastSessionsRefreshesAndSync() {
        AppPreferences.setSyncing(context, true);
        AppPreferences.setCategoryRefreshed(context, 1, true);
        AppPreferences.setFeedRefreshed(context, rss, true);

        ((MyApplication) context).onCreate();

        // onCreate, called by hand above as a new process would call it, must clear the syncing
        // and refreshed flags left set by the last session.
        assertFalse(AppPreferences.isSyncing(context));
        assertFalse(AppPreferences.isCategoryRefreshed(context, 1));
        assertFalse(AppPreferences.isFeedRefreshed(context, rss));
    }
}
