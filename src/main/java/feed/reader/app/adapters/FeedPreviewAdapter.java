/*
 * Shows a FeedList of preview items in a RecyclerView, each row with a date, a plain-text title
 * and an optional image. RecyclerView's create and bind callbacks delegate to createItemViewHolder
 * and bindItemViewHolder, and the item count follows the list's getSize. setFeeds swaps the list
 * without notifying the RecyclerView, so the caller triggers any refresh. Row clicks and
 * context-menu creation pass the Feed object to the FeedListener, and both are skipped while no
 * listener is set.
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

import org.jsoup.Jsoup;
import org.jsoup.parser.Parser;
import org.jumborss.worldnews.R;

import feed.reader.app.listeners.FeedListener;
import feed.reader.app.models.Feed;
import feed.reader.app.models.FeedList;
import feed.reader.app.util.AppUtils;
import feed.reader.app.util.DateParser;
import timber.log.Timber;

public class FeedPreviewAdapter extends RecyclerView.Adapter {

    private Activity activity;
    private FeedListener clickListener;
    private FeedList feeds;

    public FeedPreviewAdapter(Activity activity, FeedList feeds) {
        this.activity = activity;
        this.feeds = feeds;
    }

    public FeedPreviewViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_explore_feed_preview, parent, false);
        return new FeedPreviewViewHolder(view);
    }

    public void bindItemViewHolder(FeedPreviewViewHolder holder, int position) {
        int imageResource = AppUtils.getPlaceholderResId(activity);
        // The same Feed is fetched twice: the local copy is captured by the click listener, and
        // the holder's copy is used when the context menu opens.
        final Feed entry = feeds.getFeed(position);
        holder.preview = feeds.getFeed(position);

        try {
            // The pubDate field is the date string and pubTime the epoch millis; 0 means no
            // timestamp, so the string is parsed instead.
            String date = entry.getPubDate();
            if (entry.getPubTime() != 0) {
                CharSequence relativeDate = DateUtils.getRelativeTimeSpanString(entry.getPubTime(), System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS);
                if (!TextUtils.isEmpty(relativeDate)) {
                    date  = relativeDate.toString();
                }
            } else {
                String parsed = DateParser.formatDate(date);
                if (!TextUtils.isEmpty(parsed)) {
                    date = parsed;
                }
            }
            holder.dateView.setText(date);
        } catch (Exception e) {
            // If date handling throws, the unformatted pubDate string is shown instead.
            holder.dateView.setText(entry.getPubDate());
            Timber.e("getView() error= %s", e.getMessage());
        }

        try {
            // The title is shown with any HTML stripped by Jsoup.
            holder.titleView.setText(Jsoup.parse(entry.getTitle(), "", Parser.htmlParser()).text());
        } catch (Exception e) {
            holder.titleView.setText(entry.getTitle());
            Timber.e("getView(0) error= %s", e.getMessage());
        }

        // When the item has no image URL, the image view is hidden.
        if (!TextUtils.isEmpty(entry.getImageUrl())) {
            holder.imageView.setVisibility(View.VISIBLE);
            try {
                // fit() scales the image to the view's measured bounds, and RGB_565 stores each
                // pixel in 2 bytes instead of ARGB_8888's 4, at the cost of transparency.
                Picasso.get().load(entry.getImageUrl()).placeholder(imageResource).error(imageResource).fit().centerCrop().config(Bitmap.Config.RGB_565).into(holder.imageView);
            } catch (Exception e) {
                // A load that throws right away hides the image view rather than leaving an empty
                // slot.
                holder.imageView.setVisibility(View.GONE);
                Timber.e("getView(1) error= %s", e.getMessage());
            }
        } else {
            holder.imageView.setVisibility(View.GONE);
        }

        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is checked when the click happens, so setClickListener may be
                // called after rows are bound.
                if (clickListener != null) {
                    clickListener.onItemSelected(entry);
                }
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemViewHolder((FeedPreviewViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        // The row count is read from the current FeedList on each call, so it follows whatever
        // list setFeeds installed last.
        return feeds.getSize();
    }

    class FeedPreviewViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
        final TextView dateView;
        final ImageView imageView;
        final ViewGroup rootView;
        final TextView titleView;
        /**
         * Set on every bind; it is the Feed handed to the listener when this row's context menu
         * opens.
         */
        Feed preview;

        FeedPreviewViewHolder(View view) {
            super(view);
            rootView = view.findViewById(R.id.viewRoot);
            dateView = view.findViewById(R.id.preview_date);
            titleView = view.findViewById(R.id.preview_title);
            imageView = view.findViewById(R.id.preview_image);

            // The holder itself answers long presses on the item view, reporting its Feed to the
            // listener.
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            if (clickListener != null) {
                clickListener.onItemContextMenu(preview);
            }
        }
    }

    public void setClickListener(FeedListener listener) {
        clickListener = listener;
    }

    /**
     * Only the reference is replaced; the RecyclerView redraws rows only when the caller notifies
     * the adapter.
     */
    public void setFeeds(FeedList feeds) {
        this.feeds = feeds;
    }

}
