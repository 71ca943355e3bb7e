package feed.reader.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.evernote.android.job.JobManager;

import org.jumborss.worldnews.OnlineActivity;
import org.jumborss.worldnews.R;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import feed.reader.app.TestSupport;
import feed.reader.app.database.ReaderDatabase;
import feed.reader.app.models.Article;
import feed.reader.app.models.Entry;
import feed.reader.app.sync.InstantSyncJob;
import feed.reader.app.ui.fragments.EntryListFragment;

import static org.robolectric.Shadows.shadowOf;

/** The main screen's entry list as its user sees and works it (for SyncFromScreenTest, EntryListTest and EntryActionsTest). */
final class EntryListScreen {

    private EntryListScreen() {
    }

    /** Only the test's own feed (the seeded defaults are not reachable from here), and no sync left waiting by another test. */
    static int onlyFeed(String title, String url) {
        JobManager.instance().cancelAllForTag(InstantSyncJob.TAG);
        ReaderDatabase db = ReaderDatabase.getInstance(TestSupport.app());
        for (Article feed : db.getAllFeeds()) {
            db.getDatabase().delete("feed", "_id = ?", new String[]{String.valueOf(feed.getId())});
        }
        return (int) db.insertFeed(title, url, "http://planet.test/");
    }

    /** Stored entries "Story 1" (oldest) to "Story count" (newest), each with its own link. */
    static void addEntries(int feedId, int count) {
        for (int i = 1; i <= count; i++) {
            ReaderDatabase.getInstance(TestSupport.app()).insertEntry(TestSupport.app(), new Entry(feedId, "Story " + i,
                    "", "", i * 60_000L, "http://planet.test/" + i, "", "<p>Text " + i + "</p>", "Text " + i));
        }
    }

    static Entry entry(int number) {
        return ReaderDatabase.getInstance(TestSupport.app()).getEntryByUrl("http://planet.test/" + number);
    }

    /** Opens the app from the launcher. */
    static OnlineActivity open() {
        OnlineActivity activity = Robolectric.buildActivity(OnlineActivity.class).setup().get();
        settle(activity);
        return activity;
    }

    /** Lets the screen run until done holds (loads run on background threads), at most ten seconds of its time. */
    static void await(Activity activity, BooleanSupplier done) {
        TestSupport.await(activity, done);
    }

    /** Lets the screen run until the list has loaded and laid out its rows. */
    static void settle(Activity activity) {
        TestSupport.settle(activity, 100);
        await(activity, () -> {
            EntryListFragment page = ((MainActivity) activity).getCurrentEntryListPage();
            return page != null && page.isAdded() && !page.getLoaderManager().hasRunningLoaders();
        });
        TestSupport.settle(activity, 100);
    }

    static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.entry_list);
    }

    /** The titles of the rows on screen, top down. */
    static List<String> rows(Activity activity) {
        RecyclerView list = list(activity);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.titleTextView)).getText().toString());
        }
        return titles;
    }

    /** Long-presses a row and picks the item of its context menu with that title. */
    static void pick(Activity activity, int row, String action) {
        list(activity).getChildAt(row).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (action.equals(((MenuItem) items.getItem(i)).getTitle().toString())) {
                shadowOf(menu).clickOnItem(i);
                settle(activity);
                return;
            }
        }
        throw new AssertionError(action + " is not in the menu of row " + row);
    }

    /** Opens the drawer and taps the item with that title. */
    static void pickInDrawer(Activity activity, String title) {
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        TestSupport.settle(activity, 500);
        ExpandableListView drawer = drawerList(activity.findViewById(R.id.navigation_drawer));
        for (int i = 0; i < drawer.getChildCount(); i++) {
            View item = drawer.getChildAt(i);
            if (TestSupport.texts(item).contains(title)) {
                int position = drawer.getFirstVisiblePosition() + i;
                drawer.performItemClick(item, position, drawer.getItemIdAtPosition(position));
                break;
            }
        }
        TestSupport.settle(activity, 500);
        settle(activity);
    }

    private static ExpandableListView drawerList(View view) {
        if (view instanceof ExpandableListView) {
            return (ExpandableListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ExpandableListView list = drawerList(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    /** Runs of the sync job waiting to start. */
    static int syncJobs() {
        return JobManager.instance().getAllJobRequestsForTag(InstantSyncJob.TAG).size();
    }
}
