package feed.reader.app.listeners;

/**
 * A country was picked in the country list.
 */
public interface CountryPickerListener {

    void onSelectCountry(String name, String code);
}
