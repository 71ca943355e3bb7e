package feed.reader.app.ui.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.mopub.nativeads.MoPubNativeAdLoadedListener;

import feed.reader.app.database.ReaderDatabase;
import feed.reader.app.listeners.ItemActionListener;
import feed.reader.app.listeners.OnPageSelectedListener;
import feed.reader.app.ui.EntryDetailActivity;
import feed.reader.app.util.AppPreferences;
import timber.log.Timber;

import org.jumborss.worldnews.R;

import java.util.Arrays;

/**
 * Pages through the entry ids of one feed, one category or the fixed "all items"/"bookmarks"
 * lists, one EntryFragment per row of a cursor built in createCursor. It tracks the shown entry
 * in entryId and reports page changes to the hosting EntryDetailActivity.
 */
public class EntryPagerFragment extends Fragment implements MoPubNativeAdLoadedListener {
    private ViewPager viewPager;
    private int entryId;
    private long sourceId;
    private int position;
    private boolean isCategory;
    private String searchQuery = "";
    private EntryPagerAdapter adapter;
    private ItemActionListener entryListener;
    private OnPageSelectedListener pageListener;

    public EntryPagerFragment() {}

    /**
     * Rebuilds the pages only when the entry font size changes, so the open entries pick up the
     * new size. Other preference keys are ignored.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener prefListener = (sharedPreferences, key) -> {
        String[] prefKeys = new String[]{
                "entry_detail_font_size"
        };

        // A change that arrives while the fragment is not shown is dropped. Any exception from the
        // refresh is swallowed, so a change made at a bad moment cannot crash the listener.
        boolean isFragmentVisible = isAdded() && !isDetached() && !isRemoving();
        if (isFragmentVisible) {
            try {
                if (Arrays.asList(prefKeys).indexOf(key) != -1) {
                    refreshViewPager();
                }
            } catch (Exception ignored) {
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        AppPreferences.registerPreferenceChangeListener(getActivity(), prefListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setup options menu
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.viewpager, container, false);
        viewPager = rootView.findViewById(R.id.view_pager);

        // Saved state takes precedence over the launching intent, so rotation keeps the entry the
        // user paged to. The intent's defaults differ (position 1, id 1L), while a missing saved
        // key reads back as 0.
        if (savedInstanceState != null) {
            entryId = savedInstanceState.getInt("entry_id", 0);
            position = savedInstanceState.getInt("position");
            sourceId = savedInstanceState.getLong("id");
            isCategory = savedInstanceState.getBoolean("is_category", true);
            searchQuery = savedInstanceState.getString("search_query", "");
        } else {
            assert getActivity() != null;
            Intent intent = getActivity().getIntent();
            if (intent != null && intent.getExtras() != null) {
                entryId = intent.getIntExtra("entry_id", 0);
                position = intent.getIntExtra("position", 1);
                sourceId = intent.getLongExtra("id", 1L);
                isCategory = intent.getBooleanExtra("is_category", true);
                searchQuery = intent.getExtras().getString("search_query", "");
            }
        }

        entryListener = new ItemActionListener() {
            @Override
            public void onItemToggled(int entryId, boolean turnOn) {
                // Toggling off marks the entry read. Toggling on only moves the pager to it, and
                // in both cases the entry is stored as the last one selected for this source.
                if (!turnOn) {
                    ReaderDatabase.getInstance(getActivity()).updateEntryUnread(entryId, false);
                }
                if (turnOn) {
                    showEntry(entryId);
                }

                // Remember the selected entry for this source
                AppPreferences.setSelectedEntryId(getActivity(), sourceId, entryId);
            }

            @Override
            public void onItemContextMenu(int entryId) {
            }

            @Override
            public void onItemSelected(int entryId) {
                onItemToggled(entryId, true);
            }
        };

        pageListener = (int position, int count) -> notifyPageSelected(position, count);
        return rootView;
    }

    private void notifyPageSelected(int position, int count) {
        if (getActivity() != null) {
            ((EntryDetailActivity) getActivity()).updatePageSubtitle(position, count);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Setup adapter
        adapter = new EntryPagerAdapter(getChildFragmentManager(), createCursor(getActivity()));

        int position = 0;
        Cursor cursor = adapter.getCursor();

        // A null cursor (the query failed) leaves the pager empty on page 0. An entryId that is
        // not in the cursor also falls back to page 0, yet that id is still marked read.
        if (cursor != null) {
            if (entryId != 0) {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        if (cursor.getInt(cursor.getColumnIndex("_id")) == entryId) {
                            position = cursor.getPosition();
                            break;
                        }
                        cursor.moveToNext();
                    }
                    pageListener.onPageSelected(position, cursor.getCount());
                    entryListener.onItemToggled(entryId, false);
                }
            } else if (cursor.moveToFirst()) {
                entryId = cursor.getInt(cursor.getColumnIndex("_id"));
                entryListener.onItemToggled(entryId, false);
            }
        }

        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(position);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                try {
                    Cursor cursor = adapter.getCursor();

                    // Each page the user lands on is marked read and becomes entryId, so saved
                    // state and next/previous navigation follow the visible page.
                    if (cursor.moveToPosition(position)) {
                        entryId = cursor.getInt(cursor.getColumnIndex("_id"));
                        entryListener.onItemToggled(entryId, false);
                    }
                    pageListener.onPageSelected(position, cursor.getCount());

                } catch (Exception e) {
                    Timber.d("onPageSelected() error= %s", e.getMessage());
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);

        // "position" here is the list/category position taken from the intent, not the pager page.
        // createCursor uses it to choose the query.
        out.putInt("position", position);
        out.putInt("entry_id", entryId);
        out.putLong("id", sourceId);
        out.putBoolean("is_category", isCategory);
        out.putString("search_query", searchQuery);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == null) {
            return false;
        }

        if (item.getItemId() == R.id.menu_font_size && getActivity() != null) {
            String entryDetailFontSize = AppPreferences.getEntryDetailFontSize(getActivity());

            // The stored font size is an index into pref_font_size_titles, stored as a string. A
            // non-numeric value would throw NumberFormatException here.
            int currentSizePos = Integer.parseInt(entryDetailFontSize);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.pref_title_item_font_size);
            builder.setSingleChoiceItems(getResources().getStringArray(R.array.pref_font_size_titles), currentSizePos, (dialog, which) -> onFontSizeChosen(currentSizePos, dialog, which));
            builder.show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void onFontSizeChosen(int currentSizePos, DialogInterface dialog, int which) {
        // Choosing the size that is already set only closes the dialog. Anything else writes the
        // preference, and prefListener then rebuilds the pages.
        if (currentSizePos == which) {
            dialog.cancel();
        } else {
            AppPreferences.setEntryDetailFontSize(getActivity(), String.valueOf(which));
            dialog.dismiss();
        }
    }

    @Override
    public void onAdLoaded(int position) {
        refreshViewPager();
    }

    @Override
    public void onAdRemoved(int position) {
        refreshViewPager();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // The fragment owns the cursor and closes it once here. Pages built after this point
            // would read a closed cursor.
            if (adapter != null && adapter.getCursor() != null && !adapter.getCursor().isClosed()) {
                adapter.getCursor().close();
            }
        } catch (Exception e) {
            Timber.d("onDestroy() error= %s", e.getMessage());
        }
    }

    /**
     * Builds pages straight from cursor rows. getItem moves the shared cursor, so callers must not
     * rely on its position afterwards.
     */
    private static class EntryPagerAdapter extends FragmentStatePagerAdapter {
        private Cursor cursor;

