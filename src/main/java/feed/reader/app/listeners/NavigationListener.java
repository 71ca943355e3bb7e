package feed.reader.app.listeners;

/**
 * Implemented by the activity hosting the navigation drawer; told which drawer row was picked.
 */
public interface NavigationListener {

    /**
     * @param position   the row's flat position in the drawer list (header included): 1 All items, 2 Bookmarks, 3 YouTube,
     *                   4 and up categories and feeds
     * @param id         the category or feed id
     * @param isCategory true for a category row, false for a feed row
     */
    void onNavigationItemSelected(int position, long id, boolean isCategory);
}
