/*
 * Shows explore topics as rows of named thumbnails and opens the suggested-feeds screen for the
 * tapped topic. Each bind picks a theme colour for the placeholder and copies the Category's
 * fields onto the holder. It then builds the thumbnail address from the image host and the topic's
 * image id and loads it with Picasso; a topic named like the YouTube service string uses a bundled
 * logo instead. The click passes the whole topic list and the tapped topic's position to the next
 * activity, which is started for a result.
 */
package feed.reader.app.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import feed.reader.app.AppSettings;
import feed.reader.app.models.Category;
import feed.reader.app.ui.ExploreSuggestedFeedsActivity;
import feed.reader.app.util.AppUtils;
import timber.log.Timber;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;

import org.jumborss.worldnews.R;

public class TopicsAdapter extends RecyclerView.Adapter<TopicsAdapter.TopicViewHolder> {

  private Activity activity;
  private List<Category> topics;

  public TopicsAdapter(Activity activity, List<Category> topics) {
    this.activity = activity;
    this.topics = topics;
  }

  @Override
  public TopicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_topic, parent, false);
    return new TopicViewHolder(v);
  }

  @Override
  public void onBindViewHolder(final TopicViewHolder holder, int pos) {
    int colorId;

    // This colour resource serves as both placeholder and error image, darker on dark themes.
    if (AppUtils.isDarkTheme(activity))
      colorId = R.color.grey_800;
    else colorId = R.color.grey_400;

    Category item = topics.get(pos);

    holder.localePosition = item.getLocalePosition();
    // The topic's index within its locale is passed to the next screen.
    holder.topicPosition = item.getTopicPosition();
    holder.topicName = item.getName();
    holder.imageId = item.getImageId();

    // The match ignores case but compares the whole name with the string resource.
    boolean youTube = item.getName().equalsIgnoreCase(activity.getString(R.string.youtube_api_service));
    // For imageId "12" on a non-YouTube topic this gives the host URL followed by "/12.jpg"; the
    // YouTube branch below does not use this address.
    String thumbnail = String.format(Locale.US, AppSettings.getImageHostUrl() + "/%s.%s", holder.imageId, youTube ? "png" : "jpg");

    holder.name.setText(holder.topicName);
    try {
      // RGB_565 drops the alpha channel and uses two bytes per pixel instead of four, halving
      // thumbnail memory.
      if (youTube)
        Picasso.get().load(R.drawable.logo_youtube).placeholder(colorId).error(colorId).fit().centerCrop().config(Bitmap.Config.RGB_565).into(holder.thumbnail);
      else
        Picasso.get().load(thumbnail).placeholder(colorId).error(colorId).fit().centerCrop().config(Bitmap.Config.RGB_565).into(holder.thumbnail);
    } catch (Exception e) {
      Timber.d("onBindViewHolder(0) error= %s", e.getMessage());
    }

    holder.root.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent intent = new Intent(activity, ExploreSuggestedFeedsActivity.class);
        intent.putExtra("topicPosition", holder.topicPosition);
        // topics must have a Serializable runtime type, or this cast throws; the next screen gets
        // the whole list, not just this topic.
        intent.putExtra("topicList", (Serializable) topics);
        // Request code 0 identifies this result when it comes back to the activity.
        activity.startActivityForResult(intent, 0);
      }
    });
  }

  @Override
  public int getItemCount() {
    return topics.size();
  }

  /**
   * Only the reference changes; the caller must notify the adapter.
   */
  public void setTopics(List<Category> topics) {
    this.topics = topics;
  }

  class TopicViewHolder extends RecyclerView.ViewHolder {

    final ViewGroup root;
    final ImageView thumbnail;
    final TextView name;

    int localePosition;
    int topicPosition;
    String topicName;
    String imageId;

    TopicViewHolder(View v) {
      super(v);
      root = v.findViewById(R.id.viewRoot);
      thumbnail = v.findViewById(R.id.thumbnail);
      name = v.findViewById(R.id.name);
    }
  }
}
