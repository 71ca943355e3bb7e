/*
 * Hosts the app's main screen: a navigation drawer, a toolbar and one content fragment at a time,
 * which is either a tabbed feed section or the YouTube section, each added under the tag "frag"
 * plus its index. Drawer, header and button clicks mostly just record the wanted section in
 * drawerIndex, feedId and unreadOnly and then close the drawer. The swap happens in the
 * drawer-closed callback, which calls showFragment when drawerIndex differs from selectedIndex,
 * and showFragment copies the drawer fragment's position back into selectedIndex. A preference
 * listener reacts to theme and floating-button changes, and when MoPub is enabled its SDK is
 * initialized here to show its consent dialog when required.
 */
package feed.reader.app.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.privacy.ConsentDialogListener;
import com.mopub.common.privacy.ConsentStatus;
import com.mopub.common.privacy.ConsentStatusChangeListener;
import com.mopub.common.privacy.PersonalInfoManager;
import com.mopub.mobileads.MoPubErrorCode;

import feed.reader.app.AppRater;
import feed.reader.app.AppSettings;
import feed.reader.app.listeners.NavigationListener;
import feed.reader.app.listeners.NavigationListener2;
import feed.reader.app.ui.fragments.EntryListFragment;
import feed.reader.app.ui.fragments.FeedTabsFragment;
import feed.reader.app.ui.fragments.NavigationDrawerFragment;
import feed.reader.app.ui.fragments.ThemePickerFragment;
import feed.reader.app.ui.fragments.YoutubeFragment;
import feed.reader.app.ui.fragments.YoutubeVideosFragment;
import feed.reader.app.util.AppPreferences;
import feed.reader.app.util.AppUtils;

import java.util.Arrays;

import org.jumborss.worldnews.R;

import timber.log.Timber;

/**
 * The activity that will host all the fragments
 */
public class MainActivity extends BaseActivity implements NavigationListener, NavigationListener2 {

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Index of the section currently shown, as reported back by the navigation drawer fragment. It
     * is compared with drawerIndex to decide whether a section change is pending, and it is set to
     * -1 to force a reload.
     */
    private int selectedIndex = 1;
    /**
     * Index of the section the user asked for. It is saved across recreation and read by the
     * drawer-closed callback, which shows it when it differs from selectedIndex. Index 3 is the
     * YouTube section and any other index is a feed section.
     */
    private int drawerIndex = 1;
    private long feedId = 1L;
    private AppBarLayout appBarLayout;
    private FloatingActionButton floatingButton;
    private ActionBar actionBar;
    PersonalInfoManager personalInfoManager; //used for the MoPub consent dialog
    /**
     * Built during field initialization, so the same instance is subscribed in onCreate and
     * unsubscribed in onDestroy.
     */
    private final ConsentStatusChangeListener consentListener = createConsentListener();
    private boolean unreadOnly = true;

