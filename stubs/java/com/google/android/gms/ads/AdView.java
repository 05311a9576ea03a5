/*
 * Stand-in for the ad SDK's AdView (com.google.android.gms.ads), a plain stand-in of the ad
 * service: an empty view that shows no ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

    public AdView(Context context) {
        super(context);
    }

    /**
     * Does nothing here; the SDK's pauses the ad's extra processing.
     */
    public void pause() {
    }

    public void resume() {
    }
}
