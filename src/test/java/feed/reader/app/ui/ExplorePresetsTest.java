package feed.reader.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.test.platform.app.InstrumentationRegistry;

import org.jumborss.worldnews.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.Supplier;

import feed.reader.app.TestSupport;
import feed.reader.stubs.web.WebServiceStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Country presets and topic suggestions on the Add screen, with the web stand-in for the YouTube lists. */
@RunWith(RobolectricTestRunner.class)
public class ExplorePresetsTest {

    @Before
    public void setUp() throws Exception {
        WebServiceStandIn.start();
        // a device's screen is in touch mode: no field takes the focus by itself when a tab shows
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
    }

    @After
    public void tearDown() throws Exception {
        // Clears what a test stored, so no state carries over into the next test.
        TestSupport.resetDatabase();
    }

    @Test
    public void countryPickerOpensTheCountrysFeedsAndYoutubeLists() throws Exception {
        // Pager index 3 is the page whose search field and list the following lookups use.
        ExploreActivity explore = openAddTab(3);
        ((EditText) explore.findViewById(R.id.country_picker_search)).setText("germ");
        RecyclerView countries = explore.findViewById(R.id.country_picker_recycler_view);
        // A List as the expected value means an exact match, so the "germ" filter must leave only
        // the Germany row and child 0 is that row.
        waitFor(explore, () -> TestSupport.texts(countries), List.of("Germany"));
        countries.getChildAt(0).performClick();

        // The row's click starts a new ExploreActivity rather than changing this one, and the
        // country arrives as the "DE" extra.
        Intent next = shadowOf(explore).getNextStartedActivity();
        assertEquals("DE", next.getStringExtra("country_code"));
        // The captured intent is built into a second activity, which runs its own loads.
        ExploreActivity country = Robolectric.buildActivity(ExploreActivity.class, next).setup().get();
        assertEquals("Germany", country.getSupportActionBar().getTitle().toString());
        // A single String as the expected value passes as soon as it appears anywhere on the
        // pager. The returned texts are then checked for the feed title, its URL and another
        // entry.
        List<String> screen = waitFor(country, () -> TestSupport.texts(country.findViewById(R.id.view_pager)), "DW Deutsch");
        assertTrue(screen.toString(), screen.containsAll(List.of("tagesschau.de", "https://www.tagesschau.de/xml/rss2", "DW Nachrichten")));
        ((ViewPager) country.findViewById(R.id.view_pager)).setCurrentItem(1);
        // After the switch to page 1 the same entry must still be found among the pager's texts.
        waitFor(country, () -> TestSupport.texts(country.findViewById(R.id.view_pager)), "DW Deutsch");
    }

    @Test
    public void aCountryPickedAfterTheScreenIsRecreatedOpensItsFeeds() throws Exception {
        // The controller is kept so that recreate can be called on it later.
        ActivityController<ExploreActivity> add = Robolectric.buildActivity(ExploreActivity.class).setup();
        ((ViewPager) add.get().findViewById(R.id.view_pager)).setCurrentItem(3);
        // recreate hands back a new instance, so every later lookup goes through the returned
        // activity and not the first one.
        ExploreActivity explore = add.recreate().get();
        ((ViewPager) explore.findViewById(R.id.view_pager)).setCurrentItem(3);
        ((EditText) explore.findViewById(R.id.country_picker_search)).setText("germ");
        RecyclerView countries = explore.findViewById(R.id.country_picker_recycler_view);
        waitFor(explore, () -> TestSupport.texts(countries), List.of("Germany"));
        countries.getChildAt(0).performClick();
        // A pick made on the recreated screen still starts the country screen with the matching
        // code.
        assertEquals("DE", shadowOf(explore).getNextStartedActivity().getStringExtra("country_code"));
    }

    @Test
    public void localeSpinnerAndTopicOpenTheSuggestedFeedsWhoseSpinnerSwitchesTopics() throws Exception {
        ExploreActivity explore = openAddTab(2);
        RecyclerView topics = explore.findViewById(R.id.topic_list);
        // With no locale configured, the topic list is the four-row English set.
        waitFor(explore, () -> TestSupport.texts(topics), List.of("News", "Technology", "Science", "YouTube"));
        ((Spinner) explore.findViewById(R.id.spinner)).setSelection(2);
        // Spinner position 2 swaps the rows for a different set, and exact equality proves the old
        // rows are gone.
        waitFor(explore, () -> TestSupport.texts(topics), List.of("Nachrichten", "Technik", "YouTube"));
        // Child 1 of that set is the "Technik" row, and its click starts the suggested-feeds
        // activity.
        topics.getChildAt(1).performClick();

        ExploreSuggestedFeedsActivity suggested = Robolectric.buildActivity(ExploreSuggestedFeedsActivity.class,
                shadowOf(explore).getNextStartedActivity()).setup().get();
        // The suggested screen loads the feeds for that topic into its container.
        waitFor(suggested, () -> TestSupport.texts(suggested.findViewById(R.id.container)), "heise online");
        ((Spinner) suggested.findViewById(R.id.spinner)).setSelection(2);
        // That screen's own spinner, set to position 2, changes which feeds it shows.
        waitFor(suggested, () -> TestSupport.texts(suggested.findViewById(R.id.container)), "DW Deutsch");
    }

