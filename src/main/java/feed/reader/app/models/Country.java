package feed.reader.app.models;

/**
 * A country of the country picker, sorted by name.
 */
public class Country implements Comparable<Country> {

    public String code;
    public String name;

    @Override
    public int compareTo(Country other) {
        return name.compareToIgnoreCase(other.name);
    }
}
