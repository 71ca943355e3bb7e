/*
 * Lists explorable feeds from a FeedList in a RecyclerView and stores the chosen ones in the local
 * database. Each bind fills the row's text from the Feed and asks the database whether a feed with
 * that getTitle value is stored, which picks the add or check icon. It then loads an icon with
 * Picasso or shows a theme-tinted fallback. Adding runs insertFeed on a worker thread, either one
 * feed from the row button or all of them through addAllFeeds. insertFeed stores the feed, files
 * it under a category named by its language, creating that category when needed, and reports the
 * stored row to the listener on the UI thread. A FeedList flagged as modified changes both what
 * the website line shows and whether addAllFeeds does anything.
 */
package feed.reader.app.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

import feed.reader.app.database.ReaderDatabase;
import feed.reader.app.listeners.FeedEventListener;
import feed.reader.app.models.Article;
import feed.reader.app.models.Feed;
import feed.reader.app.models.FeedList;
import feed.reader.app.models.Setting;
import feed.reader.app.util.AppUtils;
import timber.log.Timber;

import org.jumborss.worldnews.R;

public class ExploreFeedsAdapter extends RecyclerView.Adapter<ExploreFeedsAdapter.ExploreFeedViewHolder> {

  /**
   * Used for database access, theme checks, drawables and posting back to the UI thread;
   * insertFeed skips its callback when it is null.
   */
  private Activity activity;
  private FeedEventListener listener;
  /**
   * Replaced by setFeeds, read by position on every bind and walked by addAllFeeds.
   */
  private FeedList feeds;
  /**
   * When true, the website line is hidden for unmodified lists even if the feed has a URL.
   */
  private boolean hideWebsite = false;

  public ExploreFeedsAdapter(Activity activity, FeedList feeds) {
    this.activity = activity;
    this.feeds = feeds;
  }