    /** The device's locale picks the first locale shown; a locale the user picks then stays, the first one too. */
    @Test
    @Config(qualifiers = "de-rDE")
    public void theDeviceLocaleIsPickedFirstAndTheUsersPickStays() throws Exception {
        // The de-rDE qualifier sets the device locale that the spinner starts on.
        ExploreActivity explore = openAddTab(2);
        Spinner spinner = explore.findViewById(R.id.spinner);
        RecyclerView topics = explore.findViewById(R.id.topic_list);
        waitFor(explore, () -> TestSupport.texts(topics), List.of("Nachrichten", "Technik", "YouTube"));
        // Before any pick, the spinner shows the entry for the device's language.
        assertEquals("Deutsch", spinner.getSelectedItem());
        // Position 0 is the English (United States) entry, as the assertion after the reload
        // confirms.
        spinner.setSelection(0);
        waitFor(explore, () -> TestSupport.texts(topics), List.of("News", "Technology", "Science", "YouTube"));
        assertEquals("English (United States)", spinner.getSelectedItem());
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void theFirstLocalePickedStaysWhenTheScreenIsRecreated() throws Exception {
        // The controller is held so the same screen can be recreated after the pick.
        ActivityController<ExploreActivity> add = Robolectric.buildActivity(ExploreActivity.class).setup();
        ((ViewPager) add.get().findViewById(R.id.view_pager)).setCurrentItem(2);
        RecyclerView topics = add.get().findViewById(R.id.topic_list);
        waitFor(add.get(), () -> TestSupport.texts(topics), List.of("Nachrichten", "Technik", "YouTube"));
        ((Spinner) add.get().findViewById(R.id.spinner)).setSelection(0);
        List<String> english = List.of("News", "Technology", "Science", "YouTube");
        // The English rows must be loaded before recreation, so the pick has been applied before
        // the screen is torn down.
        waitFor(add.get(), () -> TestSupport.texts(topics), english);
        // the app's background tasks run one at a time: the recreated grid's load waits for one still running
        CountDownLatch busy = new CountDownLatch(1);
        // The task waits on the latch until the test counts it down, so the recreated screen's
        // topic load cannot run before then.
        AsyncTask.execute(() -> { try { busy.await(); } catch (InterruptedException ignored) { } });
        ExploreActivity explore = add.recreate().get();
        ((ViewPager) explore.findViewById(R.id.view_pager)).setCurrentItem(2);
        // Lets the recreated screen run while its load is held back, so the outcome reflects the
        // pick that survived recreation rather than the order of the threads.
        TestSupport.settle(explore, 100);
        // Releases the blocking task, and the held load then runs.
        busy.countDown();
        // The list is looked up again because the earlier topics view belongs to the destroyed
        // instance.
        waitFor(explore, () -> TestSupport.texts(explore.findViewById(R.id.topic_list)), english);
        assertEquals("English (United States)", ((Spinner) explore.findViewById(R.id.spinner)).getSelectedItem());
    }

    /** The Add screen as the drawer's Add item opens it, on the given tab. */
    private static ExploreActivity openAddTab(int tab) {
        // The extra set to false is part of the intent the drawer's Add item sends.
        ExploreActivity explore = Robolectric.buildActivity(ExploreActivity.class,
                new Intent(TestSupport.app(), ExploreActivity.class).putExtra("YOUTUBE_VIDEO_LIST", false)).setup().get();
        ((ViewPager) explore.findViewById(R.id.view_pager)).setCurrentItem(tab);
        // The caller gets the activity already on the requested tab.
        return explore;
    }

    /** Lets the screen run until what it shows holds the expected texts (background loads finish on their own threads). */
    static List<String> waitFor(Activity activity, Supplier<List<String>> shown, Object expected) throws InterruptedException {
        // A List as expected is compared whole, and any other value is looked for as one element.
        // For example, ["Germany", "Georgia"] fails against List.of("Germany") but passes against
        // "Germany".
        if (TestSupport.await(activity, () -> expected instanceof List ? shown.get().equals(expected) : shown.get().contains(expected))) {
            return shown.get();
        }
        // On timeout the error shows both what was expected and what was last shown, so a failure
        // can be read without a debugger.
        throw new AssertionError("expected " + expected + " in " + shown.get());
    }
}
