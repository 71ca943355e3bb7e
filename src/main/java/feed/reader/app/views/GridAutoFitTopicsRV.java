/*
 * Lays its items out in a grid whose column count follows its width: each constructor reads the
 * column width once and installs a GridLayoutManager, and every measure pass divides the width
 * inside the padding by that column width.
 */
package feed.reader.app.views;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import org.jumborss.worldnews.R;

/**
 * A RecyclerView that lays its items out in a grid with as many columns of
 * R.dimen.topic_column_width as fit its width.
 */
public class GridAutoFitTopicsRV extends RecyclerView {

    private GridLayoutManager layoutManager;
    private int columnWidth;

    public GridAutoFitTopicsRV(Context context) {
        super(context);
        init(context);
    }

    public GridAutoFitTopicsRV(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GridAutoFitTopicsRV(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        columnWidth = context.getResources().getDimensionPixelSize(R.dimen.topic_column_width);
        // One column until the first measure with a usable width sets the real count.
        layoutManager = new GridLayoutManager(context, 1);
        setLayoutManager(layoutManager);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        // After super the measured width is this pass's: 1080 px with no padding and 300 px
        // columns gives 3 columns, 180 px unused; a width under one column still gives 1, and a
        // zero width keeps the previous count.
        if (columnWidth > 0 && width > 0) {
            layoutManager.setSpanCount(Math.max(1, width / columnWidth));
        }
    }
}