  @Override
  public ExploreFeedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_explore_feeds, parent, false);
    return new ExploreFeedViewHolder(v);
  }

  @Override
  public void onBindViewHolder(final ExploreFeedViewHolder holder, int pos) {
    // The placeholder is read again on every bind, so a theme change applies to rows bound
    // after it.
    final int placeholderResId = AppUtils.getPlaceholderResId(activity);
    final Feed item = feeds.getFeed(pos);

    // Kept on the holder so the context menu reports the feed last bound to this row.
    holder.feed = feeds.getFeed(pos);

    holder.title.setText(item.getSiteUrl());
    holder.url.setText(item.getTitle());

    try {
      // Worked cases: an unmodified list with a URL and hideWebsite false shows getUrl. A modified
      // list always shows the line, with getTitle as its text, even when hideWebsite is true or
      // the URL is empty.
      if ((!TextUtils.isEmpty(item.getUrl()) && !hideWebsite) || feeds.isModified()) {
        holder.website.setText(feeds.isModified() ? item.getTitle() : item.getUrl());
        holder.website.setVisibility(View.VISIBLE);
      } else holder.website.setVisibility(View.GONE);

      // The description view shows getIconUrl, while the icon image below is loaded from
      // getDescription.
      if (!TextUtils.isEmpty(item.getIconUrl())) {
        holder.description.setText(item.getIconUrl());
        holder.description.setVisibility(View.VISIBLE);
      } else holder.description.setVisibility(View.GONE);
    } catch (Exception e) {
      Timber.d("onBindViewHolder(0) error= %s", e.getMessage());
    }

    try {
      // The stored check uses getTitle; if it throws, added keeps its earlier value, or false for
      // a new holder.
      holder.added = ReaderDatabase.getInstance(activity).isFeedExists(item.getTitle());
    } catch (Exception e) {
      Timber.d("onBindViewHolder(1) error= %s", e.getMessage());
    }

    try {
      if (holder.added)
        holder.addButton.setImageResource(R.drawable.ic_check_circle_black_24dp);
      else holder.addButton.setImageResource(R.drawable.ic_add_circle_outline_black_24dp);
    } catch (Exception e) {
      Timber.d("onBindViewHolder(2) error= %s", e.getMessage());
    }

    // The fallback icon is tinted by theme before use, and Picasso shows the same drawable resource
    // when the icon fails to load.
    Drawable drawable = ContextCompat.getDrawable(activity, R.drawable.ic_rss_feed_black_48dp);
    // If the drawable cannot be loaded it stays null, and a feed with no image address then gets a
    // null image below.
    if (drawable != null) {
      try {
        // Light grey on dark themes and dark grey on light ones keep the fallback icon visible
        // against the background.
        if (AppUtils.isDarkTheme(activity))
          DrawableCompat.setTint(drawable, Color.LTGRAY);
        else DrawableCompat.setTint(drawable, Color.DKGRAY);
      } catch (Exception e) {
        Timber.d("onBindViewHolder(3) error= %s", e.getMessage());
      }
    }
    try {
      // An empty getDescription skips Picasso and shows the tinted drawable directly; otherwise
      // the theme placeholder shows while the image loads.
      if (!TextUtils.isEmpty(item.getDescription()))
        Picasso.get().load(item.getDescription()).placeholder(placeholderResId).error(R.drawable.ic_rss_feed_black_48dp).fit().centerCrop().into(holder.icon);
      else holder.icon.setImageDrawable(drawable);
    } catch (Exception e) {
      Timber.d("onBindViewHolder(4) error= %s", e.getMessage());
    }

    holder.root.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Clicks before setListener are ignored.
        if (listener != null)
          listener.onFeedSelected(item);
      }
    });

    holder.addButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The insert runs off the UI thread because insertFeed writes to the database; added stays
        // as bound until the row is bound again.
        if (!holder.added) {
          try {
            new Thread(new Runnable() {
              @Override
              public void run() {
                try {
                  insertFeed(item);
                } catch (Exception e) {
                  Timber.d("onBindViewHolder(5) run() error= %s", e.getMessage());
                }
              }
            }).start();
          } catch (Exception e) {
            Timber.d("onBindViewHolder() error= %s", e.getMessage());
          }
        }
      }
    });

    holder.root.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View view) {
        AppUtils.copyToClipboard(activity, item.getTitle());
        // Returning false leaves the long press unconsumed, so the context menu can still open and
        // call onFeedContextMenu.
        return false;
      }
    });
  }

  @Override
  public int getItemCount() {
    // feeds must be non-null here, unlike in addAllFeeds, which checks it.
    return feeds.getSize();
  }

  /**
   * Only the reference is swapped; the caller must notify the RecyclerView for rows to change.
   */
  public void setFeeds(FeedList feeds) {
    this.feeds = feeds;
  }

  public void setListener(FeedEventListener listener) {
    this.listener = listener;
  }

  public void setHideWebsite(boolean hideWebsite) {
    this.hideWebsite = hideWebsite;
  }

  /**
   * Inserts, one at a time on a single background thread, every feed in a modified list whose
   * title is not yet stored. An unmodified, empty or null list does nothing.
   */
  public void addAllFeeds() {
    try {
      new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            if (feeds != null && feeds.getSize() > 0 && feeds.isModified()) {

              for (int i = 0; i < feeds.getSize(); i++) {
                Feed item = feeds.getFeed(i);

                // The existence check before each insert skips titles already stored.
                if (!ReaderDatabase.getInstance(activity).isFeedExists(item.getTitle()))
                  insertFeed(item);
              }
            }
          } catch (Exception e) {
            Timber.d("addAllFeedsFromOPML() run() error= %s", e.getMessage());
          }
        }
      }).start();
    } catch (Exception e) {
      Timber.d("addAllFeedsFromOPML() error= %s", e.getMessage());
    }
  }

  /**
   * Called only from worker threads: it writes to the database, then posts the result back through
   * the activity.
   */
  private void insertFeed(Feed item) {
    try {
      final ReaderDatabase database = ReaderDatabase.getInstance(activity);
      // Stores getSiteUrl, getTitle and getUrl in that argument order; only an id above -1 goes on
      // to the category step and the callback.
      final long feedId = database.insertFeed(item.getSiteUrl(), item.getTitle(), item.getUrl());

      if (feedId > -1) {
        try {
          // The feed's language names its category; with no language, the category step is
          // skipped.
          if (!TextUtils.isEmpty(item.getLanguage())) {
            String categoryName = item.getLanguage();
            List<Setting> categories = database.getSortedCategories();
            boolean exists = false;

            int categoryId = 0;

            if (categories != null && !categories.isEmpty()) {
              // The loop does not stop at a match, so if two categories match ignoring case, the
              // later one's id wins; e.g. language "news" with a stored "News" (id 3) sets
              // categoryId 3.
              for (int i = 0; i < categories.size(); i++) {
                if (categories.get(i).getTitle().equalsIgnoreCase(categoryName)) {
                  exists = true;
                  categoryId = categories.get(i).getId();
                }
              }
            }
            // When nothing matches, a new category is created from the language text and its
            // returned id is narrowed to int.
            if (!exists)
              categoryId = (int) database.insertCategory(new Setting(categoryName));
            // An id of 0 or below, such as the starting 0 left by a failed lookup, skips the
            // category update.
            if (categoryId > 0)
              database.updateFeedCategory((int) feedId, categoryId);
          }
        } catch (Exception e) {
          // A category failure is only logged; the feed stays stored and the listener is still
          // told below.
          Timber.d("run() updating feed category error= %s", e.getMessage());
        }
        try {
          if (activity != null)
            activity.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                try {
                  // The stored row is read back by id on the UI thread and passed to onFeedAdded
                  // as an Article.
                  Article newFeed = database.getFeed(feedId);
                  if (newFeed != null)
                    listener.onFeedAdded(newFeed);
                } catch (Exception e) {
                  Timber.d("onFeedInserted(): error= %s", e.getMessage());
                }
              }
            });
        } catch (Exception e) {
          Timber.d("run() inserting feed error= %s", e.getMessage());
        }
      }
    } catch (Exception e) {
      Timber.d("run(inserting feed) error= %s", e.getMessage());
    }
  }

  /**
   * Holds one row's views, the added flag from the last database check and the Feed last bound,
   * for the context menu.
   */
  class ExploreFeedViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {

    final ViewGroup root;
    final ImageView icon;
    final ImageButton addButton;
    final TextView title;
    final TextView website;
    final TextView url;
    final TextView description;
    boolean added;
    Feed feed;

    ExploreFeedViewHolder(View view) {
      super(view);
      root = view.findViewById(R.id.viewRoot);
      icon = view.findViewById(R.id.iconView);
      addButton = view.findViewById(R.id.addFeed);
      title = view.findViewById(R.id.feedTitle);
      website = view.findViewById(R.id.feedWebsite);
      url = view.findViewById(R.id.feedURL);
      description = view.findViewById(R.id.feedDescription);
      added = false;
      // A long press on the row then asks this holder for a context menu, which it forwards to the
      // listener when one is set.
      view.setOnCreateContextMenuListener(this);
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
      if (listener != null)
        listener.onFeedContextMenu(feed);
    }
  }
}
