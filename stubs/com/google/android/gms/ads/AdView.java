// Stand-in for the ads SDK's AdView, which is not served: loadAd shows a plain placeholder banner
// and reports it loaded; nothing is fetched.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

    private AdSize adSize = AdSize.BANNER;
    private String adUnitId;
    private AdListener adListener;
    private boolean paused;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        final float density = getResources().getDisplayMetrics().density;
        setMinHeight((int) (adSize.getHeight() * density));
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.rgb(0xFF, 0xE0, 0x82));
        setTextColor(Color.BLACK);
        setText("Ad");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // onAdFailedToLoad is never called here, unlike the SDK, where a load can fail.
                if (adListener != null)
                    adListener.onAdLoaded();
            }
        });
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void destroy() {
        adListener = null;
    }
}
