/*
 * Adds the same pixel gap, read once from a dimension when constructed, on every side of every
 * item, so two neighbouring cells end up twice that gap apart.
 */
package feed.reader.app.views;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.jumborss.worldnews.R;

/**
 * The gap of R.dimen.topic_item_spacing around each topic cell.
 */
public class TopicItemDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;

    public TopicItemDecoration(Context context) {
        spacing = context.getResources().getDimensionPixelSize(R.dimen.topic_item_spacing);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(spacing, spacing, spacing, spacing);
    }
}
