/*
 * Exercises the drawer of OnlineActivity: unread counts and icons after a sync, the header and
 * footer items with their pinned shortcuts, the category and feed dialogs, expansion state, and
 * which context menu each row offers. setUp starts the web service from WebServiceStandIn and
 * replaces every stored feed with two of its feeds, keeping their ids. Each test calls start to
 * build, or rebuild, the activity and then drives the drawer list by row title. The row helpers
 * open the drawer before every look-up, so they search laid-out rows. Dialogs are read through
 * ShadowDialog.getLatestDialog, and background writes are awaited through conditions on the drawer
 * or the store.
 */
package feed.reader.app.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.Spinner;

import org.jumborss.worldnews.OnlineActivity;
import org.jumborss.worldnews.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import feed.reader.app.TestSupport;
import feed.reader.app.database.ReaderDatabase;
import feed.reader.app.models.Article;
import feed.reader.app.models.Setting;
import feed.reader.app.util.AppPreferences;
import feed.reader.stubs.web.WebServiceStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drawer, its categories and its feeds: run from the launcher's drawer, with feeds of the web stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    private final Context context = TestSupport.app();
    private final ReaderDatabase db = ReaderDatabase.getInstance(context);
    /**
     * Address returned by WebServiceStandIn.start; the prefix for every feed, site and icon
     * address below.
     */
    private String base;
    /**
     * Ids of the two inserted feeds, cast from the long ids that insertFeed returns.
     */
    private int tech;
    private int world;
    /**
     * Kept so that start can take down the previous activity before building another.
     */
    private ActivityController<OnlineActivity> controller;
    private OnlineActivity activity;
    /**
     * The drawer's list, looked up again on each start.
     */
    private ExpandableListView list;

    @Before
    public void setUp() throws Exception {
        base = WebServiceStandIn.start();
        // only the stand-in's feeds: the seeded ones are not reachable from here
        for (Article feed : db.getAllFeeds()) {
            db.getDatabase().delete("feed", "_id = ?", new String[]{String.valueOf(feed.getId())});
        }
        // The second address is the site's. The tests below show it is what Share and Open in
        // browser use and where the icon lookup looks.
        tech = (int) db.insertFeed("Tech News Daily", base + "/feeds/technews.xml", base + "/sites/technews");
        world = (int) db.insertFeed("World Daily", base + "/feeds/worlddaily.xml", base + "/sites/worlddaily");
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.resetDatabase();
    }

    @Test
    public void drawerCountsUnreadFindsIconsAfterASyncAndOpensEachSection() throws Exception {
        // Set before start so the screen begins with the lookup marked done, the state
        // iconLookupFallsBackToTheSitesIconList shows a lookup ends in.
        AppPreferences.setFindFavicon(context, false); // the first run's icon lookup is done
        start();
        tap("Tech News Daily");
        assertEquals("Tech News Daily", title());
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        // Runs the sync job that the refresh item queued.
        TestSupport.runPendingJobs();

        // Waits for both the icon and the row's second text, the unread count, since the sync
        // writes them from background threads.
        await(() -> iconUrl(tech) != null && TestSupport.texts(rowView("Tech News Daily")).size() == 2);
        assertEquals(base + "/images/visual_technews.png", iconUrl(tech));
        assertEquals(List.of("Tech News Daily", "4"), TestSupport.texts(rowView("Tech News Daily")));
        // All items shows 8 unread across the two feeds after the sync.
        assertEquals(List.of("All items", "8"), TestSupport.texts(rowView("All items")));
        // Each section sets the action bar title to its own name; All items comes last.
        for (String section : new String[]{"Uncategorised", "Bookmarks", "YouTube", "All items"}) {
            tap(section);
            assertEquals(section, title());
        }
    }

    @Test
    public void headerAndFooterItemsOpenTheirScreensAndLongPressesPinShortcuts() {
        start();
        // clickItem returns the next started Intent. Themes and Share start no activity, so their
        // dialogs are checked by fragment tag instead.
        assertEquals(SettingsActivity.class.getName(), clickItem(R.id.settings).getComponent().getClassName());
        assertEquals(ExploreActivity.class.getName(), clickItem(R.id.subscribe).getComponent().getClassName());
        assertEquals(AboutActivity.class.getName(), clickItem(R.id.about).getComponent().getClassName());
        clickItem(R.id.themes);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("theme").isAdded());
        clickItem(R.id.share);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("share_dialog").isAdded());
        clickItem(R.id.youtube);
        assertEquals("YouTube", title());

        List<String> targets = new ArrayList<>();
        // Each long press pins one shortcut. The launcher's class shows as ".OnlineActivity"
        // because it lies in the app's package, while the other two classes do not.
        for (int id : new int[]{R.id.all_items, R.id.subscribe, R.id.youtube}) {
            activity.findViewById(id).performLongClick();
        }
        for (ShortcutInfo shortcut : activity.getSystemService(ShortcutManager.class).getPinnedShortcuts()) {
            targets.add(shortcut.getIntent().getComponent().getShortClassName());
        }
        // Natural order, so the check does not depend on the order the shortcuts were pinned.
        targets.sort(null);
        assertEquals(List.of(".OnlineActivity", "feed.reader.app.ui.ExploreActivity", "feed.reader.app.ui.YoutubeSearchActivity"), targets);
    }

    @Test
    public void categoryEditIsSavedAndShownAndDeleteMovesItsFeedsToUncategorised() throws Exception {
        long science = db.insertCategory(new Setting("Science"));
        // Tech News Daily now sits under Science, not Uncategorised.
        db.updateFeedCategory(tech, (int) science);
        start();
        // The category's edit dialog: rename it and turn on auto update and expanded.
        AlertDialog edit = menu("Science", "Preferences");
        ((EditText) edit.findViewById(R.id.title_edit_text)).setText("Space");
        edit.findViewById(R.id.auto_update_switch).performClick();
        edit.findViewById(R.id.category_expanded).performClick();
        press(edit);

        await(() -> drawer().contains("Space"));
        assertTrue(db.getCategory(science).isAutoUpdate() && db.getCategory(science).isExpanded());
        // An expanded category lists its feed on the row straight below it.
        assertEquals("Tech News Daily", drawer().get(drawer().indexOf("Space") + 1));
        AlertDialog prefs = menu("Tech News Daily", "Preferences");
        // The feed's dialog picks up the renamed category in its spinner.
        assertEquals("Space", ((Spinner) prefs.findViewById(R.id.category_spinner)).getSelectedItem());
        prefs.dismiss();

        // Deleting the category moves its feed to category 4, which the drawer lists under
        // Uncategorised.
        press(menu("Space", "Delete"));
        await(() -> !drawer().contains("Space"));
        assertNull(db.getCategory(science));
        assertEquals(4, db.getFeed(tech).getCategoryId());
        assertTrue(drawer().indexOf("Tech News Daily") > drawer().indexOf("Uncategorised"));
    }

    @Test
    public void feedPreferencesAreSavedAndFeedsAreSharedOpenedAndUnsubscribed() throws Exception {
        start();
        AlertDialog prefs = menu("Tech News Daily", "Preferences");
        // Opens a second dialog over the feed's; once it is saved, Gadgets is added to the spinner
        // after the one existing category, at index 1.
        prefs.findViewById(R.id.button_new_category).performClick();
        AlertDialog newCategory = latestDialog();
        ((EditText) newCategory.findViewById(R.id.title_edit_text)).setText("Gadgets");
        press(newCategory);
        ((Spinner) prefs.findViewById(R.id.category_spinner)).setSelection(1);
        ((EditText) prefs.findViewById(R.id.title_edit_text)).setText("Tech");
        // Each click turns its option off, as the check after the save shows.
        prefs.findViewById(R.id.auto_update_switch).performClick();
        prefs.findViewById(R.id.show_thumbs_switch).performClick();
        press(prefs);

        // The wait ends only once both the new category and the renamed title show in the drawer.
        await(() -> drawer().contains("Gadgets") && !drawer().contains("Tech News Daily"));
        Article feed = db.getFeed(tech);
        assertEquals("Tech", feed.getTitle());
        assertEquals("Gadgets", db.getCategory(feed.getCategoryId()).getTitle());
        assertFalse(feed.isAutoUpdate() || feed.isShowThumbnails());

        menu("World Daily", "Share");
        // The share dialog belongs to the drawer fragment's child fragment manager, not the
        // activity's.
        Fragment share = activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getChildFragmentManager().findFragmentByTag("share_dialog");
        assertEquals("World Daily", share.getArguments().getString("shareSubject"));
        // The shared body is the site address, not the feed address.
        assertEquals(base + "/sites/worlddaily", share.getArguments().getString("shareBody"));
        ((DialogFragment) share).dismiss();
        menu("World Daily", "Open in browser");
        assertEquals(base + "/sites/worlddaily", shadowOf(activity.getApplication()).getNextStartedActivity().getDataString());

        // Pressing OK on the unsubscribe question removes the feed from the drawer and from the
        // store.
        press(menu("World Daily", "Unsubscribe"));
        await(() -> !drawer().contains("World Daily"));
        assertNull(db.getFeed(world));
    }

    @Test
    public void blankTitlesAndDuplicateCategoryNamesAreRefused() throws Exception {
        start();
        AlertDialog prefs = menu("World Daily", "Preferences");
        prefs.findViewById(R.id.button_new_category).performClick();
        AlertDialog newCategory = latestDialog();
        ((EditText) newCategory.findViewById(R.id.title_edit_text)).setText(" uncategorised ");
        press(newCategory);
        assertEquals(1, ((Spinner) prefs.findViewById(R.id.category_spinner)).getCount());
        assertEquals(1, db.getSortedCategories().size());

        ((EditText) prefs.findViewById(R.id.title_edit_text)).setText(" ");
        // A refused title changes nothing in the drawer, so the save is awaited through the
        // global_refresh flag instead.
        saveAndAwaitRefresh(prefs);
        assertEquals("World Daily", db.getFeed(world).getTitle());

        AlertDialog edit = menu("Uncategorised", "Preferences");
        ((EditText) edit.findViewById(R.id.title_edit_text)).setText("");
        saveAndAwaitRefresh(edit);
        // An empty name is refused too; category 4 keeps its title.
        assertEquals("Uncategorised", db.getCategory(4).getTitle());
    }

    @Test
    public void expandingKeepsItsStateAcrossARestartAndARowMovedUnderTheShownOneStillOpens() throws Exception {
        long science = db.insertCategory(new Setting("Science"));
        db.updateFeedCategory(tech, (int) science);
        start();
        // Science is collapsed, so its feed is hidden.
        tap("World Daily");
        assertFalse(drawer().contains("Tech News Daily"));
        // The icon container toggles expansion and stores it in the category.
        rowView("Science").findViewById(R.id.icon_container).performClick();
        await(() -> db.getCategory(science).isExpanded());
        // Uncategorised now sits where World Daily was picked
        tap("Uncategorised");
        assertEquals("Uncategorised", title());

        // Rebuilds the activity; the stored expansion shows Tech News Daily again, and a second
        // click collapses Science.
        start();
        assertTrue(drawer().contains("Tech News Daily"));
        rowView("Science").findViewById(R.id.icon_container).performClick();
        await(() -> !db.getCategory(science).isExpanded() && !drawer().contains("Tech News Daily"));
    }

    @Test
    public void iconLookupFallsBackToTheSitesIconList() throws Exception {
        // a feed address the feed search does not know, on a site whose page links its icon
        int unknown = (int) db.insertFeed("Moved", base + "/feeds/moved.xml", base + "/sites/worlddaily");
        start();
        // The lookup runs in the background after start.
        await(() -> iconUrl(unknown) != null);
        assertEquals(base + "/images/icon_worlddaily.png", iconUrl(unknown));
        // The lookup switches the find-favicon preference off once it has run.
        assertFalse(AppPreferences.isFindFavicon(context));
    }

    @Test
    public void contextMenusOfferWhatFitsTheRow() {
        db.insertCategory(new Setting("Science"));
        start();
        for (String builtIn : new String[]{"All items", "Bookmarks", "YouTube"}) {
            // Built-in rows open no menu, so the latest dialog stays the one seen before the long
            // press.
            Dialog before = ShadowDialog.getLatestDialog();
            list.showContextMenuForChild(rowView(builtIn));
            assertEquals(before, ShadowDialog.getLatestDialog());
        }
        // Uncategorised can only be edited; a user category can also be deleted; a feed row offers
        // four items.
        assertEquals(List.of("Preferences"), menuItems("Uncategorised"));
        assertEquals(List.of("Preferences", "Delete"), menuItems("Science"));
        assertEquals(List.of("Share", "Open in browser", "Preferences", "Unsubscribe"), menuItems("World Daily"));
    }

    private void start() {
        if (controller != null) {
            // Only one activity is live at a time; the earlier one is taken through pause, stop
            // and destroy first.
            controller.pause().stop().destroy();
        }
        controller = Robolectric.buildActivity(OnlineActivity.class).setup();
        activity = controller.get();
        // Gives the new screen a second of its time to load the drawer.
        TestSupport.settle(activity, 1000);
        list = activity.findViewById(R.id.drawer_list);
    }

    private void openDrawer() {
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        TestSupport.settle(activity, 500);
    }

    private List<String> drawer() {
        openDrawer();
        return TestSupport.texts(list);
    }

    private View rowView(String title) {
        openDrawer();
        // Only rows that are laid out are searched; a title that is not found fails with the texts
        // that were shown.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (TestSupport.texts(list.getChildAt(i)).contains(title)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(title + " not in " + TestSupport.texts(list));
    }

    private void tap(String title) {
        View row = rowView(title);
        // The position is taken from the view, since expanding and collapsing shift the rows.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        TestSupport.settle(activity, 800);
    }

    private Intent clickItem(int id) {
        openDrawer();
        activity.findViewById(id).performClick();
        TestSupport.settle(activity, 800);
        // Null when the click started no activity.
        return shadowOf(activity.getApplication()).getNextStartedActivity();
    }

    private String title() {
        return activity.getSupportActionBar().getTitle().toString();
    }

    /** Long-presses the row: the items of its context menu, which stays open. */
    private List<String> menuItems(String title) {
        list.showContextMenuForChild(rowView(title));
        // The context menu is a framework AlertDialog, not the support one the other helpers
        // return.
        ListAdapter items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            texts.add(String.valueOf(items.getItem(i)));
        }
        return texts;
    }

    /** Picks the item of the row's context menu and returns the dialog it opened. */
    private AlertDialog menu(String title, String item) {
        int index = menuItems(title).indexOf(item);
        // The menu is still the latest dialog, because menuItems leaves it open.
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
        return latestDialog();
    }

    private AlertDialog latestDialog() {
        TestSupport.settle(activity, 300);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when the latest dialog is not a support AlertDialog, for example a context menu
        // still open.
        return dialog instanceof AlertDialog ? (AlertDialog) dialog : null;
    }

    private String iconUrl(int feedId) {
        // Searches only category 4, and only feeds whose icon is stored, so it returns null until
        // an icon arrives.
        return db.getSortedFeedsByCategory(4).stream().filter(feed -> feed.getId() == feedId && feed.hasIcon())
                .map(Article::getIconUrl).findFirst().orElse(null);
    }

    /** Saves the dialog and waits for its writes: they end by flipping global_refresh. */
    private void saveAndAwaitRefresh(AlertDialog dialog) throws InterruptedException {
        // The value is read before the press, so a flip either way ends the wait.
        boolean refresh = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("global_refresh", false);
        press(dialog);
        await(() -> PreferenceManager.getDefaultSharedPreferences(context).getBoolean("global_refresh", false) != refresh);
    }

    /** Presses the dialog's positive button; its handler runs on the main looper. */
    private void press(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Background threads write the store and reload the drawer: wait for what they show. */
    private void await(BooleanSupplier condition) throws InterruptedException {
        // TestSupport.await returns false when the condition never holds, which fails the test
        // here.
        assertTrue(TestSupport.await(activity, condition));
    }
}
