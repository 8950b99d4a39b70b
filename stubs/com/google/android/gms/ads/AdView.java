/*
 * Stand-in for Google Mobile Ads' AdView: no ad service is reached. As with the real view, loadAd
 * throws unless the ad size and unit id are set; it then serves a blank ad, so the listener hears
 * onAdLoaded on the main thread. isPaused and isDestroyed are the stand-in's
 * own, for tests.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;
    private boolean paused;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        if (adSize == null || adUnitId == null) {
            throw new IllegalStateException("Set the ad size and the ad unit id before loadAd");
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null && !destroyed) {
                    adListener.onAdLoaded();
                }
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
        destroyed = true;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isDestroyed() {
        return destroyed;
    }
}
