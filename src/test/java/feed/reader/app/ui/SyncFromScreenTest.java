/*
 * Checks when the main screen schedules a sync job and how its swipe spinner, entry list and
 * drawer counts follow that job. A local server serves one RSS feed, registered as the only feed
 * before any screen opens. After each trigger the tests compare syncJobs(), then run the queued
 * jobs with TestSupport.runPendingJobs. spinnerShows steps the main looper until the spinner
 * appears. The periodic test reschedules PeriodicSyncJob from the shared preferences and runs its
 * request through the job library's platform service.
 */
package feed.reader.app.ui;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;

import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;
import com.evernote.android.job.v21.PlatformJobService;

import org.jumborss.worldnews.OnlineActivity;
import org.jumborss.worldnews.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import feed.reader.app.TestSupport;
import feed.reader.app.database.ReaderDatabase;
import feed.reader.app.sync.InstantSyncJob;
import feed.reader.app.sync.PeriodicSyncJob;
import feed.reader.app.util.AppPreferences;

import static feed.reader.app.ui.EntryListScreen.rows;
import static feed.reader.app.ui.EntryListScreen.syncJobs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen starts the sync job; its spinner, list and drawer follow the sync. */
@RunWith(RobolectricTestRunner.class)
public class SyncFromScreenTest {

    /**
     * The application context, shared by the preference, connectivity and database calls.
     */
    private final Context context = TestSupport.app();
    private TestSupport.FeedServer server;

    @Before
    public void setUp() throws Exception {
        // A new server for each test; the feed is registered before any screen opens, so the first
        // open has something to sync.
        server = new TestSupport.FeedServer();
        EntryListScreen.onlyFeed("Daily Planet", server.putResource("/rss", "rss.xml"));
    }

    @After
    public void tearDown() throws Exception {
        server.close();
        // Cancels the instant jobs by tag so that none stays queued into the next test.
        JobManager.instance().cancelAllForTag(InstantSyncJob.TAG);
        TestSupport.resetDatabase();
    }

    /** Lets the main looper run task by task until the spinner shows; false if it never does. */
    private static boolean spinnerShows(SwipeRefreshLayout swipe) {
        // Runs one posted task at a time instead of idling, so the spinner is seen while on,
        // before a later task could turn it off; the loop stops after 200 tasks.
        for (int i = 0; i < 200 && !swipe.isRefreshing(); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        return swipe.isRefreshing();
    }

    /** What the layout calls when the list is pulled down (the pull itself needs a device's frames). */
    private static void pullToRefresh(SwipeRefreshLayout swipe) throws Exception {
        // mListener is a private field of the support SwipeRefreshLayout; if the library renames
        // it, getDeclaredField throws NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    private static List<String> drawer(OnlineActivity activity) {
        return TestSupport.texts(activity.findViewById(R.id.drawer_list));
    }

    @Test
    public void openingRefreshAndPullSyncAndTheScreenFollows() throws Exception {
        OnlineActivity activity = EntryListScreen.open();
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_refresh_layout);
        // Opening the screen alone has queued one job.
        assertEquals("the auto-refresh on open", 1, syncJobs());

        TestSupport.runPendingJobs();
        // Running the job must turn the spinner on, and settling must turn it off again once the
        // three feed items are listed.
        assertTrue(spinnerShows(swipe));
        EntryListScreen.settle(activity);
        assertFalse(swipe.isRefreshing());
        assertEquals(List.of("Comet seen over Metropolis", "Bridge reopens", "Mayor elected"), rows(activity));

        // Refresh and the pull below each leave the count at one.
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        assertEquals(1, syncJobs());
        TestSupport.runPendingJobs();
        pullToRefresh(swipe);
        assertEquals(1, syncJobs());

        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        // indexOf > 0 means the feed's row is present and is not the first row.
        EntryListScreen.await(activity, () -> drawer(activity).indexOf("Daily Planet") > 0);
        List<String> drawer = drawer(activity);
        // Each row's count text comes right after its name, so the element after the name holds
        // it: three items from the served feed.
        assertEquals("3", drawer.get(drawer.indexOf("All items") + 1));
        assertEquals("3", drawer.get(drawer.indexOf("Daily Planet") + 1));
    }

