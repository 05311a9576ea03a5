/*
 * Stand-in for the OpenVPN engine's profile store (de.blinkt.openvpn.core), under the library's
 * names: a plain stand-in that keeps the profiles in one file of the app's files.
 */
package de.blinkt.openvpn.core;

import android.content.Context;

import com.free.vpn.proxy.unblock.unblockwebsites.VpnProfile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class ProfileManager {

    private final File file;
    private ArrayList<VpnProfile> profiles = new ArrayList<VpnProfile>();

    @SuppressWarnings("unchecked")
    private ProfileManager(Context context) {
        file = new File(context.getFilesDir(), "profiles");
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            profiles = (ArrayList<VpnProfile>) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            // no profile saved yet
        }
    }

    /** The profile store of the app. */
    public static ProfileManager getInstance(Context context) {
        // Unlike the library, whose getInstance hands back one shared store, this stub builds a
        // new store and reads the file again on every call, so stores got by separate calls never
        // see each other's unsaved list.
        return new ProfileManager(context);
    }

    /** The profile of that name, or null. */
    public VpnProfile getProfileByName(String name) {
        for (VpnProfile profile : profiles) {
            if (profile.name.equals(name)) {
                return profile;
            }
        }
        return null;
    }

    /** The profile of that UUID, or null. */
    public static VpnProfile get(Context context, String uuid) {
        for (VpnProfile profile : getInstance(context).profiles) {
            if (profile.uuid.equals(uuid)) {
                return profile;
            }
        }
        return null;
    }

    /** Marks the connected profile as disconnected; the stand-in keeps no such mark. */
    public static void setConntectedVpnProfileDisconnected(Context context) {
    }

    /** Saves a profile, replacing a stored one of the same name. */
    public void saveProfile(VpnProfile profile) throws IOException {
        VpnProfile old = getProfileByName(profile.name);
        if (old != null) {
            profiles.remove(old);
        }
        profiles.add(profile);
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(profiles);
        }
    }
}
