/*
 * Shows YouTube types as a drag-reorderable list, each item a Pair of the type's database id and
 * its title. Binding sets the title and wires a delete button that asks for confirmation before
 * removing the type through FeedDatabase. The database id doubles as the drag-stable item id.
 * After a reorder, updateYouTubeTypeOrder writes each item's position into the youtube_type table
 * on a background thread and then calls AppPreferences.toggleRefreshAll.
 */
package feed.reader.app.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteStatement;
import android.support.v4.util.Pair;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.woxthebox.draglistview.DragItemAdapter;

import java.util.ArrayList;

import org.jumborss.worldnews.R;

import feed.reader.app.database.FeedDatabase;
import feed.reader.app.database.ReaderDatabase;
import feed.reader.app.models.Source;
import feed.reader.app.util.AppPreferences;
import timber.log.Timber;

/**
 * Each item pairs a drag-stable id (first) with a display title (second); the id is the type's
 * _id in the youtube_type table.
 */
public class YouTubeTypeAdapter extends DragItemAdapter<Pair<Long, String>, YouTubeTypeAdapter.TypeViewHolder> {

    private Activity activity;
    /**
     * Handed to every holder's constructor, where DragItemAdapter.ViewHolder uses them to decide
     * which view starts a drag and whether a long press does.
     */
    private boolean dragOnLongPress;
    private int grabHandleId;
    private int layoutResId;

    public YouTubeTypeAdapter(Activity activity, ArrayList<Pair<Long, String>> list, int layoutId, int grabHandleId, boolean dragOnLongPress) {
        this.activity = activity;
        this.layoutResId = layoutId;
        this.grabHandleId = grabHandleId;
        this.dragOnLongPress = dragOnLongPress;
        setItemList(list);
    }

    @Override
    public TypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(layoutResId, parent, false);
        return new TypeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TypeViewHolder holder, int position) {
        // The base call comes first so DragItemAdapter can do its own binding for this position
        // before the row is filled.
        super.onBindViewHolder(holder, position);
        TypeViewHolder viewHolder = holder;
        // Title and id are captured as finals at bind time so the dialog callbacks below use this
        // item even after the holder is rebound.
        final String title = mItemList.get(position).second;
        final long id = mItemList.get(position).first.longValue();
        viewHolder.titleView.setText(title);
        viewHolder.itemView.setTag(mItemList.get(position));

        viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The message is the delete_question template formatted with the "delete" string.
                String msg = activity.getString(R.string.delete_question, activity.getString(R.string.delete));
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(title).setMessage(msg).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The confirmed delete looks up the Source by id and removes it; failures
                        // are only logged, and nothing here changes the adapter's list.
                        try {
                            ReaderDatabase db = ReaderDatabase.getInstance(activity);
                            Source type = db.getYoutubeType(id);
                            FeedDatabase.deleteYouTubeTypeFromDatabase(activity, type);
                        } catch (Exception e) {
                            Timber.e("onClick() run() error= %s", e.getMessage());
                        }
                    }
                }).setNegativeButton(R.string.cancel, null);
                builder.create().show();
            }
        });
    }

    @Override
    public long getUniqueItemId(int position) {
        // Because the database id serves as the drag-stable id, ids must be unique within the
        // list.
        return mItemList.get(position).first.longValue();
    }

    class TypeViewHolder extends DragItemAdapter.ViewHolder {
        TextView titleView;
        ImageView deleteButton;

        TypeViewHolder(View itemView) {
            super(itemView, grabHandleId, dragOnLongPress);
            titleView = itemView.findViewById(R.id.text);
            deleteButton = itemView.findViewById(R.id.delete);
        }

        @Override
        public void onItemClicked(View view) {
            Toast.makeText(view.getContext(), "Item clicked", Toast.LENGTH_SHORT).show();
        }

        @Override
        public boolean onItemLongClicked(View view) {
            // Returning true marks the long click as consumed.
            Toast.makeText(view.getContext(), "Item long clicked", Toast.LENGTH_SHORT).show();
            return true;
        }
    }

    // Writes the current list order back to the youtube_type table on a background thread.
    public void updateYouTubeTypeOrder(final Context context) {
        try {
            // The database writes run off the calling thread; the outer catch logs only a failure
            // to start that thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        ReaderDatabase db = ReaderDatabase.getInstance(context);
                        // Position i becomes the new _order of the row whose _id list item i holds.
                        try (SQLiteStatement typeStmt = db.getDatabase().compileStatement("UPDATE youtube_type SET _order = ? WHERE _id = ?")) {
                            // For items with ids 7, 3 and 9 in that order, the statement runs with
                            // (0, 7), (1, 3) and (2, 9).
                            for (int i = 0; i < getItemCount(); i++) {
                                typeStmt.bindLong(1, i);
                                typeStmt.bindLong(2, getItemId(i));
                                typeStmt.execute();
                            }
                        }
                    } catch (Exception e) {
                        Timber.e("updateYouTubeTypeOrder(0) error= %s", e.getMessage());
                    }
                    // Runs whether or not the order update succeeded.
                    AppPreferences.toggleRefreshAll(context);
                }
            }).start();
        } catch (Exception e) {
            Timber.e("updateYouTubeTypeOrder() error= %s", e.getMessage());
        }
    }

}
