/*
 * Lists explorable YouTube sources in a RecyclerView, one Source per row, and lets the user open,
 * add or long-press each one. Binding fills the text and count views from the row's Source and
 * hides those whose value is empty. It then asks the database whether the source is already stored
 * and loads the image with Picasso. Tapping add on a row not yet stored builds a new Source on a
 * background thread and inserts it, then re-reads the stored row on the UI thread and hands it to
 * the listener. The listener must be set with setListener before rows are clicked, added or
 * long-pressed, since those paths call it without a null check.
 */
package feed.reader.app.adapters;

import android.app.Activity;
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
import feed.reader.app.listeners.ExploreChannelListener;
import feed.reader.app.models.Source;
import feed.reader.app.util.AppUtils;
import timber.log.Timber;

import org.jumborss.worldnews.R;

/**
 * Recycler adapter for explorable channels; isChannel chooses which Source fields supply the title
 * that is shown and stored.
 */
public class ExploreChannelsAdapter extends RecyclerView.Adapter<ExploreChannelsAdapter.ExploreChannelViewHolder> {

  /**
   * Used for resources, the database instance, the clipboard and posting insert results back to
   * the UI thread.
   */
  private Activity activity;
  private ExploreChannelListener listener;
  /**
   * The adapter keeps the caller's list reference and reads it by position, so the owner must
   * notify the RecyclerView after changing it.
   */
  private List<Source> channels;

  public ExploreChannelsAdapter(Activity activity, List<Source> channels) {
    this.activity = activity;
    this.channels = channels;
  }