        EntryPagerAdapter(FragmentManager manager, Cursor cursor) {
            super(manager);
            this.cursor = cursor;
        }

        @Override
        public Fragment getItem(int position) {
            if (cursor.moveToPosition(position)) {
                int entryId = cursor.getInt(cursor.getColumnIndex("_id"));
                return EntryFragment.newInstance(entryId);
            }
            return null;
        }

        @Override
        public int getItemPosition(Object fragment) {
            // POSITION_NONE makes notifyDataSetChanged recreate every page, which is how font-size
            // and ad changes reach pages that are already shown.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return cursor != null ? cursor.getCount() : 0;
        }

        public Cursor getCursor() {
            return cursor;
        }
    }

    private void refreshViewPager() {
        try {
            viewPager.invalidate();
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            Timber.d("refreshViewPager() error= %s", e.getMessage());
        }
    }

    /**
     * Moves one page forward or back from the current entry. Running past either end leaves
     * moveToPosition false, so nothing happens.
     */
    public void selectEntry(boolean showNext) {
        try {
            int position = getEntryIdPosition(entryId);
            if (position != -1) {
                position = showNext ? position + 1 : position - 1;

                Cursor cursor = adapter.getCursor();
                if (cursor.moveToPosition(position)) {
                    int entryId = cursor.getInt(cursor.getColumnIndex("_id"));
                    showEntry(entryId);
                }
            }
        } catch (Exception e) {
            Timber.d("selectEntry() error= %s", e.getMessage());
        }
    }

