package com.facebook.ads;

/**
 * Stand-in for the Facebook Audience Network SDK's AdSize: the banner sizes the app picks from,
 * in dp (-1 is the full width).
 */
public class AdSize {

    public static final AdSize BANNER_HEIGHT_50 = new AdSize(-1, 50);
    public static final AdSize BANNER_HEIGHT_90 = new AdSize(-1, 90);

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
