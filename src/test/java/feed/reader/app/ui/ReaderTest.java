/*
 * Tests the article pager that opens from the main screen's list: paging, marking read, the font
 * size, volume keys, open in browser, fullscreen, and going back to the list. mainWithStories
 * serves a generated RSS feed from a local FeedServer. It makes that feed the only subscription,
 * runs the pending sync jobs and settles the main screen. open clicks a row and builds
 * EntryDetailActivity from the intent the list started. isUnread reads the stored flag, and
 * shownPage finds the WebView of the page in view.
 */
package feed.reader.app.ui;

import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.jumborss.worldnews.OnlineActivity;
import org.jumborss.worldnews.R;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import feed.reader.app.TestSupport;
import feed.reader.app.database.ReaderDatabase;
import feed.reader.app.models.Article;
import feed.reader.app.util.AppPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The article pager opened from the list, its menu and keys, and back to the list. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own server, which tearDown
     * closes.
     */
    private final TestSupport.FeedServer server = newServer();

    @After
    public void tearDown() throws Exception {
        server.close();
        TestSupport.resetDatabase();
    }

    /**
     * Turns the checked IOException into an unchecked one so the server can be created in a field
     * initialiser.
     */
    static TestSupport.FeedServer newServer() {
        try {
            return new TestSupport.FeedServer();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The main screen over one subscribed feed of n stories, "Story 1" the newest, synced as the job service does. */
    static ActivityController<OnlineActivity> mainWithStories(TestSupport.FeedServer server, int n) {
        StringBuilder rss = new StringBuilder("<rss version=\"2.0\"><channel><title>Daily Planet</title>");
        for (int i = 1; i <= n; i++) {
            // The day is 28 - i, so Story 1 is dated the 27th and Story 20 the 8th. Story 1 is the
            // newest, and position 0 of the list is Story 1. n must stay at most 27 to keep the
            // day valid.
            rss.append(String.format("<item><title>Story %d</title><link>http://planet.test/%d</link>"
                    + "<pubDate>Mon, %02d Feb 2026 10:00:00 +0000</pubDate><description>Text %d</description></item>", i, i, 28 - i, i));
        }
        ReaderDatabase db = ReaderDatabase.getInstance(TestSupport.app());
        // Deletes every feed row so that Daily Planet is the only subscription and the counts in
        // the tests come from it alone.
        for (Article feed : db.getAllFeeds()) {
            db.getDatabase().delete("feed", "_id = ?", new String[]{String.valueOf(feed.getId())});
        }
        // put serves the built feed and returns the address under which insertFeed subscribes to
        // it.
        db.insertFeed("Daily Planet", server.put("/rss", rss.append("</channel></rss>").toString().getBytes(StandardCharsets.UTF_8)), "http://planet.test/");
        // A device is in touch mode once tapped, so no view takes focus (and the keys) on its own
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        ActivityController<OnlineActivity> main = Robolectric.buildActivity(OnlineActivity.class).setup();
        // Runs the scheduled sync so the stories are in the database before the list is settled.
        TestSupport.runPendingJobs();
        TestSupport.settle(main.get(), 1000);
        return main;
    }

    /** Taps the list's row at position; the reader opens with the intent the list started, the list going to the background. */
    static EntryDetailActivity open(ActivityController<OnlineActivity> main, int position) {
        RecyclerView list = main.get().findViewById(R.id.entry_list);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // The row's click starts the reader for a result, and that intent carries which entry to
        // open.
        Intent intent = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        // Drains the plain started-activity record too, so later checks of started activities see
        // only newer starts.
        shadowOf(main.get()).getNextStartedActivity();
        // Pausing here keeps the lifecycle valid for the later resume that brings the list back.
        main.pause();
        EntryDetailActivity reader = Robolectric.buildActivity(EntryDetailActivity.class, intent).setup().get();
        TestSupport.settle(reader, 500);
        return reader;
    }

    static boolean isUnread(String title) {
        try (Cursor c = ReaderDatabase.getInstance(TestSupport.app()).getDatabase()
                .rawQuery("SELECT unread FROM entries WHERE title = ?", new String[]{title})) {
            // False both for a read row and for a title with no row at all.
            return c.moveToFirst() && c.getInt(0) == 1;
        }
    }

    /**
     * Depth-first search that checks the view itself before its children. It returns the first
     * match or null.
     */
    static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static WebView shownPage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // The page shown is the child whose left edge sits at the pager's current horizontal
            // scroll.
            if (page.getLeft() == pager.getScrollX()) {
                return page.findViewById(R.id.entry_content);
            }
        }
        return null;
    }

    private static void press(EntryDetailActivity reader, int keyCode) {
        // A down and an up event make one full key press, as the hardware sends it.
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        // Gives the reader time to react, for example by paging, before the next assertion.
        TestSupport.settle(reader, 300);
    }

    @Test
    public void readerPagesMarksReadAndBackShowsTheListAtTheLastEntry() {
        ActivityController<OnlineActivity> main = mainWithStories(server, 20);
        // Position 1 is Story 2, the second newest.
        EntryDetailActivity reader = open(main, 1);
        ViewPager pager = reader.findViewById(R.id.view_pager);

        assertEquals("All items", reader.getSupportActionBar().getTitle().toString());
        // The subtitle is the one-based position over the count: position 1 of 20 reads "2/20".
        assertEquals("2/20", reader.getSupportActionBar().getSubtitle().toString());
        // The title is reached from the WebView by going up two parents to the page.
        assertEquals("Story 2", ((TextView) ((View) shownPage(pager).getParent().getParent()).findViewById(R.id.entry_title)).getText().toString());
        // Opening a story marks it read, while the next one stays unread until it is shown.
        assertFalse(isUnread("Story 2"));
        assertTrue(isUnread("Story 3"));

        // font size: the dialog's largest size reaches the page shown
        assertEquals(100, shownPage(pager).getSettings().getTextZoom());
        shadowOf(reader).clickMenuItem(R.id.menu_font_size);
        AlertDialog sizes = (AlertDialog) ShadowDialog.getLatestDialog();
        // Choosing the fifth size, at index 4, raises the page's text zoom from 100 to 140.
        sizes.getListView().performItemClick(sizes.getListView().getChildAt(4), 4, 4);
        TestSupport.settle(reader, 300);
        assertEquals(140, shownPage(pager).getSettings().getTextZoom());

        // volume keys page only when the preference is on
        press(reader, KeyEvent.KEYCODE_VOLUME_DOWN);
        // While the preference is unset, the key does not move the pager.
        assertEquals("2/20", reader.getSupportActionBar().getSubtitle().toString());
        // commit writes synchronously, so the next key press already sees the preference.
        PreferenceManager.getDefaultSharedPreferences(reader).edit().putBoolean("use_volume_keys", true).commit();
        press(reader, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals("3/20", reader.getSupportActionBar().getSubtitle().toString());
        // Paging by key marks the newly shown story read, as a swipe does.
        assertFalse(isUnread("Story 3"));

        shadowOf(reader).clickMenuItem(R.id.menu_open_in_browser);
        Intent browser = shadowOf(reader).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The browser is sent the link of the story now shown, Story 3.
        assertEquals("http://planet.test/3", browser.getDataString());

        shadowOf(reader).clickMenuItem(R.id.menu_fullscreen);
        TestSupport.settle(reader, 200);
        assertTrue((reader.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        assertFalse(reader.getSupportActionBar().isShowing());

        // swiped on to the 17th, then back: the list shows it, read
        pager.setCurrentItem(16);
        TestSupport.settle(reader, 500);
        assertEquals("17/20", reader.getSupportActionBar().getSubtitle().toString());
        reader.onBackPressed();
        assertTrue(reader.isFinishing());
        main.resume();
        // The resumed list needs time to scroll to the entry and rebind its rows.
        TestSupport.settle(main.get(), 1000);
        RecyclerView list = main.get().findViewById(R.id.entry_list);
        GridLayoutManager layout = (GridLayoutManager) list.getLayoutManager();
        // The list has scrolled so that position 16, the last entry read, is on screen.
        assertTrue(layout.findFirstVisibleItemPosition() <= 16 && 16 <= layout.findLastVisibleItemPosition());
        TextView title = layout.findViewByPosition(16).findViewById(R.id.titleTextView);
        TextView unreadTitle = layout.findViewByPosition(layout.findLastVisibleItemPosition()).findViewById(R.id.titleTextView);
        assertEquals("Story 17", title.getText().toString());
        assertFalse(isUnread("Story 17"));
        // The read row is drawn in a different colour from the last visible row.
        assertTrue(title.getCurrentTextColor() != unreadTitle.getCurrentTextColor());
        assertEquals(0, AppPreferences.getSelectedEntryId(main.get(), 1));
    }
}
