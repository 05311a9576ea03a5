/*
 * Drives sign-up and log-in against the API server the host starts, setting the outcome by what
 * the app's preferences hold beforehand and by stopping or restarting that server, then reads
 * those preferences and the activity's profileReady flag.
 */
package com.free.vpn.proxy.unblock.unblockwebsites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;

import com.free.vpn.proxy.unblock.unblockwebsites.api.ApiClient;

import java.security.Permission;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 1 and 2: sign-up on the first start, log-in on each start, and their error paths. */
@RunWith(RobolectricTestRunner.class)
public class SignupLoginTest {

    @Rule
    public final AppHost host = new AppHost();
    /**
     * Initialized after host because fields initialize in declaration order, so host.app is
     * already set.
     */
    private final SharedPreferences prefs = host.app.getSharedPreferences(MainActivity.PREFS_NAME, 0);

    @Test
    public void firstStartSignsUpAndLogsIn() {
        host.start();

        // Sign-up stored a new username of 32 characters.
        assertEquals(32, prefs.getString("username", "").length());
        assertEquals("127.0.0.1", prefs.getString("serverIp", ""));
        assertFalse(prefs.getString("vpnGroup", "").isEmpty());
        assertTrue(host.activity.profileReady);
        assertFalse(host.isShown(R.id.loadingScreen));
    }

    @Test
    public void unknownUserGetsTheErrorDialog() {
        // A 32-character name the server has not registered, so log-in is tried with it and fails.
        prefs.edit().putString("username", "0123456789abcdef0123456789abcdef").commit();

        host.start();

        assertEquals("VPN Server connection failed!", shadowOf(AppHost.dialog()).getMessage());
        assertFalse(prefs.getBoolean("connecting", true));
        assertFalse(host.activity.profileReady);
    }

    @Test
    public void failedSignupShowsTheErrorAndExits() {
        host.apiServer.stop();
        SecurityManager before = System.getSecurityManager();
        // checkExit turns the app's System.exit into a SecurityException so the test JVM keeps
        // running; the empty checkPermission allows every other check, restoring the previous
        // manager included.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("the app asked to exit");
            }
        });
        try {
            host.start();
        } finally {
            // Restored even if start throws, so later tests run without this manager.
            System.setSecurityManager(before);
        }

        assertEquals("VPN Server connection failed!", shadowOf(AppHost.dialog()).getMessage());
        assertTrue(host.activity.isFinishing());
        // Nothing was stored, since sign-up never got an answer.
        assertEquals("", prefs.getString("username", ""));
    }

    @Test
    public void loginRetriesThenRetryDialogLogsInAgain() throws Exception {
        host.start();
        host.apiServer.stop();

        // The first start stored a username, so this start takes the log-in path against a stopped
        // server.
        host.start();
        AlertDialog dialog = AppHost.dialog();
        assertEquals("VPN Server connection failed!", shadowOf(dialog).getMessage());
        assertFalse(host.activity.profileReady);

        host.apiServer.start();
        // With the server back, the positive button tries log-in again.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(host.settle(5000, () -> host.activity.profileReady && !host.isShown(R.id.loadingScreen)));
    }

    @Test
    public void isValidIpTakesDottedIpv4Only() {
        assertTrue(ApiClient.isValidIp("127.0.0.1"));
        assertTrue(ApiClient.isValidIp("0.0.0.0"));
        assertTrue(ApiClient.isValidIp("255.255.255.255"));

        assertFalse(ApiClient.isValidIp(null));
        assertFalse(ApiClient.isValidIp(""));
        assertFalse(ApiClient.isValidIp("vpn.example.com"));
        // 256 passes the pattern but not the range check; three parts, five parts and a negative
        // part fail the pattern before any number is checked.
        assertFalse(ApiClient.isValidIp("256.1.1.1"));
        assertFalse(ApiClient.isValidIp("10.0.0"));
        assertFalse(ApiClient.isValidIp("10.0.0.1.2"));
        assertFalse(ApiClient.isValidIp("10.0.0.-1"));
    }
}
