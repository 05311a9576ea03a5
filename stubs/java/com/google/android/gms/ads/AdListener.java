/*
 * Stand-in for the ad SDK's AdListener (com.google.android.gms.ads), a plain stand-in of the ad
 * service: the stand-in InterstitialAd never loads, so these are never called by it.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }

    public void onAdLoaded() {
    }
}
