/*
 * Feeds a list of plain strings to a CursorAdapter, such as a suggestions dropdown, by wrapping
 * them in an in-memory cursor. setSuggestions builds the cursor; bindView and getSuggestion read
 * each title from its second column.
 */
package feed.reader.app.adapters;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.BaseColumns;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class TitleCursorAdapter extends CursorAdapter {

  /**
   * CursorAdapter needs a column named _id; the second column holds the text.
   */
  private String[] columns = new String[] { BaseColumns._ID, "title" };

  public TitleCursorAdapter(Context context) {
    // It starts with no cursor; setSuggestions supplies one.
    super(context, null, false);
  }

  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent) {
    View returnView;
    LayoutInflater inflater = LayoutInflater.from(context);
    returnView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);

    TitleViewHolder viewHolder = new TitleViewHolder();
    viewHolder.titleView = returnView.findViewById(android.R.id.text1);
    returnView.setTag(viewHolder);

    return returnView;
  }

  @Override
  public void bindView(View view, Context context, Cursor cursor) {
    TitleViewHolder holder = (TitleViewHolder) view.getTag();
    // Column 1 is the title; column 0 is the row id.
    holder.titleView.setText(cursor.getString(1));
  }

  public void setSuggestions(ArrayList<String> items) {
    MatrixCursor c = new MatrixCursor(columns);

    int i = 0;
    for (String item : items) {
      // Ids are list positions as strings, e.g. ["a","b"] gives rows (0,a) and (1,b).
      String[] row = new String[] { Integer.toString(i++), item };
      c.addRow(row);
    }

    // changeCursor closes any previous cursor, so cursors from earlier calls must not be used
    // after this.
    changeCursor(c);
  }

  public String getSuggestion(int position) {
    Cursor cursor = (Cursor) getItem(position);
    // position must lie within the current cursor's rows.
    return cursor.getString(1);
  }

  private class TitleViewHolder {
    TextView titleView;
  }
}
