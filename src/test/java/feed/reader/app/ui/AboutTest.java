/*
 * Drives the About screen as a user would: OnlineActivity's drawer opens it, then its menu item
 * and list items are clicked, and the activities or fragments they start are checked. A second
 * test makes Robolectric refuse intents that no activity can handle, and the screen must stay
 * open. The rater test edits the launch count and first-launch date in the default
 * SharedPreferences between calls to launch, which builds a fresh OnlineActivity and returns the
 * dialog it showed, if any.
 */
package feed.reader.app.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.text.format.DateUtils;
import android.widget.TextView;

import org.jumborss.worldnews.OnlineActivity;
import org.jumborss.worldnews.R;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import feed.reader.app.TestSupport;
import feed.reader.app.ui.fragments.LegalDocsFragment;
import feed.reader.app.ui.fragments.ShareTextDialogFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The About screen's version and items, and the rate-the-app popup. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @After
    public void tearDown() throws Exception {
        TestSupport.resetDatabase();
    }

    @Test
    public void aboutShowsTheVersionAndOpensMailPrivacyShareAndTheStore() throws Exception {
        OnlineActivity main = Robolectric.buildActivity(OnlineActivity.class).setup().get();
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        TestSupport.settle(main, 500);
        main.findViewById(R.id.about).performClick();
        // Built from the intent the drawer's About item started, so the screen receives exactly
        // what the drawer sent.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The version shown must equal versionName from the package manager for this package.
        assertEquals(about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName,
                ((TextView) about.findViewById(R.id.app_version)).getText().toString());

        // The contact menu item must start a SENDTO intent whose data is a mailto address.
        shadowOf(about).clickMenuItem(R.id.menu_contact_mail);
        Intent mail = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:contact@example.com", mail.getDataString());

        about.findViewById(R.id.privacy_policy).performClick();
        TestSupport.settle(about, 200);
        // The privacy item adds a LegalDocsFragment under the tag legalDocsFragment, and its
        // dialog shows the privacy_policy_text string.
        assertTrue(about.getSupportFragmentManager().findFragmentByTag("legalDocsFragment") instanceof LegalDocsFragment);
        assertTrue(TestSupport.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(about.getString(R.string.privacy_policy_text)));

        about.findViewById(R.id.share_app).performClick();
        TestSupport.settle(about, 200);
        // Sharing goes through a ShareTextDialogFragment whose shareBody argument carries the text
        // and the store page address.
        Fragment share = about.getSupportFragmentManager().findFragmentByTag("share_dialog");
        assertTrue(share instanceof ShareTextDialogFragment);
        assertEquals("Read the news with this app: https://play.google.com/store/apps/details?id=org.jumborss.worldnews",
                share.getArguments().getString("shareBody"));

        about.findViewById(R.id.rate_app).performClick();
        // The rate item opens the app's store entry through a market URI.
        Intent store = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=org.jumborss.worldnews", store.getDataString());
    }

    @Test
    public void withNoMailAppOrStoreTheItemsLeaveTheScreenAsItIs() {
        // With checkActivities on, Robolectric throws when an intent resolves to no activity, as
        // on a device with no mail app or store.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        shadowOf(about).clickMenuItem(R.id.menu_contact_mail);
        about.findViewById(R.id.rate_app).performClick();
        // Nothing was started and the screen is still open, so both failures were absorbed.
        assertNull(shadowOf(about).getNextStartedActivity());
        assertFalse(about.isFinishing());
    }

    @Test
    public void theRaterComesOnTheFifthLaunchAfterThreeDaysUntilNever() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TestSupport.app());
        long fourDaysAgo = System.currentTimeMillis() - 4 * DateUtils.DAY_IN_MILLIS;
        // With 3 launches recorded and the first four days ago, the launch below is the fourth,
        // which is too early.
        prefs.edit().putLong("app_rater_launch_count", 3).putLong("app_rater_date_first_launch", fourDaysAgo).commit();
        assertNull(launch());
        // With the date now today, the fifth launch comes too soon after the first, so again no
        // dialog.
        prefs.edit().putLong("app_rater_date_first_launch", System.currentTimeMillis()).commit();
        assertNull(launch());
        // Both launches were counted even though neither showed the dialog: 3 + 2 = 5.
        assertEquals(5, prefs.getLong("app_rater_launch_count", 0));

        prefs.edit().putLong("app_rater_date_first_launch", fourDaysAgo).commit();
        // With the date back four days and five launches on record, this launch shows the rater.
        AlertDialog rater = (AlertDialog) launch();
        assertTrue(TestSupport.texts(rater.getWindow().getDecorView()).contains("Rate the app"));
        rater.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Runs the main looper so the button's handler finishes before the preferences are edited
        // and the app launched again.
        shadowOf(Looper.getMainLooper()).idle();
        prefs.edit().putLong("app_rater_date_first_launch", fourDaysAgo).commit();
        // After the neutral choice, an old enough date on its own no longer brings the dialog
        // back.
        assertNull(launch());

        // Storing 4 makes the next launch the fifth, and with the date still four days old the
        // dialog shows; its negative button is then pressed.
        prefs.edit().putLong("app_rater_launch_count", 4).commit();
        ((AlertDialog) launch()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        prefs.edit().putLong("app_rater_launch_count", 4).commit();
        // Even with the count set back to 4, the negative choice keeps the rater away.
        assertNull(launch());
    }

    /** Opens the app from the launcher; the dialog it shows, or null. */
    private static Dialog launch() {
        // Clears Robolectric's record of dialogs, so a dialog from an earlier launch is not
        // mistaken for this one's.
        ShadowDialog.reset();
        TestSupport.settle(Robolectric.buildActivity(OnlineActivity.class).setup().get(), 100);
        return ShadowDialog.getLatestDialog();
    }
}
