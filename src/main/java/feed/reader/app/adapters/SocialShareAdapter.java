/*
 * Lists every ShareTarget constant, in declaration order, as a row with a colored circle, an icon
 * and a label for an AdapterView. getView inflates a row only when no convertView is offered,
 * caching the child view lookups in a holder stored as the view's tag. Each bind then sets the
 * icon, tint, label and a newly built oval background from the target's values.
 */
package feed.reader.app.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import org.jumborss.worldnews.R;

import feed.reader.app.enums.ShareTarget;

public class SocialShareAdapter extends BaseAdapter {

    private LayoutInflater inflater;

    public SocialShareAdapter(Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // The count equals the number of enum constants, and each position maps to
        // ShareTarget.values()[position].
        return ShareTarget.values().length;
    }

    @Override
    public Object getItem(int position) {
        // No item object is exposed here; the id of a row is simply its position.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ShareTarget target = ShareTarget.values()[position];
        ShareViewHolder holder;
        // Only a fresh view is inflated and searched; a recycled view gets its cached holder back
        // from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_social_share, parent, false);
            holder = new ShareViewHolder();
            holder.colorView = convertView.findViewById(R.id.social_color);
            holder.iconView = convertView.findViewById(R.id.icon);
            holder.titleView = convertView.findViewById(R.id.title);
            convertView.setTag(holder);
        } else {
            holder = (ShareViewHolder) convertView.getTag();
        }

        // A new oval is built on every call and painted with the target's color as the circle
        // behind the icon.
        ShapeDrawable backgroundShape = new ShapeDrawable(new OvalShape());
        // The icon and color views are null-checked so the layout may omit them, while the title
        // view is used without a check.
        if (holder.iconView != null) {
            holder.iconView.setImageResource(target.getIconResId());
            // Only the ANDROID icon is tinted white; a recycled view bound to another target
            // has the filter cleared.
            if (target == ShareTarget.ANDROID) {
                holder.iconView.setColorFilter(Color.parseColor("#ffffff"));
            } else {
                holder.iconView.clearColorFilter();
            }
        }
        holder.titleView.setText(target.getLabelRes());
        if (holder.colorView != null) {
            backgroundShape.getPaint().setColor(target.getColor());
            holder.colorView.setBackground(backgroundShape);
        }

        return convertView;
    }

    private static class ShareViewHolder {
        View colorView;
        ImageView iconView;
        TextView titleView;
    }
}
