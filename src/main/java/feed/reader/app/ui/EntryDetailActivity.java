/*
 * Hosts the paged article reader. A first create derives the toolbar title from the id,
 * is_category and search_query extras and adds an EntryPagerFragment under the tag "viewpager",
 * while a re-create only restores title and subtitle from the saved bundle. Interstitial and
 * banner ads are built from AppSettings flags, and the lifecycle methods pause, resume and destroy
 * whichever was built. Volume keys step through entries when the preference is on, activity and
 * permission results are passed to the entry fragment currently shown, and the pager reports its
 * position through updatePageSubtitle. On phones with the plain layout a menu item toggles
 * immersive fullscreen, and the action bar follows the system bars.
 */
package feed.reader.app.ui;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import com.facebook.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import feed.reader.app.AppSettings;
import feed.reader.app.database.ReaderDatabase;
import feed.reader.app.database.FeedDatabase;
import feed.reader.app.models.Article;
import feed.reader.app.models.Setting;
import feed.reader.app.ui.fragments.EntryFragment;
import feed.reader.app.ui.fragments.EntryPagerFragment;
import feed.reader.app.util.AdManager;
import feed.reader.app.util.AppPreferences;
import feed.reader.app.util.AppUtils;

import java.util.Locale;

import org.jumborss.worldnews.R;

