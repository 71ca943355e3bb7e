package feed.reader.app.enums;

import org.jumborss.worldnews.R;

/**
 * The targets of the share dialogs, in grid order. ANDROID opens the system chooser and has no
 * package; the others share straight to their app.
 */
public enum ShareTarget {
    FACEBOOK("com.facebook.katana", R.string.share_target_facebook, R.drawable.ic_share_facebook, 0xFF3B5998),
    TWITTER("com.twitter.android", R.string.share_target_twitter, R.drawable.ic_share_twitter, 0xFF1DA1F2),
    WHATSAPP("com.whatsapp", R.string.share_target_whatsapp, R.drawable.ic_share_whatsapp, 0xFF25D366),
    ANDROID(null, R.string.share_target_android, R.drawable.ic_share_android, 0xFF607D8B);

    private final String packageName;
    private final int labelRes;
    private final int iconResId;
    private final int color;

    ShareTarget(String packageName, int labelRes, int iconResId, int color) {
        this.packageName = packageName;
        this.labelRes = labelRes;
        this.iconResId = iconResId;
        this.color = color;
    }

    public String getPackageName() {
        return packageName;
    }

    /** The target's name, a string resource. */
    public int getLabelRes() {
        return labelRes;
    }

    /** The target's icon, a drawable resource. */
    public int getIconResId() {
        return iconResId;
    }

    /** The colour of the icon's round background, an ARGB colour. */
    public int getColor() {
        return color;
    }
}
