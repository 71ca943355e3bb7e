/*
 * Loads and shows Google and Facebook interstitial ads and a bottom Google banner. Each show
 * method attaches a listener and then starts a load; a loaded ad is shown at once unless skipCheck
 * is set or the app is not in the foreground. A failed load clears the caller's Handler and posts
 * one retry 30 seconds later. The last-shown time in AppPreferences is shared by both networks,
 * and isAdDue compares it with the configured interval in minutes to decide whether a new load may
 * start. The banner sits in a wrapper that is shown or hidden by its own listener.
 */
package feed.reader.app.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import feed.reader.app.AppSettings;
import feed.reader.app.MyApplication;

import org.jumborss.worldnews.R;

public class AdManager
{
    /******************** show google interstitial *********************/
    public static void showInterstitial(final Activity activity, final InterstitialAd interstitial, final Handler handler, final boolean skipCheck) {
        // The unit id and listener are set before the first load, so every outcome of that load
        // and of later retries reaches the callbacks below.
        interstitial.setAdUnitId(AppSettings.getInterstitialAdUnitId());
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                try {
                    // The close time is stored only when the interval rule is on, because
                    // loadInterstitial consults isAdDue only in that case.
                    if(AppSettings.isInterstitialIntervalEnabled()) {
                        AppPreferences.setInterstitialAdLastShown(activity, System.currentTimeMillis());
                    }
                }
                catch (Exception e) { }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                try {
                    // Clearing every pending callback and message on this handler before posting
                    // means repeated failures keep at most one retry queued. It also drops
                    // anything else the caller had posted on the same handler.
                    handler.removeCallbacksAndMessages(null);
                    handler.postDelayed(() -> retryLoad(activity, interstitial), 30_000L);
                }
                catch (Exception e) { }
            }

            // The retry goes through the same gates as the first load, so after 30 seconds nothing
            // loads if the ad is not yet due or is already loading or loaded.
            private void retryLoad(Activity activity, InterstitialAd interstitial) {
                loadInterstitial(activity, interstitial);
            }

            @Override
            public void onAdLoaded() {
                try {
                    // With skipCheck true, the ad is loaded but never shown from here. The
                    // isLoaded recheck and the foreground check keep show() from running when the
                    // app is in the background.
                    if(!skipCheck && MyApplication.getInstance().isInForeground() && interstitial.isLoaded()) {
                        interstitial.show();
                    }
                }
                catch (Exception e){}
            }

            @Override
            public void onAdOpened() { }
        });
        loadInterstitial(activity, interstitial);
    }

    private static void loadInterstitial(Context context, InterstitialAd interstitial) {
        try {
            // With the interval rule on, a request is made only when isAdDue is true. In both
            // branches the loading and loaded guard stops a second request while one is pending or
            // an ad is already waiting.
            if(AppSettings.isInterstitialIntervalEnabled()) {
                if(isAdDue(context)) {
                    if (interstitial != null && !interstitial.isLoading() && !interstitial.isLoaded()) {
                        interstitial.loadAd(new AdRequest.Builder().build());
                    }
                }
            }
            else {
                if (interstitial != null && !interstitial.isLoading() && !interstitial.isLoaded()) {
                    interstitial.loadAd(new AdRequest.Builder().build());
                }
            }
        }
        catch (Exception ex) { }
    }

    /******************** google banner *********************/
    public static void loadBanner(Activity activity, AdView adView) {
        // The banner sits in a wrapper that stays hidden until an ad has loaded.
        FrameLayout frameLayout = new FrameLayout(activity);
        frameLayout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM));
        frameLayout.setVisibility(View.GONE);

        // bannerLayoutBottom must exist in the activity's layout. Each call appends a new wrapper
        // to it.
        RelativeLayout layout = activity.findViewById(R.id.bannerLayoutBottom);
        layout.addView(frameLayout);

        AdListener adListener = new AdListener() {
            @Override
            public void onAdLoaded() {
                try {
                    frameLayout.setVisibility(View.VISIBLE);
                }
                catch (Exception e) { }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                try {
                    // A failed load leaves no ad to show, so the wrapper is hidden.
                    frameLayout.setVisibility(View.GONE);
                }
                catch (Exception e) { }
            }
        };

        adView.setAdUnitId(AppSettings.getBannerAdUnitId());
        adView.setAdSize(AppUtils.isTablet(activity) ? AdSize.BANNER : AdSize.SMART_BANNER);
        adView.setAdListener(adListener);

        // The AdView goes into the hidden wrapper before loadAd is called, so onAdLoaded only has
        // to reveal the wrapper.
        frameLayout.addView(adView);

        adView.loadAd(new AdRequest.Builder().build());
    }

    /******************** show fb interstitial *********************/
    public static void showFacebookInterstitial(final Activity activity, final com.facebook.ads.InterstitialAd interstitial, final Handler handler, final boolean skipCheck) {
        interstitial.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDismissed(Ad ad) {

            }

            @Override
            public void onError(Ad ad, AdError adError) {
                try {
                    handler.removeCallbacksAndMessages(null);
                    handler.postDelayed(() -> retryLoad(activity, interstitial), 30_000L);
                }
                catch (Exception e) { }
            }

            private void retryLoad(Activity activity, com.facebook.ads.InterstitialAd interstitial) {
                loadFacebookInterstitial(activity, interstitial);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                try {
                    if(!skipCheck && MyApplication.getInstance().isInForeground() && interstitial.isAdLoaded()) {
                        interstitial.show();
                    }
                }
                catch (Exception e){}
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }

            @Override
            public void onInterstitialDisplayed(Ad ad) {
                try {
                    // The Facebook path stores the show time on display and does so whether or not
                    // the interval rule is on.
                    AppPreferences.setInterstitialAdLastShown(activity, System.currentTimeMillis());
                }
                catch (Exception e) { }
            }
        });
        loadFacebookInterstitial(activity, interstitial);
    }

    private static void loadFacebookInterstitial(Context context, com.facebook.ads.InterstitialAd interstitial) {
        // Unlike the Google path, this load always consults isAdDue, whatever the interval
        // setting. Its only other guard is isAdLoaded.
        if(isAdDue(context)) {
            if (interstitial != null && !interstitial.isAdLoaded()) {
                interstitial.loadAd();
            }
        }
    }

    private static boolean isAdDue(Context context) {
        boolean adDue = false;
        try {
            long lastTimeShown = AppPreferences.getInterstitialAdLastShown(context);
            // The elapsed time is truncated to whole minutes, and a last-shown time in the future
            // counts by its absolute distance. For example, 7 min 30 s ago is 450000 / 60000 = 7,
            // which is due for a 5-minute interval; 3 min ago gives 3, which is not due.
            int elapsedMinutes = (int) (Math.abs(System.currentTimeMillis() - lastTimeShown)  / DateUtils.MINUTE_IN_MILLIS);
            // A stored value of 0, meaning no show has been recorded, is always due.
            if(elapsedMinutes >= AppSettings.getInterstitialIntervalMinutes() || lastTimeShown == 0) {
                return true;
            }
        }
        catch (Exception e) { }
        // Reached only when the check is false or an exception was swallowed, so an error counts
        // as not due.
        return adDue;
    }
}
