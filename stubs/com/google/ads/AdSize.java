/* Stand-in for the old Google AdMob Ads SDK (not available from any registry): the size of an ad. */
package com.google.ads;

public class AdSize {

    /** The 320x50 dp banner. */
    public static final AdSize BANNER = new AdSize(320, 50);

    final int width;
    final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
