/*
 * Edits the stored settings of one feed. onCreate reads the feed id from the arguments, loads that
 * feed and the sorted category list, inflates the form once, and fills the title, the two switches
 * and the category spinner. onCreateDialog then wraps that prebuilt view in an AlertDialog, so
 * onCreate must run first. Save starts a background thread that runs four UPDATE statements
 * against the feed row, then toggles the refresh-all preference after a one-second pause. The
 * add-category button opens a second dialog; a new, non-duplicate name is inserted, the list is
 * reloaded and the spinner adapter is rebuilt.
 */
package feed.reader.app.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ThemedSpinnerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import feed.reader.app.MyApplication;
import feed.reader.app.database.ReaderDatabase;
import feed.reader.app.models.Article;
import feed.reader.app.models.Setting;
import feed.reader.app.util.AppPreferences;

import org.jumborss.worldnews.R;

import java.util.List;

import timber.log.Timber;

/**
 * Feed preference dialog fragment
 */
public class FeedPreferenceFragment extends DialogFragment {

    private ReaderDatabase database;
    /**
     * Created by setupCategorySpinner; the add-category save rebuilds the spinner only when this
     * is already non-null.
     */
    private CategoryAdapter categoryAdapter;
    private Article feed;
    /**
     * Spinner position i corresponds to categories.get(i); replaced with a fresh query after a
     * category is added.
     */
    private List<Setting> categories;
    private EditText titleEdit;
    private Switch autoUpdateSwitch;
    private Switch showThumbsSwitch;
    private Spinner categorySpinner;
    /**
     * Inflated once in onCreate, so the values filled in there are what the dialog shows.
     */
    private View dialogView;

    public FeedPreferenceFragment() {
    }

    /**
     * Stores the id under "feedId", the key onCreate reads back, so the id travels in the fragment
     * arguments.
     */
    public static FeedPreferenceFragment newInstance(long feedId) {
        FeedPreferenceFragment fragment = new FeedPreferenceFragment();

        Bundle args = new Bundle();
        args.putLong("feedId", feedId);
        fragment.setArguments(args);

        return fragment;
    }

    // loads the feed and its categories and prepares the dialog view
    @Override
    @SuppressLint("InflateParams")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        database = ReaderDatabase.getInstance(getActivity());

        assert getArguments() != null;
        // Bundle.getLong returns 0 when the key is absent.
        long feedId = getArguments().getLong("feedId");

        // get feed from database
        feed = database.getFeed(feedId);
        categories = database.getSortedCategories();

