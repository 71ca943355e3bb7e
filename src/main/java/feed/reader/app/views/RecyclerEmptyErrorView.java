/*
 * Keeps a separate empty view in step with the adapter's item count: setAdapter moves one shared
 * observer from the old adapter to the new one, and that observer, setAdapter and setEmptyView
 * each recompute the empty view's visibility.
 */
package feed.reader.app.views;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * A RecyclerView that shows its empty view while its adapter has no items. The list itself stays
 * visible, so a pull-to-refresh around it still works on an empty list.
 */
public class RecyclerEmptyErrorView extends RecyclerView {

    private View emptyView;

    /**
     * Changed, inserted and removed notifications recompute visibility; item-range changes and
     * moves leave the count as it was.
     */
    private final AdapterDataObserver observer = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateEmptyView();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyView();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyView();
        }
    };

    public RecyclerEmptyErrorView(Context context) {
        super(context);
    }

    public RecyclerEmptyErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerEmptyErrorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        Adapter old = getAdapter();
        // Unregistering first stops the replaced adapter from updating this view.
        if (old != null) {
            old.unregisterAdapterDataObserver(observer);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(observer);
        }
        updateEmptyView();
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        updateEmptyView();
    }

    private void updateEmptyView() {
        if (emptyView == null) {
            return;
        }
        // No adapter counts as empty; with items the empty view is GONE, not INVISIBLE, so it
        // takes no space.
        boolean empty = getAdapter() == null || getAdapter().getItemCount() == 0;
        emptyView.setVisibility(empty ? VISIBLE : GONE);
    }
}
