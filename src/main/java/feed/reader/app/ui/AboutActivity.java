/*
 * Shows the about screen: a fixed version label, an up button, a tinted contact-mail menu action,
 * and three clickable rows routed through onAboutItemClicked to a privacy-policy dialog, a share
 * dialog or a store listing. Failures when starting other apps or showing dialogs are caught
 * inside each handler, so a missing mail or store app leaves the screen unchanged.
 */
package feed.reader.app.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import feed.reader.app.AppSettings;
import feed.reader.app.ui.fragments.LegalDocsFragment;
import feed.reader.app.util.AppUtils;

import org.jumborss.worldnews.R;

import timber.log.Timber;

public class AboutActivity extends CommonActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so the inflated layout
        // uses it.
        AppUtils.applyTheme(this, false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        // setup toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        // If the layout has no toolbar, the action bar setup below runs only when the theme itself
        // supplies an action bar.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        // setup action bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        ((TextView) findViewById(R.id.app_version)).setText("1.3.4");

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflation errors are only logged; the menu still passes through super either way.
        try {
            getMenuInflater().inflate(R.menu.menu_about, menu);
        } catch (Exception e) {
            Timber.d("onCreateOptionsMenu() error= %s", e.getMessage());
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // contact mail
        MenuItem contactItem = menu.findItem(R.id.menu_contact_mail);
        if (contactItem != null) {
            AppUtils.tintMenuItem(this, contactItem);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem == null) {
            return false;
        }

        int idItem = menuItem.getItemId();
        switch (idItem) {
            // The up arrow behaves exactly like the back key.
            case android.R.id.home:
                onBackPressed();
                return true;

            case R.id.menu_contact_mail:
                try {
                    // The configured contact address is prefixed with "mailto:", and ACTION_SENDTO
                    // with that URI is answered only by mail apps; if none is installed, the
                    // exception is dropped and the item still counts as handled.
                    String mailUri = String.format("mailto:%s", AppSettings.getContactEmail());
                    startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(mailUri)));
                } catch (Exception ex) {
                }
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    public void onAboutItemClicked(View v) {
        // Dispatches on the clicked view's id; any id other than the three below is ignored.
        int id = v.getId();
        switch (id) {

            case R.id.privacy_policy:

                try {
                    LegalDocsFragment legalDocsFragment = LegalDocsFragment.newInstance(true);
                    // The policy is shown as a dialog fragment under the tag "legalDocsFragment".
                    legalDocsFragment.show(getSupportFragmentManager(), "legalDocsFragment");
                } catch (Exception ex) {
                }

                break;

            case R.id.share_app:

                // share app
                Bundle bundle = AppUtils.buildShareBundle("", AppSettings.getShareAppText(), "", "", "");
                AppUtils.showShareDialog(this, getSupportFragmentManager(), bundle);

                break;

            case R.id.rate_app:

                openStoreListing();

                break;
        }
    }

    private void openStoreListing() {
        try {
            String storeUri = String.format("market://details?id=%s", getPackageName());
            if (AppSettings.isGooglePlayBuild()) {
                storeUri = String.format("market://details?id=%s", getPackageName());
            } else if (AppSettings.isOtherStoreBuild()) {
                storeUri = String.format("", getPackageName());
            } else if (AppSettings.isSamsungStoreBuild()) {
                storeUri = String.format("samsungapps://ProductDetail/%s", getPackageName());
            }
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeUri)));
        } catch (Exception ex) {
        }
    }
}
