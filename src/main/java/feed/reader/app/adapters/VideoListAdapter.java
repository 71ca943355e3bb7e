/*
 * Binds a list of YoutubeVideo objects to RecyclerView rows inflated from list_item_video.
 * onBindViewHolder reads the item at the position and derives the displayed date: relative text
 * for past timestamps, reformatted text otherwise. It then fills and toggles the row's views and
 * loads the thumbnail with Picasso. The holder keeps the id, title and thumbnail URL for the share
 * request, while the click handler captures the bound item itself. The list is held by reference
 * and can be swapped with setItems.
 */
package feed.reader.app.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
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

import java.util.List;

import feed.reader.app.listeners.VideoActionListener;
import feed.reader.app.models.YoutubeVideo;
import feed.reader.app.util.AppUtils;
import feed.reader.app.util.DateParser;
import timber.log.Timber;

import org.jumborss.worldnews.R;

public class VideoListAdapter extends RecyclerView.Adapter<VideoListAdapter.VideoItemViewHolder> {

    private Activity activity;
    /**
     * Read by position in onBindViewHolder and sized in getItemCount. It is the list the caller
     * passed, held by reference.
     */
    private List<YoutubeVideo> items;
    private boolean hideChannel = true;
    private VideoActionListener listener;

    public VideoListAdapter(Activity activity, List<YoutubeVideo> items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public VideoItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_video, parent, false);
        return new VideoItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(VideoItemViewHolder holder, int position) {
        // The theme's placeholder, shown while the thumbnail loads and when it fails.
        final int placeholderResId = AppUtils.getPlaceholderResId(activity);
        final YoutubeVideo video = items.get(position);

        // The formatting below only reassigns this local variable, so the model's own date is left
        // as it was.
        String date = video.getDate();


        // Only these three values go on the holder, for the share callback; the others are read
        // straight from the item.
        holder.videoId = video.getVideoId();
        holder.title = video.getTitle();
        holder.thumbUrl = video.getThumb();


        try {
            // Past timestamps are shown relative to now; otherwise the raw date string is reformatted
            if (video.getDateMillis() != 0) {
                // Future timestamps get no relative text: the stored string goes through
                // DateParser, and the raw string is kept when the result is empty.
                if (video.getDateMillis() > System.currentTimeMillis()) {
                    final String parsed = DateParser.formatDate(date);
                    if (!TextUtils.isEmpty(parsed)) {
                        date = parsed;
                    }
                } else {
                    // Example: a timestamp 7200000 ms before now gives "2 hours ago"; under a
                    // minute, the SECOND_IN_MILLIS resolution gives seconds.
                    final CharSequence relativeDate = DateUtils.getRelativeTimeSpanString(video.getDateMillis(),
                            System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS);
                    if (!TextUtils.isEmpty(relativeDate)) {
                        date = relativeDate.toString();
                    }
                }

            } else {
                final String parsed = DateParser.formatDate(date);
                if (!TextUtils.isEmpty(parsed)) {
                    date = parsed;
                }
            }
        } catch (Exception e) {
            // A failure is only logged, and the row shows date as it stands at that point, raw or
            // already replaced.
            Timber.d("onBindViewHolder() error= %s", e.getMessage());
        }


        // Every view's visibility is set for each row, so a recycled holder keeps nothing of the
        // previous row.
        holder.durationView.setText(video.getDuration());
        holder.durationView.setVisibility(TextUtils.isEmpty(video.getDuration()) ? View.GONE : View.VISIBLE);
        
        holder.titleView.setText(video.getTitle());

        // Both conditions must pass to show it: hideChannel false with an empty channel title
        // still gives GONE.
        holder.channelView.setVisibility(hideChannel || TextUtils.isEmpty(video.getChannelTitle()) ? View.GONE : View.VISIBLE);
        holder.channelView.setText(video.getChannelTitle());

        holder.dateView.setText(date);
        holder.viewsView.setText(video.getViews());
        // The viewContainer visibility follows the views string, so an empty or null count hides
        // it.
        holder.container.setVisibility(TextUtils.isEmpty(video.getViews()) ? View.GONE : View.VISIBLE);

        try {
            // RGB_565 stores 2 bytes per pixel against 4 for ARGB_8888, which halves thumbnail
            // memory but drops transparency. Errors from the request are logged rather than
            // breaking the bind.
            Picasso.get()
                    .load(holder.thumbUrl)
                    .placeholder(placeholderResId)
                    .error(placeholderResId)
                    .fit()
                    .centerCrop()
                    .config(Bitmap.Config.RGB_565)
                    .into(holder.thumbnail);
        } catch (Exception e) {
            Timber.d("onBindViewHolder(0) error= %s", e.getMessage());
        }

        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks do nothing until setListener is called. The handler captures this bound
                // item, so it reports that item's id.
                if (listener != null) {
                    listener.onPlayVideo(video.getVideoId());
                }
            }
        });

    }



    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setHideChannel(boolean hideChannel) {
        this.hideChannel = hideChannel;
    }

    /**
     * Only swaps the reference read by getItemCount and onBindViewHolder. No change notification
     * is sent here, so rows already shown keep their content until they are rebound.
     */
    public void setItems(List<YoutubeVideo> items) {
        this.items = items;
    }

    public void setListener(VideoActionListener listener) {
        this.listener = listener;
    }

    /**
     * Looks up the row's views once per inflated item and keeps the id, title and thumbnail URL of
     * the last bound item for the context-menu callback.
     */
    class VideoItemViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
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
        String thumbUrl;

        VideoItemViewHolder(View itemView) {
            super(itemView);
            root = itemView.findViewById(R.id.viewRoot);
            container = itemView.findViewById(R.id.viewContainer);
            thumbnail = itemView.findViewById(R.id.thumbnail);
            titleView = itemView.findViewById(R.id.title);
            channelView = itemView.findViewById(R.id.channel);
            dateView = itemView.findViewById(R.id.date);
            viewsView = itemView.findViewById(R.id.views);
            durationView = itemView.findViewById(R.id.duration);


            // Registering this listener makes the item long-clickable, so a long press requests a
            // context menu, which this holder answers.
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // The context-menu request serves as the share action: no menu items are added, and
            // the listener gets the bound item's id, title and thumbnail URL.
            listener.onShareVideo(videoId, title, thumbUrl);
        }
    }
}
