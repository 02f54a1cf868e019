/* Stand-in for the old Google AdMob Ads SDK (not available from any registry): an ad view that never
 * has an ad. Like the SDK without an ad to serve, loadAd reports onFailedToReceiveAd(NO_FILL) to the
 * listener, asynchronously on the main thread; the view stays empty. */
package com.google.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout implements Ad {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener listener;

    public AdView(Activity activity, AdSize adSize, String adUnitId) {
        super(activity);
    }

    @Override
    public void loadAd(AdRequest request) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onFailedToReceiveAd(AdView.this, AdRequest.ErrorCode.NO_FILL);
                }
            }
        });
    }

    @Override
    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /** Drops the listener and any pending report. */
    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        listener = null;
    }
}
