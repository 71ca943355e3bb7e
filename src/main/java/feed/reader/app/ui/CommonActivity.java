/*
 * Base activity for the app's screens: each onCreate initializes the mobile ads SDK, logging
 * rather than throwing on failure, and each resume and pause is reported to AppUtils, with an app
 * status check run after every resume.
 */
package feed.reader.app.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.ads.MobileAds;

import feed.reader.app.util.AppUtils;

import timber.log.Timber;

public class CommonActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize AdMob SDK
        try {
            MobileAds.initialize(this, "");
        } catch (Exception e) {
            Timber.d("initializeAdMob() error= %s", e.getMessage());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.onAppResume();
        AppUtils.checkAppStatus(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppUtils.onAppPause();
    }

}
