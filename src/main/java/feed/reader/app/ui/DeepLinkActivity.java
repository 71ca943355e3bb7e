/*
 * Resolves a Firebase dynamic link from the launching intent and opens it in a browser, rewriting
 * the app's own scheme to http; with no link, an empty link or a failed lookup it starts
 * OnlineActivity in a new cleared task and finishes. Remote configuration is started on every
 * onStart, and coming back to this activity through onRestart also forwards to OnlineActivity.
 */
package feed.reader.app.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

import feed.reader.app.AppSettings;
import feed.reader.app.util.AppUtils;

import org.jumborss.worldnews.OnlineActivity;
import org.jumborss.worldnews.R;

import timber.log.Timber;

public class DeepLinkActivity extends CommonActivity {

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // Any exception here is logged and otherwise ignored.
            AppSettings.startRemoteConfiguration();
        } catch (Exception e) {
            Timber.d("startRemoteConfiguration() error= %s", e.getMessage());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        AppUtils.applyTheme(this, false);
        super.onCreate(savedInstanceState);

        // Retrieve deep link from FirebaseDynamicLinks.getDynamicLink
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(getIntent())
                .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {

                        // Get deep link
                        Uri deepLink = null;
                        // The callback may receive null when the intent carries no dynamic link,
                        // so null data as well as a null or empty link lead to OnlineActivity.
                        if (pendingDynamicLinkData != null) {
                            deepLink = pendingDynamicLinkData.getLink();
                        }

                        if (deepLink == null || TextUtils.isEmpty(deepLink.toString())) {
                            openOnlineActivity();
                        } else {
                            String linkUrl = deepLink.toString();

                            // links using the app scheme are opened as http links
                            String customScheme = getString(R.string.scheme_my_app) + "://";
                            String browserUrl = linkUrl;
                            if (linkUrl.startsWith(customScheme)) {
                                browserUrl = linkUrl.replace(customScheme, "http://");
                            }

                            // The activity is not finished here, so returning from the browser
                            // triggers onRestart and the user lands in OnlineActivity.
                            AppUtils.openInBrowser(DeepLinkActivity.this, browserUrl);
                        }

                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        openOnlineActivity();
                    }
                });

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        openOnlineActivity();
    }

    private void openOnlineActivity() {
        Intent i = new Intent();
        // NEW_TASK together with CLEAR_TASK empties the current task so OnlineActivity becomes its
        // root, and finish() closes this screen as well.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.setClass(this, OnlineActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        startActivity(i);
        finish();
    }
}
