/*
 * Exercises the YouTube explore screen, the channel and playlist preview dialog, and the video
 * search screen under Robolectric. A web service helper is started before each test to answer
 * their requests, and the database is reset after. The helpers drive real views: search types into
 * the explore tab, count reports results only once the progress bars are gone, and row finds a
 * laid-out row by its title. waitUntil lets the main looper run while background requests answer.
 * Subscriptions are read straight from the youtube_type table, and dialogs are found by tag after
 * a short settle.
 */
package feed.reader.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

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
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import feed.reader.app.TestSupport;
import feed.reader.app.adapters.TitleCursorAdapter;
import feed.reader.app.database.ReaderDatabase;
import feed.reader.app.models.Source;
import feed.reader.app.ui.fragments.YoutubeExploreFragment;
import feed.reader.app.ui.fragments.YoutubeSearchFragment;
import feed.reader.app.util.AppPreferences;
import feed.reader.stubs.web.WebServiceStandIn;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * YouTube explore, preview and video search, with the web stand-in answering; first start seeds
 * NASA and TED. The terms are accepted in their dialog where a test is about them (explore's first
 * search, the search screen's gate), else set as the preference.
 */
@RunWith(RobolectricTestRunner.class)
public class YoutubeFindTest {

    @Before
    public void setUp() throws Exception {
        // Started before each test; every search, suggestion and preview below relies on its
        // answers.
        WebServiceStandIn.start();
        // A device in touch mode gives no field the first focus; Robolectric would, and the
        // explore field's focus listener would clear the list.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.resetDatabase();
    }

    @Test
    public void aChannelFoundBySearchAndAddedGetsItsTabInTheYoutubeSection() throws Exception {
        // The add action is started for a result; the test builds ExploreActivity from that intent
        // and later hands the result back by hand.
        OnlineActivity main = openYoutube();
        shadowOf(main).clickMenuItem(R.id.menu_add);
        Intent add = shadowOf(main).getNextStartedActivityForResult().intent;
        ExploreActivity explore = Robolectric.buildActivity(ExploreActivity.class, add).setup().get();
        // The first search only brings up the terms dialog; after accepting, the list is still
        // empty with no bar showing, so the search is sent again.
        search(explore, "news");
        acceptTerms(explore);
        assertEquals(0, count(explore));
        search(explore, "news");
        // The first page brings at least 10 results; scrolling to row 9 fetches more, giving 11 in
        // all.
        waitUntil(explore, () -> count(explore) >= 10);
        list(explore).scrollToPosition(9);
        waitUntil(explore, () -> count(explore) == 11);
        // Back to the top, because titles reads only the rows that are laid out.
        showFirst(explore);
        assertEquals(List.of("Tech Desk", "World Report", "BBC News", "City News Desk"), titles(list(explore)).subList(0, 4));

        row(explore, "City News Desk").findViewById(R.id.btnAdd).performClick();
        waitUntil(explore, () -> shown(explore).contains("Added City News Desk"));
        // The row is looked up again after the add, as the list may have rebound it; its button
        // must now show the check drawable.
        ImageButton added = row(explore, "City News Desk").findViewById(R.id.btnAdd);
        assertEquals(R.drawable.ic_check_circle_black_24dp, shadowOf(added.getDrawable()).getCreatedFromResId());
        explore.finish();
        // The result is handed back as cancelled; the tabs must then list the two seeded channels
        // followed by the added one.
        shadowOf(main).receiveResult(add, Activity.RESULT_CANCELED, null);
        TestSupport.settle(main, 500);
        assertEquals(List.of("NASA", "TED", "City News Desk"), tabs(main));
    }

    @Test
    public void presetsOfACountryAndALocaleMarkSubscribedChannelsThatAddAndPreviewNoMoreAndUndoTakesAnAddBack() throws Exception {
        // Terms accepted through the preference, as this test is not about their dialog.
        AppPreferences.setYoutubeTermsAccepted(TestSupport.app(), true);
        // A country code opens the presets for that country.
        ExploreActivity country = explore(new Intent().putExtra("country_code", "US"));
        ((ViewPager) country.findViewById(R.id.view_pager)).setCurrentItem(1);
        // The second page lists the presets; both seeded channels are already subscribed, so their
        // buttons show the check.
        waitUntil(country, () -> titles(list(country)).containsAll(List.of("NASA", "TED")));
        ImageButton nasa = row(country, "NASA").findViewById(R.id.btnAdd);
        assertEquals(R.drawable.ic_check_circle_black_24dp, shadowOf(nasa.getDrawable()).getCreatedFromResId());
        // Add on a subscribed channel changes nothing: no added message, no positive button in its
        // preview, and the table keeps its two seeded rows.
        nasa.performClick();
        row(country, "NASA").performClick();
        DialogFragment preview = dialog(country, "youTubeTypePreview");
        assertFalse(shown(country).contains("Added NASA"));
        assertEquals(View.GONE, ((AlertDialog) preview.getDialog()).getButton(BUTTON_POSITIVE).getVisibility());
        preview.dismiss();
        assertEquals(2, subscriptions().size());

        // Adding from the search results inserts a third row and offers Undo, whose snackbar
        // action deletes that row again.
        search(country, "news");
        waitUntil(country, () -> count(country) >= 4);
        row(country, "City News Desk").findViewById(R.id.btnAdd).performClick();
        waitUntil(country, () -> subscriptions().size() == 3 && shown(country).contains("Undo"));
        country.findViewById(R.id.snackbar_action).performClick();
        waitUntil(country, () -> subscriptions().size() == 2);

        // In video-list mode the third page lists topics; the topic named after the service opens
        // the suggested-feeds screen for the locale, which also lists the seeded channels.
        ExploreActivity youtube = explore(new Intent().putExtra("YOUTUBE_VIDEO_LIST", true));
        ((ViewPager) youtube.findViewById(R.id.view_pager)).setCurrentItem(2);
        RecyclerView topics = youtube.findViewById(R.id.topic_list);
        waitUntil(youtube, () -> TestSupport.texts(topics).contains("YouTube"));
        topics.getChildAt(TestSupport.texts(topics).indexOf("YouTube")).performClick();
        Activity locale = Robolectric.buildActivity(ExploreSuggestedFeedsActivity.class, shadowOf(youtube).getNextStartedActivity()).setup().get();
        waitUntil(locale, () -> titles(list(locale)).containsAll(List.of("NASA", "TED")));
    }

    @Test
    public void thePickedTypeOutlastsARotationAndFindsPlaylistsWhosePreviewListsTheirVideosAndALongPressSharesOne() throws Exception {
        // The tune button opens the list of result types; the second type is picked.
        AppPreferences.setYoutubeTermsAccepted(TestSupport.app(), true);
        ActivityController<ExploreActivity> controller = Robolectric.buildActivity(ExploreActivity.class,
                new Intent(TestSupport.app(), ExploreActivity.class).putExtra("YOUTUBE_VIDEO_LIST", true)).setup();
        controller.get().findViewById(R.id.btnTune).performClick();
        ListView types = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        types.performItemClick(types.getChildAt(1), 1, 1);
        // recreate() stands for a rotation, so the search after it must still use the picked type
        // and return only the playlist.
        ExploreActivity explore = controller.recreate().get();
        search(explore, "tech");
        waitUntil(explore, () -> count(explore) > 0);
        assertEquals(List.of("Tech Reviews"), titles(list(explore)));

        row(explore, "Tech Reviews").performClick();
        DialogFragment preview = dialog(explore, "youTubeTypePreview");
        RecyclerView videos = preview.getDialog().findViewById(R.id.preview_list);
        // The playlist's preview lists 10 videos; the first one names the channel that uploaded
        // it.
        waitUntil(explore, () -> videos.getAdapter().getItemCount() == 10);
        assertEquals("Tech Desk", ((TextView) videos.getChildAt(0).findViewById(R.id.channel)).getText().toString());
        preview.dismiss();

        // A long press opens the share dialog with the playlist's title and address in its
        // arguments.
        row(explore, "Tech Reviews").performLongClick();
        assertShared(explore, "Tech Reviews", "https://www.youtube.com/playlist?list=PLtechreviews");
    }

    @Test
    public void anEmptyQueryAsksNothingAndOfflineNeitherSearchNorPreviewRuns() throws Exception {
        // No terms accepted yet: a query of spaces counts as empty and asks for nothing, so no
        // terms dialog is added.
        ExploreActivity explore = explore(new Intent().putExtra("YOUTUBE_VIDEO_LIST", true));
        search(explore, "  ");
        assertNull(dialog(explore, "legalDocsFragment"));

        AppPreferences.setYoutubeTermsAccepted(TestSupport.app(), true);
        search(explore, "news");
        waitUntil(explore, () -> count(explore) >= 4);
        // Offline from here on; the search for a different term must leave the old results in
        // place.
        shadowOf(explore.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        search(explore, "tech");
        // A real sleep, so a background request, had one started, would have had time to answer
        // before the check.
        Thread.sleep(500);
        TestSupport.settle(explore, 300);
        assertEquals("Tech Desk", titles(list(explore)).get(0));
        // Offline, tapping a row opens no preview dialog.
        row(explore, "World Report").performClick();
        assertNull(dialog(explore, "youTubeTypePreview"));
    }

    @Test
    public void aPreviewListsAChannelsVideosNewestFirstPlaysOneAndAddsTheChannel() throws Exception {
        AppPreferences.setYoutubeTermsAccepted(TestSupport.app(), true);
        ExploreActivity explore = explore(new Intent().putExtra("YOUTUBE_VIDEO_LIST", true));
        search(explore, "news");
        waitUntil(explore, () -> count(explore) >= 4);
        row(explore, "World Report").performClick();
        DialogFragment preview = dialog(explore, "youTubeTypePreview");
        RecyclerView videos = preview.getDialog().findViewById(R.id.preview_list);
        // The channel's preview lists five videos, newest first.
        waitUntil(explore, () -> videos.getAdapter().getItemCount() == 5);
        assertEquals("Morning briefing: the week's top stories", titles(videos).get(0));

        // Tapping a video starts an activity whose data is that video's watch address.
        videos.getChildAt(0).performClick();
        assertEquals("https://www.youtube.com/watch?v=worldrep01", shadowOf(explore).getNextStartedActivity().getDataString());
        ((AlertDialog) preview.getDialog()).getButton(BUTTON_POSITIVE).performClick();
        // The preview's positive button adds the channel; subscriptions() orders by _id, so it
        // comes third, after the two seeded rows.
        waitUntil(explore, () -> shown(explore).contains("Added World Report"));
        assertEquals("World Report", subscriptions().get(2).getTitle());
    }

    @Test
    public void theSearchButtonOpensVideoSearchWhoseSuggestionFindsPagesPlaysAndSharesVideos() throws Exception {
        AppPreferences.setYoutubeTermsAccepted(TestSupport.app(), true);
        OnlineActivity main = openYoutube();
        // The floating button on the YouTube section starts the video search screen.
        main.findViewById(R.id.fab).performClick();
        YoutubeSearchActivity search = Robolectric.buildActivity(YoutubeSearchActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        field(search).setText("tech");
        TitleCursorAdapter suggestions = (TitleCursorAdapter) searchView(search).getSuggestionsAdapter();
        // Suggestions arrive from a background request; the first comes back in lower case.
        waitUntil(search, () -> suggestions.getCount() > 0);
        assertEquals("tech desk", suggestions.getSuggestion(0));

        ((AutoCompleteTextView) field(search)).getOnItemClickListener().onItemClick(null, null, 0, 0);
        // The item listener was called directly with a null parent and view for position 0;
        // picking that suggestion fills the query and starts the search.
        assertEquals("tech desk", searchView(search).getQuery().toString());
        // Two pages: at least 10 results, then 12 once row 9 is scrolled into view.
        waitUntil(search, () -> count(search) >= 10);
        list(search).scrollToPosition(9);
        waitUntil(search, () -> count(search) == 12);

        View first = showFirst(search);
        first.performClick();
        // A tap plays the first video and passes its id in the video_id extra; a long press shares
        // its title and short address.
        assertEquals("techdesk01", shadowOf(search).getNextStartedActivity().getStringExtra("video_id"));
        first.performLongClick();
        assertShared(search, "Budget phone review: a week with the battery champion", "https://youtu.be/techdesk01");
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void aNewSearchReadInWhileTheUserScrollsTheResultsShowsOnlyItsOwn() throws Exception {
        AppPreferences.setYoutubeTermsAccepted(TestSupport.app(), true);
        YoutubeSearchActivity search = Robolectric.buildActivity(YoutubeSearchActivity.class).setup().get();
        field(search).setText("tech desk");
        field(search).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitUntil(search, () -> count(search) >= 10);
        list(search).scrollToPosition(9);
        waitUntil(search, () -> count(search) == 12);
        // Row 11 is the last of the twelve old results, so the list sits at its end when the new
        // search is sent.
        list(search).scrollToPosition(11);
        TestSupport.settle(search, 300);
        field(search).setText("mars");
        field(search).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // the new results are read in while the user scrolls back through the old ones
        Thread.sleep(500);
        // Scrolling back up while the new answer comes in; the list must end up with the single
        // new result and no old rows.
        list(search).scrollBy(0, -400);
        waitUntil(search, () -> count(search) == 1);
        assertEquals(List.of("How a rover lands on Mars"), titles(list(search)));
    }

    @Test
    public void beforeTheTermsTypingSuggestsNothingAndASearchAsksForThem() throws Exception {
        YoutubeSearchActivity search = Robolectric.buildActivity(YoutubeSearchActivity.class).setup().get();
        field(search).setText("tech");
        // Even after half a second, typing before acceptance fills no suggestions.
        Thread.sleep(500);
        TestSupport.settle(search, 300);
        assertEquals(0, searchView(search).getSuggestionsAdapter().getCount());
        field(search).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Accepting the terms does not run the pending search; the list stays empty until the
        // search is sent again.
        acceptTerms(search);
        assertEquals(0, count(search));

        field(search).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitUntil(search, () -> count(search) >= 10);
    }

    // ---------------------------------------------------------------------------------------------

    /** The launcher's main screen on the YouTube section, picked in the drawer. */
    private static OnlineActivity openYoutube() {
        OnlineActivity main = Robolectric.buildActivity(OnlineActivity.class).setup().get();
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        TestSupport.settle(main, 500);
        ExpandableListView drawer = main.findViewById(R.id.drawer_list);
        // Clicks every drawer row whose texts include the section's name, passing the id the list
        // itself gives for that position.
        for (int i = 0; i < drawer.getChildCount(); i++) {
            if (TestSupport.texts(drawer.getChildAt(i)).contains("YouTube")) {
                drawer.performItemClick(drawer.getChildAt(i), i, drawer.getItemIdAtPosition(i));
            }
        }
        TestSupport.settle(main, 1000);
        return main;
    }

    private static ExploreActivity explore(Intent extras) {
        // setClass makes the caller's intent of extras explicit for ExploreActivity.
        return Robolectric.buildActivity(ExploreActivity.class, extras.setClass(TestSupport.app(), ExploreActivity.class)).setup().get();
    }

    /** Types the query into the YouTube explore tab and taps its Search button. */
    private static void search(Activity explore, String query) {
        ((EditText) tab(explore).findViewById(R.id.editTextQuery)).setText(query);
        // The settle lets the click's work start before the caller checks or waits.
        tab(explore).findViewById(R.id.btnSearch).performClick();
        TestSupport.settle(explore, 300);
    }

    private static SearchView searchView(Activity search) {
        // The search view is the action view of a toolbar menu item, not a view in the layout
        // tree.
        return (SearchView) ((Toolbar) search.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
    }

    private static EditText field(Activity search) {
        // search_src_text is the text field inside the support SearchView.
        return searchView(search).findViewById(R.id.search_src_text);
    }

    /** The view of the YouTube explore or search fragment (the explore pager also holds an RSS tab). */
    private static View tab(Activity activity) {
        // Returns the view of the first fragment of either type in the manager's list, or null if
        // neither has been added.
        for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof YoutubeExploreFragment || fragment instanceof YoutubeSearchFragment) {
                return fragment.getView();
            }
        }
        return null;
    }

    private static RecyclerView list(Activity activity) {
        return tab(activity).findViewById(R.id.recycler_view_list);
    }

    /** Brings the first result back into view, so that the rows start with it; returns its row. */
    private static View showFirst(Activity activity) {
        // After the scroll and the settle, position 0 is laid out; otherwise
        // findViewHolderForAdapterPosition would return null.
        list(activity).scrollToPosition(0);
        TestSupport.settle(activity, 100);
        return list(activity).findViewHolderForAdapterPosition(0).itemView;
    }

    /** The number of results, or -1 while the screen still fetches them and shows a bar. */
    private static int count(Activity activity) {
        View tab = tab(activity);
        // Returning -1 while a bar shows keeps waitUntil from passing early, e.g. while the second
        // page loads, count stays -1 instead of reporting 10.
        boolean fetching = tab.findViewById(R.id.progress).getVisibility() == View.VISIBLE
                || tab.findViewById(R.id.loadMoreBar).getVisibility() == View.VISIBLE;
        return fetching ? -1 : list(activity).getAdapter().getItemCount();
    }

    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        // Only laid-out children, in screen order; results scrolled out of view are left out.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    private static View row(Activity activity, String title) {
        // If no row has the title, indexOf gives -1 and getChildAt returns null, so the caller's
        // next call throws a NullPointerException.
        return list(activity).getChildAt(titles(list(activity)).indexOf(title));
    }

    private static List<String> shown(Activity activity) {
        // Every text under the window's decor view, including a snackbar's message and its action.
        return TestSupport.texts(activity.getWindow().getDecorView());
    }

    private static DialogFragment dialog(FragmentActivity activity, String tag) {
        // Settles first so that a dialog fragment just requested has been added; returns null when
        // no fragment has the tag.
        TestSupport.settle(activity, 300);
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static void acceptTerms(FragmentActivity activity) {
        ((AlertDialog) dialog(activity, "legalDocsFragment").getDialog()).getButton(BUTTON_POSITIVE).performClick();
        // Lets the work started by accepting the terms settle before the test goes on.
        TestSupport.settle(activity, 300);
    }

    private static void assertShared(FragmentActivity activity, String subject, String body) {
        DialogFragment share = dialog(activity, "share_dialog");
        // Checks the dialog's arguments, not what its views show.
        assertEquals(subject, share.getArguments().getString("shareSubject"));
        assertEquals(body, share.getArguments().getString("shareBody"));
    }

    private static List<String> tabs(OnlineActivity main) {
        TabLayout tabs = main.findViewById(R.id.tabs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // String.valueOf turns a tab with no text into the string null instead of throwing.
            titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        return titles;
    }

    private static List<Source> subscriptions() {
        // Ordered by _id, so rows come in the order they were inserted.
        return ReaderDatabase.getInstance(TestSupport.app()).getYoutubeTypes("SELECT _id, uniqueId, title, isChannel, _order FROM youtube_type ORDER BY _id");
    }

    /** Lets the screen run while the requests (background threads) answer. */
    private static void waitUntil(Activity activity, BooleanSupplier done) throws InterruptedException {
        // Fails the test if the condition never holds.
        assertTrue(TestSupport.await(activity, done));
    }
}
