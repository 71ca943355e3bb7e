package feed.reader.app.ui.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.facebook.ads.AdSize;

import feed.reader.app.AppSettings;
import feed.reader.app.models.Article;
import feed.reader.app.models.Setting;
import feed.reader.app.ui.MainActivity;
import feed.reader.app.database.ReaderDatabase;
import feed.reader.app.util.AdManager;
import feed.reader.app.util.AppPreferences;
import feed.reader.app.util.AppUtils;
import timber.log.Timber;

import org.jumborss.worldnews.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Hosts the entry list for one category or feed inside a single-page pager with tabs hidden, and
 * owns the bottom banner ad for that screen.
 */
public class FeedTabsFragment extends Fragment {
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private int position;
    private long categoryId;
    private boolean isCategory;
    private RelativeLayout bannerLayout;
    private com.facebook.ads.AdView fbAdView;
    private com.google.android.gms.ads.AdView adView;

    public FeedTabsFragment() {
    }

    public static FeedTabsFragment newInstance(int position, long categoryId, boolean isCategory) {
        FeedTabsFragment fragment = new FeedTabsFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        args.putLong("id", categoryId);
        args.putBoolean("is_category", isCategory);
        fragment.setArguments(args);
        return fragment;
    }

    private final SharedPreferences.OnSharedPreferenceChangeListener prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            final String[] prefKeys = new String[]{
                    "compact_layout"
            };

            // Switching layouts rebuilds the pager with a new EntryListFragment so the list
            // inflates in the new style. Changes made while hidden are skipped.
            boolean isFragmentVisible = isAdded() && !isDetached() && !isRemoving();
            if (isFragmentVisible && Arrays.asList(prefKeys).indexOf(key) != -1 && getActivity() != null) {
                setupPager();
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        AppPreferences.registerPreferenceChangeListener(getActivity(), prefListener);
    }

