/* Stand-in for the old Google AdMob Ads SDK (not available from any registry): a request for an ad. */
package com.google.ads;

public class AdRequest {

    public enum ErrorCode {
    }
}
