/*
 * Checks what a newly created store holds under two device locales chosen per test by Config
 * qualifiers. The database is opened in a field initializer and tearDown clears the singleton, so
 * each test opens and seeds a store of its own.
 */
package feed.reader.app.database;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import feed.reader.app.TestSupport;
import feed.reader.app.models.Article;
import feed.reader.app.models.Setting;
import feed.reader.app.models.Source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The application's first start seeds the store. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    /**
     * A new test instance runs this for each test, so the store is created under that test's
     * locale.
     */
    private final ReaderDatabase db = ReaderDatabase.getInstance(TestSupport.app());

    @After
    public void tearDown() throws Exception {
        TestSupport.resetDatabase();
    }

    @Test
    @Config(qualifiers = "en-rGB")
    public void seedsBuiltInCategoriesAndTheCountrysFeedsAndChannels() {
        List<Setting> categories = db.getAllCategories();
        assertEquals(4, categories.size());
        String[] titles = {"All items", "Bookmarks", "YouTube", "Uncategorised"};
        // Built-in categories take ids 1 to 4 in this fixed order.
        for (int i = 0; i < 4; i++) {
            assertEquals(i + 1, categories.get(i).getId());
            assertEquals(titles[i], categories.get(i).getTitle());
        }
        // Category 4 starts expanded and receives this locale's seeded feeds in the order checked
        // below.
        assertTrue(db.getCategory(4).isExpanded());

        List<String> feeds = new ArrayList<>();
        for (Article feed : db.getFeedsByCategory(4)) {
            feeds.add(feed.getTitle());
        }
        assertEquals(Arrays.asList("BBC News", "The Guardian World"), feeds);

        List<Source> types = db.getYoutubeTypes("SELECT * FROM youtube_type ORDER BY _order");
        assertEquals(1, types.size());
        assertEquals("UC16niRr50-MSBwiO3YDb3RA", types.get(0).getUniqueId());
        assertEquals("BBC News", types.get(0).getTitle());
        assertTrue(types.get(0).isChannel());
        // The seeded channel carries an order of -1.
        assertEquals(-1, types.get(0).getOrder());
    }

    @Test
    @Config(qualifiers = "ja-rJP")
    public void aCountryWithoutDefaultsGetsTheFirstBlock() {
        // This locale is seeded with three feeds and two channels.
        assertEquals(3, db.getAllFeeds().size());
        assertEquals(2, db.getYoutubeTypes("SELECT * FROM youtube_type ORDER BY _order").size());
    }
}
