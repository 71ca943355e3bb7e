/*
 * Drives the YouTube section of OnlineActivity end to end under Robolectric: each test opens the
 * app, picks YouTube in the drawer, uses menu items, dialogs, tabs or touch events, and then
 * checks both the screen (tabs, titles, list, started intents) and the database (videoIds, types).
 * setUp starts WebServiceStandIn before every test so the section's requests are answered, and
 * tearDown resets the database afterwards. Every helper reads the controller and activity fields
 * that openYoutube sets. Results that depend on a fetch run on background threads, so they are
 * polled through waitUntil rather than checked after a single settle.
 */
package feed.reader.app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.woxthebox.draglistview.DragListView;

import org.jumborss.worldnews.OnlineActivity;
import org.jumborss.worldnews.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import feed.reader.app.TestSupport;
import feed.reader.app.database.ReaderDatabase;
import feed.reader.app.models.Source;
import feed.reader.app.models.YoutubeVideo;
import feed.reader.app.ui.fragments.LegalDocsFragment;
import feed.reader.app.util.AppPreferences;
import feed.reader.stubs.web.WebServiceStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Terms gate, YouTube section, subscriptions manager and player: the YouTube section of
 * the main screen as the user opens it from the drawer, with the web stand-in answering the YouTube
 * requests and the player stand-in playing. First start seeds NASA (type 1) and TED (type 2).
 */
@RunWith(RobolectricTestRunner.class)
public class YoutubeSectionTest {

    /**
     * Kept after openYoutube so the offline test can recreate the activity; when it does, the
     * activity field is reassigned and the helpers then read the new instance.
     */
    private ActivityController<OnlineActivity> controller;
    private OnlineActivity activity;

    @Before
    public void setUp() throws Exception {
        // Must run before any test opens the section, or its first fetch would have nothing to
        // answer it.
        WebServiceStandIn.start();
    }

    @After
    public void tearDown() throws Exception {
        // Without this reset, rows a test inserts, deletes or reorders would carry into the tests
        // that follow.
        TestSupport.resetDatabase();
    }

    @Test
    public void termsDialogGatesTheFirstRequestDeclineKeepsItBlockedAcceptLetsItRun() throws Exception {
        openYoutube();
        // Terms are not accepted yet, so opening the section fetches nothing: type 1 has no stored
        // videos and the tab shows no titles.
        assertEquals(List.of(), videoIds(1));
        assertEquals(List.of(), titles());

        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        answerTerms(DialogInterface.BUTTON_NEGATIVE);
        // A full second gives a fetch that was wrongly started time to store rows before the
        // checks that nothing was stored.
        TestSupport.settle(activity, 1000);
        assertFalse(AppPreferences.isYoutubeTermsAccepted(activity));
        assertEquals(List.of(), videoIds(1));

        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        answerTerms(DialogInterface.BUTTON_POSITIVE);
        // Accepting runs the refresh asynchronously, so this polls until the three videos appear
        // and only then checks the stored flag.
        waitUntil(() -> titles().size() == 3);
        assertTrue(AppPreferences.isYoutubeTermsAccepted(activity));
        assertEquals(3, videoIds(1).size());
    }

