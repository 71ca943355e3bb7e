package feed.reader.app;

import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;

import org.jumborss.worldnews.OnlineActivity;
import org.jumborss.worldnews.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import feed.reader.stubs.web.WebServiceStandIn;

/**
 * The start command, not a test: runs the app in Robolectric with the web stand-in, the way a user
 * opens it from the launcher. It prints the texts on screen and saves screenshots under target/.
 * Run: mvn -B -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        System.out.println("web stand-in: " + WebServiceStandIn.start());
        OnlineActivity activity = Robolectric.buildActivity(OnlineActivity.class).setup().get();
        TestSupport.runPendingJobs();
        TestSupport.settle(activity, 3000);
        System.out.println("main screen: " + TestSupport.texts(activity.getWindow().getDecorView()));
        TestSupport.screenshot(activity, new File("target/screenshots/main.png"));

        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        TestSupport.settle(activity, 1000);
        System.out.println("drawer: " + TestSupport.texts(activity.findViewById(R.id.navigation_drawer)));
        TestSupport.screenshot(activity, new File("target/screenshots/drawer.png"));
        System.out.println("screenshots: target/screenshots/main.png, target/screenshots/drawer.png");
    }
}
