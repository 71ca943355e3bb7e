/*
 * Checks the theme picker's grid, and that picking a theme stores it and recreates the main screen
 * with that primary colour in the same section. The settings screen, the about screen and a sync
 * notification must use the stored theme's colour too. primary() resolves colorPrimary from an
 * activity's theme and color() reads the expected colour resource, so each check compares two
 * ints. tearDown clears AppUtils' static appliedTheme through reflection.
 */
package feed.reader.app.ui;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.evernote.android.job.util.support.PersistableBundleCompat;

import org.jumborss.worldnews.OnlineActivity;
import org.jumborss.worldnews.R;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;

import feed.reader.app.TestSupport;
import feed.reader.app.database.ReaderDatabase;
import feed.reader.app.models.Article;
import feed.reader.app.sync.InstantSyncJob;
import feed.reader.app.util.AppUtils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The theme picker, the main screen recreated in the picked theme, and the other screens and the notification in its colour. */
@RunWith(RobolectricTestRunner.class)
public class ThemesTest {

    @After
    public void tearDown() throws Exception {
        // the applied theme is kept for the process; the next test's process starts on the default one
        Field applied = AppUtils.class.getDeclaredField("appliedTheme");
        // A static field, so it is set with a null receiver; if AppUtils renames it,
        // getDeclaredField throws NoSuchFieldException.
        applied.setAccessible(true);
        applied.set(null, null);
        TestSupport.resetDatabase();
    }

    @Test
    public void pickingAThemeRecreatesTheMainScreenInItsColoursOnItsSection() {
        // The controller is kept so that the main screen can be read again after the theme is
        // applied.
        ActivityController<OnlineActivity> controller = Robolectric.buildActivity(OnlineActivity.class).setup();
        OnlineActivity main = controller.get();
        main.findViewById(R.id.fab).performClick();
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        TestSupport.settle(main, 500);
        main.findViewById(R.id.themes).performClick();
        TestSupport.settle(main, 300);
        GridView grid = find(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // Four themes; only the first cell, the one in use by default, shows its icon.
        assertEquals(4, grid.getChildCount());
        for (int i = 0; i < 4; i++) {
            assertEquals(i == 0 ? View.VISIBLE : View.GONE, grid.getChildAt(i).findViewById(R.id.icon).getVisibility());
        }

        // The second cell picks the dark theme, stored under theme_app as DARK.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        TestSupport.settle(main, 300);
        OnlineActivity recreated = controller.get();
        TestSupport.settle(recreated, 500);
        assertEquals("DARK", PreferenceManager.getDefaultSharedPreferences(main).getString("theme_app", null));
        assertEquals(color(R.color.theme_dark), primary(recreated));
        // The recreated screen reopens on the section that was open, not on All items.
        assertEquals("YouTube", recreated.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void theOtherScreensAndTheNotificationFollowTheTheme() throws Exception {
        // Stored before any screen is built, so every screen starts in the green theme.
        PreferenceManager.getDefaultSharedPreferences(TestSupport.app()).edit().putString("theme_app", "GREEN").commit();
        OnlineActivity main = Robolectric.buildActivity(OnlineActivity.class).setup().get();
        main.findViewById(R.id.settings).performClick();
        // Each click queues an intent on the main screen, and getNextStartedActivity takes it off
        // the queue to build the next screen.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        main.findViewById(R.id.about).performClick();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(color(R.color.theme_green), primary(settings));
        assertEquals(color(R.color.theme_green), primary(about));

        ReaderDatabase db = ReaderDatabase.getInstance(main);
        // Deletes every feed so the sync job below reads only the served feed.
        for (Article feed : db.getAllFeeds()) {
            db.getDatabase().delete("feed", "_id = ?", new String[]{String.valueOf(feed.getId())});
        }
        try (TestSupport.FeedServer server = new TestSupport.FeedServer()) {
            db.insertFeed("Daily Planet", server.putResource("/rss", "rss.xml"), "http://planet.test/");
            PersistableBundleCompat extras = new PersistableBundleCompat();
            extras.putLong("id", 1);
            extras.putBoolean("is_category", true);
            InstantSyncJob.schedule(extras);
            // Runs inside the try block so the server is still open while the job fetches.
            TestSupport.runPendingJobs();
        }
        List<Notification> shown = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Exactly one notification, with its accent colour set to the theme's green.
        assertEquals(1, shown.size());
        assertEquals(color(R.color.theme_green), shown.get(0).color);
    }

    private static int primary(Activity activity) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed, so value.data holds the colour itself
        // rather than a resource id.
        activity.getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
        return value.data;
    }

    private static int color(int resId) {
        return ContextCompat.getColor(TestSupport.app(), resId);
    }

    /**
     * Depth-first search for the first GridView, or null if there is none.
     */
    private static GridView find(View view) {
        if (view instanceof GridView) {
            return (GridView) view;
        }
        // The instanceof check comes first in the condition, so a leaf view ends the loop before
        // any cast.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            GridView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
