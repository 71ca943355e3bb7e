package feed.reader.app.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.Toolbar;

import androidx.test.platform.app.InstrumentationRegistry;

import org.jumborss.worldnews.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import feed.reader.app.TestSupport;
import feed.reader.app.database.ReaderDatabase;
import feed.reader.app.models.Article;
import feed.reader.app.models.Setting;
import feed.reader.stubs.web.WebServiceStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** OPML import (listed, "Import all") and export, through the menu, the permission dialog and the document pickers. */
@RunWith(RobolectricTestRunner.class)
public class OpmlTest {

    private String base;
    /**
     * A fresh screen for each test, opened as the drawer's Add item opens it.
     */
    private ExploreActivity explore;

    @Before
    public void setUp() throws Exception {
        base = WebServiceStandIn.start();
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // Marked as mounted so that storage-state checks see usable external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        explore = Robolectric.buildActivity(ExploreActivity.class,
                new Intent(TestSupport.app(), ExploreActivity.class).putExtra("YOUTUBE_VIDEO_LIST", false)).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.resetDatabase();
    }

    @Test
    public void importListsTheFileImportAllAddsItsFeedsAndAnExportReadsBack() throws Exception {
        // a text-only outline, one in a category outline, and one of the subscribed feeds under another name
        File file = opml("<outline text=\"Tech\" title=\"Tech\"><outline type=\"rss\" text=\"Tech News Daily\" title=\"Tech News Daily\" xmlUrl=\""
                + base + "/feeds/technews.xml\" htmlUrl=\"" + base + "/sites/technews\"/></outline>"
                + "<outline type=\"rss\" text=\"World Daily\" xmlUrl=\"" + base + "/feeds/worlddaily.xml\"/>"
                + "<outline type=\"rss\" text=\"NPR\" title=\"NPR\" xmlUrl=\"https://feeds.npr.org/1001/rss.xml\"/>");
        // Import first asks for read permission, and the picker only opens once permission is
        // granted.
        shadowOf(explore).clickMenuItem(R.id.menu_import_opml);
        answerPermission(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        pick(Intent.ACTION_GET_CONTENT, file);
        // The listed titles come from the file, and the test waits for one of them before checking
        // the others.
        ExplorePresetsTest.waitFor(explore, this::listed, "World Daily");
        assertTrue(listed().containsAll(List.of("Tech News Daily", "NPR")));
        // After a file with outlines is listed, the "Import all" menu item becomes visible.
        assertTrue(importAllShown());

        // The parent outline's name becomes a category. The NPR outline adds no second feed, so
        // the three feeds already stored and World Daily end up under Uncategorised.
        shadowOf(explore).clickMenuItem(R.id.menu_import_all);
        String uncategorised = "Uncategorised: NASA Breaking News, NYT Home Page, NPR News, World Daily";
        ExplorePresetsTest.waitFor(explore, this::subscriptions, List.of(uncategorised, "Tech: Tech News Daily"));

        // Empty temp file that the document picker hands back as the export target.
        File exported = File.createTempFile("export", ".opml");
        shadowOf(explore).clickMenuItem(R.id.menu_export_opml);
        answerPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        Intent create = pick(Intent.ACTION_CREATE_DOCUMENT, exported);
        // The create-document intent proposes this file name to the picker.
        assertEquals("News Reader.opml", create.getStringExtra(Intent.EXTRA_TITLE));
        // Waits until the export has written bytes. The boolean is wrapped as a one-element string
        // list so that waitFor's contains check applies.
        ExplorePresetsTest.waitFor(explore, () -> List.of(String.valueOf(exported.length() > 0)), "true");

        // Read permission was granted above, so this click is expected to open the picker
        // directly.
        shadowOf(explore).clickMenuItem(R.id.menu_import_opml);
        pick(Intent.ACTION_GET_CONTENT, exported);
        ExplorePresetsTest.waitFor(explore, this::listed, "Tech News Daily");
        // Re-importing the export lists every stored feed under its stored title, such as NPR
        // News.
        assertTrue(listed().containsAll(List.of("NASA Breaking News", "NYT Home Page", "NPR News", "World Daily")));
    }

    @Test
    public void aRefusedPermissionOpensNoPickerAndAnUnreadableOrEmptyFileListsNothing() throws Exception {
        // Denying write and then read permission must leave no picker started; each
        // answerPermission call has already taken its own permission request.
        shadowOf(explore).clickMenuItem(R.id.menu_export_opml);
        answerPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
        shadowOf(explore).clickMenuItem(R.id.menu_import_opml);
        answerPermission(Manifest.permission.READ_EXTERNAL_STORAGE, false);
        assertNull(shadowOf(explore).getNextStartedActivityForResult());

        shadowOf(explore).clickMenuItem(R.id.menu_import_opml);
        answerPermission(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        // One path in a new directory, where no file exists, and one file of zero bytes. Neither
        // may list anything or show "Import all".
        for (File file : new File[]{new File(Files.createTempDirectory("opml").toFile(), "missing.opml"), opml("")}) {
            shadowOf(explore).clickMenuItem(R.id.menu_import_opml);
            pick(Intent.ACTION_GET_CONTENT, file);
            ExplorePresetsTest.waitFor(explore, this::listed, List.of());
            assertFalse(importAllShown());
        }
    }

    private static File opml(String outlines) throws Exception {
        File file = File.createTempFile("subscriptions", ".opml");
        // Empty outlines give a zero-byte file rather than an OPML document with an empty body.
        Files.writeString(file.toPath(), outlines.isEmpty() ? "" : "<?xml version=\"1.0\"?><opml version=\"2.0\"><body>" + outlines + "</body></opml>");
        return file;
    }

    /** Answers the permission dialog the app opened, as the platform's permission controller does. */
    private void answerPermission(String permission, boolean grant) {
        ShadowActivity.IntentForResult request = shadowOf(explore).getNextStartedActivityForResult();
        // The app's permission request shows up as this platform action, which is started for
        // result.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.intent.getAction());
        if (grant) {
            // Granting in the shadow application makes later permission checks pass without
            // another dialog.
            shadowOf(explore.getApplication()).grantPermissions(permission);
        }
        // The names and results arrays are matched by index, as the platform returns them, with
        // one permission and its outcome here.
        shadowOf(explore).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{permission})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
        // Runs the main-thread work posted in response to the result, such as starting the picker,
        // before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user picks the file in the document picker the app opened. */
    private Intent pick(String action, File file) {
        ShadowActivity.IntentForResult picker = shadowOf(explore).getNextStartedActivityForResult();
        // Fails if the app opened something other than the expected picker.
        assertEquals(action, picker.intent.getAction());
        shadowOf(explore).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The picker intent is returned so that callers can check its extras, such as the
        // suggested title.
        return picker.intent;
    }

    private List<String> listed() {
        return TestSupport.texts(explore.findViewById(R.id.recycler_view_list));
    }

    private boolean importAllShown() {
        // Reads the item's visibility from the toolbar's menu, where the screen shows or hides it.
        return ((Toolbar) explore.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_import_all).isVisible();
    }

    /** Each category with its feeds' titles, as stored. */
    private List<String> subscriptions() {
        ReaderDatabase database = ReaderDatabase.getInstance(explore);
        List<String> categories = new ArrayList<>();
        // Follows the order that getSortedCategories returns.
        for (Setting category : database.getSortedCategories()) {
            List<String> titles = new ArrayList<>();
            for (Article feed : database.getFeedsByCategory(category.getId())) {
                titles.add(feed.getTitle());
            }
            // For example, a category "Tech" holding one feed gives "Tech: Tech News Daily". A
            // category with no feeds gives "Tech: ".
            categories.add(category.getTitle() + ": " + String.join(", ", titles));
        }
        return categories;
    }
}
