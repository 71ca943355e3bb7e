/*
 * Binds rows of a video Cursor to RecyclerView items inflated from a layout the caller chooses.
 * For each row, bindViewHolder copies named columns into the holder, turns the date into relative
 * or reformatted text, fills and toggles the row's views, and hands the thumbnail URL to Picasso.
 * The holder keeps these values so a click (play) and a context-menu request (share) can report
 * them to the VideoActionListener. The channel line stays hidden unless setHideChannel(false) is
 * called.
 */
package feed.reader.app.adapters;

import android.app.Activity;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import feed.reader.app.listeners.VideoActionListener;
import feed.reader.app.util.AppUtils;
import feed.reader.app.util.DateParser;
import io.recyclerview.cursor.adapter.CursorRecyclerViewAdapter;
import timber.log.Timber;

import org.jumborss.worldnews.R;

public class CursorVideoAdapter extends CursorRecyclerViewAdapter<CursorVideoAdapter.CursorVideoViewHolder> {

    private Activity activity;
    /**
     * While true, which is the default, every row hides its channel line whatever the channel
     * title holds.
     */
    private boolean hideChannel = true;
    private VideoActionListener listener;
    /**
     * One adapter class can serve several row designs, as long as each layout has every id the
     * holder looks up.
     */
    private int layoutResId;

    public CursorVideoAdapter(Activity activity, int layoutResId, Cursor cursor) {
        super(cursor);
        this.activity = activity;
        this.layoutResId = layoutResId;
    }

    @Override
    public CursorVideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(layoutResId, parent, false);
        return new CursorVideoViewHolder(view);
    }

    @Override
    public void bindViewHolder(final CursorVideoViewHolder holder, Cursor cursor) {
        final int placeholderResId = AppUtils.getPlaceholderResId(activity);

        // Reads the cursor's current row by column name, so the query must supply every column
        // named here.
        holder.videoId = cursor.getString(cursor.getColumnIndex("videoId"));
        holder.title = cursor.getString(cursor.getColumnIndex("title"));
        holder.channelTitle = cursor.getString(cursor.getColumnIndex("channel_title"));
        holder.date = cursor.getString(cursor.getColumnIndex("date"));
        holder.dateMillis = cursor.getLong(cursor.getColumnIndex("date_millis"));
        holder.duration = cursor.getString(cursor.getColumnIndex("duration"));
        holder.views = cursor.getString(cursor.getColumnIndex("views"));
        holder.thumbUrl = cursor.getString(cursor.getColumnIndex("thumb"));

        try {
            // Past timestamps are shown relative to now; otherwise the raw date string is reformatted
            if (holder.dateMillis != 0) {
                // Future timestamps get no relative text: the stored string goes through
                // DateParser, and the raw string is kept when the result is empty.
                if (holder.dateMillis > System.currentTimeMillis()) {
                    final String parsed = DateParser.formatDate(holder.date);
                    if (!TextUtils.isEmpty(parsed)) {
                        holder.date = parsed;
                    }
                } else {
                    // Example: a row stamped 300000 ms before now shows "5 minutes ago";
                    // SECOND_IN_MILLIS lets spans under a minute show in seconds.
                    holder.relativeDate = DateUtils.getRelativeTimeSpanString(holder.dateMillis,
                            System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS);
                    if (!TextUtils.isEmpty(holder.relativeDate)) {
                        holder.date = holder.relativeDate.toString();
                    }
                }

            } else {
                final String parsed = DateParser.formatDate(holder.date);
                if (!TextUtils.isEmpty(parsed)) {
                    holder.date = parsed;
                }
            }
        } catch (Exception e) {
            // A failure here is only logged, and the row shows whatever holder.date holds at that
            // point, raw or already replaced.
            Timber.d("onBindViewHolder() error= %s", e.getMessage());
        }


        // Every view's visibility is set for each row, so a recycled holder keeps nothing of the
        // previous row.
        holder.durationView.setText(holder.duration);
        holder.durationView.setVisibility(TextUtils.isEmpty(holder.duration) ? View.GONE : View.VISIBLE);

        holder.titleView.setText(holder.title);

        // Both conditions must pass to show it: hideChannel false with an empty title still gives
        // GONE.
        holder.channelView.setVisibility(hideChannel || TextUtils.isEmpty(holder.channelTitle) ? View.GONE : View.VISIBLE);
        holder.channelView.setText(holder.channelTitle);

        holder.dateView.setText(holder.date);
        holder.viewsView.setText(holder.views);
        holder.container.setVisibility(TextUtils.isEmpty(holder.views) ? View.GONE : View.VISIBLE);

        try {
            // The placeholder shows while loading and stays as the error image. fit() waits for
            // the ImageView to be measured and scales to its size, and centerCrop fills it,
            // cropping any overflow.
            Picasso.get()
                    .load(holder.thumbUrl)
                    .placeholder(placeholderResId)
                    .error(placeholderResId)
                    .fit()
                    .centerCrop()
                    .into(holder.thumbnail);
        } catch (Exception e) {
            Timber.d("onBindViewHolder(0) error= %s", e.getMessage());
        }

        // A new listener is set on every bind; it reads holder.videoId at click time, so it
        // reports the row the holder is bound to then.
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onPlayVideo(holder.videoId);
            }
        });
    }

    public void setListener(VideoActionListener listener) {
        this.listener = listener;
    }

    /**
     * Takes effect on rows bound after the call; rows already on screen change only when rebound.
     */
    public void setHideChannel(boolean hideChannel) {
        this.hideChannel = hideChannel;
    }



    /**
     * Looks up the row's views once per inflated item and keeps the values of the last bound row
     * for the click and context-menu callbacks.
     */
    class CursorVideoViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
        final ViewGroup root;
        final ViewGroup container;
        final ImageView thumbnail;
        final TextView titleView;
        final TextView channelView;
        final TextView dateView;
        final TextView durationView;
        final TextView viewsView;
        String videoId;
        String title;
        long dateMillis;
        String date;
        String channelTitle;
        String duration;
        String views;
        String thumbUrl;
        CharSequence relativeDate;

        public CursorVideoViewHolder(View itemView) {
            super(itemView);
            root = itemView.findViewById(R.id.viewRoot);
            container = itemView.findViewById(R.id.viewContainer);
            thumbnail = itemView.findViewById(R.id.thumbnail);
            titleView = itemView.findViewById(R.id.title);
            channelView = itemView.findViewById(R.id.channel);
            dateView = itemView.findViewById(R.id.date);
            durationView = itemView.findViewById(R.id.duration);
            viewsView = itemView.findViewById(R.id.views);


            // Registering this listener makes the item long-clickable, so a long press requests a
            // context menu, which this holder answers.
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // The context-menu request serves as the share action: no menu items are added, and
            // the listener gets the bound row's id, title and thumbnail URL.
            listener.onShareVideo(videoId, title, thumbUrl);
        }
    }
}
