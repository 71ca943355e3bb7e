/*
 * Checks the banner ads, the native-ad list and the interstitial rules through the main screen,
 * the entry reader and AdManager called directly. Each test reads the "interstitial_ad_last_shown"
 * preference, in milliseconds, to tell whether an interstitial was shown, and writes it to place
 * the last showing a set number of minutes back. The first test drives the screens with back
 * presses. The second calls AdManager with a plain Activity and a main-looper Handler, idling the
 * looper so that posted loads and shows have run before each assert.
 */
package feed.reader.app.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.mopub.nativeads.MoPubRecyclerAdapter;

import org.jumborss.worldnews.OnlineActivity;
import org.jumborss.worldnews.R;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import feed.reader.app.MyApplication;
import feed.reader.app.TestSupport;
import feed.reader.app.util.AdManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The ads through their stand-ins. The AppSettings ad switches are constants (all on), so the
 * ads-off paths shown are those the code decides from state: an interstitial not yet due, the app
 * in the background.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * Serves the stories the main screen loads; closed in tearDown so each test gets its own
     * server.
     */
    private final TestSupport.FeedServer server = ReaderTest.newServer();
    /**
     * The app's default preferences, where AdManager keeps the time of the last interstitial.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TestSupport.app());

    @After
    public void tearDown() throws Exception {
        server.close();
        // Runs after the server is closed, so the next test starts from a reset store.
        TestSupport.resetDatabase();
    }

    /** A 50dp banner shown under the screen's content, which keeps the rest of the height. */
    private static void assertBannerUnder(Activity activity, int content) {
        // The AdView may sit anywhere below the bottom banner layout, so ReaderTest.find searches
        // for it. Visibility is checked on its parent, the container that is shown or hidden.
        ViewGroup banner = activity.findViewById(R.id.bannerLayoutBottom);
        AdView ad = ReaderTest.find(banner, AdView.class);
        assertEquals(View.VISIBLE, ((View) ad.getParent()).getVisibility());
        // The expected height is 50dp in pixels: density 1.0 gives 50, density 2.0 gives 100.
        assertEquals(Math.round(50 * activity.getResources().getDisplayMetrics().density), ad.getHeight());
        View above = activity.findViewById(content);
        // A positive height shows the banner sits under the content rather than covering it.
        assertTrue(above.getHeight() > 0);
    }

    private long lastShown() {
        // Returns 0 while no interstitial has been recorded, which the first test asserts before
        // its first back press.
        return prefs.getLong("interstitial_ad_last_shown", 0);
    }

    private void assertShownSince(long before) {
        // Holds only if the stored time falls between before and now, so a showing was recorded
        // during the step just run.
        assertTrue(before <= lastShown() && lastShown() <= System.currentTimeMillis());
    }

    private void shownMinutesAgo(int minutes) {
        // The long multiply avoids int overflow; 4 minutes gives a time 240,000 ms before now.
        // commit writes synchronously, so the next AdManager call sees the value.
        prefs.edit().putLong("interstitial_ad_last_shown", System.currentTimeMillis() - minutes * 60_000L).commit();
    }

    @Test
    public void bannersNativeAdListAndOneInterstitialOnBackPerInterval() {
        // The main screen with three stories loaded from the server.
        ActivityController<OnlineActivity> main = ReaderTest.mainWithStories(server, 3);
        assertBannerUnder(main.get(), R.id.content_frame);
        RecyclerView list = main.get().findViewById(R.id.entry_list);
        assertTrue(list.getAdapter() instanceof MoPubRecyclerAdapter);
        assertTrue(TestSupport.texts(list).containsAll(List.of("Story 1", "Story 2", "Story 3")));

        EntryDetailActivity reader = ReaderTest.open(main, 0);
        assertBannerUnder(reader, R.id.view_pager);
        // No showing yet, so the back press below finds the interstitial due.
        assertEquals(0, lastShown());
        long before = System.currentTimeMillis();
        reader.onBackPressed();
        // Runs the load and show that the back press posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertShownSince(before);
        long shown = lastShown();

        // within the interval the next reader shows none on back
        main.resume();
        TestSupport.settle(main.get(), 500);
        reader = ReaderTest.open(main, 1);
        reader.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Back still closes the reader even though no interstitial was shown.
        assertTrue(reader.isFinishing());
        assertEquals(shown, lastShown());
    }

    @Test
    public void interstitialsLoadOnlyWhenDueAndShowOnLoadOnlyInTheForeground() {
        // A bare Activity is enough, since AdManager takes the activity, the ad and the handler as
        // arguments.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Handler handler = new Handler(Looper.getMainLooper());
        // In the foreground a loaded interstitial is shown at once, which records the time.
        MyApplication.getInstance().setInForeground(true);
        long before = System.currentTimeMillis();
        AdManager.showInterstitial(activity, new InterstitialAd(activity), handler, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertShownSince(before);

        // At 4 minutes neither the Google nor the Facebook interstitial loads; at 5 minutes below,
        // one does, so the interval lies between them.
        shownMinutesAgo(4);
        InterstitialAd early = new InterstitialAd(activity);
        AdManager.showInterstitial(activity, early, handler, false);
        com.facebook.ads.InterstitialAd earlyFacebook = new com.facebook.ads.InterstitialAd(activity, "id");
        AdManager.showFacebookInterstitial(activity, earlyFacebook, handler, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(early.isLoaded());
        assertFalse(earlyFacebook.isAdLoaded());

        shownMinutesAgo(5);
        long shown = lastShown();
        // In the background the due ad still loads, but the unchanged time shows that it was not
        // shown.
        MyApplication.getInstance().setInForeground(false);
        InterstitialAd background = new InterstitialAd(activity);
        AdManager.showInterstitial(activity, background, handler, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(background.isLoaded());
        assertEquals(shown, lastShown());

        // Back in the foreground with the last showing still 5 minutes old, the Facebook path
        // shows and records a new time.
        MyApplication.getInstance().setInForeground(true);
        before = System.currentTimeMillis();
        AdManager.showFacebookInterstitial(activity, new com.facebook.ads.InterstitialAd(activity, "id"), handler, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertShownSince(before);
    }
}
