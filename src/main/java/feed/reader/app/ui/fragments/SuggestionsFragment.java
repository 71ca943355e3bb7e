/*
 * Shows a grid of suggested topics for one locale picked from a spinner, read from the bundled
 * JSON assets locales.json and suggestions.json. Each spinner selection and each onResume() starts
 * a LoadSuggestionsTask. On its first run at position 0, that task looks up the device locale in
 * locales.json and moves the spinner to it. It then builds Category items from suggestions.json at
 * localePosition. localePosition and deviceLocaleChecked are read and written on both the UI
 * thread and the task's background thread, and both survive state saving. When the task finishes,
 * it hands its list to the adapter only if the list is non-empty, then hides progress and
 * refreshes the grid.
 */
package feed.reader.app.ui.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.Spinner;

import feed.reader.app.adapters.TopicsAdapter;
import feed.reader.app.models.Category;
import feed.reader.app.util.AppUtils;
import feed.reader.app.views.GridAutoFitTopicsRV;
import feed.reader.app.views.TopicItemDecoration;

import timber.log.Timber;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jumborss.worldnews.R;

public class SuggestionsFragment extends Fragment {
    /**
     * One index serves the spinner, the locales array in locales.json and the locales array in
     * suggestions.json, so the entries in all three must be in the same order. It is written by
     * the spinner listener and by the background task.
     */
    private int localePosition;
    /**
     * Set to true before the lookup starts, so the device-locale lookup runs at most once even
     * when reading or parsing locales.json fails.
     */
    private boolean deviceLocaleChecked;
    private GridAutoFitTopicsRV topicList;
    private TopicsAdapter adapter;
    private RecyclerView.ItemDecoration itemDecoration;
    private Spinner localeSpinner;
    private ProgressBar progressBar;

    /**
     * Starts empty and is given to the adapter at creation. After that it is only replaced, by a
     * task's list that has at least one topic.
     */
    private List<Category> topics = new ArrayList<>();

    public static SuggestionsFragment newInstance() {
        return new SuggestionsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_explore_suggestions, container, false);
        topicList = view.findViewById(R.id.topic_list);
        progressBar = view.findViewById(R.id.progress);
        localeSpinner = view.findViewById(R.id.spinner);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Restoring the saved index and check keeps a choice, the first locale too, from being
        // replaced by the device-locale lookup.
        if (savedInstanceState != null) {
            localePosition = savedInstanceState.getInt("localePosition");
            deviceLocaleChecked = savedInstanceState.getBoolean("deviceLocaleChecked");
        }

        localeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // The index is stored before the load starts, so the new task reads the chosen
                // locale rather than the previous one.
                localePosition = pos;

                loadSuggestions(getActivity());
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The adapter wraps the fragment's current list. Later results reach it through
        // setTopics() rather than through this list.
        adapter = new TopicsAdapter(getActivity(), topics);
        setupRecyclerView(getActivity());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("localePosition", localePosition);
        outState.putBoolean("deviceLocaleChecked", deviceLocaleChecked);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only reached when the host activity handles configuration changes itself. The decoration
        // is rebuilt from the activity, which carries the new configuration.
        super.onConfigurationChanged(newConfig);
        try {
            int scrollPosition = 0;
            // If a layout manager has already been set, get current scroll position.
            if (topicList.getLayoutManager() != null) {
                // The cast assumes the list uses a GridLayoutManager. Any exception here is
                // swallowed, so a failed rebuild leaves the list as it was.
                scrollPosition = ((GridLayoutManager) topicList.getLayoutManager()).findFirstVisibleItemPosition();
            }

            // The old decoration is removed first. Adding a second one without removing it would
            // apply both offsets to every item.
            topicList.removeItemDecoration(itemDecoration);
            addItemDecoration(getActivity());
            // Puts back the first visible item captured above, because changing decorations can
            // shift the scroll position.
            topicList.scrollToPosition(scrollPosition);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Topics are reloaded every time onResume() runs, on top of any reload already started by the
        // spinner.
        loadSuggestions(getActivity());
    }

    private void setupRecyclerView(Context context) {
        // Adding the decoration first sets itemDecoration, which onConfigurationChanged() later
        // removes.
        addItemDecoration(context);

        topicList.setHasFixedSize(true);
        topicList.setItemAnimator(new DefaultItemAnimator());
        topicList.setAdapter(adapter);
    }

    private void addItemDecoration(Context context) {
        itemDecoration = createItemDecoration(context);
        // The reference is kept in the field so that exactly this instance can be removed later.
        topicList.addItemDecoration(itemDecoration);
    }

    private TopicItemDecoration createItemDecoration(Context context) {
        return new TopicItemDecoration(context);
    }

    private void showProgress() {
        if (progressBar != null) progressBar.setVisibility(ProgressBar.VISIBLE);
    }

    private void hideProgress() {
        // INVISIBLE keeps the bar's layout space, so the grid does not move when loading ends.
        // Hiding the bar also refreshes the adapter, so every path that ends loading redraws the
        // list.
        if (progressBar != null) progressBar.setVisibility(ProgressBar.INVISIBLE);
        notifyAdapterChanged();
    }

