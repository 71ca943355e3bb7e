package com.google.android.gms.ads;

/**
 * Stand-in for the AdMob SDK's AdSize: the banner sizes the app picks from, in dp (-1 is the full
 * width, -2 a height that follows the screen).
 */
public final class AdSize {

    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize SMART_BANNER = new AdSize(-1, -2);

    private final int width;
    private final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getHeight() {
        return height;
    }
}
