/*
 * Binds rows of a database cursor to recycler list items that show a feed entry's title, excerpt,
 * source feed title, date, thumbnail and bookmark marker. The base cursor adapter calls
 * bindViewHolder, which casts the holder and forwards to bindItemViewHolder. That method copies
 * the row's columns into fields of the holder and then fills the views from those fields. Read and
 * unread rows differ in typeface and text color, which the constructor resolves once. Row taps and
 * context-menu creation both report the holder's entry id to the ItemActionListener given through
 * setClickListener, which is called without a null check and so is expected to be set before rows
 * are used.
 */
package feed.reader.app.adapters;

import android.app.Activity;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import org.jsoup.Jsoup;
import org.jsoup.parser.Parser;
import org.jumborss.worldnews.R;

import feed.reader.app.listeners.ItemActionListener;
import feed.reader.app.util.AppPreferences;
import feed.reader.app.util.AppUtils;
import feed.reader.app.util.DateParser;
import feed.reader.app.util.TypefaceHelper;
import io.recyclerview.cursor.adapter.CursorRecyclerViewAdapter;
import timber.log.Timber;

public class EntryListAdapter extends CursorRecyclerViewAdapter<RecyclerView.ViewHolder> {

    private Activity activity;
    private int layoutResId;
    private ItemActionListener clickListener;

    /**
     * These four typefaces are fetched from TypefaceHelper once per adapter rather than on every
     * bind.
     */
    private Typeface unreadTitleTypeface;
    private Typeface readTitleTypeface;
    private Typeface unreadTypeface;
    private Typeface readTypeface;
    /**
     * The primary color is used for unread titles and unread feed titles; the secondary color is
     * used for every excerpt and for all read text.
     */
    private final int unreadTextColor;
    private final int readTextColor;

    public EntryListAdapter(Activity activity, int layoutId, Cursor cursor) {
        super(cursor);
        this.activity = activity;
        this.layoutResId = layoutId;
        unreadTitleTypeface = TypefaceHelper.getUnreadTitleTypeface(activity);
        readTitleTypeface = TypefaceHelper.getReadTitleTypeface(activity);
        unreadTypeface = TypefaceHelper.getUnreadTypeface(activity);
        readTypeface = TypefaceHelper.getReadTypeface(activity);
        Resources.Theme theme = activity.getTheme();
        // One TypedValue serves both lookups, so each value.data is copied into a field before the
        // next resolveAttribute call overwrites it.
        TypedValue value = new TypedValue();
        theme.resolveAttribute(R.attr.appTextColorPrimary, value, true);
        unreadTextColor = value.data;
        theme.resolveAttribute(R.attr.appTextColorSecondary, value, true);
        readTextColor = value.data;
    }

