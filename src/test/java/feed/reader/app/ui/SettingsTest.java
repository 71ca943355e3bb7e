/*
 * Tests the settings screen, opened from the drawer and from the reader, and the effects of its
 * preferences on the sync job, the article images, the floating button and video playback. pick
 * taps a preference row by its title and, for a list preference, taps the wanted entry in the
 * dialog that opens. assertShown checks texts on the screen, and syncJobs reads the scheduled sync
 * job requests from JobManager by tag. The database is reset after each test.
 */
package feed.reader.app.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.Preference;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;

import org.jumborss.worldnews.OnlineActivity;
import org.jumborss.worldnews.R;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import feed.reader.app.TestSupport;
import feed.reader.app.database.ReaderDatabase;
import feed.reader.app.models.Entry;
import feed.reader.app.models.YoutubeVideo;
import feed.reader.app.sync.PeriodicSyncJob;
import feed.reader.app.util.AppPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen, from the drawer and from the reader; the summaries, and what its preferences change. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @After
    public void tearDown() throws Exception {
        TestSupport.resetDatabase();
    }

    @Test
    public void drawerOpensTheSettingsWhoseSyncChoicesShowAndRescheduleTheSyncJob() {
        OnlineActivity main = Robolectric.buildActivity(OnlineActivity.class).setup().get();
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        // The drawer's opening is animated, so the settings item is clicked only after it has
        // settled.
        TestSupport.settle(main, 500);
        main.findViewById(R.id.settings).performClick();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertShown(settings, "Sync feeds", "Automatic", "Sync interval", "Every hour", "Articles kept", "1000",
                "Font size", "Normal", "Show article images", "Floating search button", "Play videos in", "Built-in player");
        // With the defaults, exactly one periodic sync request is scheduled.
        assertEquals(1, syncJobs().size());

        pick(settings, "Sync feeds", "Off");
        // Turning sync off cancels the request.
        assertTrue(syncJobs().isEmpty());
        // Turning sync off also disables the interval setting.
        assertFalse(settings.findPreference("sync_interval_minutes").isEnabled());

        pick(settings, "Sync feeds", "Only on Wi-Fi");
        pick(settings, "Sync interval", "Every 15 minutes");
        assertShown(settings, "Only on Wi-Fi", "Every 15 minutes");
        // Changing both settings leaves a single request, which is rescheduled rather than added
        // to.
        assertEquals(1, syncJobs().size());
        JobRequest job = syncJobs().get(0);
        // Every 15 minutes is 15 × 60,000 = 900,000 ms.
        assertEquals(15 * 60_000L, job.getIntervalMs());
        // The "Only on Wi-Fi" choice maps to an unmetered network requirement.
        assertEquals(JobRequest.NetworkType.UNMETERED, job.requiredNetworkType());
    }

    @Test
    public void theReadersSettingsTakeTheArticleImagesOffTheList() {
        ReaderDatabase db = ReaderDatabase.getInstance(TestSupport.app());
        // The entry is filed under the first stored feed and carries an image URL, so its row
        // starts with a visible image.
        db.insertEntry(TestSupport.app(), new Entry(db.getAllFeeds().get(0).getId(), "Comet", "Lois", "", System.currentTimeMillis(),
                "http://planet.test/comet", "http://planet.test/comet.png", "<p>A comet</p>", "A comet"));
        ActivityController<OnlineActivity> main = Robolectric.buildActivity(OnlineActivity.class).setup();
        TestSupport.settle(main.get(), 1000);
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.imageView).getVisibility());

        ((RecyclerView) main.get().findViewById(R.id.entry_list)).findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent opened = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        // Main is stopped as well as paused, so the reader runs with the list fully in the
        // background.
        main.pause().stop();
        EntryDetailActivity reader = Robolectric.buildActivity(EntryDetailActivity.class, opened).setup().get();
        shadowOf(reader).clickMenuItem(R.id.menu_settings);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(reader).getNextStartedActivity()).setup().get();
        // A null choice suits a checkbox preference, which toggles on a single tap with no dialog.
        pick(settings, "Show article images", null);
        settings.onBackPressed();
        reader.onBackPressed();
        // This lifecycle order returns main to the foreground, where the list is reloaded with the
        // new setting.
        main.restart().start().resume();
        TestSupport.settle(main.get(), 1000);
        assertEquals(View.GONE, main.get().findViewById(R.id.imageView).getVisibility());
    }

    @Test
    public void floatingButtonSettingsKeepTheButtonOfTheShownSection() {
        OnlineActivity main = Robolectric.buildActivity(OnlineActivity.class).setup().get();
        View fab = main.findViewById(R.id.fab);
        fab.performClick();
        TestSupport.settle(main, 500);
        // After the click, the button is tagged as the search button.
        assertEquals("searchButton", fab.getTag());

        main.findViewById(R.id.settings).performClick();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Turning off the other section's button must leave the shown section's button unchanged
        // and visible.
        pick(settings, "Floating video button", null);
        // Main is still running, so it is settled to apply any change made while the settings
        // screen was open.
        TestSupport.settle(main, 500);
        assertEquals("searchButton", fab.getTag());
        assertEquals(View.VISIBLE, fab.getVisibility());

        pick(settings, "Floating search button", null);
        TestSupport.settle(main, 500);
        // Turning off the button of the shown section hides it.
        assertEquals(View.GONE, fab.getVisibility());
    }

    @Test
    public void videosPlayOutsideTheAppWhenTheSettingsSaySo() {
        // These preferences and the stored video let the video list show a row without any network
        // load.
        AppPreferences.setYoutubeTermsAccepted(TestSupport.app(), true);
        AppPreferences.setVideoTypeRefreshed(TestSupport.app(), 1, true);
        ReaderDatabase.getInstance(TestSupport.app()).insertVideo(new YoutubeVideo(1, "nasa01", "Launch", "NASA",
                "2026-01-01T00:00:00Z", 1767225600000L, "PT1M", "1", ""));
        OnlineActivity main = Robolectric.buildActivity(OnlineActivity.class).setup().get();
        main.findViewById(R.id.settings).performClick();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The choice is stored before the settings screen closes.
        pick(settings, "Play videos in", "YouTube app");
        settings.onBackPressed();

        // The button opens the video section, whose current page holds the list.
        main.findViewById(R.id.fab).performClick();
        TestSupport.settle(main, 1000);
        ((RecyclerView) main.getCurrentYoutubeTypePage().getView().findViewById(R.id.video_list)).getChildAt(0).performClick();
        // no YouTube app here: its web page
        assertEquals("https://www.youtube.com/watch?v=nasa01", shadowOf(main).getNextStartedActivity().getDataString());
    }

    private static List<JobRequest> syncJobs() {
        // Copied into a list so that tests can index the requests and count them.
        return new ArrayList<>(JobManager.instance().getAllJobRequestsForTag(PeriodicSyncJob.TAG));
    }

    private static void assertShown(SettingsActivity settings, String... texts) {
        // Settled first, so that summaries just changed by a pick are drawn.
        TestSupport.settle(settings, 200);
        List<String> shown = TestSupport.texts(settings.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.containsAll(List.of(texts)));
    }

    /** Taps the preference titled title; for a list, then taps its entry choice in the dialog. */
    private static void pick(SettingsActivity settings, String title, String choice) {
        ListView list = settings.findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            // getTitle returns a CharSequence, so contentEquals compares the text whatever its
            // type. A row that is not a Preference is skipped.
            if (item instanceof Preference && title.contentEquals(((Preference) item).getTitle())) {
                // The clicked view is null because the position alone selects the preference.
                list.performItemClick(null, i, i);
            }
        }
        TestSupport.settle(settings, 100);
        if (choice != null) {
            // The dialog opened by the tap is the latest one, and its list holds the entry labels.
            ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            for (int i = 0; i < choices.getCount(); i++) {
                // Labels are compared as strings. If no label matches, nothing is clicked.
                if (choice.equals(String.valueOf(choices.getItemAtPosition(i)))) {
                    choices.performItemClick(null, i, i);
                }
            }
            TestSupport.settle(settings, 100);
        }
    }
}
