/*
 * Shows a grid of coloured circles, one for each Theme constant in declaration order, and marks
 * the currently saved theme with an icon. Tapping a cell dismisses the dialog and saves that theme
 * as the app theme. The adapter position is used as the index into Theme.values() both when
 * drawing a cell and in the click handler, so the two always agree.
 */
package feed.reader.app.ui.fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import feed.reader.app.enums.Theme;
import feed.reader.app.util.AppPreferences;
import feed.reader.app.util.AppUtils;

import org.jumborss.worldnews.R;

public class ThemePickerFragment extends DialogFragment {
	
	/**
	 * Position equals the theme's index in Theme.values(), so the count is the number of
	 * constants.
	 */
	private class ThemeAdapter extends BaseAdapter {
		
		private Context context;
		private LayoutInflater inflater;
		
		ThemeAdapter(Context ctx) {
			this.context = ctx;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			return Theme.values().length;
		}
		
		@Override
		public Object getItem(int position) {
			// The click handler looks up the theme from Theme.values() by position rather than
			// through getItem.
			return null;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(final int position, View view, final ViewGroup parent) {

			final Theme theme = Theme.values()[position];
			
			// init holder
			ThemeViewHolder holder;

			// Holds the two looked-up child views in the row tag so recycled rows skip
			// findViewById.
			if (view == null) {
				view = inflater.inflate(R.layout.list_item_theme_dialog, parent, false);
				holder = new ThemeViewHolder();
				holder.themeView = view.findViewById(R.id.theme);
				holder.iconView = view.findViewById(R.id.icon);
				view.setTag(holder);
			} else {
				holder = (ThemeViewHolder) view.getTag();
			}

			ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
			
			// The saved preference is a string compared with the enum constant's name.
			if(holder.iconView != null) {
				// mark the currently selected theme
				if(AppPreferences.getAppTheme(context).equals(theme.name())) {
					holder.iconView.setVisibility(View.VISIBLE);

					// The check icon is tinted to contrast with the current theme: deep grey on a
					// light theme, white otherwise.
					if(AppUtils.isLightTheme(context))
						holder.iconView.setColorFilter(ContextCompat.getColor(context, R.color.grey_deepen));
					else
						holder.iconView.setColorFilter(ContextCompat.getColor(context, android.R.color.white));
				} else {
					holder.iconView.setVisibility(View.GONE);
				}
			}

			if (holder.themeView != null) {
				// Each bind creates a new oval filled with that theme's colour resource.
				drawable.getPaint().setColor(ContextCompat.getColor(context, theme.getColorResId()));
				holder.themeView.setBackground(drawable);
			}

			return view;
		}
	}

	public ThemePickerFragment() {
	}

	// builds the theme picker dialog
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		GridView gridView = new GridView(getActivity());
		gridView.setLayoutParams(new GridView.LayoutParams(GridView.LayoutParams.MATCH_PARENT, GridView.LayoutParams.MATCH_PARENT));
		// Sizes are given in dp and converted to pixels for the current screen density.
		gridView.setHorizontalSpacing(AppUtils.dpToPx(getActivity(), 16));
		gridView.setVerticalSpacing(AppUtils.dpToPx(getActivity(), 16));
		gridView.setColumnWidth(AppUtils.dpToPx(getActivity(), 56));
		int padding = AppUtils.dpToPx(getActivity(), 22);
		gridView.setPadding(padding, padding, padding, padding);
		gridView.setClipToPadding(false);
		gridView.setSelector(android.R.color.transparent);
		gridView.setGravity(Gravity.CENTER);
		// AUTO_FIT fits as many 56 dp columns as the width allows.
		gridView.setNumColumns(GridView.AUTO_FIT);

		if (AppUtils.hasRtlSupport()) {
			// Forces left-to-right layout so the theme order is the same in right-to-left locales.
			gridView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
		}

		gridView.setAdapter(new ThemeAdapter(getActivity()));
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Theme theme = Theme.values()[position];
				// The dialog is dismissed before the new theme is saved.
				getDialog().dismiss();

				AppPreferences.setAppTheme(getActivity(), theme);
			}
		});
		
		if (getActivity() != null) { 
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setView(gridView);
			builder.setTitle(getString(R.string.nav_drawer_themes));
			return builder.create();
		}

		return super.onCreateDialog(savedInstanceState);
	}

	/**
	 * Cached child views of a grid cell; either one may be null if the layout lacks that id, which
	 * getView checks.
	 */
	private static class ThemeViewHolder {
		View themeView;
		ImageView iconView;
	}
}
