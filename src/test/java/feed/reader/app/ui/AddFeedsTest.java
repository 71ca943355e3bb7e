/*
 * Tests ExploreActivity, the screen for adding feeds, against a local web service that
 * WebServiceStandIn starts once for the class and that serves the feeds, sites and search results
 * the tests ask for. The helpers build on each other: submit types a query and presses search,
 * search also waits for the first results, and preview taps the first result and waits for the
 * item list in its dialog. Subscriptions are checked in the database through feed, which scans all
 * feeds by URL, and handler asks the package manager which activity a VIEW intent reaches, so the
 * manifest's link filters are covered too. The server lives for the whole class, while tearDown
 * resets the database after every test.
 */
package feed.reader.app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import org.jumborss.worldnews.OnlineActivity;
import org.jumborss.worldnews.R;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.function.BooleanSupplier;

import feed.reader.app.TestSupport;
import feed.reader.app.adapters.FeedPreviewAdapter;
import feed.reader.app.database.ReaderDatabase;
import feed.reader.app.models.Article;
import feed.reader.app.models.Setting;
import feed.reader.app.ui.fragments.ShareLinkDialogFragment;
import feed.reader.app.ui.fragments.YoutubeExploreFragment;
import feed.reader.stubs.web.WebServiceStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Add screen with the web stand-in: feed search, feed preview, links. */
@RunWith(RobolectricTestRunner.class)
public class AddFeedsTest {

    private static String base;

    @BeforeClass
    public static void standIn() throws Exception {
        // Started in a static @BeforeClass method, so one server serves every test in the class.
        base = WebServiceStandIn.start();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.resetDatabase();
    }

    /** Runs the looper while background work goes on, until done holds (at most ~10 s). */
    private static void waitFor(Activity activity, BooleanSupplier done) throws InterruptedException {
        TestSupport.await(activity, done);
    }

    /** Types the query in the RSS tab and submits it from the keyboard. */
    private static RecyclerView submit(Activity activity, String query) {
        EditText field = activity.findViewById(R.id.editTextQuery);
        field.setText(query);
        // Sends the search action to the field, the same path as pressing search on the soft
        // keyboard.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestSupport.settle(activity, 100);
        // Returns without waiting for results, so callers that expect none can check the adapter
        // right away.
        return activity.findViewById(R.id.recycler_view_list);
    }

    private static RecyclerView search(Activity activity, String query) throws InterruptedException {
        RecyclerView list = submit(activity, query);
        // The lambda re-reads the adapter on each check, and the settle that follows lets the new
        // rows be laid out so row can find position 0.
        waitFor(activity, () -> list.getAdapter().getItemCount() > 0);
        TestSupport.settle(activity, 100);
        return list;
    }

    private static View row(RecyclerView list) {
        // findViewByPosition finds only a laid-out view, hence the settle in search and preview
        // before this is called.
        return list.getLayoutManager().findViewByPosition(0);
    }

    private static Article feed(String url) {
        for (Article feed : ReaderDatabase.getInstance(TestSupport.app()).getAllFeeds()) {
            // Exact string match on the stored URL; null when no feed has it, which the undo check
            // relies on.
            if (feed.getUrl().equals(url)) {
                return feed;
            }
        }
        return null;
    }

    private static List<String> screen(Activity activity) {
        // The decor view also holds the snackbar, so messages such as the Added notice appear in
        // this list.
        return TestSupport.texts(activity.getWindow().getDecorView());
    }

    /** Taps the first result and waits until the preview dialog lists the feed's items. */
    private static AlertDialog preview(Activity activity, RecyclerView results) throws InterruptedException {
        row(results).performClick();
        TestSupport.settle(activity, 100);
        // The preview is the latest dialog shown, once the settle has given the click time to open
        // it.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        RecyclerView items = dialog.findViewById(R.id.preview_list);
        // The dialog opens before its items arrive, so this waits until the preview list has at
        // least one row.
        waitFor(activity, () -> items.getAdapter().getItemCount() > 0);
        return dialog;
    }

    private static String handler(Intent intent) {
        // Resolution goes through the manifest's intent filters and yields the class name of the
        // activity that takes the intent.
        return TestSupport.app().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
    }

