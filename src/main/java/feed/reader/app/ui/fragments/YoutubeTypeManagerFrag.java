/*
 * Shows the YouTube types stored in the youtube_type table as a drag-sortable list and saves the
 * new order when a row is dropped elsewhere. onViewCreated reads the rows ordered by _order into
 * id and title pairs and hands them to YouTubeTypeAdapter; a drop at a new position asks the
 * adapter to write the order back. Between onAttach and onDetach a preference listener watches
 * "global_refresh" and starts LoadTypesTask, which rereads the table off the UI thread and
 * replaces the fragment's types list before refreshing the adapter. The types field is the state
 * that the first load, the reload task and refreshList share.
 */
package feed.reader.app.ui.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.woxthebox.draglistview.DragItem;
import com.woxthebox.draglistview.DragListView;

import feed.reader.app.adapters.YouTubeTypeAdapter;
import feed.reader.app.database.ReaderDatabase;
import feed.reader.app.models.Source;
import feed.reader.app.util.AppPreferences;

import org.jumborss.worldnews.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import timber.log.Timber;

public class YoutubeTypeManagerFrag extends Fragment {

    private YouTubeTypeAdapter adapter;
    private DragListView listView;

    private ArrayList<Pair<Long, String>> types;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is registered on attach so a refresh toggled elsewhere reloads the list; it
        // is held in a field so the same instance is unregistered on detach.
        AppPreferences.registerPreferenceChangeListener(getActivity(), preferenceListener);
    }

    @Override
    public void onDetach() {
        AppPreferences.unregisterPreferenceChangeListener(getActivity(), preferenceListener);
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        final View v = inflater.inflate(R.layout.fragment_youtube_manager, container, false);

        listView = v.findViewById(R.id.drag_list_view);

        listView.setDragListListener(new DragListView.DragListListenerAdapter() {

            @Override
            public void onItemDragStarted(int position) {

            }

            @Override
            public void onItemDragEnded(int fromPosition, int toPosition) {
                try {
                    // A drop at its starting position, such as 2 to 2, skips the database write.
                    if (fromPosition != toPosition && adapter != null) {
                        adapter.updateYouTubeTypeOrder(getActivity());
                    }
                } catch (Exception e) {
                    Timber.d("onItemDragEnded() error= %s", e.getMessage());
                }
            }
        });

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Each pair's id is the type's database _id, which delete and reorder act on.
        types = new ArrayList<>();
        // The same query LoadTypesTask uses, but run here synchronously on the UI thread.
        List<Source> sources = ReaderDatabase.getInstance(getActivity()).getYoutubeTypes("SELECT * FROM youtube_type ORDER BY _order");

        for (int i = 0; i < sources.size(); i++) {
            // The id is cast to long to fit Pair<Long, String>.
            types.add(new Pair<>((long) sources.get(i).getId(), sources.get(i).getTitle()));
        }

        setupList();
    }

    private void setupList() {
        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter is built over the current types list; later reloads pass new lists through
        // setItemList instead of creating another adapter.
        adapter = new YouTubeTypeAdapter(getActivity(), types, R.layout.list_item_draggable, R.id.drag_handle, true);
        listView.setAdapter(adapter, true);
        // Dragging is limited to the vertical axis, so rows can only change order.
        listView.setCanDragHorizontally(false);
        // CustomDragItem draws the floating copy of a row while it is dragged.
        listView.setCustomDragItem(new CustomDragItem(getContext(), R.layout.list_item_draggable));
    }

    /**
     * Errors are logged and swallowed, so a failed refresh leaves the list as it was.
     */
    private void refreshList() {
        try {
            if (adapter != null && types != null) {
                adapter.setItemList(types);
            }
        } catch (Exception e) {
            Timber.d("refreshList() error= %s", e.getMessage());
        }
    }

    private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            // Only "global_refresh" starts a reload; every other key is ignored, and adding keys
            // here widens the trigger.
            final String[] refreshKeys = {
                    "global_refresh"
            };

            // A reload starts only while isAdded() holds and isDetached() and isRemoving() do not; these guard the UI
            // update that follows.
            if (isAdded() && !isDetached() && !isRemoving() && Arrays.asList(refreshKeys).indexOf(key) != -1) {
                new LoadTypesTask(getActivity()).execute();
            }
        }
    };

    @SuppressLint("StaticFieldLeak")
    private class LoadTypesTask extends AsyncTask<Void, Void, Void> {
        private Context context;
        /**
         * Each task starts with its own empty list, so a reload never appends to rows from an
         * earlier load.
         */
        private ArrayList<Pair<Long, String>> loaded = new ArrayList<>();

        LoadTypesTask(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The reload fills its own list; the post step hands it to the fragment on the UI
                // thread.
                final List<Source> sources = ReaderDatabase.getInstance(context).getYoutubeTypes("SELECT * FROM youtube_type ORDER BY _order");

                // An empty result leaves an empty list, so the view shows no rows; a failed read
                // (null) keeps the rows shown.
                if (sources == null) {
                    loaded = null;
                } else if (!sources.isEmpty()) {
                    for (int i = 0; i < sources.size(); i++) {
                        loaded.add(new Pair<>((long) sources.get(i).getId(), sources.get(i).getTitle()));
                    }
                }
            } catch (Exception e) {
                loaded = null;
                Timber.d("doInBackground() error= %s", e.getMessage());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // onPostExecute runs on the UI thread, so onTypesLoaded can touch the adapter
            // directly.
            onTypesLoaded(result);
        }

        protected void onTypesLoaded(Void result) {
            // A fragment that is no longer added or is being removed ignores the result, so a task
            // that ends after the user leaves changes nothing.
            if (isAdded() && !isRemoving() && loaded != null) {
                YoutubeTypeManagerFrag.this.types = loaded;
                if (YoutubeTypeManagerFrag.this.types == null) {
                    YoutubeTypeManagerFrag.this.types = new ArrayList<>();
                }

                refreshList();
            }
        }
    }

    /**
     * Being static, the drag item holds no reference to the fragment, only to the context passed
     * in.
     */
    private static class CustomDragItem extends DragItem {

        Context context;

        CustomDragItem(Context context, int layoutId) {
            super(context, layoutId);
            this.context = context;
        }

        @Override
        public void onBindDragView(View clickedView, View dragView) {
            // Copies the pressed row's title into the drag view and paints the list background so
            // the dragged copy looks like the row.
            CharSequence text = ((TextView) clickedView.findViewById(R.id.text)).getText();
            ((TextView) dragView.findViewById(R.id.text)).setText(text);
            dragView.setBackgroundColor(ContextCompat.getColor(this.context, R.color.list_item_background));
        }
    }
}
