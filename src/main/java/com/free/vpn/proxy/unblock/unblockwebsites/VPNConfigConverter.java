/*
 * Runs only inside onCreate and finishes at once: the URI's last path segment, minus a trailing
 * .ovpn, names the profile, open chooses between the APK's assets and the content resolver,
 * readProfile parses the stream, and ProfileManager stores the result. Any exception on that path,
 * a null URI or a missing asset included, ends in RESULT_CANCELED with nothing saved.
 */
package com.free.vpn.proxy.unblock.unblockwebsites;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import de.blinkt.openvpn.core.ProfileManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Imports the OpenVPN config given as the intent's data: reads its remote, port, proto and
 * auth-user-pass lines into a profile named after the file and saves it in the profile store.
 * RESULT_OK when saved, RESULT_CANCELED when the config can't be read.
 */
public class VPNConfigConverter extends Activity {

    private static final String ASSET_PREFIX = "/android_asset/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Uri uri = getIntent().getData();
        try {
            // Example: a segment vpn.ovpn gives vpn; the pattern is anchored and case-sensitive,
            // so only a lowercase trailing .ovpn is removed.
            String name = uri.getLastPathSegment().replaceFirst("\\.ovpn$", "");
            VpnProfile profile = readProfile(name, open(uri));
            ProfileManager.getInstance(this).saveProfile(profile);
            setResult(RESULT_OK);
        } catch (Exception e) {
            setResult(RESULT_CANCELED);
        }
        // setResult runs before finish so the caller's onActivityResult sees the code.
        finish();
    }

    private InputStream open(Uri uri) throws IOException {
        // A path /android_asset/a.ovpn opens asset a.ovpn from the APK; a missing asset throws
        // IOException.
        if ("file".equals(uri.getScheme()) && uri.getPath().startsWith(ASSET_PREFIX))
            return getAssets().open(uri.getPath().substring(ASSET_PREFIX.length()));
        return getContentResolver().openInputStream(uri);
    }

    private VpnProfile readProfile(String name, InputStream in) throws IOException {
        VpnProfile profile = new VpnProfile(name);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // A blank line splits to one empty word and matches nothing. Later lines win: a
                // port line after remote host 443 replaces 443.
                String[] words = line.trim().split("\\s+");
                if (words[0].equals("remote") && words.length > 1) {
                    profile.serverName = words[1];
                    if (words.length > 2)
                        profile.serverPort = words[2];
                } else if (words[0].equals("port") && words.length > 1) {
                    profile.serverPort = words[1];
                } else if (words[0].equals("proto") && words.length > 1) {
                    // proto udp6 counts as UDP; tcp or tcp-client clear it.
                    profile.useUdp = words[1].startsWith("udp");
                } else if (words[0].equals("auth-user-pass")) {
                    profile.useCredentials = true;
                }
            }
        }
        return profile;
    }
}
