/*
 * Each row shows one country name, and a tap passes that country's name and code to the listener.
 * Filtering keeps the master list untouched. performFiltering builds a new list of matches, and
 * publishResults swaps it into `shown` and redraws the list. Android's Filter runs
 * performFiltering on a worker thread and publishResults on the UI thread, so only the UI thread
 * ever assigns `shown`.
 */
package feed.reader.app.adapters;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import feed.reader.app.listeners.CountryPickerListener;
import feed.reader.app.models.Country;
import feed.reader.app.ui.fragments.CountryPickerFragment;

/**
 * Lists CountryPickerFragment.countries, filtered by a part of the country name; a tap reports the
 * country to the listener.
 */
public class CountryAdapter extends RecyclerView.Adapter<CountryAdapter.CountryViewHolder> implements Filterable {

    private final Fragment fragment;
    private final CountryPickerListener listener;
    /**
     * The list the rows are drawn from; it is replaced as a whole after each filter pass and never
     * changed in place.
     */
    private List<Country> shown;

    public CountryAdapter(Fragment fragment, CountryPickerListener listener) {
        this.fragment = fragment;
        this.listener = listener;
        // Starts as a copy of every country, so the whole list shows before any query is typed.
        this.shown = new ArrayList<>(CountryPickerFragment.countries);
    }

    @Override
    public CountryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The layout's single text view, android.R.id.text1, is what CountryViewHolder looks up.
        View view = LayoutInflater.from(fragment.getActivity()).inflate(android.R.layout.simple_list_item_1, parent, false);
        return new CountryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CountryViewHolder holder, int position) {
        final Country country = shown.get(position);
        holder.nameView.setText(country.name);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener a tap does nothing.
                if (listener != null) {
                    listener.onSelectCountry(country.name, country.code);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return shown.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // A null or blank query becomes "", which every name contains, so all countries
                // come back. Matching ignores case under the default locale and finds the text
                // anywhere in the name: "ger" matches both "Germany" and "Algeria".
                String query = constraint == null ? "" : constraint.toString().trim().toLowerCase(Locale.getDefault());
                List<Country> matches = new ArrayList<>();
                // It searches the full list rather than `shown`, so shortening the query brings
                // back countries that an earlier, longer query had hidden.
                for (Country country : CountryPickerFragment.countries) {
                    if (country.name.toLowerCase(Locale.getDefault()).contains(query)) {
                        matches.add(country);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = matches;
                results.count = matches.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                shown = (List<Country>) results.values;
                // The whole data set changes at once, so the adapter redraws everything rather
                // than individual items.
                notifyDataSetChanged();
            }
        };
    }

    static class CountryViewHolder extends RecyclerView.ViewHolder {
        final TextView nameView;

        CountryViewHolder(View view) {
            super(view);
            nameView = view.findViewById(android.R.id.text1);
        }
    }
}
