/*
 * Checks the context-menu actions on the main list's rows and the Mark all as read item. setUp
 * adds three stories to a single feed and opens the main screen; rows are picked by position
 * through EntryListScreen.pick, and results are read back from the store with entry(number).
 * tearDown cancels any instant sync job still waiting and resets the store.
 */
package feed.reader.app.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

import com.evernote.android.job.JobManager;

import org.jumborss.worldnews.OnlineActivity;
import org.jumborss.worldnews.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import feed.reader.app.TestSupport;
import feed.reader.app.database.ReaderDatabase;
import feed.reader.app.sync.InstantSyncJob;

import static feed.reader.app.ui.EntryListScreen.entry;
import static feed.reader.app.ui.EntryListScreen.pick;
import static feed.reader.app.ui.EntryListScreen.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The actions on the entries of the list: its rows' context menu and Mark all as read. */
@RunWith(RobolectricTestRunner.class)
public class EntryActionsTest {

    private final ReaderDatabase db = ReaderDatabase.getInstance(TestSupport.app());
    private OnlineActivity activity;

    @Before
    public void setUp() {
        // Three stories; newest first, so row 0 is Story 3 and row 2 is Story 1.
        EntryListScreen.addEntries(EntryListScreen.onlyFeed("Daily Planet", "http://planet.test/rss"), 3);
        activity = EntryListScreen.open();
    }

    @After
    public void tearDown() throws Exception {
        // Cancels any sync left waiting, so it cannot run into the next test.
        JobManager.instance().cancelAllForTag(InstantSyncJob.TAG);
        TestSupport.resetDatabase();
    }

    private AlertDialog markAllAsRead() {
        shadowOf(activity).clickMenuItem(R.id.action_mark_all_as_read);
        // Returns the latest dialog even if the click opened none, which the second test relies
        // on.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void rowActionsAndMarkAllRead() {
        assertEquals(List.of("Story 3", "Story 2", "Story 1"), rows(activity));
        // On row 1 (Story 2) this reads only the row above, Story 3; Story 2 stays unread.
        pick(activity, 1, "Mark above as read");
        assertFalse(entry(3).isUnread());
        assertTrue(entry(2).isUnread());
        pick(activity, 2, "Mark as read");
        assertFalse(entry(1).isUnread());
        pick(activity, 2, "Mark as unread");
        assertTrue(entry(1).isUnread());
        pick(activity, 1, "Bookmark");
        assertTrue(entry(2).isBookmarked());
        pick(activity, 1, "Remove bookmark");
        assertFalse(entry(2).isBookmarked());

        pick(activity, 0, "Share");
        assertTrue(TestSupport.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Share: Story 3"));
        Fragment share = activity.getCurrentEntryListPage().getChildFragmentManager().findFragmentByTag("share_dialog");
        // The share dialog belongs to the current page's child fragments, and its address is the
        // entry's link.
        assertEquals("http://planet.test/3", share.getArguments().getString("shareUrl"));
        pick(activity, 0, "Open in browser");
        Intent browser = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://planet.test/3", browser.getDataString());

        // After OK, no row is shown, since the list shows unread entries only.
        markAllAsRead().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        EntryListScreen.settle(activity);
        assertEquals(0, db.getUnreadEntryCount(1, true));
        assertTrue(rows(activity).isEmpty());
    }

    @Test
    public void markAllReadWaitsForOkAndAsksNothingWhenAllIsRead() {
        AlertDialog question = markAllAsRead();
        assertTrue(TestSupport.texts(question.getWindow().getDecorView()).contains("Mark all as read?"));
        // Cancel leaves all three unread and listed.
        question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        EntryListScreen.settle(activity);
        assertEquals(3, db.getUnreadEntryCount(1, true));
        assertEquals(3, rows(activity).size());

        db.markEntriesRead(1, true);
        // With nothing unread the item asks no question, so the latest dialog is still the earlier
        // one.
        assertSame(question, markAllAsRead());
    }
}
