/*
 * Stand-in for com.PinkiePie, the call the app makes where an ad would load or show.
 * A plain stand-in: it loads and shows nothing.
 */
package com;

public final class PinkiePie {

    private PinkiePie() {
    }

    public static void DianePie() {
    }
}
