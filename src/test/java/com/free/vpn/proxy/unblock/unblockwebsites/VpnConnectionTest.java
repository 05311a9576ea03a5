/*
 * Drives connect and disconnect through the host: a Connect tap makes the host deliver a start to
 * the shared OpenVPNService, whose reported levels reach the activity through VpnStatus, and some
 * tests call VpnStatus.updateStateString directly to play a state the service would not report.
 * The profile named vpn comes from the VPNConfigConverter run the host carries out during start.
 */
package com.free.vpn.proxy.unblock.unblockwebsites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.widget.TextView;

import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 4 to 7: the bundled profile, connect, disconnect and the status display. */
@RunWith(RobolectricTestRunner.class)
public class VpnConnectionTest {

    @Rule
    public final AppHost host = new AppHost();

    /** Starts the app and taps Connect with no share or rate prompt rolled. */
    private void tapConnect() {
        host.start();
        // Every roll becomes 100, which keeps the share and rate prompts away so the tap connects.
        host.activity.random = AppHost.rolling(100);
        host.tap("connectVpnButton");
    }

    @Test
    public void firstStartImportsTheBundledProfile() {
        host.start();

        VpnProfile profile = ProfileManager.getInstance(host.app).getProfileByName("vpn");
        // These match the bundled config's remote line with a port, a TCP proto line and
        // auth-user-pass, as VPNConfigConverter reads them.
        assertEquals("vpn.example.invalid", profile.serverName);
        assertEquals("443", profile.serverPort);
        assertFalse(profile.useUdp);
        assertTrue(profile.useCredentials);
    }

    @Test
    public void unreadableConfigIsNotImported() {
        Intent intent = new Intent("vpn.openvpn.IMPORT_PROFILE", Uri.parse("file:///android_asset/missing.ovpn"));
        // Built directly, without the host, for an asset that does not exist.
        Activity converter = Robolectric.buildActivity(VPNConfigConverter.class, intent).setup().get();

        assertEquals(Activity.RESULT_CANCELED, shadowOf(converter).getResultCode());
        // The file name would have named the profile missing; none was saved.
        assertNull(ProfileManager.getInstance(host.app).getProfileByName("missing"));
    }

    @Test
    public void connectTapConnects() {
        tapConnect();
        assertEquals("Connecting", host.text(R.id.connectVpnButton));
        assertEquals("Waiting for VPN connection.", host.text(R.id.infoText));

        // The button turns to Disconnect only after settle delivers the service start and the
        // service reports LEVEL_CONNECTED.
        assertTrue(host.settle(5000, () -> host.text(R.id.connectVpnButton).equals("Disconnect")));
        assertEquals("VPN connection established.", host.text(R.id.infoText));
        assertEquals("Tap to disconnect.", host.notificationText());
        assertNotNull(host.vpnService.getManagement());
    }

    @Test
    public void secondTapDisconnects() {
        tapConnect();
        // Waits until the service holds a connection, so the second tap has something to stop.
        host.settle(5000, () -> host.vpnService.getManagement() != null);

        host.tap("connectVpnButton");
        host.settle(1000, () -> false);

        assertEquals("Connect", host.text(R.id.connectVpnButton));
        assertEquals("Tap to connect.", host.notificationText());
        assertNull(host.vpnService.getManagement());
        // Set by the stopSelf in stopVPN.
        assertTrue(shadowOf(host.vpnService).isStoppedBySelf());
        assertFalse(host.app.getSharedPreferences(MainActivity.PREFS_NAME, 0).getBoolean("connected", true));
    }

    @Test
    public void failedAttemptLetsConnectBeTappedAgain() {
        tapConnect();
        VpnStatus.updateStateString("AUTH_FAILED", "Authentication failed", 0, VpnStatus.ConnectionStatus.LEVEL_AUTH_FAILED);
        // Checked without settling, so the state change has already updated the button on this
        // thread.
        assertEquals("Connect", host.text(R.id.connectVpnButton));

        host.tap("connectVpnButton");
        assertEquals("Connecting", host.text(R.id.connectVpnButton));
    }

    @Test
    public void connectTapWorksWhenTheAdWasSkipped() {
        host.start();
        host.activity.interstitialAd = null; // as maybeShowAd leaves it when it skips the ad
        host.activity.random = AppHost.rolling(100);

        host.tap("connectVpnButton");

        assertTrue(host.settle(5000, () -> host.text(R.id.connectVpnButton).equals("Disconnect")));
    }

    @Test
    public void profileWithoutServerShowsTheConfigError() throws Exception {
        // Saved under the bundled profile's name, with no server, before the app starts.
        ProfileManager.getInstance(host.app).saveProfile(new VpnProfile("vpn"));

        tapConnect();

        assertEquals(host.app.getString(R.string.config_error_found), shadowOf(AppHost.dialog()).getTitle());
        assertEquals(host.app.getString(R.string.no_server_name), shadowOf(AppHost.dialog()).getMessage());
        // No connection was started for the rejected profile.
        assertNull(host.vpnService.getManagement());
    }

    @Test
    public void checkProfileWantsAPortInRange() {
        VpnProfile profile = new VpnProfile("vpn");
        profile.serverName = "vpn.example.invalid";
        assertEquals(R.string.no_error_found, profile.checkProfile(host.app));
        for (String port : new String[] {"0", "65536", "https"}) {
            profile.serverPort = port;
            // 0 and 65536 fall outside 1 to 65535; https fails parseInt.
            assertEquals(port, R.string.invalid_port, profile.checkProfile(host.app));
        }
    }

    @Test
    public void tunErrorTextStays() {
        host.start();

        VpnStatus.updateStateString("NOPROCESS", "Cannot open TUN", 0, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
        // A later CONNECTED state must not replace the TUN error text or turn the button to
        // Disconnect.
        VpnStatus.updateStateString("CONNECTED", "Connected", 0, VpnStatus.ConnectionStatus.LEVEL_CONNECTED);
        host.settle(500, () -> false);

        TextView info = host.activity.findViewById(R.id.infoText);
        // The app writes its own wording, not the status message passed in.
        assertTrue(info.getText().toString().startsWith("Error: Cannot Open TUN."));
        assertEquals(Color.RED, info.getCurrentTextColor());
        assertEquals("Connect", host.text(R.id.connectVpnButton));
    }
}
