package feed.reader.app.listeners;

/**
 * Told which page of a pager is shown, out of how many.
 */
public interface OnPageSelectedListener {
    void onPageSelected(int position, int count);
}
