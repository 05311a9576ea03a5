/*
 * Stand-in for the OpenVPN engine's launcher (de.blinkt.openvpn.core), under the library's name:
 * a plain stand-in that starts OpenVPNService for a profile.
 */
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.Intent;

import com.free.vpn.proxy.unblock.unblockwebsites.VpnProfile;

public class VPNLaunchHelper {

    /** Starts OpenVPNService for the profile. */
    public static void startOpenVpn(VpnProfile profile, Context context) {
        Intent intent = new Intent(context, OpenVPNService.class);
        intent.putExtra(OpenVPNService.EXTRA_PROFILE, profile);
        context.startService(intent);
    }
}