    public void notifyAdapterChanged() {
        try {
            // Skipped when isAdded() is false, so a task that finishes after the view is gone does not
            // touch the adapter.
            if (!isAdded())
                return;

            if (adapter != null) {
                adapter.notifyDataSetChanged();
                // The scroll bar is only switched on, never off, so it stays enabled after the
                // list has once had items.
                if (topicList != null && adapter.getItemCount() > 0) {
                    // Show the scroll bar once there are items
                    topicList.setVerticalScrollBarEnabled(true);
                }
            }
        } catch (Exception e) {
            Timber.d("notifyDataSetChanged() error= %s", e.getMessage());
        }
    }

    /**
     * Jumps without animation. Calls made before the view exists, or after it is gone, do nothing
     * or are logged.
     */
    public void scrollToTop() {
        try {
            if (topicList != null)
                topicList.scrollToPosition(0);
        } catch (Exception e) {
            Timber.d("scrollToTop() error= %s", e.getMessage());
        }
    }

    /**
     * Load Categories
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadSuggestionsTask extends AsyncTask<String, String, String> {
        /**
         * Used only to read locales.json. suggestions.json is read through getActivity() instead.
         */
        private Context context;
        // Each task fills its own list, so the adapter is never handed a list that another task
        // is still filling.
        private List<Category> topics;

        LoadSuggestionsTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            showProgress();
        }

        @Override
        protected String doInBackground(String... args) {
            // Load locales
            if (localePosition == 0 && !deviceLocaleChecked) {
                deviceLocaleChecked = true;
                try {
                    String jsonLocale = AppUtils.readAssetFile(context, "locales.json");
                    JSONObject localesObject = new JSONObject(jsonLocale);
                    JSONArray localesArray = localesObject.getJSONArray("locales");
                    // An empty or null-headed array skips both the lookup and the spinner update,
                    // and localePosition stays 0.
                    if (!localesArray.isNull(0) && localesArray.length() > 0) {
                        for (int i = 0; i < localesArray.length(); i++) {
                            JSONObject localeObject = localesArray.getJSONObject(i);
                            String id = localeObject.getString("id");
                            if (AppUtils.localeEquals(AppUtils.getDeviceLocale(), id)) {
                                localePosition = i;
                                // The first match wins. If nothing matches, localePosition keeps
                                // its value of 0.
                                break;
                            }
                        }

                        try {
                            if (getActivity() != null) {
                                // setSelection() must run on the UI thread. If it changes the
                                // selection, the spinner listener starts another load for the same
                                // position.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            if (localeSpinner != null)
                                                localeSpinner.setSelection(localePosition);
                                        } catch (Exception ignored) {
                                        }
                                    }
                                });
                            }
                        } catch (Exception ignored) {
                        }
                    }
                } catch (Exception e) {
                    Timber.d("doInBackground(0) error= %s", e.getMessage());
                }
            }

            // Load topics
            try {
                topics = new ArrayList<>();

                // Reads through getActivity() rather than the task's context; if it is null at this
                // point, the catch below leaves topics empty.
                String jsonSuggestions = AppUtils.readAssetFile(getActivity(), "suggestions.json");
                JSONObject jsonObject = new JSONObject(jsonSuggestions);
                JSONArray localesArray = jsonObject.getJSONArray("locales");
                if (!localesArray.isNull(0) && localesArray.length() > 0) {
                    // An index past the end of the array throws here. The outer catch then leaves
                    // topics empty, and publishResults() keeps the previous list on screen.
                    JSONObject localeObject = localesArray.getJSONObject(localePosition);
                    JSONArray topicsArray = localeObject.getJSONArray("topics");
                    if (!topicsArray.isNull(0) && topicsArray.length() > 0) {
                        for (int i = 0; i < topicsArray.length(); i++) {
                            // Each topic has its own try, so an entry missing "name" or "image" is
                            // dropped alone. topicPosition keeps the JSON index, so if entry 1
                            // fails, the stored positions are 0 and 2.
                            try {
                                JSONObject topicObject = topicsArray.getJSONObject(i);
                                Category category = new Category();
                                category.setLocalePosition(localePosition);
                                category.setTopicPosition(i);
                                category.setName(topicObject.getString("name"));
                                category.setImageId(topicObject.getString("image"));
                                topics.add(category);
                            } catch (Exception e) {
                                Timber.d("doInBackground(0) error= %s", e.getMessage());
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Timber.d("doInBackground() error= %s", e.getMessage());
            }

            // The result is always null. Callers depend only on the side effect on topics.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            publishResults(result);
        }

        protected void publishResults(String result) {
            // Returning here also skips hideProgress(), because the views may no longer be
            // attached.
            if (!isAdded())
                return;

            if (isRemoving())
                return;

            // Update adapter
            if (adapter != null) {
                // An empty result keeps the old topics on screen instead of clearing the grid.
                if (topics != null && !topics.isEmpty()) {
                    // The fragment field is replaced as well, so it refers to the same list the
                    // adapter now shows.
                    SuggestionsFragment.this.topics = topics;
                    adapter.setTopics(topics);
                }
            }

            // finish layout
            hideProgress();
        }
    }

    private void loadSuggestions(Context context) {
        // A new task is created for each call, because an AsyncTask can run only once. execute()
        // queues it on AsyncTask's shared serial executor.
        new LoadSuggestionsTask(context).execute();
    }
}