    @Test
    public void noSyncStartsOfflineOnOpenNorASecondWhileOneRuns() {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network reads as offline, so opening must queue nothing.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        OnlineActivity activity = EntryListScreen.open();
        assertEquals(0, syncJobs());
        // With no sync run, the content shows only its empty text.
        assertEquals(List.of("No articles"), TestSupport.texts(activity.findViewById(R.id.content_frame)));

        // A sync of the first run is still going: Refresh only shows its spinner
        AppPreferences.setSyncing(context, true);
        // With the syncing flag set, and the screen still offline, Refresh queues no job but still
        // turns the spinner on.
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        assertEquals(0, syncJobs());
        assertTrue(spinnerShows(activity.findViewById(R.id.swipe_refresh_layout)));
    }

    @Test
    public void periodicJobFollowsThePreferencesAndSyncsTheAutoUpdatingFeedsIntoTheList() throws Exception {
        // A periodic request already exists with the defaults, every 60 minutes on any connected
        // network.
        JobRequest periodic = JobManager.instance().getAllJobRequestsForTag(PeriodicSyncJob.TAG).iterator().next();
        assertEquals(TimeUnit.MINUTES.toMillis(60), periodic.getIntervalMs());
        assertEquals(JobRequest.NetworkType.CONNECTED, periodic.requiredNetworkType());

        // Both preferences are strings: the network mode, and the interval in minutes.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("synchronization", "WIFI_ONLY").putString("sync_interval_minutes", "15").commit();
        // Rescheduling replaces the request: there is still exactly one for the tag, now every 15
        // minutes and only on unmetered networks.
        PeriodicSyncJob.schedule();
        Set<JobRequest> requests = JobManager.instance().getAllJobRequestsForTag(PeriodicSyncJob.TAG);
        assertEquals(1, requests.size());
        periodic = requests.iterator().next();
        assertEquals(TimeUnit.MINUTES.toMillis(15), periodic.getIntervalMs());
        assertEquals(JobRequest.NetworkType.UNMETERED, periodic.requiredNetworkType());

        // A feed that does not update automatically is left out
        ReaderDatabase db = ReaderDatabase.getInstance(context);
        // A second feed marked with auto_update = 0; the periodic sync must skip it, so the list
        // below holds only the RSS items. Its _id is concatenated into the SQL as an int.
        int manual = (int) db.insertFeed("Gotham Gazette", server.putResource("/atom", "atom.xml"), "http://gazette.test/");
        db.getDatabase().execSQL("UPDATE feed SET auto_update = 0 WHERE _id = " + manual);
        // With the first-time flag cleared, opening the screen queues no instant job, as the next
        // assert checks.
        AppPreferences.setAppFirstTimeSyncing(context, false);
        OnlineActivity activity = EntryListScreen.open();
        assertEquals(0, syncJobs());
        // Runs the periodic request through the job library's own execution path, so the spinner
        // and list follow that job and not an instant one.
        new JobProxy.Common(Robolectric.setupService(PlatformJobService.class), new JobCat("test"), periodic.getJobId())
                .executeJobRequest(periodic, null);
        assertTrue(spinnerShows(activity.findViewById(R.id.swipe_refresh_layout)));
        EntryListScreen.settle(activity);
        assertEquals(List.of("Comet seen over Metropolis", "Bridge reopens", "Mayor elected"), rows(activity));

        // SYNC_DISABLE makes schedule() leave no periodic request at all.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("synchronization", "SYNC_DISABLE").commit();
        PeriodicSyncJob.schedule();
        assertTrue(JobManager.instance().getAllJobRequestsForTag(PeriodicSyncJob.TAG).isEmpty());
    }
}