  @Override
  public ExploreChannelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_explore_youtube, parent, false);
    return new ExploreChannelViewHolder(v);
  }

  @Override
  public void onBindViewHolder(final ExploreChannelViewHolder holder, int pos) {
    final int placeholderResId = AppUtils.getPlaceholderResId(activity);
    final Source channel = channels.get(pos);
    // The holder keeps the bound Source so its context-menu callback reports the row last bound to
    // it.
    holder.channel = channels.get(pos);

    // Channel rows show the channel title and the subscriber count; playlist rows show the
    // playlist title and the channel title as a second line.
    if (channel.isChannel()) {
      holder.title.setText(channel.getChannelTitle());
      holder.channelTitle.setVisibility(View.GONE);
      // An empty or null count hides the whole subscriber container, not just the number.
      if (!TextUtils.isEmpty(channel.getSubscriberCount())) {
        holder.subscriberCount.setText(channel.getSubscriberCount());
        holder.subscriberContainer.setVisibility(View.VISIBLE);
      } else holder.subscriberContainer.setVisibility(View.GONE);
    } else {
      holder.title.setText(channel.getPlaylistTitle());
      if (!TextUtils.isEmpty(channel.getChannelTitle())) {
        holder.channelTitle.setText(channel.getChannelTitle());
        holder.channelTitle.setVisibility(View.VISIBLE);
      } else holder.channelTitle.setVisibility(View.GONE);
      // Playlist rows never show a subscriber count, even when the Source carries one.
      holder.subscriberContainer.setVisibility(View.GONE);
    }

    if (!TextUtils.isEmpty(channel.getDescription())) {
      holder.description.setText(channel.getDescription());
      holder.description.setVisibility(View.VISIBLE);
    } else holder.description.setVisibility(View.GONE);

    if (!TextUtils.isEmpty(channel.getVideoCount())) {
      holder.videoCount.setText(channel.getVideoCount());
      holder.videoContainer.setVisibility(View.VISIBLE);
    } else holder.videoContainer.setVisibility(View.GONE);

    try {
      // If this lookup throws, added keeps the value from the holder's previous binding, or false
      // for a new holder, and the button icon below follows that value.
      holder.added = ReaderDatabase.getInstance(activity).youtubeTypeExists(channel);
    } catch (Exception e) {
      Timber.d("onBindViewHolder(1) error= %s", e.getMessage());
    }

    // The check icon marks a stored source; the same flag gates the add click below.
    try {
      if (holder.added)
        holder.addButton.setImageResource(R.drawable.ic_check_circle_black_24dp);
      else holder.addButton.setImageResource(R.drawable.ic_add_circle_outline_black_24dp);
    } catch (Exception e) {
      Timber.d("onBindViewHolder(2) error= %s", e.getMessage());
    }
    try {
      // placeholderResId is the theme's placeholder, shown while loading and when the image fails.
      Picasso.get().load(channel.getImageUrl()).placeholder(placeholderResId).error(placeholderResId).fit().centerCrop().into(holder.icon);
    } catch (Exception e) {
      Timber.d("onBindViewHolder() error= %s", e.getMessage());
    }

    // Listeners are set again on each bind and capture this bind's channel, so a recycled holder
    // acts on its new row.
    holder.root.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        listener.onYouTubeTypeClicked(channel);
      }
    });

    holder.addButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Only a row seen as not stored starts an insert; added is refreshed only when the row is
        // bound again.
        if (!holder.added)
          insertChannel(channel);
      }
    });

    holder.root.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View view) {
        // Copies the source's unique id; returning false lets the system go on to build the
        // context menu.
        AppUtils.copyToClipboard(activity, channel.getUniqueId());
        return false;
      }
    });
  }

  @Override
  public int getItemCount() {
    // channels must be non-null; an empty list shows no rows.
    return channels.size();
  }

  public void setListener(ExploreChannelListener listener) {
    this.listener = listener;
  }

  /**
   * The database insert runs on a new thread so the click returns at once; the result comes back
   * on the UI thread.
   */
  private void insertChannel(final Source channel) {
    try {
      new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            final ReaderDatabase database = ReaderDatabase.getInstance(activity);

            String uniqueId = channel.getUniqueId();
            boolean isChannel = channel.isChannel();
            // The stored title comes from the same field the row shows as its title in
            // onBindViewHolder, chosen by isChannel.
            String title = isChannel ? channel.getChannelTitle() : channel.getPlaylistTitle();

            // Only the unique id, title and channel flag go into the stored Source; the
            // description, counts and image URL of the explored item are not passed to
            // insertYoutubeType.
            Source youtubeType = new Source();
            youtubeType.setUniqueId(uniqueId);
            youtubeType.setTitle(title);
            youtubeType.setChannel(isChannel);
            final long id = database.insertYoutubeType(youtubeType);

            // Only an id above -1 counts as a successful insert; otherwise the listener hears
            // nothing.
            if (id > -1) {
              try {
                // The activity is used to hop back to the UI thread, where the row is read by id
                // and passed to onYouTubeTypeAdd.
                if (activity != null)
                  activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                      try {
                        // Reading the row back gives the listener what was stored under id rather
                        // than the local Source built above.
                        Source addedType = database.getYoutubeType(id);
                        if (addedType != null)
                          listener.onYouTubeTypeAdd(addedType);
                      } catch (Exception e) {
                        Timber.d("onYouTubeTypeInserted(): error= %s", e.getMessage());
                      }
                    }
                  });
              } catch (Exception e) {
                Timber.d("run() inserting YoutubeType error= %s", e.getMessage());
              }
            }
          } catch (Exception e) {
            Timber.d("run(inserting YoutubeType) error= %s", e.getMessage());
          }
        }
      }).start();
    } catch (Exception e) {
      Timber.d("onClick() error= %s", e.getMessage());
    }
  }

  /**
   * Holds one row's views plus per-row state: added mirrors the last database check, and channel
   * holds the Source last bound.
   */
  class ExploreChannelViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {

    final ViewGroup root;
    final ViewGroup subscriberContainer;
    final ViewGroup videoContainer;
    final ImageView icon;
    final ImageButton addButton;
    final TextView title;
    final TextView channelTitle;
    final TextView description;
    final TextView videoCount;
    final TextView subscriberCount;
    /**
     * Set on each bind from the database and read by the add-button click.
     */
    boolean added;
    Source channel;

    ExploreChannelViewHolder(View view) {
      super(view);
      root = view.findViewById(R.id.viewRoot);
      subscriberContainer = view.findViewById(R.id.subscriberCountContainer);
      videoContainer = view.findViewById(R.id.videoCountContainer);
      icon = view.findViewById(R.id.iconView);
      addButton = view.findViewById(R.id.btnAdd);
      title = view.findViewById(R.id.title);
      channelTitle = view.findViewById(R.id.channelTitle);
      description = view.findViewById(R.id.description);
      videoCount = view.findViewById(R.id.videoCount);
      subscriberCount = view.findViewById(R.id.subscriberCount);
      added = false;
      // After this registration, a long press on the row asks this holder for a context menu,
      // which it forwards to the listener.
      view.setOnCreateContextMenuListener(this);
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
      // No items are added to the menu here; the listener receives the row's Source and handles
      // it.
      listener.onYoutubeContextMenu(channel);
    }
  }
}