public class EntryDetailActivity extends CommonActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Both fields are written to the saved state so a re-created activity can restore its toolbar
     * text; subTitle is only set by updatePageSubtitle.
     */
    private String title,  subTitle;

    private ActionBar actionBar;

    private RelativeLayout bannerContainer;
    private AdView adMobBanner;
    private com.facebook.ads.AdView facebookBanner;
    private InterstitialAd adMobInterstitial;
    private com.facebook.ads.InterstitialAd facebookInterstitial;

    /**
     * Created only when interstitials are enabled and handed to AdManager; onDestroy clears its
     * queue so nothing it still holds runs after the activity is gone.
     */
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppUtils.applyTheme(this, false);
        super.onCreate(savedInstanceState);
        // Choosing the nested layout also disables fullscreen, since isFullscreenAllowed checks
        // the same flag.
        setContentView(AppSettings.useNestedDetailLayout() ? R.layout.activity_entry_detail_nested : R.layout.activity_entry_detail);

        try {
            if (AppSettings.isInterstitialEnabled()) {
                handler = new Handler();

                // Only one interstitial type is built; its instance stays in a field so
                // onBackPressed can show it once loaded.
                if (AppSettings.useFacebookInterstitial()) {
                    facebookInterstitial = new com.facebook.ads.InterstitialAd(EntryDetailActivity.this, AppSettings.getFacebookInterstitialPlacementId());
                    AdManager.showFacebookInterstitial(EntryDetailActivity.this, facebookInterstitial, handler, AppSettings.isInterstitialOnBackEnabled());
                } else {
                    adMobInterstitial = new InterstitialAd(EntryDetailActivity.this);
                    AdManager.showInterstitial(EntryDetailActivity.this, adMobInterstitial, handler, AppSettings.isInterstitialOnBackEnabled());
                }
            }
        } catch (Exception ex) {

        }

        try {
            if (AppSettings.isBannerEnabled()) {
                if (AppSettings.isFacebookBannerEnabled()) {
                    // The Facebook banner uses the 90-high size on tablets and the 50-high one
                    // elsewhere; it is loaded before being attached, and if the layout has no
                    // bottom container it is loaded but never added.
                    facebookBanner = new com.facebook.ads.AdView(EntryDetailActivity.this, AppSettings.getFacebookBannerPlacementId(),
                            AppUtils.isTablet(EntryDetailActivity.this) ? AdSize.BANNER_HEIGHT_90 : AdSize.BANNER_HEIGHT_50);
                    facebookBanner.loadAd();

                    // Add the ad view to your activity layout
                    bannerContainer = findViewById(R.id.bannerLayoutBottom);
                    if (bannerContainer != null) {
                        bannerContainer.addView(facebookBanner);
                    }
                } else {
                    // For AdMob, loading and placement are left to AdManager.loadBanner; the field
                    // is kept for the resume, pause and destroy calls below.
                    adMobBanner = new AdView(EntryDetailActivity.this);

                    // load ad
                    AdManager.loadBanner(EntryDetailActivity.this, adMobBanner);
                }
            }


        } catch (Exception e) {

        }

        // setup toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        // setup action bar
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        // On re-creation the fragment manager restores the pager fragment on its own, so the
        // transaction runs only without saved state.
        if (savedInstanceState == null) {

            // read intent extras to create entries to display
            Intent intent = getIntent();
            if (intent != null && intent.getExtras() != null) {

                // id of the feed or category to display
                long sourceId = intent.getLongExtra("id", 1L);

                boolean isCategory = intent.getBooleanExtra("is_category", true);
                String searchQuery = intent.getExtras().getString("search_query", "");

                if (isCategory) {
                    if (sourceId == 1L) // all articles
                    {
                        title = getString(R.string.nav_drawer_all_items);
                    } else if (sourceId == 2L) // bookmarks
                    {
                        title = getString(R.string.nav_drawer_bookmarks);
                    } else {
                        // A category that is not found or has a blank title falls back to the app
                        // name; the same fallback applies to feeds below.
                        Setting category = ReaderDatabase.getInstance(this).getCategory(sourceId);
                        title = (category != null && !TextUtils.isEmpty(category.getTitle())) ? category.getTitle()
                                : getString(R.string.app_name);
                    }
                } else {
                    Article feed = ReaderDatabase.getInstance(this).getFeed(sourceId);
                    title = (feed != null && !TextUtils.isEmpty(feed.getTitle())) ? feed.getTitle() : getString(R.string.app_name);
                }

                if (actionBar != null) {
                    actionBar.setTitle(title);

                    // A non-empty search query replaces the computed title, and since the field is
                    // overwritten too, the saved state keeps the query.
                    if (!TextUtils.isEmpty(searchQuery)) {
                        title = searchQuery;
                        actionBar.setTitle(title);
                    }
                }

                // The fragment is tagged "viewpager" because onKeyDown finds it by that tag.
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.fade_in_fragment, R.anim.fade_out_fragment);
                ft.replace(R.id.entry_detail_viewpager_fragment, new EntryPagerFragment(), "viewpager");
                ft.commit();
            }

        } else {

            // reload title
            title = savedInstanceState.getString("entry_detail_title");
            subTitle = savedInstanceState.getString("entry_detail_sub_title");

            if (actionBar != null) {

                // title
                if (!TextUtils.isEmpty(title)) {
                    actionBar.setTitle(title);
                }

                // sub title
                if (!TextUtils.isEmpty(subTitle)) {
                    actionBar.setSubtitle(subTitle);
                }
            }
        }

        // keep the action bar in sync with the system UI visibility
        if (isFullscreenAllowed()) {
            // The listener is registered only where fullscreen can be entered; any change to the
            // system bars then shows or hides the action bar.
            getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(i -> onSystemUiVisibilityChange(i));
        }
    }

    /**
     * Called when the system UI visibility changes
     */
    private void onSystemUiVisibilityChange(int visibility) {
        // The passed flags are not read; isFullscreen re-reads the decor view, so the bar is
        // hidden only while all four immersive flags are set.
        setActionBarVisible(!isFullscreen());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // save title
        outState.putString("entry_detail_title", title);
        // The keys must match the ones read back in onCreate.
        outState.putString("entry_detail_sub_title", subTitle);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            getMenuInflater().inflate(R.menu.menu_entry_detail, menu);
        } catch (Exception e) {
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // fullscreen
        MenuItem fullscreenItem = menu.findItem(R.id.menu_fullscreen);
        if (fullscreenItem != null) {
            // The fullscreen item is hidden where the mode is unavailable; toggleFullscreen checks
            // the same condition again.
            fullscreenItem.setVisible(isFullscreenAllowed());
            AppUtils.tintMenuItem(this, fullscreenItem);
        }

        // font size
        MenuItem fontSizeItem = menu.findItem(R.id.menu_font_size);
        if (fontSizeItem != null) {
            AppUtils.tintMenuItem(this, fontSizeItem);
        }

        // share
        MenuItem shareItem = menu.findItem(R.id.menu_share);
        if (shareItem != null) {
            AppUtils.tintMenuItem(this, shareItem);
        }

        // open in browser
        MenuItem openInBrowserItem = menu.findItem(R.id.menu_open_in_browser);
        if (openInBrowserItem != null) {
            AppUtils.tintMenuItem(this, openInBrowserItem);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem == null) {
            return false;
        }

        int idItem = menuItem.getItemId();
        switch (idItem) {
            case android.R.id.home:
                onBackPressed();
                return true;

            case R.id.menu_fullscreen:
                toggleFullscreen();
                return true;

            case R.id.menu_settings:
                AppUtils.openSettings(this);
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For either request code the entry fragment currently shown is reloaded whatever the
        // result code was; other codes only reach super.
        if (requestCode == 1000
                || requestCode == 1500) {
            EntryFragment fragment = getCurrentFragment();
            if (fragment != null && fragment.isAdded()) {
                fragment.reload();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 400) {
            EntryFragment fragment = getCurrentFragment();
            // An empty grantResults array, as after a cancelled request, counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (fragment != null) {
                    fragment.onPermissionResult(true);
                }
            } else {
                if (fragment != null) {
                    fragment.onPermissionResult(false);
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The preference is read on every key press; without it, or without an attached pager
        // fragment, keys go to super.
        if (AppPreferences.isUseVolumeKeysToNavigate(this)) {
            EntryPagerFragment pagerFragment = (EntryPagerFragment) getSupportFragmentManager().findFragmentByTag("viewpager");
            if (pagerFragment != null && pagerFragment.isAdded() && !pagerFragment.isRemoving()) {
                // Volume up moves with selectEntry(false) and volume down with selectEntry(true);
                // returning true consumes the key so it does not change the volume.
                switch (keyCode) {
                    case KeyEvent.KEYCODE_VOLUME_UP:
                        pagerFragment.selectEntry(false);
                        return true;
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                        pagerFragment.selectEntry(true);
                        return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (AppPreferences.isUseVolumeKeysToNavigate(this)) {
            switch (keyCode) {
                // The matching key-up is consumed whenever the preference is on, even when the
                // pager fragment was not found on key-down.
                case KeyEvent.KEYCODE_VOLUME_UP:
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // AdMob Banner
        try {
            if (adMobBanner != null) {
                adMobBanner.resume();
            }
        } catch (Exception e) {

        }
    }

    @Override
    protected void onPause() {

        // AdMob Banner
        try {
            // The banner is paused before super.onPause, mirroring onResume, where it resumes
            // after super.onResume.
            if (adMobBanner != null) {
                adMobBanner.pause();
            }
        } catch (Exception e) {

        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {

        // AdMob Banner
        try {
            if (adMobBanner != null) {
                adMobBanner.destroy();
            }
        } catch (Exception e) {

        }

        try {
            if (handler != null) {
                // Passing null removes every pending callback and message for this handler.
                handler.removeCallbacksAndMessages(null);
            }
        } catch (Exception e) {

        }

        // release banner
        try {
            if (facebookBanner != null) {
                // The Facebook banner is destroyed before its container is emptied, and the
                // interstitial is released afterwards; super.onDestroy runs last.
                facebookBanner.destroy();
                facebookBanner = null;
            }

            if (bannerContainer != null) {
                bannerContainer.removeAllViews();
            }

            if (facebookInterstitial != null) {
                facebookInterstitial.destroy();
            }
        }

        catch (Exception e) {
        }

        super.onDestroy();

    }

    @Override
    public void onBackPressed() {
        // The unread count is stored on every back press, before the ad check.
        FeedDatabase.setLastUnreadEntriesCount(this);

        try {

            // display ad
            if (AppSettings.isInterstitialOnBackEnabled()) {
                if (AppSettings.useFacebookInterstitial()) {
                    if (facebookInterstitial != null && facebookInterstitial.isAdLoaded()) {
                        facebookInterstitial.show();
                    }
                } else {
                    if (adMobInterstitial != null && adMobInterstitial.isLoaded()) {
                        adMobInterstitial.show();
                    }
                }
            }
        } catch (Exception e) {

        }

        try {
            super.onBackPressed();
        } catch (Exception e) {

        }

    }

    /**
     * currentItem is zero-based, so currentItem 4 with total 20 gives the subtitle "5/20". Once
     * the shown position reaches the stored list-item limit, the limit grows by one page size, for
     * example from 50 to 75 with a page size of 25.
     */
    public void updatePageSubtitle(int currentItem, int total) {
        try {
            if (actionBar != null) {

                int position = currentItem + 1;

                // Nothing changes for a negative currentItem or a zero total.
                if (position > 0 && total > 0) {
                    try {
                        // Formatting with the default locale may produce non-ASCII digits; if it
                        // throws, the US locale is used instead.
                        subTitle = String.format(Locale.getDefault(), "%d%s%d", position, "/", total);
                    } catch (Exception e) {

                        // fall back to the US locale
                        subTitle = String.format(Locale.US, "%d%s%d", position, "/", total);
                    }

                    actionBar.setSubtitle(subTitle);
                    if (position >= AppPreferences.getEntryListItemsLimit(EntryDetailActivity.this)) {
                        AppPreferences.setEntryListItemsLimit(
                                EntryDetailActivity.this,
                                AppPreferences.getEntryListItemsLimit(EntryDetailActivity.this)
                                        + AppSettings.getEntryListPageSize());
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Show/hide the action bar
     */
    private void setActionBarVisible(boolean visible) {
        try {
            if (actionBar != null) {
                if (visible) {
                    actionBar.show();
                } else {
                    actionBar.hide();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * @return true if fullscreen mode can be used
     */
    private boolean isFullscreenAllowed() {
        // Fullscreen needs all three: a phone, the plain detail layout and immersive-mode support.
        return !AppUtils.isTablet(this)
                && !AppSettings.useNestedDetailLayout()
                && AppUtils.supportsImmersiveMode();
    }

    /**
     * Toggle fullscreen mode
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void toggleFullscreen() {
        if (!isFullscreenAllowed()) {
            return;
        }

        try {
            View decorView = getWindow().getDecorView();
            // The low-profile flag is cleared from the current flags before the immersive ones are
            // added.
            int uiOptions = decorView.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LOW_PROFILE;
            // In fullscreen all flags are set to 0, bringing the bars back; otherwise the four
            // flags are added, and the visibility listener then hides the action bar.
            decorView.setSystemUiVisibility(
                    isFullscreen() ?
                            0 :
                            uiOptions |
                                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                                    View.SYSTEM_UI_FLAG_IMMERSIVE |
                                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } catch (Exception e) {

        }
    }

    /**
     * @return true if we are in fullscreen mode
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private boolean isFullscreen() {
        try {
            int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
            // All four flags must be set; a partial set counts as not fullscreen, so the next
            // toggle enters fullscreen rather than leaving it.
            return (
                    (uiOptions & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0 &&
                            (uiOptions & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0 &&
                            (uiOptions & View.SYSTEM_UI_FLAG_IMMERSIVE) != 0 &&
                            (uiOptions & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
        } catch (Exception e) {
            return false;
        }
    }

    private EntryFragment getCurrentFragment() {
        try {
            ViewPager viewPager = findViewById(R.id.view_pager);
            if (viewPager != null && viewPager.getAdapter() != null) {
                int position = viewPager.getCurrentItem();
                // The adapter is asked for the item at the current position; a missing pager or
                // adapter, or any exception including a failed cast to EntryFragment, yields null.
                return (EntryFragment) viewPager.getAdapter().instantiateItem(viewPager, position);
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

}
