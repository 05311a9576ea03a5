/*
 * Holds one server's settings as public fields that the config reader fills and checkProfile
 * validates; serverPort stays a String until checkProfile parses it.
 */
package com.free.vpn.proxy.unblock.unblockwebsites;

import android.content.Context;

import java.io.Serializable;
import java.util.UUID;

/**
 * An OpenVPN client profile: the server, the protocol and the credentials. The profile store
 * keeps it by name and UUID.
 */
public class VpnProfile implements Serializable {

    /**
     * Java serialization matches stored instances by this number, so changing it makes them fail
     * to load.
     */
    private static final long serialVersionUID = 1L;

    public final String name;
    /**
     * A new random UUID per construction; Java deserialization restores the stored one instead,
     * since field initializers don't run then.
     */
    public final String uuid = UUID.randomUUID().toString();
    public String username;
    public String password;
    public String serverName;
    public String serverPort = "1194";
    public boolean useCredentials = false;
    public boolean useUdp = true;

    public VpnProfile(String name) {
        this.name = name;
    }

    /**
     * R.string.no_error_found when the profile names a server and a port from 1 to 65535,
     * otherwise the string resource that says what is wrong.
     */
    public int checkProfile(Context context) {
        if (serverName == null || serverName.isEmpty())
            return R.string.no_server_name;

        try {
            // A null or non-numeric port throws NumberFormatException and gives invalid_port, as
            // do 0 and 65536.
            int port = Integer.parseInt(serverPort);
            if (port < 1 || port > 65535)
                return R.string.invalid_port;
        } catch (NumberFormatException e) {
            return R.string.invalid_port;
        }

        return R.string.no_error_found;
    }
}