    private void showEntry(int entryId) {
        this.entryId = entryId;
        // If the id is not found this passes -1 to setCurrentItem. ViewPager clamps that to the
        // first page.
        int position = getEntryIdPosition(entryId);

        if (getView() != null) {
            ViewPager viewPager = getView().findViewById(R.id.view_pager);
            viewPager.setCurrentItem(position);
        }
    }

    /**
     * Linear scan of the cursor. It returns -1 when the id is absent or the cursor is null, since
     * the exception is caught.
     */
    public int getEntryIdPosition(int entryId) {
        try {
            Cursor cursor = adapter.getCursor();
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                if (cursor.getInt(cursor.getColumnIndex("_id")) == entryId) {
                    return cursor.getPosition();
                }
                cursor.moveToNext();
            }
        } catch (Exception e) {
            Timber.d("getEntryIdPosition() error= %s", e.getMessage());
        }
        return -1;
    }

    private Cursor createCursor(Context context) {
        try {
            ReaderDatabase dbHandler = ReaderDatabase.getInstance(context);
            String selection = null;
            String[] selectionArgs = null;

            if (isCategory) {
                // With a category, position 1 means all items and position 2 means bookmarks, so
                // neither filters by category. An empty search on position 1 leaves selection null
                // and matches every entry.
                if ((1 == position || 2 == position)) {
                    if (TextUtils.isEmpty(searchQuery)) {
                        if (2 == position) {
                            selection = "(bookmark = 1)";
                        }
                    } else {
                        if (2 == position) {
                            // The search text is bound twice, once for title and once for content,
                            // so selectionArgs must keep two copies per LIKE pair, in that order.
                            selection = "(entries.title LIKE '%' || ? || '%' OR content LIKE '%' || ? || '%')" +
                                    " AND (bookmark = 1)";
                        } else {
                            selection = "(entries.title LIKE '%' || ? || '%' OR content LIKE '%' || ? || '%')";
                        }
                        selectionArgs = new String[]{searchQuery, searchQuery};
                    }
                } else {
                    selection = "feed_id IN (SELECT _id FROM feed WHERE category_id = ?)";
                    if (TextUtils.isEmpty(searchQuery)) {
                        selectionArgs = new String[]{String.valueOf(sourceId)};
                    } else {
                        selection += " AND " + "(entries.title LIKE '%' || ? || '%' OR content LIKE '%' || ? || '%')";
                        selectionArgs = new String[]{String.valueOf(sourceId), searchQuery, searchQuery};
                    }
                }
            } else {
                selection = "feed_id = ?";
                if (TextUtils.isEmpty(searchQuery)) {
                    selectionArgs = new String[]{String.valueOf(sourceId)};
                } else {
                    selection += " AND " + "(entries.title LIKE '%' || ? || '%' OR content LIKE '%' || ? || '%')";
                    selectionArgs = new String[]{String.valueOf(sourceId), searchQuery, searchQuery};
                }
            }

            String viewMode = AppPreferences.getViewMode(context);
            // The unread-only filter does not apply to searches or bookmarks. recent_read keeps
            // entries read in this session visible until resetRecentRead clears it.
            if ("unread".equals(viewMode) && TextUtils.isEmpty(searchQuery) && 2 != position) {
                if (TextUtils.isEmpty(selection)) {
                    selection = "(unread = 1 OR recent_read = 1)";
                } else {
                    selection += " AND (unread = 1 OR recent_read = 1)";
                }
            }

            boolean isOldestFirst = AppPreferences.isOldestFirst(context);
            // Ties on date are broken by id in the opposite direction to the date order. Changing
            // this changes page order and next/previous navigation.
            String orderBy = isOldestFirst ? "date_millis, entries._id DESC" : "date_millis DESC, entries._id";

            if (TextUtils.isEmpty(searchQuery)) {
                // A distinct query grouped on entries.url shows an entry stored twice under one
                // URL only once. Any failure yields null and an empty pager.
                return dbHandler.getDatabase().query(true, "entries LEFT JOIN feed ON (feed_id = feed._id)",
                        new String[]{"entries._id"}, selection, selectionArgs, "entries.url", null, orderBy, null);
            } else {
                return dbHandler.getDatabase().query(true, "entries LEFT JOIN feed ON (feed_id = feed._id)",
                        new String[]{"entries._id"}, selection, selectionArgs, "entries.url", null, orderBy, null);
            }
        } catch (Exception e) {
            Timber.d("createCursor() error= %s", e.getMessage());
        }
        return null;
    }
}