    @Override
    public void onDetach() {
        AppPreferences.unregisterPreferenceChangeListener(getActivity(), prefListener);
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle in) {
        super.onCreate(in);

        // Setup options menu
        setHasOptionsMenu(true);

        // Remove all banner ads from this fragment
        try {
            // Clears any banner left in the shared activity container by another screen before
            // this fragment adds its own.
            if (getActivity() != null) {
                RelativeLayout bannerLayout = getActivity().findViewById(R.id.bannerLayoutBottom);
                if (bannerLayout != null) {
                    bannerLayout.removeAllViews();
                }
            }
        } catch (Exception e) {
            Timber.d("onCreate(Banner) error= %s", e.getMessage());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedState) {
        return inflater.inflate(R.layout.viewpager, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedState) {
        super.onViewCreated(view, savedState);

        try {
            if (getActivity() != null && AppSettings.isBannerEnabled()) {
                if (AppSettings.isFacebookBannerEnabled()) {
                    // The tablet check picks between two Facebook banner sizes. Only the Facebook
                    // view is added to bannerLayout here, while AdManager places the other banner.
                    AdSize adSize = AppUtils.isTablet(getActivity()) ? AdSize.BANNER_HEIGHT_90 : AdSize.BANNER_HEIGHT_50;
                    fbAdView = new com.facebook.ads.AdView(getActivity(), AppSettings.getFacebookBannerPlacementId(), adSize);
                    fbAdView.loadAd();
                    bannerLayout = getActivity().findViewById(R.id.bannerLayoutBottom);
                    bannerLayout.addView(fbAdView);
                } else {
                    adView = new com.google.android.gms.ads.AdView(getActivity());
                    AdManager.loadBanner(getActivity(), adView);
                }
            }
        } catch (Exception e) {
            Timber.d("onViewCreated(Banner) error= %s", e.getMessage());
        }

        // The default here for is_category is false, unlike EntryPagerFragment, which defaults to
        // true. Without state or arguments, all three values stay at zero or false.
        if (savedState != null) {
            position = savedState.getInt("position");
            categoryId = savedState.getLong("id");
            isCategory = savedState.getBoolean("is_category", false);
        } else if (getArguments() != null) {
            position = getArguments().getInt("position");
            categoryId = getArguments().getLong("id");
            isCategory = getArguments().getBoolean("is_category", false);
        }

        String categoryTitle = "";

        if (isCategory) {
            // In category mode, ids 1 and 2 are the fixed "all items" and "bookmarks" lists and
            // have no category row. Feed and category lookups that return null leave the title
            // empty.
            if (categoryId == 1L) {
                categoryTitle = getString(R.string.nav_drawer_all_items); // All items id
            } else if (categoryId == 2L) {
                categoryTitle = getString(R.string.nav_drawer_bookmarks); // Bookmarks id
            } else {
                Setting category = ReaderDatabase.getInstance(getActivity()).getCategory(categoryId);
                if (category != null) {
                    categoryTitle = category.getTitle();
                }
            }
        } else {
            Article feed = ReaderDatabase.getInstance(getActivity()).getFeed(categoryId);
            if (feed != null) {
                categoryTitle = feed.getTitle();
            }
        }
        ((MainActivity) getActivity()).setActionBarTitles(categoryTitle, "");

        ((MainActivity) getActivity()).updateFloatingButton(true);
        viewPager = view.findViewById(R.id.view_pager);
        tabLayout = getActivity().findViewById(R.id.tabs);
        setupPager();
    }

    private void setupPager() {
        // A new adapter on every call replaces the list page, so setupPager also serves as the
        // refresh after a layout change.
        FragmentTabAdapter fragmentAdapter = new FragmentTabAdapter(getChildFragmentManager());
        fragmentAdapter.addFragment(EntryListFragment.newInstance(position, categoryId, isCategory));

        if (tabLayout != null) {
            tabLayout.setVisibility(View.GONE);
        }

        if (viewPager != null) {
            viewPager.setAdapter(fragmentAdapter);
            viewPager.setCurrentItem(0);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);

        out.putInt("position", position);
        out.putLong("id", categoryId);
        out.putBoolean("is_category", isCategory);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        try {
            inflater.inflate(R.menu.menu_entry_list, menu);
        } catch (Exception e) {
            Timber.d("onCreateOptionsMenu() error= %s", e.getMessage());
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        MenuItem unreadItem = menu.findItem(R.id.action_toggle_unread);
        if (unreadItem != null) {
            String viewMode = AppPreferences.getViewMode(getActivity());
            if ("unread".equals(viewMode)) {
                unreadItem.setTitle(R.string.action_view_all).setIcon(R.drawable.ic_visibility_white_24dp);
                AppUtils.tintMenuItem(getActivity(), unreadItem);
            } else {
                unreadItem.setTitle(R.string.action_view_only_unread).setIcon(R.drawable.ic_visibility_off_white_24dp);
            }
            // The unread toggle is hidden for the bookmarks category (position 2) because
            // createCursor never applies the unread filter to bookmarks.
            unreadItem.setVisible(!(isCategory && 2 == position));
        }

        MenuItem toggleOldestFirst = menu.findItem(R.id.action_toggle_oldest);
        if (toggleOldestFirst != null) {
            toggleOldestFirst.setTitle((AppPreferences.isOldestFirst(getActivity())) ? R.string.action_toggle_newest : R.string.action_toggle_oldest);
        }

        MenuItem toggleListLayout = menu.findItem(R.id.action_toggle_layout);
        if (toggleListLayout != null) {
            toggleListLayout.setChecked(AppPreferences.isCompactLayout(getActivity()));
        }

        MenuItem toggleFloatingVideoButton = menu.findItem(R.id.action_toggle_floating_video_button);
        if (toggleFloatingVideoButton != null) {
            toggleFloatingVideoButton.setChecked(AppPreferences.isShowFloatingVideoButton(getActivity()));
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == null) {
            return false;
        }

        switch (item.getItemId()) {
            case R.id.action_toggle_unread:
                // Clears the recent_read flags first, so switching view mode does not keep entries
                // that were just read visible.
                ReaderDatabase.getInstance(getActivity()).resetRecentRead();
                toggleUnreadItems();
                return true;

            case R.id.action_toggle_oldest:
                toggleOldestFirst();
                return true;

            case R.id.action_toggle_layout:
                toggleCompactLayout();
                return true;

            case R.id.action_toggle_floating_video_button:
                AppPreferences.setShowFloatingVideoButton(getActivity(), !AppPreferences.isShowFloatingVideoButton(getActivity()));
                assert getActivity() != null;
                getActivity().invalidateOptionsMenu();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void toggleUnreadItems() {
        String viewMode = AppPreferences.getViewMode(getActivity());
        viewMode = "unread".equals(viewMode) ? "all_entries" : "unread";

        // Save selected filter on preferences
        AppPreferences.setViewMode(getActivity(), viewMode);

        assert getActivity() != null;
        getActivity().invalidateOptionsMenu();
    }

    private void toggleOldestFirst() {
        AppPreferences.setOldestFirst(getActivity(), !AppPreferences.isOldestFirst(getActivity()));

        assert getActivity() != null;
        getActivity().invalidateOptionsMenu();
    }

    private void toggleCompactLayout() {
        // No menu refresh is needed here, because the checked state is read again in
        // onPrepareOptionsMenu and prefListener rebuilds the pager.
        AppPreferences.setCompactLayout(getActivity(), !AppPreferences.isCompactLayout(getActivity()));
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            if (adView != null) {
                adView.resume();
            }
        } catch (Exception e) {
            Timber.d("onResume() error= %s", e.getMessage());
        }
    }

    @Override
    public void onPause() {
        try {
            if (adView != null) {
                adView.pause();
            }
        } catch (Exception e) {
            Timber.d("onPause() error= %s", e.getMessage());
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        try {
            // Both banner types are released here; the Facebook view reference is dropped as well.
            // Removing the banners from the layout happens earlier, in onDestroyView.
            if (adView != null) {
                adView.destroy();
            }
        } catch (Exception e) {
            Timber.d("onDestroy() error= %s", e.getMessage());
        }

        try {
            if (fbAdView != null) {
                fbAdView.destroy();
                fbAdView = null;
            }
        } catch (Exception e) {
            Timber.d("onDestroy() error= %s", e.getMessage());
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Remove all banner ads
        try {
            if (bannerLayout != null) {
                bannerLayout.removeAllViews();
            }
        } catch (Exception e) {
            Timber.d("onDestroyView() error= %s", e.getMessage());
        }
        super.onDestroyView();
    }

    /**
     * Fixed list of page fragments. getItem throws for positions beyond what addFragment supplied.
     */
    private static class FragmentTabAdapter extends FragmentStatePagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();

        FragmentTabAdapter(FragmentManager manager) {
            super(manager);
        }

        void addFragment(Fragment fragment) {
            fragments.add(fragment);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return super.getPageTitle(position);
        }
    }
}