    /**
     * The row layout comes from the constructor argument, so the caller picks which layout every
     * row uses.
     */
    public EntryViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
        return new EntryViewHolder(view);
    }

    /**
     * Columns are looked up by name on every bind, and the cursor must already sit on the row for
     * this holder.
     */
    public void bindItemViewHolder(final EntryViewHolder holder, Cursor cursor) {
        int imageResource = AppUtils.getPlaceholderResId(activity);
        holder.entryId = cursor.getInt(cursor.getColumnIndex("_id"));
        holder.title = cursor.getString(cursor.getColumnIndex("title"));
        holder.date = cursor.getString(cursor.getColumnIndex("date"));
        holder.dateMillis = cursor.getLong(cursor.getColumnIndex("date_millis"));
        holder.url = cursor.getString(cursor.getColumnIndex("url"));
        holder.imageUrl = cursor.getString(cursor.getColumnIndex("image_url"));
        holder.excerpt = cursor.getString(cursor.getColumnIndex("excerpt"));
        // Integer flags count as true only when exactly 1; 0 or any other value reads as false.
        holder.unread = cursor.getInt(cursor.getColumnIndex("unread")) == 1;
        holder.bookmarked = cursor.getInt(cursor.getColumnIndex("bookmark")) == 1;
        holder.feedTitle = cursor.getString(cursor.getColumnIndex("feed_title"));
        holder.showThumbnails = cursor.getInt(cursor.getColumnIndex("show_thumbnails")) == 1;

        try {
            // A date_millis of 0 means there is no timestamp, so the raw date string is
            // reformatted by DateParser instead; with a timestamp 30 seconds old the text becomes
            // a relative phrase such as "30 seconds ago".
            if (holder.dateMillis != 0) {
                holder.relativeDate = DateUtils.getRelativeTimeSpanString(holder.dateMillis, System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS);
                // An empty formatting result leaves the original date string in place.
                if (!TextUtils.isEmpty(holder.relativeDate)) {
                    holder.date = holder.relativeDate.toString();
                }
            } else {
                String parsed = DateParser.formatDate(holder.date);
                if (!TextUtils.isEmpty(parsed)) {
                    holder.date = parsed;
                }
            }
        } catch (Exception e) {
            // On any failure here, holder.date keeps whatever value it held when the exception was
            // thrown.
            Timber.e("onBindViewHolder() error= %s", e.getMessage());
        }

        try {
            // Jsoup flattens tags and entities to plain text, so "Tom &amp; Jerry" is shown as
            // "Tom & Jerry"; if parsing throws, the raw title is shown.
            holder.titleView.setText(Jsoup.parse(holder.title, "", Parser.htmlParser()).text());
        } catch (Exception e) {
            holder.titleView.setText(holder.title);
            Timber.e("onBindViewHolder(0) error= %s", e.getMessage());
        }

        try {
            // The excerpt field is overwritten with its plain-text form, and the view is hidden
            // when that text is empty.
            holder.excerpt = Jsoup.parse(holder.excerpt, "", Parser.htmlParser()).text();
            if (!TextUtils.isEmpty(holder.excerpt)) {
                holder.descriptionView.setVisibility(View.VISIBLE);
                holder.descriptionView.setText(holder.excerpt);
            } else {
                holder.descriptionView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // In this fallback the raw excerpt is shown; visibility is set only when the text is
            // non-empty and is otherwise left as the previous binding of this recycled holder set
            // it.
            holder.descriptionView.setText(holder.excerpt);
            if (!TextUtils.isEmpty(holder.descriptionView.getText())) {
                holder.descriptionView.setVisibility(View.VISIBLE);
            }
        }

        try {
            holder.feedTitleView.setText(Jsoup.parse(holder.feedTitle, "", Parser.htmlParser()).text());
        } catch (Exception e) {
            // A second failure while setting the raw feed title is swallowed without logging.
            try {
                holder.feedTitleView.setText(holder.feedTitle);
                Timber.e("onBindViewHolder(2) error= %s, id= %s, url= %s", e.getMessage(), holder.entryId, holder.url);
            } catch (Exception e2) {
            }
        }

        holder.dateView.setText(holder.date);

        // Both branches set the same title, excerpt and feed-title properties, so a recycled
        // holder never keeps the previous row's styling; the excerpt color is the secondary color
        // either way, and the date view's color is not changed.
        if (holder.unread) {
            holder.titleView.setTextColor(unreadTextColor);
            holder.titleView.setTypeface(unreadTitleTypeface);
            holder.descriptionView.setTextColor(readTextColor);
            holder.descriptionView.setTypeface(unreadTypeface);
            holder.feedTitleView.setTextColor(unreadTextColor);
            holder.feedTitleView.setTypeface(unreadTypeface);
            holder.dateView.setTypeface(unreadTypeface);
        } else {
            holder.titleView.setTextColor(readTextColor);
            holder.titleView.setTypeface(readTitleTypeface);
            holder.descriptionView.setTextColor(readTextColor);
            holder.descriptionView.setTypeface(readTypeface);
            holder.feedTitleView.setTextColor(readTextColor);
            holder.feedTitleView.setTypeface(readTypeface);
            holder.dateView.setTypeface(readTypeface);
        }

        // A thumbnail needs the global preference, the row's show_thumbnails flag and a non-empty
        // URL together; every other path hides the image view.
        if (AppPreferences.isShowItemThumbnail(activity) && holder.showThumbnails) {
            if (!TextUtils.isEmpty(holder.imageUrl)) {
                holder.imageView.setVisibility(View.VISIBLE);
                try {
                    // In the compact layout the image is cropped to the view's bounds and the
                    // placeholder doubles as the error image; otherwise only a placeholder is set
                    // and no resize is requested.
                    if (AppPreferences.isCompactLayout(activity)) {
                        Picasso.get().load(holder.imageUrl).placeholder(imageResource).error(imageResource).fit().centerCrop().into(holder.imageView);
                    } else {
                        Picasso.get().load(holder.imageUrl).placeholder(imageResource).into(holder.imageView);
                    }
                } catch (Exception e) {
                    holder.imageView.setVisibility(View.GONE);
                    Timber.e("onBindViewHolder(4) error= %s", e.getMessage());
                }
            } else {
                holder.imageView.setVisibility(View.GONE);
            }
        } else {
            holder.imageView.setVisibility(View.GONE);
        }

        holder.bookmarkView.setVisibility(holder.bookmarked ? View.VISIBLE : View.GONE);

        // The listener is rebuilt on each bind and reads holder.entryId when the click happens, so
        // it always reports the holder's current binding.
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onItemSelected(holder.entryId);
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    // Cursor binding callback of the base adapter.
    @Override
    public void bindViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
        bindItemViewHolder((EntryViewHolder) viewHolder, cursor);
    }

    /**
     * Caches the row's views and the values of its last binding, so the context menu can be built
     * without going back to the cursor.
     */
    class EntryViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
        final View bookmarkView;
        final ImageView imageView;
        final ViewGroup rootView;
        final TextView dateView;
        final TextView descriptionView;
        final TextView feedTitleView;
        final TextView titleView;
        /**
         * These data fields are overwritten on every bind and describe only the row currently
         * shown.
         */
        int entryId;
        String title;
        String date;
        CharSequence relativeDate;
        long dateMillis;
        String url;
        String imageUrl;
        String excerpt;
        String feedTitle;
        boolean unread;
        boolean bookmarked;
        boolean showThumbnails;

        public EntryViewHolder(View viewRoot) {
            super(viewRoot);
            rootView = viewRoot.findViewById(R.id.viewRoot);
            imageView = viewRoot.findViewById(R.id.imageView);
            bookmarkView = viewRoot.findViewById(R.id.bookmark);
            titleView = viewRoot.findViewById(R.id.titleTextView);
            descriptionView = viewRoot.findViewById(R.id.descriptionTextView);
            feedTitleView = viewRoot.findViewById(R.id.feedTitleTextView);
            dateView = viewRoot.findViewById(R.id.dateTextView);

            // The holder itself answers long presses on the whole item view by building its
            // context menu.
            viewRoot.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            clickListener.onItemContextMenu(entryId);
            activity.getMenuInflater().inflate(R.menu.context_entry_list, menu);
            try {
                menu.setHeaderTitle(Jsoup.parse(title, "", Parser.htmlParser()).text());
            } catch (Exception e) {
                menu.setHeaderTitle(title);
            }

            MenuItem bookmarkItem = menu.findItem(R.id.context_selection_toggle_favorite);
            // The null checks let the menu resource leave out either toggle item.
            if (bookmarkItem != null) {
                bookmarkItem.setTitle(bookmarked ? R.string.context_toggle_un_bookmark : R.string.context_toggle_bookmark);
            }

            MenuItem unreadItem = menu.findItem(R.id.context_selection_toggle_unread);
            if (unreadItem != null) {
                unreadItem.setTitle(unread ? R.string.context_toggle_read : R.string.context_toggle_unread);
            }
        }
    }

    public void setClickListener(ItemActionListener listener) {
        clickListener = listener;
    }
}