        // A null parent is passed because the AlertDialog supplies the container later, which is
        // why InflateParams is suppressed.
        dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_feed_preference, null);
        titleEdit = dialogView.findViewById(R.id.title_edit_text);
        autoUpdateSwitch = dialogView.findViewById(R.id.auto_update_switch);
        showThumbsSwitch = dialogView.findViewById(R.id.show_thumbs_switch);
        categorySpinner = dialogView.findViewById(R.id.category_spinner);
        ImageButton addCategory = dialogView.findViewById(R.id.button_new_category);

        addCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddCategoryDialog();
            }
        });

        // setup views
        titleEdit.setText(feed.getTitle());
        autoUpdateSwitch.setChecked(feed.isAutoUpdate());
        showThumbsSwitch.setChecked(feed.isShowThumbnails());
        // Needs both feed and categories loaded above to preselect the feed's current category.
        setupCategorySpinner();

    }

    // builds the preference dialog
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Without an activity there is no context for the builder, so the default dialog is
        // returned.
        if (getActivity() == null)
            return super.onCreateDialog(savedInstanceState);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        // The title shows the feed title as loaded, not any text edited in the form.
        builder.setTitle(feed.getTitle());
        builder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                try {
                    // run task in a thread, separate than the UI thread
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            if (feed == null)
                                return;

                            // Each update method catches its own exceptions, so one failed
                            // statement does not stop the later ones.
                            updateFeedTitle();
                            updateFeedAutoUpdate();
                            updateFeedShowThumbs();
                            updateFeedCategory();

                            try {
                                // An interrupted sleep is swallowed, so the refresh toggle below
                                // still runs.
                                Thread.sleep(1000);
                            } catch (Exception ignore) {
                            }
                            // The application context does not depend on this fragment still being
                            // attached when the thread reaches this point.
                            AppPreferences.toggleRefreshAll(MyApplication.getInstance().getApplicationContext());
                        }
                    }).start();

                } catch (Exception e) {
                    Timber.d("onClick() error= %s", e.getMessage());
                }

                // Runs right after start(), without waiting for the background updates.
                getDialog().dismiss();
            }
        });

        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                getDialog().dismiss();
            }
        });

        return builder.create();
    }

    /**
     * Builds a title array in the same order as categories, so spinner position i maps to
     * categories.get(i), then selects the index whose id equals the feed's category id. If nothing
     * matches, the spinner keeps its default first position. With a null or empty list, the
     * spinner and adapter are left unchanged.
     */
    public void setupCategorySpinner() {

        if (categories == null || categories.isEmpty() || categorySpinner == null)
            return;

        String categoryNames[] = new String[categories.size()];
        for (int i = 0; i < categories.size(); i++)
            categoryNames[i] = categories.get(i).getTitle();

        categoryAdapter = new CategoryAdapter(getActivity(), categoryNames);
        categorySpinner.setAdapter(categoryAdapter);

        if (feed != null)
            for (int i = 0; i < categories.size(); i++) {
                // Example: category ids [3, 7, 9] and a feed category id of 7 select position 1.
                if (feed.getCategoryId() == categories.get(i).getId())
                    categorySpinner.setSelection(i);
            }

    }

    /**
     * Writes the trimmed edit-box text as the feed title. Example: "  World  " is stored as
     * "World".
     */
    public void updateFeedTitle() {

        try {

            // update feed title
            if (titleEdit != null) {

                // get title from the edit box
                String title = titleEdit.getText().toString().trim();

                // Text that is only whitespace trims to empty, and the stored title is then left
                // unchanged.
                if (!TextUtils.isEmpty(title.trim())) {

                    SQLiteDatabase db = database.getDatabase();
                    String sql = "UPDATE feed SET title = ? WHERE _id = ?";
                    SQLiteStatement statement = db.compileStatement(sql);

                    statement.bindString(1, title);
                    statement.bindLong(2, feed.getId());
                    statement.execute();

                    statement.close();
                }
            }

        } catch (Exception e) {
            Timber.d("updateFeedTitle() run() error= %s", e.getMessage());
        }
    }

    public void updateFeedAutoUpdate() {
        try {
            // update feed enabled status to auto update
            if (autoUpdateSwitch != null) {

                SQLiteDatabase db = database.getDatabase();
                String sql = "UPDATE feed SET auto_update = ? WHERE _id = ?";
                SQLiteStatement statement = db.compileStatement(sql);

                // SQLite has no boolean column type, so the switch state is stored as 1 or 0.
                statement.bindLong(1, autoUpdateSwitch.isChecked() ? 1 : 0);
                statement.bindLong(2, feed.getId());
                statement.execute();

                statement.close();
            }
        } catch (Exception e) {
            Timber.d("updateFeedAutoUpdate() run() error= %s", e.getMessage());
        }
    }

    public void updateFeedShowThumbs() {
        try {
            // update feed show thumbnails status
            if (showThumbsSwitch != null) {

                SQLiteDatabase db = database.getDatabase();
                String sql = "UPDATE feed SET show_thumbnails = ? WHERE _id = ?";
                SQLiteStatement statement = db.compileStatement(sql);

                statement.bindLong(1, showThumbsSwitch.isChecked() ? 1 : 0);
                statement.bindLong(2, feed.getId());
                statement.execute();

                statement.close();
            }
        } catch (Exception e) {
            Timber.d("updateFeedShowThumbs() run() error= %s", e.getMessage());
        }
    }

    /**
     * Maps the selected spinner string back to a category by title and writes that category's id
     * to the feed row. Categories are queried again here rather than taken from the field.
     */
    public void updateFeedCategory() {
        try {
            // update feed category
            if (categorySpinner != null) {

                List<Setting> categories = database.getSortedCategories();
                // move over categories
                if (categories != null && !categories.isEmpty()) {

                    // if selection is a category, set it
                    for (Setting item : categories) {

                        // The adapter holds only title strings, so matching is an exact,
                        // case-sensitive title comparison. Every category with that title triggers
                        // an update, and the last one written wins.
                        if (categorySpinner.getSelectedItem().equals(item.getTitle())) {

                            // update category
                            SQLiteDatabase db = database.getDatabase();
                            String sql = "UPDATE feed SET category_id = ? WHERE _id = ?";
                            SQLiteStatement statement = db.compileStatement(sql);

                            statement.bindLong(1, item.getId());
                            statement.bindLong(2, feed.getId());
                            statement.execute();

                            statement.close();
                        }
                    }
                }
            }
        } catch (Exception e) {
            Timber.d("updateFeedCategory() run() error= %s", e.getMessage());
        }
    }

    @SuppressLint("InflateParams")
    public void showAddCategoryDialog() {

        if (getActivity() == null)
            return;

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Reuses the feed preference layout; only its title edit box is used, and the "others"
        // section is hidden.
        View categoryView = inflater.inflate(R.layout.dialog_feed_preference, null);

        final EditText categoryEdit = categoryView.findViewById(R.id.title_edit_text);
        LinearLayout others = categoryView.findViewById(R.id.others);
        others.setVisibility(View.GONE);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.category));
        builder.setView(categoryView);

        builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // get text
                String categoryName = categoryEdit.getText().toString().trim();

                if (!TextUtils.isEmpty(categoryName)) {

                    // check for duplicates
                    boolean duplicate = false;
                    // The duplicate check ignores case. Example: typing "news" when "News" exists
                    // inserts nothing, and the dialog simply closes.
                    List<Setting> categories = database.getSortedCategories();

                    if (categories != null && !categories.isEmpty())
                        for (int i = 0; i < categories.size(); i++)
                            if (categories.get(i).getTitle().equalsIgnoreCase(categoryName))
                                duplicate = true;

                    if (!duplicate) {
                        long categoryId = database.insertCategory(new Setting(categoryName));

                        // The new row is accepted only if the returned id is positive and the
                        // category can be read back.
                        if (categoryId > 0 && database.getCategory(categoryId) != null && categoryAdapter != null) {
                            FeedPreferenceFragment.this.categories.clear();
                            // After the rebuild, the selection goes back to the feed's stored
                            // category, not to the newly added one.
                            FeedPreferenceFragment.this.categories = database.getSortedCategories();
                            setupCategorySpinner();
                        }
                    }
                }
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            // Left empty because AlertDialog buttons dismiss the dialog by themselves.
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        builder.create().show();
    }

    /*
     * Adapter for the Category spinner
     */
    private static class CategoryAdapter extends ArrayAdapter<String> implements ThemedSpinnerAdapter {

        /**
         * Holds the dropdown theme and provides an inflater built from it.
         */
        private final ThemedSpinnerAdapter.Helper mThemeWrapper;

        CategoryAdapter(Context context, String[] items) {

            super(context, android.R.layout.simple_list_item_1, items);
            mThemeWrapper = new ThemedSpinnerAdapter.Helper(context);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {

            // A recycled row is reused; only a new row is inflated.
            View view = convertView;

            if (view == null) {
                // The helper's inflater makes new dropdown rows follow the theme set through
                // setDropDownViewTheme.
                final LayoutInflater localInflater = mThemeWrapper.getDropDownViewInflater();
                view = localInflater.inflate(android.R.layout.simple_list_item_1, parent, false);
            }

            final TextView textView = view.findViewById(android.R.id.text1);
            textView.setText(getItem(position));

            return view;
        }

        @Override
        public Resources.Theme getDropDownViewTheme() {
            return mThemeWrapper.getDropDownViewTheme();
        }

        @Override
        public void setDropDownViewTheme(Resources.Theme theme) {
            mThemeWrapper.setDropDownViewTheme(theme);
        }
    }
}
