/*
 * Stand-in for Google Mobile Ads' AdListener, which no registry reachable here serves: only the
 * callbacks this project overrides.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