    /**
     * Kept in a field so the same listener object that was registered can be unregistered in
     * onDestroy.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = (sharedPreferences, key) -> onPreferenceChanged(sharedPreferences, key);

    /**
     * Only three keys matter. The theme key saves the section and recreates the activity. Either
     * floating-button key re-applies the button in its stored mode from AppPreferences.isVideoFab,
     * which then reads the matching show flag. Every other key is ignored.
     */
    private void onPreferenceChanged(final SharedPreferences sharedPreferences,String key) {
        boolean requiresRestart = false;
        final String[] themeKeys = {"theme_app"};
        final boolean themeChanged = Arrays.asList(themeKeys).indexOf(key) != -1;
        if(themeChanged) {
            requiresRestart = true;
        }
        String[] videoButtonKeys = {"show_floating_video_button"};
        final boolean videoButtonChanged = Arrays.asList(videoButtonKeys).indexOf(key) != -1;
        String[] searchButtonKeys = {"show_floating_search_button"};
        final boolean searchButtonChanged = Arrays.asList(searchButtonKeys).indexOf(key) != -1;
        if(requiresRestart) {
            applyThemeAndRecreate();
        } else if(videoButtonChanged) {
            updateFloatingButton(AppPreferences.isVideoFab(this));
        }else if(searchButtonChanged) {
            updateFloatingButton(AppPreferences.isVideoFab(this));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // A failure while starting remote configuration is only logged, so it cannot stop the
            // activity from starting.
            AppSettings.startRemoteConfiguration();
        } catch (Exception e) {
            Timber.d("startRemoteConfiguration() error= %s", e.getMessage());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppUtils.setRecreateFlag(this, true);
        super.onCreate(savedInstanceState);

        //init mopub for the consent dialog
        if(AppSettings.isMoPubEnabled()) {
            try {
                // Initialization, the consent manager lookup and the listener subscription share
                // one try block. Any exception skips the remaining steps and can leave
                // personalInfoManager null, which every consent method checks.
                final SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder(AppSettings.getMoPubAdUnitId()).build();
                MoPub.initializeSdk(this, sdkConfiguration, createSdkListener());
                personalInfoManager = MoPub.getPersonalInformationManager();
                if(personalInfoManager != null) {
                    personalInfoManager.subscribeConsentStatusChangeListener(consentListener);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        AppPreferences.registerPreferenceChangeListener(this, preferenceListener);

        drawerLayout = findViewById(R.id.drawer_layout);
        appBarLayout = findViewById(R.id.appbar);
        if (drawerLayout != null) {
            // The toggle is only created when the layout contains a drawer, so every later use of
            // drawerToggle checks for null.
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
            drawerLayout.addDrawerListener(drawerListener);
            if (!AppUtils.isTablet(this)) {
                //only render shadow in single-pane mode
                drawerLayout.setDrawerShadow(R.drawable.drawer_list_shadow, GravityCompat.START);
            }
        }

        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        floatingButton = findViewById(R.id.fab);
        if (floatingButton != null) {
            // The click action depends on the tag set by updateFloatingButton, so a button that
            // never received a tag does nothing.
            floatingButton.setOnClickListener(view -> onFloatingButtonClick(view));
        }

        if (savedInstanceState != null) {
            // On recreation the saved indices are restored and drawerIndex is shown. selectedIndex
            // is then replaced by the drawer fragment's position if that fragment is already
            // added.
            selectedIndex = savedInstanceState.getInt("selected_index");
            drawerIndex = savedInstanceState.getInt("drawer_index");
            showFragment(drawerIndex, feedId, unreadOnly);
        } else {
            // On a fresh start only a stored position of 3 is honoured. This way the YouTube
            // section reopens after a theme change made from it (see applyThemeAndRecreate), while
            // any other stored value leaves the default feed section 1.
            if(AppPreferences.getLastNavDrawerPosition(this) == 3) {
                drawerIndex = AppPreferences.getLastNavDrawerPosition(this);
            }
            showFragment(drawerIndex, feedId, unreadOnly);
        }
    }

    private void onFloatingButtonClick(View view) {
        if (view != null && view.getTag() != null) {
            // The tag "videoButton" switches to the YouTube section through selectDrawerItem(3),
            // and "searchButton" opens search.
            if (view.getTag().equals("videoButton")) {
                selectDrawerItem(3);
            } else if (view.getTag().equals("searchButton")) {
                AppUtils.openSearch(this);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Mirrors onCreate: the consent listener was only subscribed if personalInfoManager was
        // obtained, while the preference listener is always registered.
        if (personalInfoManager != null) {
            personalInfoManager.unsubscribeConsentStatusChangeListener(consentListener);
        }
        AppPreferences.unregisterPreferenceChangeListener(this, preferenceListener);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("selected_index", selectedIndex);
        outState.putInt("drawer_index", drawerIndex);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {

        // findItem returns null for items absent from the current menu, so each of the four tints
        // is guarded.
        MenuItem searchItem = menu.findItem(R.id.action_search);
        if (searchItem != null) {
            AppUtils.tintMenuItem(this, searchItem);
        }

        MenuItem markAllReadItem = menu.findItem(R.id.action_mark_all_as_read);
        if (markAllReadItem != null) {
            AppUtils.tintMenuItem(this, markAllReadItem);
        }

        MenuItem toggleUnreadItem = menu.findItem(R.id.action_toggle_unread);
        if (toggleUnreadItem != null) {
            AppUtils.tintMenuItem(this, toggleUnreadItem);
        }

        MenuItem toggleOldestItem = menu.findItem(R.id.action_toggle_oldest);
        if (toggleOldestItem != null) {
            AppUtils.tintMenuItem(this, toggleOldestItem);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //toggle drawer
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
            //ActionBarDrawerToggle should handle the click
            return true;
        }

        if (item == null) return false;

        final int id = item.getItemId();
        // The home button, when the toggle did not consume it, goes through onBackPressed and so
        // follows the same drawer, search and back order.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (drawerToggle != null) {
            // Brings the toggle's indicator in line with the drawer's restored open or closed
            // state once onCreate has finished.
            drawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // showFragment sets the popup flag from AppSettings.isPopupAppRaterEnabled, and it is
            // cleared here before the rater is shown. As a result, a set flag yields at most one
            // prompt until the next showFragment sets it again.
            if (AppPreferences.isPopupAppRater(this)) {
                AppPreferences.setPopupAppRater(this, false);
                //show popup
                if (!AppPreferences.isDisableAppRater(this)) {
                    AppRater appRater = new AppRater(this);
                    appRater.show(false);
                }
            }
        } catch (Exception e) {
            Timber.d("onResume() error= %s", e.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer, then clears an active search in the visible entry list
        // page. Only when neither applies does it fall through to the normal back handling.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
        } else {
            //check if search view is open
            EntryListFragment fragment = getCurrentEntryListPage();
            if (fragment != null && !TextUtils.isEmpty(fragment.getSearchQuery())) {
                fragment.resetSearch();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Refreshes the YouTube section only when it is the one shown (selectedIndex 3) and the
        // request code is 2500 or 3000. The fragment is found by the tag "frag3" that showFragment
        // sets, and any failure, such as a failed cast, is ignored.
        if ((requestCode == 2500
                || requestCode == 3000)
                && selectedIndex == 3) {

            //refresh the YouTube fragment
            try {
                YoutubeFragment youtubeFragment = (YoutubeFragment) getSupportFragmentManager().findFragmentByTag("frag3");
                if (youtubeFragment != null) {
                    youtubeFragment.refresh();
                }
            } catch (Exception ignored) {
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onTabSelected(final int position, final boolean shouldRefresh) {
        //scroll to top for YouTube videos
        if (shouldRefresh) {
            YoutubeVideosFragment fragment = getCurrentYoutubeTypePage();
            if (fragment != null && fragment.isAdded()) {
                fragment.scrollToTop();
            }
        }
    }

    public void setActionBarTitles(final String title, final String subtitle) {
        try {
            if (actionBar != null) {

                // An empty or null title keeps the current title, while the subtitle is always
                // applied, so passing null removes it.
                if (!TextUtils.isEmpty(title)) {
                    actionBar.setTitle(title);
                }

                actionBar.setSubtitle(subtitle);
            }
        } catch (Exception e) {
            Timber.d("setActionBarTitles() error= %s", e.getMessage());
        }
    }

    public void updateFloatingButton(final boolean videoButtonOnly) {
        try {
            if (floatingButton != null) {
                //save
                AppPreferences.setVideoFab(this, videoButtonOnly);

                // The tag chosen here is what onFloatingButtonClick dispatches on. Visibility
                // follows only the show flag of that mode: in video mode with the video flag off,
                // the button is hidden even if the search flag is on.
                if (videoButtonOnly) {
                    floatingButton.setTag("videoButton");
                    floatingButton.setImageResource(R.drawable.ic_ondemand_video_black_24dp);

                    if (AppPreferences.isShowFloatingVideoButton(this)) {
                        floatingButton.show();
                    } else {
                        floatingButton.hide();
                    }
                } else {
                    floatingButton.setTag("searchButton");
                    floatingButton.setImageResource(R.drawable.ic_search_black_24dp);

                    if (AppPreferences.isShowFloatingSearchButton(this)) {
                        floatingButton.show();
                    } else {
                        floatingButton.hide();
                    }
                }
            }
        } catch (Exception e) {
            Timber.d("initializeFAB() error= %s", e.getMessage());
        }
    }

    private void applyThemeAndRecreate() {

        try {
            if (actionBar != null) {
                // The current title decides which section reopens after recreate. The YouTube
                // title stores position 3 and any other non-empty title stores 1. An empty title
                // leaves the stored position as it was for onCreate to read.
                String title = (String) actionBar.getTitle();

                if (!TextUtils.isEmpty(title)) {
                    if (title.equals(getString(R.string.nav_drawer_youtube))) {
                        //YouTube
                        AppPreferences.setLastNavDrawerPosition(this, 3);
                    } else {
                        //RSS Feeds
                        AppPreferences.setLastNavDrawerPosition(this, 1);
                    }
                }
            }
        } catch (Exception e) {
        }

        try {
            // If the first recreate call throws, it is called a second time.
            recreate();
        } catch (Exception e) {
            recreate();
        }
    }

    private void resetAppBarScroll() {
        try {
            if (appBarLayout != null) {
                // Expands the app bar with animation so a newly shown section starts with the
                // toolbar visible.
                appBarLayout.setExpanded(true, true);
            }
        } catch (Exception e) {
            Timber.d("resetAppBarLayoutScroll(): error= %s", e.getMessage());
        }
    }

    //This callback for nav drawer header and footer.
    public void onHeaderFooterItemClick(final View itemView) {
        // Only the all-items and YouTube entries change the section, through selectDrawerItem. The
        // others open screens or dialogs and leave the section state alone.
        switch (itemView.getId()) {
            case R.id.all_items:
                selectDrawerItem(1);
                break;
            case R.id.youtube:
                selectDrawerItem(3);
                break;
            case R.id.settings:
                AppUtils.openSettings(this);
                break;
            case R.id.subscribe:
                AppUtils.openSubscriptions(this, false);
                break;
            case R.id.themes:
                final ThemePickerFragment themePickerFragment = new ThemePickerFragment();
                themePickerFragment.show(getSupportFragmentManager(), "theme");
                break;
            case R.id.about:
                try {
                    startActivity(new Intent(this, AboutActivity.class));
                } catch (Exception ignored) {
                }
                break;
            case R.id.share:
                // Only the app link from AppSettings goes into the share bundle; the other fields
                // are empty strings.
                final Bundle bundle = AppUtils.buildShareBundle("", AppSettings.getAppLink(), "", "", "");
                AppUtils.showShareDialog(this, getSupportFragmentManager(), bundle);
                break;
            default:
                break;
        }
    }

    private void selectDrawerItem(final int index) {
        // Selecting the section already shown only closes the drawer. For index 1 the feed id and
        // unread flag are reset to 1 and true, and the drawer-closed callback does the swap. For
        // index 3 the drawer-closed callback shows it if the drawer is open. Otherwise it is shown
        // directly with feed id -1, since that callback only runs when a drawer closes.
        if (index != selectedIndex) {
            drawerIndex = index;
            if (drawerIndex == 1) {
                feedId = 1L;
                unreadOnly = true;
            } else if (drawerIndex == 3) {
                if (drawerLayout != null) {
                    if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                        closeDrawer();
                    } else {
                        //reset
                        resetAppBarScroll();
                        showFragment(3, -1L, true);
                    }
                }
            }
        }
        closeDrawer();
    }

    @Override
    public void onNavigationItemSelected(final int type, final long feedId, final boolean unreadOnly) {
        // Compares the incoming feedId and unreadOnly with the "id" and "is_category" arguments of
        // the feed section already added under the same tag. For example, if type 1 is shown with
        // id 5 and id 8 is picked, that fragment is removed and selectedIndex becomes -1.
        // drawerIndex 1 then differs, so the drawer-closed callback calls showFragment, which
        // finds no "frag1" and builds a section for id 8.
        Fragment shown = getSupportFragmentManager().findFragmentByTag("frag" + type);
        if (shown instanceof FeedTabsFragment && (shown.getArguments().getLong("id") != feedId
                || shown.getArguments().getBoolean("is_category") != unreadOnly)) {
            // another row sits at this flat position now (a group above it was expanded or collapsed): drop the old section so it is shown
            selectedIndex = -1;
            // commitNow removes the fragment at once, so the tag lookup in the following
            // showFragment already misses it.
            getSupportFragmentManager().beginTransaction().remove(shown).commitNow();
        }
        if (type != selectedIndex) {
            drawerIndex = type;
        }
        this.feedId = feedId;
        this.unreadOnly = unreadOnly;

        closeDrawer();
    }

    public void closeDrawer() {
        //close the drawer
        if (drawerLayout != null) {
            drawerLayout.closeDrawers();
        }
    }

    private void showFragment(final int type, final long feedId, final boolean unreadOnly) {
        // Re-arms the app-rater popup flag each time a section is shown; onResume consumes it.
        AppPreferences.setPopupAppRater(this, AppSettings.isPopupAppRaterEnabled());

        //0 is shown as the first drawer item
        int index;
        // Types 0 and 1 both map to index 1 and so share the tag "frag1".
        if (type == 0) {
            index = 1;
        } else {
            index = type;
        }

        // A fragment already added under the tag is kept as it is, so showing the same index twice
        // never rebuilds it. Index 3 gets a YouTube fragment, and any other index gets a feed
        // section built from feedId and unreadOnly.
        if (getSupportFragmentManager().findFragmentByTag("frag" + index) == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            //add animation
            ft.setCustomAnimations(R.anim.fade_in_fragment, R.anim.fade_out_fragment);

            if (index != 3) {
                ft.replace(R.id.content_frame, FeedTabsFragment.newInstance(index, feedId, unreadOnly), "frag" + index);
            } else {
                ft.replace(R.id.content_frame, YoutubeFragment.newInstance(), "frag" + index);
            }
            // Unlike the commitNow in onNavigationItemSelected, commit schedules the transaction
            // to run later on the main thread.
            ft.commit();
        }

        //sync drawer
        syncDrawerFragment(index);

        //close the drawer
        closeDrawer();
    }

    private void syncDrawerFragment(final int index) {
        //sync
        NavigationDrawerFragment drawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // selectedIndex takes whatever position the drawer fragment reports after the update, and
        // it stays unchanged while that fragment is absent or not yet added.
        boolean ready = drawerFragment != null && drawerFragment.isAdded();
        if (ready) {
            drawerFragment.setSelectedPosition(index);
            selectedIndex = drawerFragment.getSelectedPosition();
        }
    }

    public EntryListFragment getCurrentEntryListPage() {
        try {
            ViewPager viewPager = findViewById(R.id.view_pager);
            if (viewPager != null && viewPager.getAdapter() != null) {
                final int currentItem = viewPager.getCurrentItem();
                // The cast fails for a page of another type. That exception is caught and logged,
                // and the method returns null, just as it does when there is no pager or adapter.
                return (EntryListFragment) viewPager.getAdapter().instantiateItem(viewPager, currentItem);
            }
        } catch (Exception e) {
            Timber.d("getCurrentEntryListFragmentPage(): error= %s", e.getMessage());
        }
        return null;
    }

    public YoutubeVideosFragment getCurrentYoutubeTypePage() {
        try {
            ViewPager viewPager = findViewById(R.id.view_pager);
            if (viewPager != null && viewPager.getAdapter() != null) {
                final int currentItem = viewPager.getCurrentItem();
                // Same lookup as getCurrentEntryListPage, but cast to the YouTube page type.
                return (YoutubeVideosFragment) viewPager.getAdapter().instantiateItem(viewPager, currentItem);
            }
        } catch (Exception e) {
            Timber.d("getCurrentYoutubeTypeFragmentPage(): error= %s", e.getMessage());
        }
        return null;
    }

    //for mopub
    private SdkInitializationListener createSdkListener() {
        // Runs when MoPub reports that SDK initialization has finished, and then performs the
        // consent check.
        return this::showConsentDialogIfNeeded;
    }

    private void showConsentDialogIfNeeded() {
        if(personalInfoManager != null) {
            boolean shouldShow = personalInfoManager.shouldShowConsentDialog();
            if(shouldShow) {
                personalInfoManager.loadConsentDialog(createConsentDialogListener());
            }
        }
    }

    private ConsentStatusChangeListener createConsentListener() {
        // Delegates to onConsentStatusChanged, so the listener can be built during field
        // initialization, before personalInfoManager is assigned.
        return (oldConsentStatus, newConsentStatus, canCollectPersonalInformation) -> onConsentStatusChanged(oldConsentStatus, newConsentStatus, canCollectPersonalInformation);
    }

    /**
     * The status values are not inspected; every change re-runs the same check as after
     * initialization and loads the dialog if it is still required.
     */
    private void onConsentStatusChanged(ConsentStatus oldConsentStatus, ConsentStatus newConsentStatus, boolean canCollectPersonalInformation) {
        if(personalInfoManager != null) {
            boolean shouldShow = personalInfoManager.shouldShowConsentDialog();
            if(shouldShow) {
                personalInfoManager.loadConsentDialog(createConsentDialogListener());
            }
        }
    }

    private ConsentDialogListener createConsentDialogListener() {
        return new ConsentDialogListener() {
            // The dialog is shown only once it has loaded; a load failure is ignored, so that
            // attempt shows nothing.
            @Override
            public void onConsentDialogLoaded() {
                if(personalInfoManager != null) {
                    personalInfoManager.showConsentDialog();
                }
            }

            @Override
            public void onConsentDialogLoadFailed(MoPubErrorCode moPubErrorCode) {
            }
        };
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    /*
     * inner listeners
     */
    private final DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {

        /** Called when a drawer's position changes. */
        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
            //forward
            if (drawerToggle != null) {
                // Each drawer event is forwarded to the toggle so its indicator animates, because
                // only this listener, not the toggle, is registered with the drawer.
                drawerToggle.onDrawerSlide(drawerView, slideOffset);
            }
        }

        @Override
        public void onDrawerOpened(View drawerView) {
            //forward
            if (drawerToggle != null) {
                drawerToggle.onDrawerOpened(drawerView);
            }
        }

        @Override
        public void onDrawerClosed(View drawerView) {
            //forward
            if (drawerToggle != null) {
                drawerToggle.onDrawerClosed(drawerView);
            }

            // The section switch deferred by drawer and navigation clicks happens here: once the
            // drawer has closed, the app bar is expanded and the requested section is shown if it
            // differs from selectedIndex.
            final int index = drawerIndex;
            if (index != selectedIndex) {

                //reset
                resetAppBarScroll();

                //show fragment here
                showFragment(index, feedId, unreadOnly);
            }
        }

        /** Called when the drawer motion state changes. */
        @Override
        public void onDrawerStateChanged(int newState) {
            //forward
            if (drawerToggle != null) {
                drawerToggle.onDrawerStateChanged(newState);
            }
        }
    };
}
