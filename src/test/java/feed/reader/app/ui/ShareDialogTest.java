/*
 * Drives the share dialog from two screens under Robolectric and checks the intents that its grid
 * of targets starts. The page test opens the first of three stories. For each of four cells it
 * reopens the share menu, clicks the cell and reads the next started activity: a send intent to a
 * fixed package, or a chooser wrapping one for the last cell. The link carried in that intent is
 * then resolved through Firebase Dynamic Links back to the story. The about test checks the
 * app-text variant of the dialog and its fallback to the system chooser when the target app cannot
 * be resolved.
 */
package feed.reader.app.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

import org.jumborss.worldnews.R;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import feed.reader.app.TestSupport;
import feed.reader.app.ui.fragments.ShareTextDialogFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The share-target grids, for a page's link (made short as a dynamic link) and for the app's text. */
@RunWith(RobolectricTestRunner.class)
public class ShareDialogTest {

    /**
     * JUnit builds a new instance for each test, so each test gets its own feed server, which
     * tearDown closes.
     */
    private final TestSupport.FeedServer server = ReaderTest.newServer();

    @After
    public void tearDown() throws Exception {
        // @After runs even when the test failed, so a later test never finds this server's port
        // still held or this test's rows in the database.
        server.close();
        TestSupport.resetDatabase();
    }

    /**
     * Searches the dialog's whole window tree for the grid of targets; getDialog() is only set
     * once the fragment has shown, so call this after the dialog is open.
     */
    private static GridView grid(DialogFragment dialog) {
        return ReaderTest.find(dialog.getDialog().getWindow().getDecorView(), GridView.class);
    }

    /** A finger held on a cell past the long-press time, then lifted. */
    private static void longPress(GridView grid, int position) {
        // getChildAt counts laid-out children only, so position must be a visible cell; in a
        // scrolled grid it differs from the adapter position.
        View cell = grid.getChildAt(position);
        // Touches the cell's centre, e.g. a cell with left 100 and width 80 gives x = 100 + 40 =
        // 140.
        float x = cell.getLeft() + cell.getWidth() / 2f, y = cell.getTop() + cell.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // The up event below reuses this down time, so the grid treats both events as one gesture.
        grid.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Moves the main looper's clock a full second ahead with the finger still down, past the
        // long-press timeout, so the long-press callback runs before the lift.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        grid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // Runs whatever the lift posted, so the toast is in place before the caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aPageSharesItsShortLinkToEachTarget() {
        // The reader on the first of three stories; the dialog's title and the link's subject come
        // from that story.
        EntryDetailActivity reader = ReaderTest.open(ReaderTest.mainWithStories(server, 3), 0);
        // Expected package for each grid cell in grid order; null marks the last cell, whose
        // intent goes through the system chooser and names no package.
        String[] packages = {"com.facebook.katana", "com.twitter.android", "com.whatsapp", null};
        for (int target = 0; target < packages.length; target++) {
            shadowOf(reader).clickMenuItem(R.id.menu_share);
            TestSupport.settle(reader, 300);
            DialogFragment dialog = (DialogFragment) reader.getSupportFragmentManager().findFragmentByTag("share_dialog");
            assertTrue(TestSupport.texts(dialog.getDialog().getWindow().getDecorView()).contains("Share: Story 1"));
            GridView grid = grid(dialog);
            // Only on the second cell: a long press shows the target's label and starts nothing,
            // checked before the real click on that cell.
            if (target == 1) {
                longPress(grid, 1);
                assertEquals("Twitter", ShadowToast.getTextOfLatestToast());
                assertNull(shadowOf(reader).getNextStartedActivity());
            }
            // The cell index serves as both position and id.
            grid.performItemClick(grid.getChildAt(target), target, target);
            TestSupport.settle(reader, 300);

            Intent sent = shadowOf(reader).getNextStartedActivity();
            // For the last cell the started intent is a chooser, and the send intent sits in its
            // EXTRA_INTENT.
            if (packages[target] == null) {
                assertEquals(Intent.ACTION_CHOOSER, sent.getAction());
                sent = sent.getParcelableExtra(Intent.EXTRA_INTENT);
            }
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            assertEquals(packages[target], sent.getPackage());
            // The first target gets no subject; every other target gets the story title.
            assertEquals(target == 0 ? null : "Story 1", sent.getStringExtra(Intent.EXTRA_SUBJECT));
            String link = sent.getStringExtra(Intent.EXTRA_TEXT);
            // The link doubles as the failure message, so a wrong prefix shows the whole link.
            assertTrue(link, link.startsWith("https://newsreader.page.link/"));
            // the short link leads to the page in the app
            Task<PendingDynamicLinkData> opened = FirebaseDynamicLinks.getInstance().getDynamicLink(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            // getDynamicLink answers through a Task; idling the main looper lets it complete,
            // since getResult throws on a Task that has not finished.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("newsreader://planet.test/1", opened.getResult().getLink().toString());
        }
    }

    @Test
    public void aboutSharesTheAppTextAsTheAppAndAMissingAppFallsBackToTheChooser() {
        // The about screen is built on its own, with no main screen behind it.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        about.findViewById(R.id.share_app).performClick();
        TestSupport.settle(about, 300);
        DialogFragment dialog = (DialogFragment) about.getSupportFragmentManager().findFragmentByTag("share_dialog");
        // The about screen uses the text variant of the dialog, not the page-link one.
        assertTrue(dialog instanceof ShareTextDialogFragment);
        String appName = about.getString(R.string.app_name);
        assertTrue(TestSupport.texts(dialog.getDialog().getWindow().getDecorView()).contains("Share: " + appName));
        // The third cell's long press only shows its label as a toast.
        longPress(grid(dialog), 2);
        assertEquals("WhatsApp", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(about).getNextStartedActivity());

        // WhatsApp is not installed: only the system chooser answers
        shadowOf(about.getApplication()).checkActivities(true);
        // With checkActivities on, Robolectric starts only intents that resolve; a chooser
        // activity with a filter for ACTION_CHOOSER plus the default category, which implicit
        // starts require, makes the chooser resolvable while the app's package stays unresolved.
        ComponentName chooser = new ComponentName("android", "ChooserActivity");
        shadowOf(about.getPackageManager()).addActivityIfNotPresent(chooser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_CHOOSER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(about.getPackageManager()).addIntentFilterForActivity(chooser, filter);
        // The same third cell, clicked now that its package cannot be resolved.
        grid(dialog).performItemClick(grid(dialog).getChildAt(2), 2, 2);
        Intent sent = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, sent.getAction());
        Intent text = sent.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared subject is the app's name read from resources, so it follows whatever
        // app_name holds.
        assertEquals(appName, text.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Read the news with this app: https://play.google.com/store/apps/details?id=org.jumborss.worldnews",
                text.getStringExtra(Intent.EXTRA_TEXT));
    }
}
