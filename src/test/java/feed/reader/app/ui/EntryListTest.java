/*
 * Covers the main list's unread filter, sort order, card layout, search, paged loading, the
 * Bookmarks section and its restored position. Each test adds stories to the one feed from setUp,
 * opens the screen through EntryListScreen and compares the titles of the laid-out rows. Every
 * action is followed by settle, which waits until the page's loaders are done.
 */
package feed.reader.app.ui;

import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;

import com.evernote.android.job.JobManager;

import org.jumborss.worldnews.OnlineActivity;
import org.jumborss.worldnews.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import feed.reader.app.TestSupport;
import feed.reader.app.database.ReaderDatabase;
import feed.reader.app.sync.InstantSyncJob;
import feed.reader.app.util.AppPreferences;

import static feed.reader.app.ui.EntryListScreen.addEntries;
import static feed.reader.app.ui.EntryListScreen.entry;
import static feed.reader.app.ui.EntryListScreen.list;
import static feed.reader.app.ui.EntryListScreen.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The entry list's view mode, order, layout, search, paging, Bookmarks section and kept position. */
@RunWith(RobolectricTestRunner.class)
public class EntryListTest {

    private final ReaderDatabase db = ReaderDatabase.getInstance(TestSupport.app());
    /**
     * Id of the only feed, returned by onlyFeed.
     */
    private int planet;

    @Before
    public void setUp() {
        planet = EntryListScreen.onlyFeed("Daily Planet", "http://planet.test/rss");
    }

    @After
    public void tearDown() throws Exception {
        JobManager.instance().cancelAllForTag(InstantSyncJob.TAG);
        TestSupport.resetDatabase();
    }

    /** The story of this number was read in an earlier visit. */
    private void readEarlier(int number) {
        db.updateEntryUnread(entry(number).getId(), false);
        // Marks the read as earlier, so the story counts as read on open; the first test shows it
        // hidden.
        db.resetRecentRead();
    }

    @Test
    public void viewModeOrderLayoutAndSearch() {
        addEntries(planet, 3);
        readEarlier(2);
        OnlineActivity activity = EntryListScreen.open();
        // By default only unread entries show, newest first.
        assertEquals(List.of("Story 3", "Story 1"), rows(activity));

        shadowOf(activity).clickMenuItem(R.id.action_toggle_unread);
        EntryListScreen.settle(activity);
        assertEquals(List.of("Story 3", "Story 2", "Story 1"), rows(activity));
        shadowOf(activity).clickMenuItem(R.id.action_toggle_oldest);
        // Oldest first now reverses the full list.
        EntryListScreen.settle(activity);
        assertEquals(List.of("Story 1", "Story 2", "Story 3"), rows(activity));
        assertFalse(list(activity).getChildAt(0) instanceof CardView);
        shadowOf(activity).clickMenuItem(R.id.action_toggle_layout);
        EntryListScreen.settle(activity);
        assertTrue(list(activity).getChildAt(0) instanceof CardView);

        MenuItem search = shadowOf(activity).getOptionsMenu().findItem(R.id.action_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("Story 2", true);
        EntryListScreen.settle(activity);
        assertEquals(List.of("Story 2"), rows(activity));
        assertEquals("Story 2", activity.getSupportActionBar().getSubtitle().toString());
        // Back first closes the search, restoring the list and clearing the subtitle, and leaves
        // the screen open.
        activity.onBackPressed();
        EntryListScreen.settle(activity);
        assertEquals(List.of("Story 1", "Story 2", "Story 3"), rows(activity));
        assertEquals("", activity.getSupportActionBar().getSubtitle().toString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theEndOfTheListLoadsTheNextPageOnlyWhileThereIsMore() {
        addEntries(planet, 80);
        OnlineActivity activity = EntryListScreen.open();
        // The first page holds 50 of the 80 stories.
        assertEquals(50, list(activity).getAdapter().getItemCount());

        // Each scroll to the last row loads one more page: 50 to 75, 75 to 80, then 80 stays
        // because nothing is left.
        for (int expected : new int[]{75, 80, 80}) {
            list(activity).scrollToPosition(list(activity).getAdapter().getItemCount() - 1);
            EntryListScreen.settle(activity);
            assertEquals(expected, list(activity).getAdapter().getItemCount());
        }
        // 100 is 50 plus two steps of 25, one for each load that added rows.
        assertEquals(100, AppPreferences.getEntryListItemsLimit(activity));
    }

    @Test
    public void bookmarksListsTheBookmarkedEntriesReadOrNot() {
        addEntries(planet, 3);
        // Bookmarked and then read, yet still listed under Bookmarks.
        db.updateEntryBookmark(entry(1).getId(), true);
        readEarlier(1);
        OnlineActivity activity = EntryListScreen.open();
        EntryListScreen.pickInDrawer(activity, "Bookmarks");

        assertEquals("Bookmarks", activity.getSupportActionBar().getTitle().toString());
        assertEquals(List.of("Story 1"), rows(activity));
        // The unread toggle is hidden in Bookmarks.
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.action_toggle_unread).isVisible());
    }

    @Test
    public void theListReopensWhereItWasLeft() {
        addEntries(planet, 60);
        ActivityController<OnlineActivity> controller = Robolectric.buildActivity(OnlineActivity.class).setup();
        OnlineActivity activity = controller.get();
        EntryListScreen.settle(activity);
        ((LinearLayoutManager) list(activity).getLayoutManager()).scrollToPositionWithOffset(30, 0);
        EntryListScreen.settle(activity);
        assertEquals("Story 30", rows(activity).get(0));

        // Home, and later the system ends the screen; the user opens the app again
        controller.pause().saveInstanceState(new Bundle()).stop().destroy();
        // The new screen is built without the saved Bundle, yet opens at Story 30, so the position
        // is kept beyond the instance state.
        assertEquals("Story 30", rows(EntryListScreen.open()).get(0));
    }
}
