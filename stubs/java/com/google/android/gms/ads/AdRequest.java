/*
 * Stand-in for the ad SDK's AdRequest (com.google.android.gms.ads), a plain stand-in of the ad
 * service: a request that carries nothing.
 */
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
