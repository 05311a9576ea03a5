/*
 * Stand-in for the OpenVPN engine's status hub (de.blinkt.openvpn.core), under the names the app
 * calls: a plain stand-in that hands each status to the registered listeners.
 */
package de.blinkt.openvpn.core;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStatus {

    /** A status listener. */
    public interface e {
        void a(String state, String message, int localizedResId, b level);
    }

    /** Connection levels. */
    public enum b {
        LEVEL_CONNECTED,
        LEVEL_WAITING_FOR_USER_INPUT,
        LEVEL_AUTH_FAILED,
        LEVEL_NOTCONNECTED,
        UNKNOWN_LEVEL
    }

    private static final List<e> listeners = new CopyOnWriteArrayList<e>();

    /** Adds a listener. */
    public static void a(e listener) {
        listeners.add(listener);
    }

    /** Removes a listener. */
    public static void b(e listener) {
        listeners.remove(listener);
    }

    /** Tells every listener of a new status. */
    public static void a(String state, String message, int localizedResId, b level) {
        for (e listener : listeners) {
            listener.a(state, message, localizedResId, level);
        }
    }

    /** Logs an error given as a string resource. */
    public static void a(int resId) {
        Log.e("VpnStatus", "error, string resource " + resId);
    }
}
