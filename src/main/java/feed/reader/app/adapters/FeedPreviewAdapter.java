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
import logging.AppLogger;

/**
 * Shows the FeedList passed in at construction time or through setFeeds.
 */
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
        final Feed entry = feeds.getFeed(position);
        // The holder keeps this feed so the context menu can report the same entry.
        holder.preview = feeds.getFeed(position);

        try {
            // The etag field serves as a date string here, and updatedAt as epoch millis; 0 means
            // no timestamp, so the string is parsed instead.
            String date = entry.getEtag();
            if (entry.getUpdatedAt() != 0) {
                CharSequence relativeDate = DateUtils.getRelativeTimeSpanString(entry.getUpdatedAt(), System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS);
                if (!TextUtils.isEmpty(relativeDate)) {
                    date  = relativeDate.toString();
                }
            } else {
                String parsed = DateParser.parseDate(date);
                if (!TextUtils.isEmpty(parsed)) {
                    date = parsed;
                }
            }
            holder.dateView.setText(date);
        } catch (Exception e) {
            holder.dateView.setText(entry.getEtag());
            AppLogger.error("getView() error= %s", e.getMessage());
        }

        try {
            // The site URL field is shown as the title, with any HTML stripped by Jsoup.
            holder.titleView.setText(Jsoup.parse(entry.getSiteUrl(), "", Parser.htmlParser()).text());
        } catch (Exception e) {
            holder.titleView.setText(entry.getSiteUrl());
            AppLogger.error("getView(0) error= %s", e.getMessage());
        }

        // The category field is loaded as an image URL. When it is empty, the image view is
        // hidden.
        if (!TextUtils.isEmpty(entry.getCategory())) {
            holder.imageView.setVisibility(View.VISIBLE);
            try {
                Picasso.get().load(entry.getCategory()).a(imageResource).b(imageResource).a().d().config(Bitmap.Config.RGB_565).into(holder.imageView);
            } catch (Exception e) {
                holder.imageView.setVisibility(View.GONE);
                AppLogger.error("getView(1) error= %s", e.getMessage());
            }
        } else {
            holder.imageView.setVisibility(View.GONE);
        }

        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This null check applies to clicks only; the context menu calls the listener
                // without checking.
                if (clickListener != null) {
                    clickListener.onFeedAdded(entry);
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
        return feeds.getSize();
    }

    class FeedPreviewViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
        final TextView dateView;
        final ImageView imageView;
        final ViewGroup rootView;
        final TextView titleView;
        Feed preview;

        FeedPreviewViewHolder(View view) {
            super(view);
            rootView = (ViewGroup) view.findViewById(R.id.viewRoot);
            dateView = (TextView) view.findViewById(R.id.preview_date);
            titleView = (TextView) view.findViewById(R.id.preview_title);
            imageView = (ImageView) view.findViewById(R.id.preview_image);

            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            clickListener.onFeedRemoved(preview);
        }
    }

    public void setClickListener(FeedListener listener) {
        clickListener = listener;
    }

    /**
     * Does not notify observers; the caller must trigger a refresh for the new list to appear.
     */
    public void setFeeds(FeedList feeds) {
        this.feeds = feeds;
    }

}
