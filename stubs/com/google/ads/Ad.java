/* Stand-in for the old Google AdMob Ads SDK (not available from any registry): the interface of an
 * ad that can be loaded. */
package com.google.ads;

public interface Ad {

    void loadAd(AdRequest request);

    void setAdListener(AdListener listener);
}
