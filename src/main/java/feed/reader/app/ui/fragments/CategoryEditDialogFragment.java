/*
 * Lets the user edit one category's title, auto-update flag and expanded flag in a dialog, then
 * writes the changes to the database. onCreate loads the category by the id in the arguments and
 * inflates and fills the form; onCreateDialog then puts that form into an AlertDialog, so onCreate
 * has to run first. Save starts a background thread that runs three single-column UPDATE
 * statements, waits one second and then calls AppPreferences.toggleRefreshAll. Each update method
 * catches and logs its own failure, so a failed column does not stop the others from being
 * written.
 */
package feed.reader.app.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;

import feed.reader.app.MyApplication;
import feed.reader.app.database.ReaderDatabase;
import feed.reader.app.models.Setting;
import feed.reader.app.util.AppPreferences;
import feed.reader.app.util.AppUtils;

import org.jumborss.worldnews.R;

import timber.log.Timber;

public class CategoryEditDialogFragment extends DialogFragment {
    private ReaderDatabase database;
    private TextInputEditText titleEdit;
    private Switch autoUpdateSwitch;
    private Switch expandedSwitch;
    private View contentView;
    private Setting category;

    /**
     * Stores the id under "categoryId", the key onCreate reads back.
     */
    public static CategoryEditDialogFragment newInstance(long categoryId) {
        CategoryEditDialogFragment frag = new CategoryEditDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("categoryId", categoryId);
        frag.setArguments(bundle);
        return frag;
    }

    @SuppressLint("InflateParams")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        database = ReaderDatabase.getInstance(getActivity());

        // Without arguments the method stops here, and category and every view field stay null.
        if (getArguments() == null) return;
        final long categoryId = getArguments().getLong("categoryId");
        // The category is read synchronously, on the thread that runs onCreate.
        category = database.getCategory(categoryId);

        // Inflated with no parent because the view is handed to the AlertDialog builder rather
        // than to a container, which is why the InflateParams lint check is suppressed.
        contentView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_feed_preference, null);

        titleEdit = contentView.findViewById(R.id.title_edit_text);
        autoUpdateSwitch = contentView.findViewById(R.id.auto_update_switch);
        expandedSwitch = contentView.findViewById(R.id.category_expanded);
        // The shared preference layout also holds a thumbnails switch and a category picker; both
        // are hidden, leaving only title, auto-update and expanded.
        contentView.findViewById(R.id.show_thumbs_switch).setVisibility(View.GONE);
        final RelativeLayout containerLayout = contentView.findViewById(R.id.category_container);
        containerLayout.setVisibility(View.GONE);

        titleEdit.setText(category.getTitle());
        autoUpdateSwitch.setChecked(category.isAutoUpdate());

        expandedSwitch.setVisibility(View.VISIBLE);
        // This switch is loaded from isExpanded() and saved to the isExpanded column.
        expandedSwitch.setChecked(category.isExpanded());
        // Toggling only swaps the arrow icon; the stored value changes only when Save runs
        // updateCategoryAlwaysExpanded.
        expandedSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateExpandIcon(isChecked);
            }
        });

        // The listener fires only on changes, so this call makes the first icon match the stored
        // state.
        updateExpandIcon(category.isExpanded());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // With no activity there is no context for the builder, so the default dialog is returned.
        if (getActivity() == null) return super.onCreateDialog(savedInstanceState);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(contentView);
        builder.setTitle(category.getTitle());

        builder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // The switch and text values are read inside this thread, after the click, so
                    // they reflect the form as it was when Save was pressed.
                    final Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (category != null) {
                                updateCategoryTitle();
                                updateCategoryAutoUpdate();
                                updateCategoryAlwaysExpanded();

                                try {
                                    // The refresh toggle runs one second after the last write; an
                                    // interrupted sleep is ignored and the toggle still happens.
                                    Thread.sleep(1000); // 1000 ms
                                } catch (Exception ignored) {

                                }
                                
                                AppPreferences.toggleRefreshAll(MyApplication.getInstance().getApplicationContext());
                            }
                        }
                    });

                    thread.start();
                } catch (Exception e) {
                    Timber.d("onClick() error= %s", e.getMessage());
                }

                // finally dismiss the dialog
                getDialog().dismiss();
            }
        });

        // A null listener lets Cancel close the dialog with nothing written.
        builder.setNegativeButton(getString(R.string.cancel), null);
        return builder.create();
    }

    /**
     * Sets the less or more arrow as the switch's start drawable; when hasRtlSupport() is false
     * nothing is changed and the layout's own drawable stays.
     */
    private void updateExpandIcon(boolean expanded) {
        if (AppUtils.hasRtlSupport()) {
            if (expanded) {
                expandedSwitch.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_expand_less_black_24dp, 0, 0, 0);
            } else {
                expandedSwitch.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_expand_more_black_24dp, 0, 0, 0);
            }
        }
    }

    public void updateCategoryTitle() {
        try {
            if (titleEdit != null) {
                // Trimmed before saving, so " News " is stored as "News"; a title of only spaces
                // trims to empty and is skipped, keeping the old title.
                String categoryTitle = titleEdit.getText().toString().trim();

                if (!TextUtils.isEmpty(categoryTitle.trim())) {
                    // Values are bound as parameters, so quotes in a title cannot break the SQL
                    // text; the statement is compiled for each call and closed after execute.
                    final SQLiteStatement statement = database.getDatabase().compileStatement("UPDATE category SET title = ? WHERE _id = ?");
                    statement.bindString(1, categoryTitle);
                    statement.bindLong(2, category.getId());
                    statement.execute();
                    statement.close();
                }
            }
        } catch (Exception e) {
            Timber.d("updateCategoryTitle() run() error= %s", e.getMessage());
        }
    }

    public void updateCategoryAutoUpdate() {
        try {
            if (autoUpdateSwitch != null) {
                final SQLiteStatement statement = database.getDatabase().compileStatement("UPDATE category SET autoUpdate = ? WHERE _id = ?");
                // Booleans are stored as 1 for checked and 0 for unchecked.
                statement.bindLong(1, autoUpdateSwitch.isChecked() ? 1 : 0);
                statement.bindLong(2, category.getId());
                statement.execute();
                statement.close();
            }
        } catch (Exception e) {
            Timber.d("updateCategoryAutoUpdate() run() error= %s", e.getMessage());
        }
    }

    public void updateCategoryAlwaysExpanded() {
        try {
            if (expandedSwitch != null) {
                // The expanded switch is written to the isExpanded column with the same 1 or 0
                // encoding that isExpanded() is loaded from.
                final SQLiteStatement statement = database.getDatabase().compileStatement("UPDATE category SET isExpanded = ? WHERE _id = ?");
                statement.bindLong(1, expandedSwitch.isChecked() ? 1 : 0);
                statement.bindLong(2, category.getId());
                statement.execute();
                statement.close();
            }
        } catch (Exception e) {
            Timber.d("updateCategoryAlwaysExpanded() run() error= %s", e.getMessage());
        }
    }
}
