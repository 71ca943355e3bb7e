package feed.reader.app.listeners;

/**
 * Implemented by the activity hosting the YouTube section; told when one of its tabs is selected.
 */
public interface NavigationListener2 {

    /**
     * @param position      the tab's position
     * @param shouldRefresh true when the tab was selected again, to bring its list back to the top
     */
    void onTabSelected(int position, boolean shouldRefresh);
}
