/* Stand-in for the old Google AdMob Ads SDK (not available from any registry): an ad view that serves
 * a plain placeholder ad, no network and no real ads. loadAd fills the view with a solid-coloured
 * banner of the requested AdSize and reports onReceiveAd to the listener, asynchronously on the main
 * thread. */
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout implements Ad {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final AdSize adSize;
    private AdListener listener;

    public AdView(Activity activity, AdSize adSize, String adUnitId) {
        super(activity);
        this.adSize = adSize;
    }

    /** The size of the ad in dp, as far as the parent allows. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize(Math.round(adSize.width * density), widthMeasureSpec),
                resolveSize(Math.round(adSize.height * density), heightMeasureSpec));
    }

    @Override
    public void loadAd(AdRequest request) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                setBackgroundColor(Color.rgb(255, 152, 0));
                if (listener != null) {
                    listener.onReceiveAd(AdView.this);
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