    @Test
    public void sectionShowsATabPerSubscriptionAndRefreshStoresAndListsItsVideosNewestFirst() throws Exception {
        AppPreferences.setYoutubeTermsAccepted(TestSupport.app(), true);
        // With terms accepted and type 1 marked as refreshed, opening the section shows only
        // stored rows, so the inserted video is the single title.
        AppPreferences.setVideoTypeRefreshed(TestSupport.app(), 1, true);
        // This row is type 1 with videoId "gone01"; after the refresh, videoIds(1) is exactly
        // nasa01 to nasa03, so the refresh replaces the stored rows instead of adding to them.
        ReaderDatabase.getInstance(TestSupport.app()).insertVideo(new YoutubeVideo(1, "gone01", "An old video", "NASA",
                "2020-01-01T00:00:00Z", 1577836800000L, "PT1M", "1", ""));
        openYoutube();
        // One tab per seeded subscription, in stored order.
        assertEquals(List.of("NASA", "TED"), tabs());
        waitUntil(() -> titles().equals(List.of("An old video")));

        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        waitUntil(() -> titles().size() == 3);
        // The on-screen order matches the ORDER BY date_millis DESC used in videoIds, so nasa01 is
        // the newest.
        assertEquals(List.of("Launch of a weather satellite", "How a rover lands on Mars", "Earth from the space station in 4K"), titles());
        assertEquals(List.of("nasa01", "nasa02", "nasa03"), videoIds(1));

        shadowOf(activity).clickMenuItem(R.id.menu_open_on_youtube);
        // Robolectric records started activities instead of launching them, so the intent is read
        // back and its data URL is checked.
        Intent open = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("https://www.youtube.com/channel/UCLA_DiR1FfKNvjuUpBHmylQ", open.getDataString());

        shadowOf(activity).clickMenuItem(R.id.menu_share);
        TestSupport.settle(activity, 300);
        // The share dialog lives in the section fragment's child manager, not the activity's, and
        // carries the same channel URL under "shareBody".
        Fragment share = youtubeFragment().getChildFragmentManager().findFragmentByTag("share_dialog");
        assertEquals("https://www.youtube.com/channel/UCLA_DiR1FfKNvjuUpBHmylQ", share.getArguments().getString("shareBody"));
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void scrollingPagesInTheNextVideosAndReselectingTheTabScrollsToTheTop() throws Exception {
        AppPreferences.setYoutubeTermsAccepted(TestSupport.app(), true);
        // A third subscription added straight to the table becomes the third tab, index 2, next to
        // the seeded NASA and TED.
        ReaderDatabase.getInstance(TestSupport.app()).getDatabase().execSQL(
                "INSERT INTO youtube_type (uniqueId, title, isChannel) VALUES ('UCtechdesk', 'Tech Desk', 1)");
        openYoutube();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        // Selecting the new tab starts its first fetch, which the wait below expects to run as two
        // pages.
        tabs.getTabAt(2).select();
        TestSupport.settle(activity, 500);
        // the first page holds 10; the list's end is in view, so the next page is asked for
        waitUntil(() -> videoIds(3).size() == 12 && list().getAdapter().getItemCount() == 12);

        // Position 11 is the last of the 12 rows, so afterwards the first visible row must be past
        // 0.
        list().scrollToPosition(11);
        TestSupport.settle(activity, 300);
        assertTrue(firstVisible() > 0);
        // Selecting the tab that is already selected is a reselection, which the check below
        // expects to bring the list back to row 0.
        tabs.getTabAt(2).select();
        TestSupport.settle(activity, 300);
        assertEquals(0, firstVisible());
    }

    @Test
    public void termsAcceptedOnAnotherScreenLetTheSectionsFirstFetchRunWhenItIsShownAgain() throws Exception {
        openYoutube();
        // Switching to "All items" takes the YouTube section off screen before the terms are
        // accepted.
        pick("All items");
        // accepted where the Explore and search screens show the terms, while the section is not shown
        LegalDocsFragment.newInstance(false).show(activity.getSupportFragmentManager(), "legalDocsFragment");
        TestSupport.settle(activity, 300);
        // This dialog is in the activity's own fragment manager, unlike the one answerTerms reads
        // from the section's child manager.
        DialogFragment terms = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("legalDocsFragment");
        ((AlertDialog) terms.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pick("YouTube");
        // No terms dialog is answered here: the acceptance stored earlier lets the first fetch run
        // as soon as the section is shown again.
        waitUntil(() -> titles().size() == 3);
    }

    @Test
    public void offlineTheFirstViewFetchesNothingAndTheNextViewTriesAgain() throws Exception {
        AppPreferences.setYoutubeTermsAccepted(TestSupport.app(), true);
        ConnectivityManager network = (ConnectivityManager) TestSupport.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // A null active network makes the device look offline to the section.
        shadowOf(network).setActiveNetworkInfo(null);
        openYoutube();
        TestSupport.settle(activity, 1000);
        assertEquals(List.of(), videoIds(1));
        // Type 1 stays unmarked as refreshed when the fetch cannot run, which is what lets the
        // next view try again.
        assertFalse(AppPreferences.isVideoTypeRefreshed(activity, 1));

        shadowOf(network).setActiveNetworkInfo(online);
        // recreate returns a new activity instance, so the field is reassigned for the helpers
        // that read it.
        activity = controller.recreate().get();
        waitUntil(() -> titles().size() == 3);
    }

    @Test
    public void managerListsTheSubscriptionsAndADragReordersTheTabsAndDeleteTakesTheVideosToo() throws Exception {
        AppPreferences.setYoutubeTermsAccepted(TestSupport.app(), true);
        openYoutube();
        // Waiting for TED's three stored videos means the later delete has rows to remove, which
        // is checked after the delete.
        waitUntil(() -> videoIds(2).size() == 3);
        shadowOf(activity).clickMenuItem(R.id.menu_preference);
        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(3000, opened.requestCode);
        // The manager is built from the recorded intent, because Robolectric does not launch the
        // activity that the menu item started.
        YoutubeTypeManagerActivity manager = Robolectric.buildActivity(YoutubeTypeManagerActivity.class, opened.intent).setup().get();
        TestSupport.settle(manager, 500);
        DragListView dragList = manager.findViewById(R.id.drag_list_view);
        assertEquals(List.of("NASA", "TED"), rows(dragList));

        // drag NASA by its handle below TED and drop it, as the library's touch handling does
        RecyclerView rows = dragList.getRecyclerView();
        View nasa = rows.getChildAt(0);
        float x = nasa.getWidth() / 2f;
        // ACTION_DOWN at the centre of the first row, followed by a long click on its handle,
        // starts the drag the way a finger would.
        dragList.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, nasa.getHeight() / 2f, 0));
        nasa.findViewById(R.id.drag_handle).performLongClick();
        // Two pixels above the bottom edge of the second row keeps the move point inside that row,
        // so the drop lands below TED.
        float below = rows.getChildAt(1).getBottom() - 2;
        dragList.onTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_MOVE, x, below, 0));
        TestSupport.settle(manager, 300);
        // ACTION_UP drops the row; the new order is then polled from the _order column through
        // types.
        dragList.onTouchEvent(MotionEvent.obtain(0, 200, MotionEvent.ACTION_UP, x, below, 0));
        waitUntil(manager, () -> types().equals(List.of("TED", "NASA")));
        assertEquals(List.of("TED", "NASA"), rows(dragList));
        // Returning RESULT_OK to the main screen makes it rebuild its tabs in the new stored
        // order.
        shadowOf(activity).receiveResult(opened.intent, Activity.RESULT_OK, null);
        TestSupport.settle(activity, 500);
        assertEquals(List.of("TED", "NASA"), tabs());

        // delete TED: cancelling the question keeps it, OK deletes it with its videos
        rows.getChildAt(0).findViewById(R.id.delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // After the drag TED is row 0; the cancelled question left it in place, so this click asks
        // about TED again.
        rows.getChildAt(0).findViewById(R.id.delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(manager, () -> rows(dragList).equals(List.of("NASA")));
        assertEquals(List.of("NASA"), types());
        // Type 2's stored videos go together with the TED subscription.
        assertEquals(List.of(), videoIds(2));

        // without subscriptions the section shows one read-only empty page
        rows.getChildAt(0).findViewById(R.id.delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(manager, () -> types().isEmpty());
        // With no subscriptions left, the rebuilt section hides the tabs, shows "No videos" and
        // hides the refresh item.
        shadowOf(activity).receiveResult(opened.intent, Activity.RESULT_OK, null);
        TestSupport.settle(activity, 500);
        assertFalse(activity.findViewById(R.id.tabs).isShown());
        assertTrue(TestSupport.texts(activity.findViewById(R.id.content_frame)).contains("No videos"));
        assertFalse(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_refresh).isVisible());
    }

    @Test
    public void aRowDeletedBeforeTheManagerReloadsAfterAnEarlierDeleteIsTheOneDeleted() throws Exception {
        // Opened directly, with no main screen behind it, the manager shows the two seeded rows,
        // NASA then TED.
        YoutubeTypeManagerActivity manager = Robolectric.buildActivity(YoutubeTypeManagerActivity.class).setup().get();
        TestSupport.settle(manager, 500);
        RecyclerView rows = ((DragListView) manager.findViewById(R.id.drag_list_view)).getRecyclerView();
        rows.getChildAt(0).findViewById(R.id.delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(manager, () -> types().equals(List.of("TED")));
        // the list reloads a second after a delete; until then TED is still the second row
        rows.getChildAt(1).findViewById(R.id.delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // If the second click had acted on a stale position instead of the row it was made on, TED
        // would survive and this wait would fail.
        waitUntil(manager, () -> types().isEmpty());
    }

    @Test
    public void aTappedVideoPlaysInThePlayerWhoseVolumeKeysChangeTheVolume() throws Exception {
        AppPreferences.setYoutubeTermsAccepted(TestSupport.app(), true);
        openYoutube();
        waitUntil(() -> titles().size() == 3);
        // Row 0 is the newest video, nasa01, whose id the click passes in the "video_id" extra.
        list().getChildAt(0).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(YoutubePlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("nasa01", play.getStringExtra("video_id"));

        YoutubePlayerActivity player = Robolectric.buildActivity(YoutubePlayerActivity.class, play).setup().get();
        // Idling the main looper lets the player finish its setup before the checks on finishing
        // and fallback intents.
        shadowOf(Looper.getMainLooper()).idle();
        // the player stand-in took the id and plays it: no error, so no fallback
        assertFalse(player.isFinishing());
        assertNull(shadowOf(player).getNextStartedActivity());
        AudioManager audio = (AudioManager) player.getSystemService(Context.AUDIO_SERVICE);
        // The volume starts at 7, one key up gives 8, and two keys down give 6, which is 7 minus
        // 1.
        int volume = 7;
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(volume - 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void aVideoThePlayerCannotPlayOpensInTheYoutubeAppOrElseOnTheWebAndNoKeyEndsThePlayer() {
        // An empty video_id is what the player cannot play, and it is reused below for both
        // fallback cases.
        Intent empty = new Intent(TestSupport.app(), YoutubePlayerActivity.class).putExtra("video_id", "");
        YoutubePlayerActivity player = Robolectric.buildActivity(YoutubePlayerActivity.class, empty).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Intent web = shadowOf(player).getNextStartedActivity();
        // With nothing installed that resolves vnd.youtube:, the fallback is the web watch URL,
        // here ending in the empty id.
        assertEquals("http://www.youtube.com/watch?v=", web.getDataString());

        Intent app = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:"));
        ResolveInfo youtubeApp = new ResolveInfo();
        youtubeApp.activityInfo = new ActivityInfo();
        youtubeApp.activityInfo.packageName = "com.google.android.youtube";
        youtubeApp.activityInfo.name = "WatchActivity";
        // Registering a resolver for ACTION_VIEW on vnd.youtube: makes the package manager report
        // an installed YouTube app, so the next player opens that URI instead.
        shadowOf(TestSupport.app().getPackageManager()).addResolveInfoForIntent(app, youtubeApp);
        player = Robolectric.buildActivity(YoutubePlayerActivity.class, empty).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("vnd.youtube:", shadowOf(player).getNextStartedActivity().getDataString());

        // clearProperty returns the earlier value, which the finally block puts back for the tests
        // that follow.
        String key = System.clearProperty("feed.reader.youtubeApiKey");
        try {
            // putExtra changes the same intent and returns it, so this player gets a valid id but
            // no key, and it finishes with an "error initializing" toast.
            player = Robolectric.buildActivity(YoutubePlayerActivity.class, empty.putExtra("video_id", "nasa01")).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(player.isFinishing());
            assertTrue(ShadowToast.getTextOfLatestToast().contains("error initializing"));
        } finally {
            System.setProperty("feed.reader.youtubeApiKey", key);
        }
    }

    // ---------------------------------------------------------------------------------------------

    /** Starts the app from the launcher and picks YouTube in the drawer. */
    private void openYoutube() {
        // setup takes the activity through create, start and resume, and the settle lets the
        // first-start work finish.
        controller = Robolectric.buildActivity(OnlineActivity.class).setup();
        activity = controller.get();
        TestSupport.settle(activity, 500);
        pick("YouTube");
    }

    /** Picks a section in the drawer. */
    private void pick(String section) {
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        TestSupport.settle(activity, 500);
        ExpandableListView drawer = activity.findViewById(R.id.drawer_list);
        for (int i = 0; i < drawer.getChildCount(); i++) {
            if (TestSupport.texts(drawer.getChildAt(i)).contains(section)) {
                // Child indexes count from the first visible row, so the adapter position is that
                // offset plus i; only rows currently laid out are searched.
                int position = drawer.getFirstVisiblePosition() + i;
                drawer.performItemClick(drawer.getChildAt(i), position, drawer.getItemIdAtPosition(position));
            }
        }
        TestSupport.settle(activity, 1000);
        // The toolbar title confirms the click switched sections; if no row matched, this
        // assertion fails.
        assertEquals(section, activity.getSupportActionBar().getTitle().toString());
    }

    private void answerTerms(int button) {
        TestSupport.settle(activity, 300);
        // The terms dialog of the YouTube section lives in its fragment's child manager;
        // assertNotNull fails the test when the refresh did not show it.
        DialogFragment terms = (DialogFragment) youtubeFragment().getChildFragmentManager().findFragmentByTag("legalDocsFragment");
        assertNotNull(terms);
        ((AlertDialog) terms.getDialog()).getButton(button).performClick();
        TestSupport.settle(activity, 300);
    }

    private Fragment youtubeFragment() {
        // The YouTube section fragment is found in the activity's manager by its tag.
        return activity.getSupportFragmentManager().findFragmentByTag("frag3");
    }

    private List<String> tabs() {
        TabLayout tabs = activity.findViewById(R.id.tabs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // String.valueOf turns a tab with no text into "null" instead of throwing.
            titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        return titles;
    }

    /** The list of the tab in view. */
    private RecyclerView list() {
        // Follows the page the activity reports as current, so after a tab change it reads the new
        // tab's list.
        return activity.getCurrentYoutubeTypePage().getView().findViewById(R.id.video_list);
    }

    private int firstVisible() {
        return ((LinearLayoutManager) list().getLayoutManager()).findFirstVisibleItemPosition();
    }

    /** The video titles shown in the tab in view. */
    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        RecyclerView list = list();
        // Checking isShown in the loop condition makes a hidden list count as no titles, for
        // example while the empty state is shown.
        for (int i = 0; list.isShown() && i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    /** The stored videos of a type, newest first. */
    private static List<String> videoIds(int typeId) {
        List<String> ids = new ArrayList<>();
        // try-with-resources closes the cursor, and the DESC order makes the first id the newest,
        // matching the on-screen order.
        try (Cursor cursor = ReaderDatabase.getInstance(TestSupport.app()).getDatabase().rawQuery(
                "SELECT videoId FROM youtube_video WHERE type_id = ? ORDER BY date_millis DESC", new String[]{String.valueOf(typeId)})) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getString(0));
            }
        }
        return ids;
    }

    /** The subscriptions in their stored order. */
    private static List<String> types() {
        List<String> titles = new ArrayList<>();
        // _order is the column a drag rewrites, so this returns the order the manager stored.
        for (Source type : ReaderDatabase.getInstance(TestSupport.app()).getYoutubeTypes("SELECT * FROM youtube_type ORDER BY _order")) {
            titles.add(type.getTitle());
        }
        return titles;
    }

    /** The titles the manager's rows show. */
    private static List<String> rows(DragListView dragList) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < dragList.getRecyclerView().getChildCount(); i++) {
            // Only rows currently laid out are read, which covers the two seeded rows.
            titles.add(((TextView) dragList.getRecyclerView().getChildAt(i).findViewById(R.id.text)).getText().toString());
        }
        return titles;
    }

    private void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Waits on the main screen; the manager tests pass their own activity to the overload
        // below.
        waitUntil(activity, condition);
    }

    /** Lets the screen run until the condition holds (the fetches run on background threads). */
    private static void waitUntil(Activity screen, BooleanSupplier condition) throws InterruptedException {
        // TestSupport.await reports whether the condition held, and a false result fails the test
        // here.
        assertTrue(TestSupport.await(screen, condition));
    }
}
