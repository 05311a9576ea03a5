/*
 * Stand-in for the ad SDK's InterstitialAd (com.google.android.gms.ads), a plain stand-in of the
 * ad service: it never loads an ad, so it is never loaded and never loading.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
    }

    public void loadAd(AdRequest adRequest) {
    }

    public void show() {
    }

    public boolean isLoaded() {
        // Always false here; the SDK's turns true after loadAd loads an ad.
        return false;
    }

    public boolean isLoading() {
        return false;
    }
}
