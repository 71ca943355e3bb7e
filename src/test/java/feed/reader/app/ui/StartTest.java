/*
 * Launches the main screen on a fresh database, checks the action bar title, then opens the drawer
 * and reads its rows in order.
 */
package feed.reader.app.ui;

import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;

import org.jumborss.worldnews.OnlineActivity;
import org.jumborss.worldnews.R;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import feed.reader.app.TestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The launcher opens the main screen on All items, with the seeded categories in the drawer. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void tearDown() throws Exception {
        // Resets the database after each test so the next launch starts from the seeded categories
        // again.
        TestSupport.resetDatabase();
    }

    @Test
    public void launcherOpensAllItemsAndTheDrawerListsTheCategories() {
        OnlineActivity activity = Robolectric.buildActivity(OnlineActivity.class).setup().get();
        // Gives the launch time to load the section and the drawer before reading them.
        TestSupport.settle(activity, 1000);

        assertEquals("All items", activity.getSupportActionBar().getTitle().toString());
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        TestSupport.settle(activity, 500);
        List<String> drawer = TestSupport.texts(activity.findViewById(R.id.drawer_list));
        // Other rows may sit above the categories; the four entries must follow one another from
        // All items, and subList throws if fewer than four come after it.
        int all = drawer.indexOf("All items");
        assertTrue(drawer.toString(), all >= 0);
        assertEquals(List.of("All items", "Bookmarks", "YouTube", "Uncategorised"), drawer.subList(all, all + 4));
    }
}
