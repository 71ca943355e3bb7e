/*
 * Builds the navigation drawer as an ExpandableListView, with category rows as groups and feed
 * rows as their children, read from ReaderDatabase. loadCategories reads counts, categories and
 * feeds on a worker thread, then builds a fresh NavigationAdapter on the UI thread. It runs when
 * the view is created, on each resume, on a SYNC_FINISH broadcast while resumed, and on a
 * "global_refresh" preference change. Taps pass a flat list position and an id to the host's
 * NavigationListener, and rows compare their own flat index with selectedPosition to pick colors.
 * The long-press menu maps packed positions back to ids, and a one-time pass looks up missing feed
 * icons over HTTP and stores them.
 */
package feed.reader.app.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import feed.reader.app.MyApplication;
import feed.reader.app.database.FeedDatabase;
import feed.reader.app.database.ReaderDatabase;
import feed.reader.app.listeners.NavigationListener;
import feed.reader.app.models.Article;
import feed.reader.app.models.Setting;
import feed.reader.app.util.AppPreferences;
import feed.reader.app.util.AppUtils;
import feed.reader.app.util.NetworkUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.parser.Parser;
import org.jumborss.worldnews.R;

import timber.log.Timber;

public class NavigationDrawerFragment extends Fragment {

    /**
     * Actions that onResume adds to the receiver's IntentFilter. The receiver itself acts only on
     * "SYNC_FINISH", so any other action added here would be delivered and then ignored.
     */
    private static final String[] syncFinishActions = new String[]{"SYNC_FINISH"};
    /**
     * Host activity cast in onAttach. If the cast fails this stays null, and the click handlers
     * then throw inside their own try blocks and only print a stack trace.
     */
    private NavigationListener listener;
    private ExpandableListView listView;
    /**
     * Replaced by a new instance on every load that finds at least one category, and null until
     * then. Handlers that use it either check for null or catch the exception.
     */
    private NavigationAdapter adapter;
    /**
     * Inflated in onCreateView and attached to the list in onViewCreated as a non-selectable
     * header. Its row takes flat position 0, so every group and child position reported by
     * getFlatListPosition is shifted by one.
     */
    private View headerView;
    private View footerView;
    /**
     * Icons that live in the fragment's own layout rather than in list rows. setSelectedPosition
     * tints them directly, because no adapter rebind reaches them.
     */
    private ImageView youtubeIcon;
    private ImageView allItemsIcon;
    /**
     * Flat list position of the selected row. It counts the header view because it comes from
     * getFlatListPosition or from the host. It stays 0 until setSelectedPosition is called, and a
     * group toggle sets it to -2 when it was above 3.
     */
    private int selectedPosition;
    /**
     * These seven colors are resolved from theme attributes in onCreate. They stay 0 if the
     * activity was missing at that point.
     */
    private int selectedBackgroundColor;
    private int itemIconColor;
    private int selectedIconColor;
    private int itemTitleColor;
    private int selectedTitleColor;
    private int itemCountColor;
    private int selectedCountColor;


    /**
     * Refreshes the drawer after a sync finishes. It is registered in onResume and unregistered in
     * onPause.
     */
    private final BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast that arrives while the fragment is not resumed is dropped. This does no
            // harm, because onResume reloads the drawer anyway.
            if (!isAdded() || isDetached() || !isResumed()) {
                return;
            }

            if (intent == null || !"SYNC_FINISH".equals(intent.getAction())) {
                return;
            }

            // The icon lookup clears its own flag, so calling it after every sync starts at most
            // one lookup pass per time the flag is set.
            loadCategories(getActivity());

            // look up missing feed icons if still pending
            fetchIconsOnFirstRun();
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is registered on attach and never unregistered in this class, so a
        // preference change can call loadCategories after the fragment has left; loadCategories
        // guards on isAdded() for that reason.
        AppPreferences.registerPreferenceChangeListener(context, preferenceListener);
        // A host that does not implement NavigationListener throws ClassCastException here. The
        // exception is caught and listener stays null.
        try {
            listener = (NavigationListener) context;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getActivity() == null) {
            return;
        }

        // A single TypedValue is reused for every attribute. Each color is copied out right after
        // its own resolveAttribute call, so a resolve and its read must stay paired in that order.
        Resources.Theme theme = getActivity().getTheme();
        TypedValue typedValue = new TypedValue();

        theme.resolveAttribute(R.attr.drawerSelectedItemBackground, typedValue, true);
        selectedBackgroundColor = typedValue.data;

        theme.resolveAttribute(R.attr.drawerItemIconColor, typedValue, true);
        itemIconColor = typedValue.data;

        theme.resolveAttribute(R.attr.drawerSelectedItemIconColor, typedValue, true);
        selectedIconColor = typedValue.data;

        theme.resolveAttribute(R.attr.drawerItemTitleColor, typedValue, true);
        itemTitleColor = typedValue.data;

        theme.resolveAttribute(R.attr.drawerSelectedItemTitleColor, typedValue, true);
        selectedTitleColor = typedValue.data;

        theme.resolveAttribute(R.attr.drawerItemCountColor, typedValue, true);
        itemCountColor = typedValue.data;

