package feed.reader.app.listeners;

import android.support.v7.widget.GridLayoutManager;

/**
 * EndlessLinearScrollListener for a grid: the distance to the end is counted in rows of the grid.
 */
public abstract class EndlessGridScrollListener extends EndlessLinearScrollListener {

    public EndlessGridScrollListener(GridLayoutManager layoutManager) {
        super(layoutManager);
        visibleThreshold *= layoutManager.getSpanCount();
    }
}
