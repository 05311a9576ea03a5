/*
 * Stand-in for the OpenVPN engine's service and its TUN device (de.blinkt.openvpn.core), under
 * the library's names: a plain stand-in that opens no tunnel. Started for a profile that names a
 * server it reports LEVEL_CONNECTED, otherwise LEVEL_NOTCONNECTED; getManagement().stopVPN()
 * ends it.
 */
package de.blinkt.openvpn.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.IBinder;

import com.free.vpn.proxy.unblock.unblockwebsites.VpnProfile;

public class OpenVPNService extends VpnService {

    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";
    static final String EXTRA_PROFILE = "de.blinkt.openvpn.PROFILE";

    private final IBinder binder = new LocalBinder();
    private Connection connection;

    /** The binder handed to clients that bind with START_SERVICE. */
    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    /** The running connection's handle. */
    public class Connection {
        /** Ends the connection and stops the service. */
        public void stopVPN() {
            connection = null;
            VpnStatus.updateStateString("NOPROCESS", "Disconnected", 0, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
            stopSelf();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (START_SERVICE.equals(intent.getAction())) {
            return binder;
        }
        return super.onBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VpnProfile profile = (VpnProfile) intent.getSerializableExtra(EXTRA_PROFILE);
        // Here a profile with a server name is reported connected at once, with no tunnel or
        // OpenVPN process started, unlike the library's service, which launches OpenVPN for the
        // profile.
        if (profile != null && profile.serverName != null && !profile.serverName.isEmpty()) {
            connection = new Connection();
            VpnStatus.updateStateString("CONNECTED", "Connected to " + profile.serverName, 0, VpnStatus.ConnectionStatus.LEVEL_CONNECTED);
        } else {
            VpnStatus.updateStateString("NOPROCESS", "No server to connect to", 0, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
        }
        return START_NOT_STICKY;
    }

    /** The running connection's handle, or null when there is none. */
    public Connection getManagement() {
        return connection;
    }
}
