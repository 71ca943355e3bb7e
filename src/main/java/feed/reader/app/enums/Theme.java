package feed.reader.app.enums;

import org.jumborss.worldnews.R;

/**
 * The app's colour themes. The name is what the preference "theme_app" stores.
 */
public enum Theme {
    LIGHT(R.color.theme_light),
    DARK(R.color.theme_dark),
    BLUE(R.color.theme_blue),
    GREEN(R.color.theme_green);

    private final int colorResId;

    Theme(int colorResId) {
        this.colorResId = colorResId;
    }

    /** The theme's main colour, a colour resource. */
    public int getColorResId() {
        return colorResId;
    }
}