        theme.resolveAttribute(R.attr.drawerSelectedItemCountColor, typedValue, true);
        selectedCountColor = typedValue.data;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Header and footer are inflated against the container only for layout params and are not
        // attached here. onViewCreated adds them to the list once listView has been found.
        headerView = LayoutInflater.from(getActivity()).inflate(R.layout.navigation_drawer_header, container, false);
        footerView = LayoutInflater.from(getActivity()).inflate(R.layout.navigation_drawer_footer, container, false);

        return inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        allItemsIcon = view.findViewById(R.id.icon_all_items);
        youtubeIcon = view.findViewById(R.id.icon_youtube);

        ProgressBar progressBar = view.findViewById(R.id.progress);
        listView = view.findViewById(R.id.drawer_list);
        // The progress bar stands in for the list while it has no data. A load that finds no
        // categories never sets an adapter, so the spinner can stay visible.
        listView.setEmptyView(progressBar);

        FrameLayout allItemsFrameLayout = view.findViewById(R.id.all_items);
        // A long press adds a home-screen shortcut, and any failure is ignored. Returning false
        // reports the long press as not consumed.
        allItemsFrameLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                try {
                    AppUtils.addShortcut(getActivity(), getString(R.string.nav_drawer_all_items), false);
                } catch (Exception e) {
                    // do nothing
                }
                return false;
            }
        });

        // Same pattern as the all-items row, using the R.string.add label for the shortcut.
        FrameLayout addFrameLayout = view.findViewById(R.id.subscribe);
        addFrameLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                try {
                    AppUtils.addShortcut(getActivity(), getString(R.string.add), false);
                } catch (Exception e) {
                    // do nothing
                }
                return false;
            }
        });

        //add a shortcut for YoutubeSearch
        FrameLayout youtubeFrameLayout = view.findViewById(R.id.youtube);
        // Same pattern as the rows above, but AppUtils.addYoutubeShortcut builds the shortcut.
        youtubeFrameLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                try {
                    AppUtils.addYoutubeShortcut(getActivity());
                } catch (Exception e) {
                    // do nothing.
                }
                return false;
            }
        });

        // Converts the group index to a flat position, which includes the header, so the host gets
        // the same index that getGroupView compares with selectedPosition. Returning true consumes
        // the tap, so tapping a group never expands or collapses it; only the icon container in
        // getGroupView does that. Example: with one header, group 0 is flat position 1, and group
        // 1 is flat position 2 when group 0 is collapsed.
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                try {
                    int position = parent.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(groupPosition));
                    if (adapter != null) {
                        Setting cat = (Setting) adapter.getGroup(groupPosition);
                        listener.onNavigationItemSelected(position, cat.getId(), true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        });

        // The false flag tells the host this is a feed id, not a category id. Example: with one
        // header, group 0 collapsed and group 1 expanded, child 0 of group 1 is flat position 3.
        // Returning false leaves the click not consumed.
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                try {
                    int position = parent.getFlatListPosition(ExpandableListView.getPackedPositionForChild(groupPosition, childPosition));
                    if (adapter != null) {
                        Article feed = (Article) adapter.getChild(groupPosition, childPosition);
                        listener.onNavigationItemSelected(position, feed.getId(), false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
        });

        try {
            if (headerView != null) {
                // Passing false for isSelectable keeps the header from acting as a clickable list
                // item. It still takes flat position 0.
                listView.addHeaderView(headerView, null, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (footerView != null) {
                listView.addFooterView(footerView, null, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Long-pressing a row now calls onCreateContextMenu with an ExpandableListContextMenuInfo
        // that carries the row's packed position.
        registerForContextMenu(listView);

        // The first load happens here. This runs before onResume, which loads again.
        loadCategories(getActivity());

        // look up missing feed icons if still pending
        if (!AppPreferences.isSyncOnStartup(getActivity())) {
            // When startup sync is enabled, the lookup waits for the SYNC_FINISH broadcast
            // instead, so it runs after the sync has updated the feeds.
            fetchIconsOnFirstRun();
        }
    }

    /**
     * Builds the menu by row type. Groups with id 3 or below get no items, so nothing is shown for
     * them. Other categories lose open-in-browser and unsubscribe, and id 4 also loses delete and
     * share. Feed rows lose delete-category and show share, with the feed title as header. Any
     * failure, such as a null adapter, is swallowed and leaves the menu as built so far.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        try {
            ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
            int type = ExpandableListView.getPackedPositionType(info.packedPosition);
            int group = ExpandableListView.getPackedPositionGroup(info.packedPosition);
            int child = ExpandableListView.getPackedPositionChild(info.packedPosition);
            if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
                Setting cat = (Setting) adapter.getGroup(group);
                if (cat != null) {
                    int catId = cat.getId();
                    // Only ids above 3 inflate the menu resource, so ids 1 to 3 end up with an
                    // empty menu.
                    if (catId > 3) {
                        inflateContextMenu(menu);

                        menu.setHeaderTitle(cat.getTitle());

                        MenuItem menuItem = menu.findItem(R.id.context_nav_open_in_browser);
                        if (menuItem != null) {
                            menuItem.setVisible(false);
                        }

                        menuItem = menu.findItem(R.id.context_nav_un_subscribe);
                        if (menuItem != null) {
                            menuItem.setVisible(false);
                        }

                        if (catId == 4) {
                            menuItem = menu.findItem(R.id.context_nav_delete_category);
                            if (menuItem != null) {
                                menuItem.setVisible(false);
                            }
                            menuItem = menu.findItem(R.id.context_nav_share);
                            if (menuItem != null) {
                                menuItem.setVisible(false);
                            }
                        }
                    }
                }
            } else if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                inflateContextMenu(menu);

                MenuItem menuItem = menu.findItem(R.id.context_nav_delete_category);
                if (menuItem != null) {
                    menuItem.setVisible(false);
                }
                menuItem = menu.findItem(R.id.context_nav_share);
                if (menuItem != null) {
                    menuItem.setVisible(true);
                }
                Article feed = (Article) adapter.getChild(group, child);
                if (feed != null) {
                    menu.setHeaderTitle(feed.getTitle());
                }
            }
        } catch (Exception e) {
            //do nothing
        }
        // Runs after this fragment's items are added, whatever branch was taken.
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    private void inflateContextMenu(ContextMenu menu) {
        // context menu
        try {
            // A null activity makes the next call throw. The catch below then logs it and leaves
            // the menu uninflated.
            assert getActivity() != null;
            getActivity().getMenuInflater().inflate(R.menu.context_navigation_drawer, menu);
        } catch (Exception e) {
            Timber.d("inflateContextMenu() error= %s", e.getMessage());
        }
    }

    /**
     * Each case turns the row's packed position back into an id, where -10000 means the row has
     * the wrong type or no item. It then reloads the record from the database rather than trusting
     * the adapter's copy. A null menu info or a null record throws inside the case's try and
     * returns false. Item ids not handled here go to super.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        if (item == null) {
            return false;
        }

        ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();

        final ReaderDatabase db = ReaderDatabase.getInstance(getActivity());

        switch (item.getItemId()) {
            case R.id.context_nav_share: {
                try {
                    // A null feed from getFeed makes feed.getTitle() throw. The case then returns
                    // false and no share dialog is shown.
                    final long feedId = getFeedIdAtPosition(info.packedPosition);
                    if (feedId != -10000L) {
                        final Article feed = db.getFeed(feedId);
                        Bundle bundle = AppUtils.buildShareBundle(feed.getTitle(), feed.getSiteUrl(), "", feed.getUrl(), getString(R.string.scheme_kurasa));
                        AppUtils.showShareDialog(getActivity(), getChildFragmentManager(), bundle);
                    }
                } catch (Exception e) {
                    return false;
                }
                return true;
            }
            // Nothing is deleted until the user confirms. The activity is looked up again inside
            // onClick, when the button is pressed.
            case R.id.context_nav_un_subscribe: {
                try {
                    long feedId = getFeedIdAtPosition(info.packedPosition);
                    if (feedId != -10000L) {
                        final Article feed = db.getFeed(feedId);
                        if (feed != null) {
                            String message = getString(R.string.delete_question, getString(R.string.delete));
                            if (getActivity() != null) {
                                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                                dialogBuilder.setTitle(feed.getTitle())
                                        .setMessage(message)
                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                FeedDatabase.deleteFeedFromDatabase(getActivity(), feed);
                                            }
                                        })
                                        .setNegativeButton(R.string.cancel, null);
                                AlertDialog dialog = dialogBuilder.create();
                                dialog.show();
                            }
                        }
                    }
                } catch (Exception e) {
                    return false;
                }

                return true;
            }
            // Opens the feed's site URL, not the feed URL.
            case R.id.context_nav_open_in_browser: {
                try {
                    long feedId = getFeedIdAtPosition(info.packedPosition);

                    if (feedId != -10000L) {
                        final Article feed = db.getFeed(feedId);
                        if (feed != null) {
                            AppUtils.openInBrowser(getActivity(), feed.getSiteUrl());
                        }
                    }
                } catch (Exception e) {
                    return false;
                }
                return true;
            }
            // getCategoryIdAtPosition returns -10000 for a feed row, so this case does nothing
            // there. onCreateContextMenu also hides this item for feed rows.
            case R.id.context_nav_delete_category: {
                try {
                    long catId = getCategoryIdAtPosition(info.packedPosition);
                    if (catId != -10000L) {
                        final Setting cat = db.getCategory(catId);
                        if (cat != null) {
                            if (getActivity() != null) {
                                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                                dialogBuilder.setTitle(cat.getTitle())
                                        .setMessage(getString(R.string.delete_question, getString(R.string.delete)))
                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                FeedDatabase.deleteCategoryFromDatabase(getActivity(), cat);
                                            }
                                        })
                                        .setNegativeButton(R.string.cancel, null);
                                AlertDialog dialog = dialogBuilder.create();
                                dialog.show();
                            }
                        }
                    }
                } catch (Exception e) {
                    return false;
                }
                return true;
            }
            // The same menu item opens CategoryEditDialogFragment for a group and
            // FeedPreferenceFragment for a child. Both are shown in the child fragment manager
            // under tags "fragCat" and "fragFeed".
            case R.id.context_nav_preference: {
                try {
                    int type = ExpandableListView.getPackedPositionType(info.packedPosition);
                    if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
                        long catId = getCategoryIdAtPosition(info.packedPosition);
                        if (catId != -10000L) {
                            CategoryEditDialogFragment.newInstance(catId).show(getChildFragmentManager(), "fragCat");
                        }
                    } else if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                        long feedId = getFeedIdAtPosition(info.packedPosition);
                        if (feedId != -10000L) {
                            FeedPreferenceFragment.newInstance(feedId).show(getChildFragmentManager(), "fragFeed");
                        }
                    }
                } catch (Exception e) {
                    return false;
                }
                return true;
            }
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Reloads on every resume so the unread counts reflect reads, deletions and preference edits
     * made while the drawer was not showing.
     */
    @Override
    public void onResume() {
        super.onResume();

        try {
            IntentFilter intentFilter = new IntentFilter();
            for (String action : syncFinishActions) {
                intentFilter.addAction(action);
            }
            assert getActivity() != null;
            // Receiver is registered on each start and unregistered in onPause(); both sides swallow
            // errors so a double unregister or missing context does not crash.
            getActivity().registerReceiver(syncReceiver, intentFilter);
        } catch (Exception e) {
            Timber.d("onStart() error= %s", e.getMessage());
        }

        // This second load runs even if registering the receiver failed.
        loadCategories(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            assert getActivity() != null;
            // Unregistering a receiver that was never registered throws IllegalArgumentException.
            // That exception is logged here.
            getActivity().unregisterReceiver(syncReceiver);
        } catch (Exception e) {
            Timber.d("onPause() error= %s", e.getMessage());
        }
    }

    /**
     * Returns the category id for a group position. It returns -10000 for a child position, a null
     * group, or a missing adapter, whose exception is caught. Callers compare against -10000
     * before using the id.
     */
    public long getCategoryIdAtPosition(long packedPosition) {
        try {
            int type = ExpandableListView.getPackedPositionType(packedPosition);

            if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
                int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);

                Setting cat = (Setting) adapter.getGroup(groupPosition);
                if (cat != null) {
                    return cat.getId();
                }
            }
        } catch (Exception e) {
            Timber.d("getCategoryIdAtPosition() error= %s", e.getMessage());
        }
        return -10000L;
    }

    /**
     * Mirror of getCategoryIdAtPosition for child positions. A group position, a missing child or
     * a missing adapter all give -10000.
     */
    public long getFeedIdAtPosition(long packedPosition) {
        try {
            int type = ExpandableListView.getPackedPositionType(packedPosition);

            if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
                int childPosition = ExpandableListView.getPackedPositionChild(packedPosition);

                Article feed = (Article) adapter.getChild(groupPosition, childPosition);
                if (feed != null) {
                    return feed.getId();
                }
            }
        } catch (Exception e) {
            Timber.d("getFeedIdAtPosition() error= %s", e.getMessage());
        }
        return -10000L;
    }

    /**
     * Saves a group's expanded state on a fresh thread so the write does not block the UI.
     * loadCategories reads this flag to re-expand groups after each reload. Without the write,
     * every reload would bring back the stored state. Failures are only printed.
     */
    private void setCategoryExpanded(final Context context, final int catId, final boolean isExpanded) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        SQLiteStatement statement;
                        statement = ReaderDatabase.getInstance(context).getDatabase()
                                .compileStatement("UPDATE category SET isExpanded = ? WHERE _id = ?");
                        // SQLite has no boolean type, so true is stored as 1 and false as 0.
                        statement.bindLong(1, ((isExpanded) ? 1 : 0));
                        statement.bindLong(2, catId);
                        statement.execute();
                        statement.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads everything on a worker thread, then builds a new adapter on the UI thread and
     * re-expands groups from their stored flags. The map is filled with the same Setting objects
     * that are in the list, so the adapter's lookups by list element find their entries even if
     * Setting does not override equals.
     */
    private void loadCategories(final Context context) {
        try {
            // Skip when the fragment is not added (isAdded()); the worker thread otherwise
            // reaches views through getActivity().
            if (!isAdded()) {
                return;
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        ReaderDatabase db;
                        // A null context falls back to the application context for the database.
                        if (context != null) {
                            db = ReaderDatabase.getInstance(context);
                        } else {
                            db = ReaderDatabase.getInstance(MyApplication.getInstance().getApplicationContext());
                        }

                        // countUnreadEntries(false) feeds the count for category id 1, and
                        // countUnreadEntries(true) feeds the count for id 2. Both are passed to
                        // the adapter.
                        int countAll = db.countUnreadEntries(false);
                        int countBookmark = db.countUnreadEntries(true);

                        final List<Setting> categories = db.getCategoriesWithUnreadCounts();

                        final HashMap<Setting, List<Article>> feedsByCategory = new HashMap<>();
                        if (categories != null && !categories.isEmpty()) {
                            for (int i = 0; i < categories.size(); i++) {
                                Setting category = categories.get(i);
                                List<Article> feeds = db.getSortedFeedsByCategory(category.getId());
                                // Categories with no feeds get an empty list, so getChildrenCount
                                // returns 0 for them instead of going through its error path.
                                if (feeds == null || feeds.isEmpty()) {
                                    feeds = new ArrayList<>();
                                }
                                feedsByCategory.put(category, feeds);
                            }
                        }
                        // getActivity is checked from the worker thread. If the fragment was
                        // detached in the meantime, the loaded data is thrown away.
                        if (getActivity() != null) {
                            final int allItemsCount = countAll;
                            final int bookmarkCount = countBookmark;
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // An empty result keeps the current adapter, if any, so
                                        // the drawer goes on showing the previous data or the
                                        // spinner.
                                        if (categories == null || categories.isEmpty()) {
                                            return;
                                        }

                                        // A new adapter is built on every load. setAdapter resets
                                        // which groups are expanded, which is why the loop below
                                        // expands them again.
                                        adapter = new NavigationAdapter(getActivity(), categories, feedsByCategory, allItemsCount, bookmarkCount);

                                        if (listView != null) {
                                            listView.setAdapter(adapter);
                                            try {
                                                for (int i = 0; i < categories.size(); i++) {
                                                    // The index i doubles as the group position because
                                                    // the adapter uses this same list as its groups.
                                                    if (categories.get(i).isExpanded()) {
                                                        listView.expandGroup(i);
                                                    }
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes a flat list position, header included. setItemChecked marks it in the list, and the
     * two fixed icons are tinted at once for positions 1 and 3. Row colors are not updated here;
     * they change when rows are next bound and compare their flat index with this value.
     */
    public void setSelectedPosition(int position) {
        this.selectedPosition = position;

        if (listView != null) {
            listView.setItemChecked(position, true);
        }

        try {
            if (allItemsIcon != null) {
                allItemsIcon.setColorFilter((1 == selectedPosition) ? selectedIconColor : itemIconColor);
            }

            if (youtubeIcon != null) {
                youtubeIcon.setColorFilter((3 == selectedPosition) ? selectedIconColor : itemIconColor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getSelectedPosition() {
        return this.selectedPosition;
    }

    /**
     * The flag is cleared before the fetch starts, so a failed or partial lookup does not run
     * again until the flag is set elsewhere.
     */
    private void fetchIconsOnFirstRun() {
        if (AppPreferences.isFindFavicon(getActivity())) {
            AppPreferences.setFindFavicon(getActivity(), false);

            try {
                fetchMissingFeedIcons(getActivity());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Groups are the category list, and children are looked up by category object in the map. The
     * counts for ids 1 and 2 come from the constructor instead of a category's own unread count.
     */
    private class NavigationAdapter extends BaseExpandableListAdapter {

        private int allItemsCount;
        private int bookmarksCount;

        private LayoutInflater inflater;
        private Context context;

        private List<Setting> groups;
        private HashMap<Setting, List<Article>> childrenByGroup;

        NavigationAdapter(Context context, List<Setting> categories, HashMap<Setting, List<Article>> childrenByGroup,
                          int allItemsCount, int bookmarksCount) {
            this.context = context;
            this.inflater = LayoutInflater.from(this.context);
            this.groups = categories;
            this.childrenByGroup = childrenByGroup;

            this.allItemsCount = allItemsCount;
            this.bookmarksCount = bookmarksCount;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            try {
                // Returns null when either index is out of range or the map has no entry for the
                // group. Callers cast the result and handle null themselves.
                return this.childrenByGroup.get(groups.get(groupPosition)).get(childPosition);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Child ids are simply positions within their group.
            return childPosition;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            try {
                // A missing map entry or a bad index gives 0 children instead of an exception.
                return this.childrenByGroup.get(this.groups.get(groupPosition)).size();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 0;
        }

        /**
         * Fills a feed row, keeping the defaults when the feed is null. The row is highlighted
         * when its flat index equals selectedPosition. Example: with one header and group 0
         * expanded, child 1 of group 0 has flat index 3 and is highlighted when selectedPosition
         * is 3.
         */
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.navigation_drawer_list_child, parent, false);
            }

            int count = 0;
            String image = "";
            boolean showImage = false;
            String title = "";
            String url = "";

            try {
                Article feed = (Article) getChild(groupPosition, childPosition);
                count = feed.getUnreadCount();
                showImage = feed.hasIcon();
                image = feed.getIconUrl();
                title = feed.getTitle();
                url = feed.getSiteUrl();
            } catch (Exception e) {
                e.printStackTrace();
            }

            int flatIndex = -1;
            // flatIndex stays -1 without a list, so the row is not highlighted unless
            // selectedPosition is also -1.
            if (listView != null) {
                flatIndex = listView.getFlatListPosition(ExpandableListView.getPackedPositionForChild(groupPosition, childPosition));
            }

            convertView.setBackgroundColor((flatIndex == selectedPosition) ? selectedBackgroundColor : Color.TRANSPARENT);

            final ImageView icon = convertView.findViewById(R.id.icon);
            if (icon != null) {
                try {
                    // A recycled row drops the icon request it made for another feed.
                    if (icon.getTag() instanceof Target) {
                        // The Target kept in the tag is cancelled here before a new request is
                        // made for the row.
                        Picasso.get().cancelRequest((Target) icon.getTag());
                    }
                    // A fallback icon address built from the feed's site URL. It is used only when
                    // no stored icon is available.
                    final String iconUrl = AppUtils.getIconUrl(url);
                    Drawable drawable = ContextCompat.getDrawable(context, R.drawable.ic_rss_feed_black_24dp);

                    // A stored icon is loaded straight into the ImageView, with the feed
                    // placeholder shown on error.
                    if (showImage) {
                        try {
                            if (!TextUtils.isEmpty(image)) {
                                assert drawable != null;
                                DrawableCompat.setTint(drawable, itemIconColor);
                                Picasso.get().load(image)
                                        .placeholder(R.drawable.ic_rss_feed_black_24dp)
                                        .error(R.drawable.ic_rss_feed_black_24dp)
                                        .into(icon);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Without a stored icon, show the tinted placeholder at once, then try the
                    // icon URL derived from the feed's site URL.
                    if (!showImage || TextUtils.isEmpty(image)) {
                        // If no placeholder drawable can be loaded, the row keeps whatever image
                        // it had before.
                        if (drawable != null) {
                            DrawableCompat.setTint(drawable, itemIconColor);
                            icon.setImageDrawable(drawable);
                            final Drawable placeHolder = drawable;
                            Target target = new Target() {
                                        @Override
                                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                            try {
                                                String bitmapHash = AppUtils.hashBitmap(bitmap);
                                                // A bitmap whose hash equals this fixed value is
                                                // treated as no icon, and the tinted placeholder is
                                                // kept instead.
                                                if (!bitmapHash.equalsIgnoreCase("f0e32a4d32a930e62ed57a9a1743a26a")) {
                                                    icon.setImageBitmap(bitmap);
                                                } else {
                                                    icon.setImageDrawable(placeHolder);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        @Override
                                        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                                            try {
                                                icon.setImageDrawable(placeHolder);
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }

                                        @Override
                                        public void onPrepareLoad(Drawable placeHolderDrawable) {

                                        }
                                    };
                            // Picasso holds a Target only weakly; the row keeps it until the icon arrives.
                            icon.setTag(target);
                            // The derived URL loads into the Target, not the view, so
                            // onBitmapLoaded can check the bitmap before showing it.
                            Picasso.get().load(iconUrl).placeholder(drawable).into(target);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            TextView titleTextView = convertView.findViewById(R.id.title);
            if (titleTextView != null) {
                try {
                    // Jsoup turns HTML in the title into plain text. For example, "A &amp; B
                    // <b>x</b>" becomes "A & B x". If parsing fails, the raw title is shown.
                    titleTextView.setText(Jsoup.parse(title, "", Parser.htmlParser()).text());
                } catch (Exception e) {
                    titleTextView.setText(title);
                    e.printStackTrace();
                }
                titleTextView.setTextColor((flatIndex == selectedPosition) ? selectedTitleColor : itemTitleColor);
            }

            TextView countTextView = convertView.findViewById(R.id.count);
            if (countTextView != null) {
                String countStr = String.valueOf(count);
                try {
                    // Formatting with the default locale uses locale digits. If formatting fails,
                    // the String.valueOf value set above is kept.
                    countStr = String.format(Locale.getDefault(), "%d", count);
                } catch (Exception e) {
                    // do nothing
                }
                countTextView.setText(countStr);
                // INVISIBLE, unlike GONE, keeps the badge's space, so titles line up whether or
                // not a count is shown.
                countTextView.setVisibility(count > 0 ? View.VISIBLE : View.INVISIBLE);
                countTextView.setTextColor((flatIndex == selectedPosition) ? selectedCountColor : itemCountColor);
            }

            return convertView;
        }

        @Override
        public Object getGroup(int groupPosition) {
            try {
                // Returns null on a bad index. getGroupView then falls back to its default id of
                // 1.
                return this.groups.get(groupPosition);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Group ids are simply positions in the category list.
            return groupPosition;
        }

        @Override
        public int getGroupCount() {
            try {
                return this.groups.size();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        /**
         * Fills a category row. Ids 1, 2 and 3 get fixed icons, titles and counts, and other ids
         * use the stored title and unread count plus an expand arrow. If the group is null, the
         * NPE is caught and catId stays 1, so the row renders as the id-1 row with allItemsCount.
         */
        @Override
        public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.navigation_drawer_list_group, parent, false);
            }

            int flatIndex = -1;
            if (listView != null) {
                flatIndex = listView.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(groupPosition));
            }
            int catId = 1;
            int unreadCount = 0;
            String title = "";

            try {
                Setting category = (Setting) getGroup(groupPosition);
                catId = category.getId();
                unreadCount = category.getUnreadCount();
                title = category.getTitle();
            } catch (Exception e) {
                e.printStackTrace();
            }

            convertView.setBackgroundColor((flatIndex == selectedPosition) ? selectedBackgroundColor : Color.TRANSPARENT);

            ImageView iconImageView = convertView.findViewById(R.id.icon);
            if (iconImageView != null) {
                if (catId == 1) {
                    iconImageView.setImageResource(R.drawable.ic_view_list_black_24dp);
                } else if (catId == 2) {
                    iconImageView.setImageResource(R.drawable.ic_bookmark_check_black_24dp);
                } else if (catId == 3) {
                    iconImageView.setImageResource(R.drawable.ic_ondemand_video_black_24dp);
                } else {
                    // The arrow reflects the current expanded state, and expanding or collapsing
                    // rebinds the row so the arrow follows.
                    iconImageView.setImageResource(isExpanded ? R.drawable.ic_expand_less_black_24dp : R.drawable.ic_expand_more_black_24dp);
                }
                iconImageView.setColorFilter((flatIndex == selectedPosition) ? selectedIconColor : itemIconColor);
            }

            FrameLayout iconFrameLayout = convertView.findViewById(R.id.icon_container);
            if (iconFrameLayout != null) {
                // Only real categories toggle; built-in rows have no children, so a recycled view
                // shown for one drops the old category's listener and a tap selects the row.
                if (catId >= 4) {
                    // isExpanded is captured at bind time. It stays correct because each expand or
                    // collapse rebinds the row and attaches a new listener with the new state.
                    final int myCatId = catId;
                    iconFrameLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listView != null) {
                                // clear a category selection before toggling the group
                                if (selectedPosition > 3) {
                                    selectedPosition = -2;
                                }

                                if (isExpanded) {
                                    listView.collapseGroup(groupPosition);
                                    // The stored flag is written as well, so the next
                                    // loadCategories restores this state rather than undoing it.
                                    setCategoryExpanded(context, myCatId, false);
                                } else {
                                    listView.expandGroup(groupPosition);
                                    setCategoryExpanded(context, myCatId, true);
                                }
                            }
                        }
                    });
                } else {
                    iconFrameLayout.setOnClickListener(null);
                    iconFrameLayout.setClickable(false);
                }
            }

            TextView titleTextView = convertView.findViewById(R.id.title);
            if (titleTextView != null) {
                // Ids 1 to 3 always use string resources for their titles, whatever title is
                // stored in the database.
                if (catId == 1) {
                    titleTextView.setText(context.getString(R.string.nav_drawer_all_items));
                } else if (catId == 2) {
                    titleTextView.setText(context.getString(R.string.nav_drawer_bookmarks));
                } else if (catId == 3) {
                    titleTextView.setText(context.getString(R.string.nav_drawer_youtube));
                } else {
                    try {
                        titleTextView.setText(Jsoup.parse(title, "", Parser.htmlParser()).text());
                    } catch (Exception e) {
                        titleTextView.setText(title);
                        e.printStackTrace();
                    }
                }
                titleTextView.setTextColor((flatIndex == selectedPosition) ? selectedTitleColor : itemTitleColor);
            }

            TextView countTextView = convertView.findViewById(R.id.count);
            if (countTextView != null) {
                // Id 1 shows allItemsCount, id 2 shows bookmarksCount, and id 3 shows 0, so its
                // badge is hidden. Other ids show their own unread count.
                int count = unreadCount;
                if (catId == 1) {
                    count = allItemsCount;
                } else if (catId == 2) {
                    count = bookmarksCount;
                } else if (catId == 3) {
                    count = 0;
                }

                String strCount = String.valueOf(count);
                try {
                    // Counts above 1000 are capped for display. For example, 1500 shows "999+",
                    // while exactly 1000 shows "1000". If the default locale fails, Locale.US is
                    // tried, and after that the String.valueOf text is kept.
                    strCount = (count > 1000)
                            ? String.format(Locale.getDefault(), "%d%s", 999, "+")
                            : String.format(Locale.getDefault(), "%d", count);
                } catch (Exception e) {
                    try {
                        strCount = (count > 1000)
                                ? String.format(Locale.US, "%d%s", 999, "+")
                                : String.format(Locale.US, "%d", count);
                    } catch (Exception e1) {
                        // do nothing
                    }
                }
                countTextView.setText(strCount);
                countTextView.setVisibility(count > 0 ? View.VISIBLE : View.INVISIBLE);
                countTextView.setTextColor((flatIndex == selectedPosition) ? selectedCountColor : itemCountColor);
            }

            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Returning true lets child taps reach onChildClick.
            return true;
        }
    }

    /**
     * On a worker thread, loads every feed and, for each one without an icon, sends one
     * asynchronous lookup request built from the feed URL. A result's "visualUrl" is preferred,
     * then "iconUrl", then "logo", and the first non-empty one is stored. If none is found,
     * fetchFeedIcon tries a lookup by site URL. Callbacks run on OkHttp's threads and write to the
     * database directly, and failed requests are ignored.
     */
    private void fetchMissingFeedIcons(final Context context) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final ReaderDatabase db = ReaderDatabase.getInstance(context);

                    List<Article> feeds = db.getAllFeeds();

                    // No feeds means no lookups. The flag has already been cleared by then.
                    if (feeds == null || feeds.isEmpty()) {
                        return;
                    }

                    final OkHttpClient httpClient = NetworkUtils.buildHttpClient(MyApplication.getInstance().getHttpClient(), false, 10, 10);

                    for (final Article feed : feeds) {
                        // Only feeds that report no icon are looked up, so a rerun skips feeds
                        // whose icon was stored earlier.
                        if (!feed.hasIcon()) {
                            String faviconUrl = AppUtils.buildFeedUrl(feed.getUrl(), 1);
                            Request request = new Request.Builder().url(HttpUrl.parse(faviconUrl)).build();

                            httpClient.newCall(request).enqueue(new Callback() {
                                @Override
                                public void onFailure(Call call, IOException e) {
                                    // do nothing
                                }

                                @Override
                                public void onResponse(Call call, Response response) {
                                    try {
                                        if (response.isSuccessful()) {
                                            // The whole response body is read as one JSON object.
                                            // A non-JSON body throws and ends this callback
                                            // without storing anything.
                                            JSONObject jsonObj = new JSONObject(response.body().string());
                                            String url = "";
                                            JSONArray jsonArray = null;
                                            try {
                                                jsonArray = jsonObj.getJSONArray("results");
                                            } catch (Exception e) {
                                                // do nothing
                                            }
                                            // JSONArray.isNull returns true for an index past the
                                            // end, so an empty "results" array skips the parsing.
                                            // Only the first result is examined.
                                            if (jsonArray != null && !jsonArray.isNull(0)) {
                                                try {
                                                    JSONObject jsonObject = jsonArray.getJSONObject(0);

                                                    try {
                                                        url = jsonObject.getString("visualUrl").trim();
                                                    } catch (Exception e) {
                                                        // do nothing
                                                    }

                                                    if (TextUtils.isEmpty(url)) {
                                                        try {
                                                            url = jsonObject.getString("iconUrl").trim();
                                                        } catch (Exception e) {
                                                            // do nothing
                                                        }
                                                    }

                                                    if (TextUtils.isEmpty(url)) {
                                                        try {
                                                            url = jsonObject.getString("logo").trim();
                                                        } catch (Exception e) {
                                                            // do nothing
                                                        }
                                                    }

                                                    db.updateFeedIconData(feed.getId(), url);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }

                                            // With no URL from any of the three keys, the site-URL
                                            // lookup is tried instead.
                                            if (TextUtils.isEmpty(url)) {
                                                // backUpIconFinder
                                                fetchFeedIcon(context, feed);
                                            } else {
                                                db.updateFeedIconData(feed.getId(), url);
                                            }
                                        }
                                    } catch (Exception e) {
                                        // do nothing
                                    } finally {
                                        try {
                                            // The body is closed in every case, including
                                            // unsuccessful responses and parse failures, so the
                                            // connection is released.
                                            response.body().close();
                                        } catch (Exception e) {
                                            // do nothing
                                        }
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    /**
     * Fallback icon lookup by the feed's site URL. It scans the "icons" array in order and takes
     * the first entry with a non-empty "url". The result is stored even when it is empty, which
     * happens when the response is unsuccessful, has no usable entry, or yields an empty string.
     */
    private void fetchFeedIcon(final Context context, final Article feed) {
        try {
            final OkHttpClient httpClient = NetworkUtils.buildHttpClient(MyApplication.getInstance().getHttpClient(), false, 10, 10);
            String faviconUrl = AppUtils.buildIconsLookupUrl(feed.getSiteUrl());
            Request request = new Request.Builder().url(HttpUrl.parse(faviconUrl)).build();
            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // do nothing
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        String url = "";

                        if (response.isSuccessful()) {
                            JSONObject jsonObj = new JSONObject(response.body().string());
                            JSONArray jsonArray = null;
                            try {
                                jsonArray = jsonObj.getJSONArray("icons");
                            } catch (Exception e) {
                                // do nothing
                            }
                            // An empty or missing "icons" array leaves url empty, and the empty
                            // value is still written below.
                            if (jsonArray != null && !jsonArray.isNull(0)) {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    try {
                                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                                        String imageUrl = jsonObject.getString("url").trim();
                                        if (!TextUtils.isEmpty(imageUrl)) {
                                            url = imageUrl;
                                            break;
                                        }
                                    } catch (Exception e) {
                                        // do nothing
                                    }
                                }
                            }
                        }

                        // Runs after both successful and unsuccessful responses, but not when
                        // parsing throws, because that skips to the catch.
                        ReaderDatabase.getInstance(context).updateFeedIconData(feed.getId(), url);

                    } catch (Exception e) {
                        // do nothing
                    } finally {
                        try {
                            response.body().close();
                        } catch (Exception e) {
                            // do nothing
                        }
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Reloads the drawer only when the "global_refresh" key changes. Other keys are ignored, and a
     * null key is also ignored because indexOf(null) finds no match.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

            String[] prefKeys = new String[]{"global_refresh"};

            boolean contains = Arrays.asList(prefKeys).indexOf(key) != -1;

            if (contains) {
                loadCategories(getActivity());
            }
        }
    };
}
