/*
 * Builds one pager page per row of the youtube_type table and names each tab from the row's title.
 * The tab strip belongs to the activity's layout rather than this fragment's view, so its reselect
 * listener is added when the view is created and removed when it is destroyed. Calling refresh
 * rebuilds the pages with a fresh adapter. The menu opens the subscriptions manager for result
 * 3000 or the Add screen.
 */
package feed.reader.app.ui.fragments;

import android.content.Intent;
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

import feed.reader.app.database.ReaderDatabase;
import feed.reader.app.listeners.NavigationListener2;
import feed.reader.app.models.Source;
import feed.reader.app.ui.MainActivity;
import feed.reader.app.ui.YoutubeTypeManagerActivity;
import feed.reader.app.util.AppUtils;

import org.jumborss.worldnews.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The YouTube section of the main screen: a tab per subscribed channel or playlist, in the order
 * of the subscriptions manager, each page a YoutubeVideosFragment. Without subscriptions it shows
 * one read-only empty page.
 */
public class YoutubeFragment extends Fragment {
    private ViewPager viewPager;
    private TabLayout tabLayout;

    /**
     * Only a reselect does anything. It passes the tab's position and true to the host activity.
     */
    private final TabLayout.OnTabSelectedListener tabListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
            // The instanceof check is false both for a host that does not implement the interface
            // and for a detached fragment, whose activity is null.
            if (getActivity() instanceof NavigationListener2) {
                ((NavigationListener2) getActivity()).onTabSelected(tab.getPosition(), true);
            }
        }
    };

    public static YoutubeFragment newInstance() {
        return new YoutubeFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu is never called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.viewpager, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // MainActivity tells the section from this title when it recreates itself.
        ((MainActivity) getActivity()).setActionBarTitles(getString(R.string.nav_drawer_youtube), "");
        ((MainActivity) getActivity()).updateFloatingButton(false);
        viewPager = view.findViewById(R.id.view_pager);
        // The tabs are looked up in the activity, not in this fragment's view. They may be absent,
        // which is why every later use checks for null.
        tabLayout = getActivity().findViewById(R.id.tabs);
        if (tabLayout != null) {
            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
            tabLayout.addOnTabSelectedListener(tabListener);
        }
        setupPager();
    }

    /** Rebuilds the tabs from the subscriptions, after they were added, reordered or deleted. */
    public void refresh() {
        // viewPager is null until onViewCreated runs, so a refresh that comes earlier is ignored.
        if (viewPager != null) {
            setupPager();
        }
    }

    private void setupPager() {
        List<Source> types = ReaderDatabase.getInstance(getActivity())
                .getYoutubeTypes("SELECT _id, uniqueId, title, isChannel, _order FROM youtube_type ORDER BY _order");
        // A null query result is treated as empty, which makes the adapter show its single
        // placeholder page.
        TypesAdapter adapter = new TypesAdapter(getChildFragmentManager(), types == null ? new ArrayList<Source>() : types);
        viewPager.setAdapter(adapter);
        if (tabLayout != null) {
            // This recreates the tabs from the adapter's page titles, so each rebuild brings them
            // back in sync.
            tabLayout.setupWithViewPager(viewPager);
            // The placeholder page has an empty title, so the strip is hidden instead of showing
            // one blank tab.
            tabLayout.setVisibility(adapter.types.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_youtube, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_preference:
                // MainActivity refreshes this fragment on request code 3000.
                getActivity().startActivityForResult(new Intent(getActivity(), YoutubeTypeManagerActivity.class), 3000);
                return true;
            case R.id.menu_add:
                AppUtils.openSubscriptions(getActivity(), true);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDestroyView() {
        if (tabLayout != null) {
            // The activity's tabs outlive this view, so leaving the listener attached would keep
            // calling into a fragment that has no view.
            tabLayout.removeOnTabSelectedListener(tabListener);
        }
        super.onDestroyView();
    }

    private static class TypesAdapter extends FragmentStatePagerAdapter {
        private final List<Source> types;

        TypesAdapter(FragmentManager manager, List<Source> types) {
            super(manager);
            this.types = types;
        }

        @Override
        public Fragment getItem(int position) {
            if (types.isEmpty()) {
                // These arguments are the placeholder's channel flag, an id of 0 and an empty
                // unique id.
                return YoutubeVideosFragment.newInstance(true, 0, "");
            }
            Source type = types.get(position);
            return YoutubeVideosFragment.newInstance(type.isChannel(), type.getId(), type.getUniqueId());
        }

        @Override
        public int getCount() {
            // Zero subscriptions still give one page. For example, 0 types gives 1 page and 3
            // types give 3 pages.
            return Math.max(1, types.size());
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The placeholder page gets an empty title, matching its hidden tab strip.
            return types.isEmpty() ? "" : types.get(position).getTitle();
        }
    }
}
