package feed.reader.app.ui;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import feed.reader.app.util.AppPreferences;
import feed.reader.app.util.AppUtils;

import org.jumborss.worldnews.R;

/**
 * Base of the screens built around a toolbar layout: applies the theme before the views, shows
 * the layout of getLayoutId() and makes its toolbar the support action bar.
 */
public abstract class BaseActivity extends CommonActivity {

    protected Toolbar toolbar;

    protected abstract int getLayoutId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppUtils.applyTheme(this, AppUtils.isRecreateFlag(this));
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());

        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            // a tap on the toolbar flips toolbar_clicked, which the entry list answers by scrolling to the top
            toolbar.setOnClickListener(v -> AppPreferences.setToolbarClicked(this, !AppPreferences.isToolbarClicked(this)));
        }
    }
}
