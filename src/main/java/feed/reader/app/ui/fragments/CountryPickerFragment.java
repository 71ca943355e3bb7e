/*
 * Shows a searchable, single-column list of countries and hands the host's CountryPickerListener
 * to the adapter that displays them. Each time the view is built, the shared static countries list
 * is rebuilt from the platform's ISO country codes and sorted. The list holds either all codes or
 * only those in countryCodes. Typing in the search box passes the text to the adapter's filter,
 * and any change in scroll state hides the soft keyboard.
 */
package feed.reader.app.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import feed.reader.app.adapters.CountryAdapter;
import feed.reader.app.listeners.CountryPickerListener;
import feed.reader.app.models.Country;
import feed.reader.app.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.jumborss.worldnews.R;

import timber.log.Timber;

public class CountryPickerFragment extends Fragment {

    /**
     * Static and public, so every instance shares one list; it is filled when the class loads and
     * replaced again each time onCreateView runs.
     */
    public static List<Country> countries = loadAllCountries() ;
    private CountryAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * When null, every ISO country is listed; otherwise only countries whose code appears here are
     * kept.
     */
    private List<String> countryCodes;
    private CountryPickerListener listener;

    /**
     * The listener is held only in a field, not in the arguments bundle, so a fragment recreated
     * by the system after a configuration change takes its host activity as the listener instead.
     */
    public static CountryPickerFragment newInstance(CountryPickerListener listener) {
        CountryPickerFragment fragment = new CountryPickerFragment();
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A listener given to newInstance takes precedence; the host context is used only when
        // none was set and it implements the interface.
        if (listener == null && context instanceof CountryPickerListener) {
            listener = (CountryPickerListener) context;
        }
    }

    /**
     * Builds one Country per code from Locale.getISOCountries, with the name shown in the device's
     * default locale, so names follow the system language.
     */
    private static List<Country> loadAllCountries() {
        List<Country> all = new ArrayList<>();
        for (String code : Locale.getISOCountries()) {
            Country country = new Country();
            country.code = code;
            country.name = new Locale("", code).getDisplayCountry();
            all.add(country);
        }
        return all;
    }

    /**
     * Walks the ISO list rather than the given codes, so the result keeps ISO order, drops codes
     * the platform does not know and never repeats a country even if a code appears twice; for
     * example codes FR and XX give only France. Each contains call scans the whole codes list.
     */
    private static List<Country> filterCountries(List<String> codes) {
        List<Country> all = new ArrayList<>();
        for (String code : Locale.getISOCountries()) {
            if (codes.contains(code)) {
                Country country = new Country();
                country.code = code;
                country.name = new Locale("", code).getDisplayCountry();
                all.add(country);
            }
        }
        return all;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_explore_countries, container, false);
        EditText searchView = rootView.findViewById(R.id.country_picker_search);
        recyclerView = rootView.findViewById(R.id.country_picker_recycler_view);

        // The relative drawable puts the white search icon at the start edge, which is the right
        // side in right-to-left layouts.
        if (AppUtils.isDarkTheme(getActivity()) && AppUtils.hasRtlSupport()) {
            searchView.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_search_white_24dp, 0, 0, 0);
        }
        if (countryCodes == null) {
            countries = loadAllCountries();
        }
        else {
            countries = filterCountries(countryCodes);
        }
        // Sorts by Country's natural ordering, in place on the shared static list.
        Collections.sort(countries);
        // One span in a vertical staggered grid lays the items out as a single column.
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL));
        adapter = new CountryAdapter(this, listener);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Runs on every scroll state change, including the change back to idle.
                hideKeyboard();
            }
        });
        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                // Filtering after each change means every keystroke re-filters with the whole
                // current query.
                adapter.getFilter().filter(s);
            }
        });

        return rootView;
    }

    public void scrollToTop() {
        try {
            // recyclerView is null until onCreateView has run, and then the call does nothing.
            if (recyclerView != null) {
                recyclerView.scrollToPosition(0);
            }
        }
        catch (Exception ex) {
            Timber.d("scrollToTop() error= %s", ex.getMessage());
        }
    }

    public void hideKeyboard() {
        try {
            Activity activity = getActivity();
            // Each early return covers a case with no focused window to hide the keyboard from: a
            // detached fragment, no input service, or no focused view attached to a window.
            if (activity == null) return;
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm == null) return;
            View view = activity.getCurrentFocus();
            if (view == null || view.getWindowToken() == null) return;
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        catch (Exception ignore) { }
    }
}