    // Feed search ---------------------------------------------------------------------------------

    @Test
    public void searchFromTheDrawerAddsAFeedThatSyncsAndUndoRemovesIt() throws Exception {
        OnlineActivity main = Robolectric.buildActivity(OnlineActivity.class).setup().get();
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        TestSupport.settle(main, 500);
        main.findViewById(R.id.subscribe).performClick();
        // Built from the intent the drawer's subscribe item started.
        ExploreActivity add = Robolectric.buildActivity(ExploreActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();

        String url = base + "/feeds/technews.xml";
        View row = row(search(add, "tech"));
        // A result row's texts in order: title, feed URL, site URL, description, then the Add
        // label.
        assertEquals(List.of("Tech News Daily", url, base + "/sites/technews", "Gadgets, software and the web, every day.", "Add"),
                TestSupport.texts(row));
        ImageView icon = row.findViewById(R.id.iconView);
        // The icon has loaded once Picasso has set its own drawable, so this polls the drawable's
        // class name until then.
        waitFor(add, () -> icon.getDrawable().getClass().getSimpleName().equals("PicassoDrawable"));
        assertEquals("PicassoDrawable", icon.getDrawable().getClass().getSimpleName());

        row.performLongClick();
        TestSupport.settle(add, 100);
        // A long press offers to share the feed, passing its feed URL as shareUrl.
        ShareLinkDialogFragment share = (ShareLinkDialogFragment) add.getSupportFragmentManager().findFragmentByTag("share_dialog");
        assertEquals(url, share.getArguments().getString("shareUrl"));
        share.dismiss();

        row.findViewById(R.id.addFeed).performClick();
        // Adding shows a snackbar naming the feed, and the main screen's drawer lists it after
        // settling.
        waitFor(add, () -> screen(add).contains("Added Tech News Daily"));
        assertTrue(screen(add).contains("Added Tech News Daily"));
        TestSupport.settle(main, 200);
        assertTrue(TestSupport.texts(main.findViewById(R.id.navigation_drawer)).contains("Tech News Daily"));
        shadowOf(main).clickMenuItem(R.id.menu_refresh);
        TestSupport.runPendingJobs();
        // Refresh syncs the new feed, giving 4 unread entries for this feed id; the false flag
        // means a feed, not a category.
        assertEquals(4, ReaderDatabase.getInstance(main).getUnreadEntryCount(feed(url).getId(), false));

        // The snackbar's action undoes the add, and the feed leaves the database in the
        // background, hence the wait.
        add.findViewById(android.support.design.R.id.snackbar_action).performClick();
        waitFor(add, () -> feed(url) == null);
        assertNull(feed(url));
    }

    @Test
    public void aFeedAddressWithNoHitIsFetchedAndReadAsAFeed() throws Exception {
        try (TestSupport.FeedServer server = new TestSupport.FeedServer()) {
            // put serves the bytes at the path and returns their full http URL.
            String url = server.put("/gazette.xml", ("<rss version=\"2.0\"><channel><title>Local Gazette</title>"
                    + "<link>https://gazette.example/</link><description>Town news</description>"
                    + "<item><title>Fair opens</title></item></channel></rss>").getBytes());
            ExploreActivity add = Robolectric.buildActivity(ExploreActivity.class).setup().get();

            // typed without its scheme; the website keeps its https
            RecyclerView list = search(add, url.substring("http://".length()));
            // Nothing in the search results matches, so the address itself is fetched and parsed
            // as a feed, and the row shows the full feed URL with its scheme back.
            assertEquals(List.of("Local Gazette", url, "https://gazette.example/", "Town news", "Add"), TestSupport.texts(row(list)));
        }
    }

    @Test
    public void aSubscribedFeedIsNotAddedAgainAndAnEmptyQueryOrNoNetworkSearchesNothing() throws Exception {
        String url = base + "/feeds/technews.xml";
        // Subscribed before the screen opens, so the matching result must show it as already
        // added.
        ReaderDatabase.getInstance(TestSupport.app()).insertFeed("Tech News Daily", url, base + "/sites/technews");
        ExploreActivity add = Robolectric.buildActivity(ExploreActivity.class).setup().get();
        RecyclerView list = search(add, "tech");

        ImageButton addButton = row(list).findViewById(R.id.addFeed);
        // The add button shows the check-circle drawable for a feed that is already subscribed.
        assertEquals(R.drawable.ic_check_circle_black_24dp, shadowOf(addButton.getDrawable()).getCreatedFromResId());
        addButton.performClick();
        TestSupport.settle(add, 300);
        // Tapping it does not add the feed a second time, so no Added message appears.
        assertFalse(screen(add).contains("Added Tech News Daily"));

        // an empty query clears the results and asks for nothing
        submit(add, "   ");
        assertEquals(0, list.getAdapter().getItemCount());
        // no network: nothing is asked
        shadowOf((ConnectivityManager) add.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        submit(add, "world");
        // The list was already empty after the blank query, so a count still at 0 shows the search
        // for world never filled it.
        assertEquals(0, list.getAdapter().getItemCount());
    }

    // Feed preview --------------------------------------------------------------------------------

    @Test
    public void aPreviewListsTheItemsOpensOneAndAddsTheFeed() throws Exception {
        ExploreActivity add = Robolectric.buildActivity(ExploreActivity.class).setup().get();
        AlertDialog dialog = preview(add, search(add, "world"));

        // The dialog's first two texts are the feed title, then the first item's title.
        assertEquals(List.of("World Daily", "Climate summit ends with a deal on coal"),
                TestSupport.texts(dialog.getWindow().getDecorView()).subList(0, 2));
        ((RecyclerView) dialog.findViewById(R.id.preview_list)).getLayoutManager().findViewByPosition(0).performClick();
        // Tapping an item starts an activity whose data is the item's link.
        assertEquals(base + "/sites/worlddaily/2024/06/climate-summit-deal", shadowOf(add).getNextStartedActivity().getDataString());

        // The positive button subscribes, storing the feed's title and site URL as read from the
        // feed.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.settle(add, 200);
        Article feed = feed(base + "/feeds/worlddaily.xml");
        assertEquals("World Daily", feed.getTitle());
        assertEquals(base + "/sites/worlddaily", feed.getSiteUrl());
        assertTrue(screen(add).contains("Added World Daily"));
    }

    @Test
    public void aLongPressOnAPreviewItemWithNoListenerSetDoesNothing() throws Exception {
        ExploreActivity add = Robolectric.buildActivity(ExploreActivity.class).setup().get();
        RecyclerView items = preview(add, search(add, "world")).findViewById(R.id.preview_list);
        ((FeedPreviewAdapter) items.getAdapter()).setClickListener(null);
        // With the listener removed, a long press on an item must neither fail nor open the share
        // dialog.
        items.getLayoutManager().findViewByPosition(0).performLongClick();
        assertNull(add.getSupportFragmentManager().findFragmentByTag("share_dialog"));
    }

    @Test
    public void addFromThePreviewFilesAnOpmlFeedUnderItsOutlineAndASubscribedFeedOffersNoAdd() throws Exception {
        Uri file = Uri.parse("content://downloads/feeds.opml");
        // Robolectric's content resolver returns these bytes for the URI: one outline named
        // Science holding one RSS outline.
        shadowOf(TestSupport.app().getContentResolver()).registerInputStream(file, new ByteArrayInputStream(
                ("<opml version=\"2.0\"><body><outline text=\"Science\" title=\"Science\"><outline type=\"rss\" "
                        + "title=\"Science Journal\" xmlUrl=\"" + base + "/feeds/sciencejournal.xml\"/></outline></body></opml>").getBytes()));
        // Opening the file with a VIEW intent lists its feeds as results without any typed query.
        ExploreActivity add = Robolectric.buildActivity(ExploreActivity.class, new Intent(Intent.ACTION_VIEW, file)).setup().get();
        RecyclerView results = add.findViewById(R.id.recycler_view_list);
        waitFor(add, () -> results.getAdapter().getItemCount() > 0);
        TestSupport.settle(add, 100);

        preview(add, results).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.settle(add, 200);
        // feed gives only the category id, so the category is looked up among the sorted
        // categories by that id.
        int categoryId = feed(base + "/feeds/sciencejournal.xml").getCategoryId();
        Setting category = ReaderDatabase.getInstance(add).getSortedCategories().stream()
                .filter(c -> c.getId() == categoryId).findFirst().get();
        // The feed lands in a category named after its parent outline.
        assertEquals("Science", category.getTitle());

        // subscribed now: the preview only shows the items
        AlertDialog again = preview(add, results);
        // Not VISIBLE allows the button to be either invisible or gone.
        assertNotEquals(View.VISIBLE, again.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
    }

    // Links ---------------------------------------------------------------------------------------

    @Test
    public void viewLinksOpenTheAddScreenWithTheSearchFilled() throws Exception {
        // The feed address without its scheme, to which each link scheme below is prefixed.
        String host = base.substring("http://".length()) + "/feeds/technews.xml";
        for (String link : new String[]{"feed://" + host, "feed:http://" + host, "rss://" + host, "newsfeed://" + host}) {
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            assertEquals(ExploreActivity.class.getName(), handler(view));
            ExploreActivity add = Robolectric.buildActivity(ExploreActivity.class, view).setup().get();
            RecyclerView list = add.findViewById(R.id.recycler_view_list);
            waitFor(add, () -> list.getAdapter().getItemCount() > 0);
            assertEquals(link, "http://" + host, ((EditText) add.findViewById(R.id.editTextQuery)).getText().toString());
            assertEquals(link, 1, list.getAdapter().getItemCount());
        }
        for (String id : new String[]{"channel://UCtechdesk", "playlist://PLtechreviews"}) {
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(id));
            assertEquals(ExploreActivity.class.getName(), handler(view));
            ExploreActivity add = Robolectric.buildActivity(ExploreActivity.class, view).setup().get();
            TestSupport.settle(add, 200);
            // They switch to the second page, whose YoutubeExploreFragment gets the part after the
            // two slashes as its query.
            assertEquals(1, ((ViewPager) add.findViewById(R.id.view_pager)).getCurrentItem());
            for (Fragment fragment : add.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof YoutubeExploreFragment) {
                    EditText field = fragment.getView().findViewById(R.id.editTextQuery);
                    assertEquals(id.substring(id.indexOf("//") + 2), field.getText().toString());
                }
            }
        }
        Intent opml = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://downloads/feeds.opml"), "text/x-opml");
        // A file opened by the MIME type text/x-opml also resolves to ExploreActivity.
        assertEquals(ExploreActivity.class.getName(), handler(opml));
    }

    @Test
    public void theDeepLinkActivityOpensTheLinkItResolvesElseTheLauncher() throws Exception {
        String shared = "newsfeed://" + base.substring("http://".length()) + "/feeds/technews.xml";
        String[][] cases = {{shared, shared}, {"newsreader://news.example/story", "http://news.example/story"}};
        for (String[] c : cases) {
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://newsreader.page.link/").buildUpon()
                    .appendQueryParameter("link", c[0]).appendQueryParameter("apn", TestSupport.app().getPackageName()).build());
            // The https link carries its target in the link parameter and the package name in apn,
            // and the manifest sends it to DeepLinkActivity.
            assertEquals(DeepLinkActivity.class.getName(), handler(view));
            DeepLinkActivity deep = Robolectric.buildActivity(DeepLinkActivity.class, view).setup().get();
            TestSupport.settle(deep, 100);
            assertEquals(c[1], shadowOf(deep).getNextStartedActivity().getDataString());
        }
        // So the data started for the shared link reaches the Add screen.
        assertEquals(ExploreActivity.class.getName(), handler(new Intent(Intent.ACTION_VIEW, Uri.parse(shared))));

        // A link with no link parameter falls back to the launcher activity.
        DeepLinkActivity deep = Robolectric.buildActivity(DeepLinkActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://newsreader.page.link/unknown"))).setup().get();
        TestSupport.settle(deep, 100);
        Intent launcher = shadowOf(deep).getNextStartedActivity();
        assertEquals(OnlineActivity.class.getName(), launcher.getComponent().getClassName());
        // Masks the flags so only FLAG_ACTIVITY_CLEAR_TASK is checked, whatever other flags are
        // set; the deep-link screen then finishes.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, launcher.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
        assertTrue(deep.isFinishing());
    }
}
