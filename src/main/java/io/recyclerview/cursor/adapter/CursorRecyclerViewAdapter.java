package io.recyclerview.cursor.adapter;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;

/**
 * A RecyclerView adapter over a Cursor: one row per cursor row, the item id is the row's _id, and
 * each bind hands the hook the cursor moved to that row. A null cursor gives no rows.
 */
public abstract class CursorRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private Cursor cursor;
    private int idColumn;

    public CursorRecyclerViewAdapter(Cursor cursor) {
        setHasStableIds(true);
        swapCursor(cursor);
    }

    /** Binds the holder to the row the cursor is positioned on. */
    public abstract void bindViewHolder(VH holder, Cursor cursor);

    @Override
    public final void onBindViewHolder(VH holder, int position) {
        if (cursor == null || !cursor.moveToPosition(position)) {
            throw new IllegalStateException("No cursor row at position " + position);
        }
        bindViewHolder(holder, cursor);
    }

    @Override
    public int getItemCount() {
        return cursor != null && !cursor.isClosed() ? cursor.getCount() : 0;
    }

    @Override
    public long getItemId(int position) {
        if (cursor != null && idColumn >= 0 && cursor.moveToPosition(position)) {
            return cursor.getLong(idColumn);
        }
        return RecyclerView.NO_ID;
    }

    public Cursor getCursor() {
        return cursor;
    }

    /** Shows the new cursor's rows and closes the old cursor. */
    public void changeCursor(Cursor newCursor) {
        Cursor old = swapCursor(newCursor);
        if (old != null && old != newCursor) {
            old.close();
        }
    }

    /** Shows the new cursor's rows and returns the old cursor, not closed. */
    public Cursor swapCursor(Cursor newCursor) {
        if (newCursor == cursor) {
            return null;
        }
        Cursor old = cursor;
        cursor = newCursor;
        idColumn = newCursor != null ? newCursor.getColumnIndex("_id") : -1;
        notifyDataSetChanged();
        return old;
    }
}
