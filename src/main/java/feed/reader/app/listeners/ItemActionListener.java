package feed.reader.app.listeners;

/**
 * Actions on an entry (article) row.
 */
public interface ItemActionListener {

    /** The entry is opened (turnOn true) or was seen (turnOn false). */
    void onItemToggled(int entryId, boolean turnOn);

    /** The row was tapped. */
    void onItemSelected(int entryId);

    /** The row's context menu was opened for this entry. */
    void onItemContextMenu(int entryId);
}
