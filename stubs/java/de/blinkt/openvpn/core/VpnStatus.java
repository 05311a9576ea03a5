/*
 * Stand-in for the OpenVPN engine's status hub (de.blinkt.openvpn.core), under the library's
 * names: a plain stand-in that hands each status to the registered listeners.
 */
package de.blinkt.openvpn.core;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStatus {

    /** A status listener. */
    public interface StateListener {
        void updateState(String state, String message, int localizedResId, ConnectionStatus level);
    }

    /** Connection levels. */
    public enum ConnectionStatus {
        LEVEL_CONNECTED,
        LEVEL_WAITING_FOR_USER_INPUT,
        LEVEL_AUTH_FAILED,
        LEVEL_NOTCONNECTED,
        UNKNOWN_LEVEL
    }

    private static final List<StateListener> listeners = new CopyOnWriteArrayList<StateListener>();

    /** Adds a listener. */
    public static void addStateListener(StateListener listener) {
        // Unlike the library, which at once tells a newly added listener the last status it saw,
        // this stub tells it nothing until the next updateStateString.
        listeners.add(listener);
    }

    /** Removes a listener. */
    public static void removeStateListener(StateListener listener) {
        listeners.remove(listener);
    }

    /** Tells every listener of a new status. */
    public static void updateStateString(String state, String message, int localizedResId, ConnectionStatus level) {
        for (StateListener listener : listeners) {
            listener.updateState(state, message, localizedResId, level);
        }
    }

    /** Logs an error given as a string resource. */
    public static void logError(int resId) {
        Log.e("VpnStatus", "error, string resource " + resId);
    }
}
